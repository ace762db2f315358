/* Stand-in for GeTui push (com.igexin.sdk.PushManager): no push service here. initialize makes this
 * device's client id once and keeps it (null before); turnOnPush / turnOffPush keep the switch. */
package com.igexin.sdk;

import android.content.Context;

import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private String clientId;
    private boolean pushOn = true;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
        }
    }

    public String getClientid(Context context) {
        return clientId;
    }

    public void turnOnPush(Context context) {
        pushOn = true;
    }

    public void turnOffPush(Context context) {
        pushOn = false;
    }

    /** The push switch, for tests. */
    public boolean isPushTurnedOn() {
        return pushOn;
    }
}
