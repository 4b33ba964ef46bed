package com.melnovo.aplug;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Shared test plumbing: the backend stand-in on the port the pom's aplug.baseUrl names, waiting on the main
 * looper, the text and a PNG of what a screen shows, and stopping the servers each SpaceF starts.
 */
public final class AppTestSupport {
    private static BackendServer backend;

    private AppTestSupport() {
    }

    /** Starts the backend stand-in once per JVM on the port of the aplug.baseUrl setting. */
    public static synchronized BackendServer backend() throws Exception {
        if (backend == null) {
            int port = URI.create(System.getProperty("aplug.baseUrl", "http://127.0.0.1:18080/")).getPort();
            backend = new BackendServer(port, new File("stubs/backend/data"), System.out);
            backend.start();
        }
        return backend;
    }

    /** Runs the main looper until the condition holds; false when it still fails after the timeout. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** The visible texts of a view tree, one per line. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    public static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static String texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                sb.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }

    /** Draws the view into target/screens/name.png. */
    public static File savePng(View view, String name) throws Exception {
        int w = Math.max(view.getWidth(), 1);
        int h = Math.max(view.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The host's part of turning the accessibility service on: it binds the service with the info of its xml. */
    public static com.melnovo.server.CmdAccessibilityService enableAccessibility() throws Exception {
        com.melnovo.server.CmdAccessibilityService service =
                org.robolectric.Robolectric.buildService(com.melnovo.server.CmdAccessibilityService.class).create().get();
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        android.accessibilityservice.AccessibilityServiceInfo info = new android.accessibilityservice.AccessibilityServiceInfo(
                context.getPackageManager().queryIntentServices(new android.content.Intent(
                        android.accessibilityservice.AccessibilityService.SERVICE_INTERFACE),
                        android.content.pm.PackageManager.GET_META_DATA).get(0), context);
        android.accessibilityservice.IAccessibilityServiceClient.Stub.asInterface(service.onBind(new android.content.Intent()))
                .init(new android.accessibilityservice.IAccessibilityServiceConnection.Default() {
                    @Override
                    public android.accessibilityservice.AccessibilityServiceInfo getServiceInfo() {
                        return info;
                    }
                }, 1, new android.os.Binder());
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Stops the command and debug servers of the current SpaceF, so the next test's SpaceF can bind their ports. */
    public static void stopServers() throws Exception {
        SpaceF app = SpaceF.instance;
        if (app == null) {
            return;
        }
        if (app.getHttpServer() != null) {
            app.getHttpServer().stop(1000);
        }
        Field field = SpaceF.class.getDeclaredField("cmdServer");
        field.setAccessible(true);
        Object cmd = field.get(app);
        if (cmd != null) {
            ((com.melnovo.server.WebServer) cmd).stop();
        }
    }
}
