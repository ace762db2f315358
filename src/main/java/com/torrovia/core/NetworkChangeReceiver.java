/*
 * On each broadcast it reads the current network info and posts it to the network status bus under
 * the tag networkChanged; the intent's contents are not looked at.
 */
package com.torrovia.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torrovia.core.utils.EventBusHelper;
import com.torrovia.core.utils.UtilsHelper;

/**
 * 网络状况变化广播，转给JSBridge的networkChanged监听
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        EventBusHelper.getNetworkStatusBus().post(UtilsHelper.getNetworkInfo(context), "networkChanged");
    }
}
