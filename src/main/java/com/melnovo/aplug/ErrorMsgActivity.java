/*
 * The static launch() puts the message in an intent extra and starts this screen from the
 * application context. onCreate shows the text and a close button that finishes the activity.
 */
package com.melnovo.aplug;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a script's fatal error or a missing permission; can be started from any thread.
 */
public class ErrorMsgActivity extends AppCompatActivity {
    private static final String EXTRA_MESSAGE = "message";

    public static void launchWithMessage(String message) {
        Intent intent = new Intent(SpaceF.instance, ErrorMsgActivity.class);
        intent.putExtra(EXTRA_MESSAGE, message);
        // NEW_TASK is needed because the application context, not an activity, starts this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SpaceF.instance.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_msg);
        // A missing extra is shown as empty text instead of null.
        String message = getIntent().getStringExtra(EXTRA_MESSAGE);
        ((TextView) findViewById(R.id.error_msg)).setText(message == null ? "" : message);
        findViewById(R.id.error_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
