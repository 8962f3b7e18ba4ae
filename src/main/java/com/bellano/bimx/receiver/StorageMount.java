package com.bellano.bimx.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StorageMount extends BroadcastReceiver {

    private static final String TAG = "StorageMount";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is only inspected; no action is taken on mount events.
        intent.getAction();
        // Results are discarded, but a mount intent with no data URI makes getData() return null
        // and this line throws.
        intent.getData().getScheme().equals("file");
    }
}
