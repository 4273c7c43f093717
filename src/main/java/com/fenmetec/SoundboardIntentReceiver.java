/*
 * A broadcast receiver whose onReceive does nothing, so any broadcast delivered to it is dropped.
 */
package com.fenmetec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Intentionally empty.
    }
}
