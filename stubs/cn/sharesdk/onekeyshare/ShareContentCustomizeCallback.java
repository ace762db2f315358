/* Stand-in for ShareSDK's onekeyshare ShareContentCustomizeCallback: changes what is shared to the
 * chosen platform before it is sent. */
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {
    void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
