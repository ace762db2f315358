/* Stand-in for ShareSDK's onekeyshare ShareCore: no account on this machine, so no platform can be
 * authorized nor asked for user data. */
package cn.sharesdk.onekeyshare;

import android.content.Context;

public class ShareCore {
    public static boolean canAuthorize(Context context, String platform) {
        return false;
    }

    public static boolean canGetUserInfo(Context context, String platform) {
        return false;
    }
}
