/*
 * Opens SplshActivity each time this receiver gets a broadcast, whatever the intent's action.
 */
package com.melnovo.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melnovo.aplug.SplshActivity;

public class BootReceiver extends BroadcastReceiver {
    public BootReceiver() {

    }
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent splash=new Intent(context, SplshActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because startActivity is called from a Context that
        // is not an Activity.
        splash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(splash);
    }
}
