/*
 * Opens a URL with an ACTION_VIEW intent; NEW_TASK is required because the application context
 * starts it.
 */
package com.melnovo.aplug;

import android.content.Intent;
import android.net.Uri;

/**
 * Opens a URL in the system browser from the application context.
 */
public class Browser {

    public static void open(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SpaceF.instance.startActivity(intent);
    }
}
