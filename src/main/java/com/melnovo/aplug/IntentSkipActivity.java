/*
 * Invisible trampoline activity that opens another app's screen for callers that may not have an
 * activity. Two static entry points start it in a new task: launchWithMessage passes a JSON
 * description of an intent, and launchPackage passes a package name. onCreate either starts that
 * package's launcher activity at once, or parses the JSON into an MIntent and builds targetIntent
 * from its action, URI, data, package, extras and class name. onStart then posts a task that
 * starts targetIntent, if one was built, and always finishes.
 */
package com.melnovo.aplug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.melnovo.server.lua.LogManager;
import com.melnovo.server.lua.dao.MIntent;
import com.google.gson.GsonBuilder;

import java.util.Map;

public class IntentSkipActivity extends Activity {

    private Intent targetIntent;
    /**
     * Created with the thread that constructs the activity, the main thread, and used to defer the
     * launch until onStart has returned.
     */
    private Handler handler = new Handler();
    /**
     * Static, so it holds the last parsed description across instances and is overwritten on every
     * parse.
     */
    private static MIntent intentInfo;

    public static void launchWithMessage(Context context, String msg) {
        Intent pageIntent = new Intent(context, IntentSkipActivity.class);
        pageIntent.putExtra("msg", msg);
        // NEW_TASK is needed because the caller's context may not be an activity.
        pageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(pageIntent);
        notifyLaunch(context, msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty View as content, so the screen shows nothing while it hands off.
        setContentView(new View(this));
        String msg = getIntent().getStringExtra("msg");
        String run = getIntent().getStringExtra("run");
        // The package path is used only when no msg is given. If the package has no launch intent,
        // nothing is started here and the task posted in onStart just finishes the activity.
        if (msg == null && run != null) {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(run);
            if (launchIntent != null) {
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(launchIntent);
                finish();
            }
            return;
        }

        // whole JSON numbers become Integer extras, others Double
        intentInfo = new GsonBuilder().setObjectToNumberStrategy(in -> {
            String n = in.nextString();
            try {
                return Integer.valueOf(n);
            } catch (NumberFormatException e) {
                return Double.valueOf(n);
            }
        }).create().fromJson(msg, MIntent.class);
        // An intent with a URI also needs an action; without one the error is logged, targetIntent
        // stays null and onStart only finishes.
        if (intentInfo.getUri() != null) {
            if (intentInfo.getAction() == null) {
                LogManager.getInstance().add("缺少Action");
                return;
            }
            targetIntent = new Intent(intentInfo.getAction(), Uri.parse(intentInfo.getUri()));
        } else {
            targetIntent = new Intent();
        }

        // Also covers the no-URI branch, where the plain Intent has no action yet.
        if (intentInfo.getAction() != null) {
            targetIntent.setAction(intentInfo.getAction());
        }
        // A non-empty data string replaces any URI already given through the constructor.
        if (intentInfo.getData() != null && intentInfo.getData().length() > 0) {
            targetIntent.setData(Uri.parse(intentInfo.getData()));
            Uri uri = Uri.fromParts("package", "xxx", null);
            LogManager.getInstance().add(uri.toString());
        }

        //指定包名
        if (intentInfo.getPackageName() != null && intentInfo.getPackageName().length() > 0) {
            targetIntent.setPackage(intentInfo.getPackageName());
        }

        //参数
        if (intentInfo.getExtra() != null && intentInfo.getExtra().size() > 0) {
            // Only String, Integer, Float, Double and Boolean values are copied; any other value
            // type, such as nested objects, arrays or null, is skipped.
            for (Map.Entry<String, Object> arg : intentInfo.getExtra().entrySet()) {
                if (arg.getValue() instanceof String) {
                    targetIntent.putExtra(arg.getKey(), (String) arg.getValue());
                } else if (arg.getValue() instanceof Integer) {
                    targetIntent.putExtra(arg.getKey(), (Integer) arg.getValue());
                } else if (arg.getValue() instanceof Float) {
                    targetIntent.putExtra(arg.getKey(), (Float) arg.getValue());
                } else if (arg.getValue() instanceof Double) {
                    targetIntent.putExtra(arg.getKey(), (Double) arg.getValue());
                } else if (arg.getValue() instanceof Boolean) {
                    targetIntent.putExtra(arg.getKey(), (Boolean) arg.getValue());
                }
            }
        }

        //需要指定packagename
        if (intentInfo.getClassname() != null && intentInfo.getClassname().length() > 0) {
            if (intentInfo.getPackageName() == null) {
                LogManager.getInstance().add("请输入packagename,可通过节点精灵查询");
            } else {
                targetIntent.setClassName(intentInfo.getPackageName(), intentInfo.getClassname());
            }
        }
        // setFlags replaces every flag set earlier, so NEW_TASK is the only flag on the final
        // intent.
        targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Posted so the launch happens after onStart has finished. finish runs whether or not an
        // intent was built, so this activity never stays on screen.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (targetIntent != null) {
                    startActivity(targetIntent);
                }
                finish();
            }
        });

    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (intent == null) {
            intent = new Intent();
        }
        super.startActivityForResult(intent, requestCode);
    }

    public static void notifyLaunch(Context ctx, String msg) {

    }

    //根据包名启动
    public static void launchPackage(Context ctx, String run) {
        Intent pageIntent = new Intent(ctx, IntentSkipActivity.class);
        pageIntent.putExtra("run", run);
        pageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(pageIntent);
        notifyLaunch(ctx, run);
    }
}
