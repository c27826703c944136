package com.renriria.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A receiver registered at run time that hands every broadcast to its listener.
 */
class SDKBroadcastReceiver extends BroadcastReceiver {

    interface BroadcastListener {
        void onReceive(Context context, Intent intent);
    }

    private final BroadcastListener listener;

    SDKBroadcastReceiver(BroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onReceive(context, intent);
        }
    }
}
