/* Stand-in for ShareSDK's Platform (cn.sharesdk.framework.Platform): one share/sign-in platform.
 * No account on this machine: authorize (action 1), showUser (action 8) and listFriend (action 2)
 * report onError to the listener. */
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {
    private final String name;
    private final int id;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    Platform(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public PlatformDb getDb() {
        return db;
    }

    /** Signed in: the platform holds the user's token. */
    public boolean isValid() {
        return db.getToken() != null;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void authorize() {
        noAccount(1);
    }

    public void showUser(String account) {
        noAccount(8);
    }

    public void listFriend(int count, int page, String account) {
        noAccount(2);
    }

    private void noAccount(int action) {
        if (listener != null) {
            listener.onError(this, action, new Throwable("no " + name + " account on this machine"));
        }
    }

    /** What is shared to a platform, kept by key as OnekeyShare fills it. */
    public static class ShareParams {
        private final HashMap<String, Object> params;

        public ShareParams(HashMap<String, Object> params) {
            this.params = params;
        }

        public String getText() {
            return (String) params.get("text");
        }

        public void setText(String text) {
            params.put("text", text);
        }

        public String getTitle() {
            return (String) params.get("title");
        }

        public void setTitle(String title) {
            params.put("title", title);
        }

        public String getUrl() {
            return (String) params.get("url");
        }
    }
}
