/* Stand-in for ShareSDK (cn.sharesdk.framework.ShareSDK), the share and sign-in service: its list of
 * platforms, named as SocialPlatformMap names them (ids are SocialPlatformMap's codes). There is no
 * account on this machine, so none of them is ever authorized. */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    private static final Platform[] PLATFORMS = {
            new Platform("SinaWeibo", 1), new Platform("QZone", 6), new Platform("Wechat", 997),
            new Platform("WechatMoments", 23), new Platform("QQ", 998), new Platform("TencentWeibo", 2),
            new Platform("Douban", 5), new Platform("Renren", 7), new Platform("KaiXin", 8),
            new Platform("ShortMessage", 19), new Platform("WechatFavorite", 37)
    };

    // Nothing to set up: there is no app key nor account here.
    public static void initSDK(Context context) {
    }

    public static Platform[] getPlatformList() {
        return PLATFORMS;
    }

    public static Platform getPlatform(Context context, String name) {
        for (Platform platform : PLATFORMS) {
            if (platform.getName().equals(name)) {
                return platform;
            }
        }
        return null;
    }
}
