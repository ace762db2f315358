/* Stand-in for ShareSDK's PlatformDb (cn.sharesdk.framework.PlatformDb): a platform's signed-in
 * user. No account on this machine, so every value is null. */
package cn.sharesdk.framework;

public class PlatformDb {
    public String getUserId() {
        return null;
    }

    public String getUserName() {
        return null;
    }

    public String getUserGender() {
        return null;
    }

    public String getUserIcon() {
        return null;
    }

    public String getToken() {
        return null;
    }

    public String getTokenSecret() {
        return null;
    }
}
