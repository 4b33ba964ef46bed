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

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceClient;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.melnovo.server.CmdAccessibilityService;
import com.melnovo.server.ScriptFiles;
import com.melnovo.server.lua.LogManager;
import com.melnovo.server.lua.LuaWorker;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Shared test plumbing: the backend stand-in on the port the pom's aplug.baseUrl names, waiting on the main
 * looper, the text and a PNG of what a screen shows, the host's permissions, the app log, running a script,
 * local servers and their clients, and stopping the servers each SpaceF starts.
 */
public final class AppTestSupport {
    private static BackendServer backend;
    /**
     * Controller of the service built by enableAccessibility; null until then and again after
     * disableAccessibility.
     */
    private static ServiceController<CmdAccessibilityService> accessibility;
    /** The bound accessibility service's client side, through which the system sends it events. */
    public static IAccessibilityServiceClient accessibilityClient;

    private AppTestSupport() {
    }

    /** Starts the backend stand-in once per JVM on the port of the aplug.baseUrl setting. */
    public static synchronized BackendServer backend() throws Exception {
        if (backend == null) {
            // URI.getPort gives the explicit port, 18080 with the default URL; a URL written
            // without a port would give -1.
            int port = URI.create(System.getProperty("aplug.baseUrl", "http://127.0.0.1:18080/")).getPort();
            backend = new BackendServer(port, new File("stubs/backend/data"), System.out);
            backend.start();
        }
        return backend;
    }

    /** Runs the main looper until the condition holds; false when it still fails after the timeout. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // The deadline is wall-clock time, while the looper's own clock only moves when something
        // advances it.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Runs every task already due on the main looper before each check, so callbacks
            // posted from other threads get their turn.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // 20 ms between rounds lets background threads make progress; an interrupt gives
                // up with false.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        // One last idle and check after the deadline means a condition that turns true during the
        // final sleep still counts. With a condition that is never true, the call is just a pause
        // that keeps the looper running, which is how the tests use it.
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

    /**
     * Depth-first in child order, and a view that is not VISIBLE, whether INVISIBLE or GONE, hides
     * its whole subtree. For a TextView "A" followed by a group holding "B", the result is
     * "A\nB\n".
     */
    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are skipped so blank views add no empty lines.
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
        // Bitmap.createBitmap rejects a zero size, so a view not yet laid out is drawn into a 1 by
        // 1 bitmap instead.
        int w = Math.max(view.getWidth(), 1);
        int h = Math.max(view.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // mkdirs creates target/screens on first use; an existing file of the same name is
        // overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The host's part of turning the accessibility service on: it binds the service with the info of its xml. */
    public static CmdAccessibilityService enableAccessibility() throws Exception {
        // Only create runs on the controller; the service is then bound by hand through onBind, as
        // the system would bind it.
        accessibility = Robolectric.buildService(CmdAccessibilityService.class).create();
        Context context = RuntimeEnvironment.getApplication();
        // The info is built from the first service in the manifest that answers the accessibility
        // interface, with its meta-data so the service's xml settings are read; the call fails
        // when no such service is declared.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo(context.getPackageManager().queryIntentServices(
                new Intent(AccessibilityService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0), context);
        // onBind gives the service's binder, which is turned into the client interface the
        // connection is handed to.
        accessibilityClient = IAccessibilityServiceClient.Stub.asInterface(accessibility.get().onBind(new Intent()));
        // The connection stub answers only getServiceInfo, with the manifest-derived info; every
        // other call falls to the Default stub.
        accessibilityClient.init(new IAccessibilityServiceConnection.Default() {
            @Override
            public AccessibilityServiceInfo getServiceInfo() {
                return info;
            }
        }, 1, new Binder());
        // Idling lets the work the service posted while connecting run before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return accessibility.get();
    }

    /** The system destroys the service when the user turns it off. */
    public static void disableAccessibility() {
        if (accessibility != null) {
            // Destroying runs the service's onDestroy; clearing the field makes a second call do
            // nothing.
            accessibility.destroy();
            accessibility = null;
        }
    }

    /** The host a script run needs: the overlay permission granted and the accessibility service on. */
    public static CmdAccessibilityService host() throws Exception {
        // The overlay comes first, then the service, in the same order as the splash's gates.
        ShadowSettings.setCanDrawOverlays(true);
        return enableAccessibility();
    }

    /** The app log's lines from now on. */
    public static List<String> log() {
        // Lines logged before this call are not in the list, and reads stay consistent if lines
        // arrive from another thread. Each call hands a new listener to setLogChangeListener.
        List<String> log = new CopyOnWriteArrayList<>();
        LogManager.getInstance().setLogChangeListener(new LogManager.LogChangeListener() {
            public void onAdd(String msg) {
                log.add(msg);
            }

            public void onClear() {
            }
        });
        return log;
    }

    /** Runs the code as a local script until it stops; returns the log lines it wrote. */
    public static List<String> runScript(String code, long timeoutMs) throws Exception {
        ScriptFiles.organizeScriptFolders();
        // Every run writes to the same t.lua, replacing the code of the run before it.
        File file = new File(ScriptFiles.scriptsDir, "t.lua");
        Files.write(file.toPath(), code.getBytes(StandardCharsets.UTF_8));
        // The log is hooked before the start so the script's first lines are kept.
        List<String> log = log();
        LuaWorker.getInstance().start(file.getName(), file);
        // the looper's clock moves on too, so delayed posts (download callbacks) reach the script
        if (!waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            return !LuaWorker.getInstance().isRunning();
        }, timeoutMs)) {
            // On timeout the lines gathered so far go into the message; the script is left running
            // for the after-hook to stop.
            throw new AssertionError("script still running: " + log);
        }
        return log;
    }

    /** A client of the debug server (not yet connected) that keeps the messages it gets. */
    public static WebSocketClient debugClient(List<String> got) {
        // Uses SpaceF.debugPort; the caller must connect it, and every text message received is
        // added to the list it passes. Open, close and error events are ignored.
        return new WebSocketClient(URI.create("ws://127.0.0.1:" + SpaceF.debugPort)) {
            public void onOpen(ServerHandshake handshake) {
            }

            public void onMessage(String message) {
                got.add(message);
            }

            public void onClose(int code, String reason, boolean remote) {
            }

            public void onError(Exception ex) {
            }
        };
    }

    /** FileDownloader binds its separate-process service; Robolectric runs no second process, so it is bound here. */
    public static void bindDownloadService() {
        Intent bind = new Intent(SpaceF.instance, FileDownloadService.SeparateProcessService.class);
        // The binder from the service's onBind is registered for that component, so a bindService
        // for it is answered in this same process.
        shadowOf(SpaceF.instance).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.buildService(FileDownloadService.SeparateProcessService.class, bind).create().get().onBind(bind));
    }

    /** A local HTTP server on a free port, every path to the handler. */
    public static HttpServer serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, read back through getAddress, and backlog 0
        // takes the default; the caller stops the server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    public static void answer(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        // The length is the byte count, not the character count: a body of 你好 is 2 characters but
        // 6 bytes in UTF-8. close then ends the exchange.
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /** Stops the command and debug servers of the current SpaceF, so the next test's SpaceF can bind their ports. */
    public static void stopServers() throws Exception {
        SpaceF app = SpaceF.instance;
        // Nothing to stop when no app has been created.
        if (app == null) {
            return;
        }
        if (app.getHttpServer() != null) {
            app.getHttpServer().stop(1000);
        }
        // The command server is held in a private field, so it is read through reflection and
        // stopped as a com.melnovo.server.WebServer; a null field is skipped.
        Field field = SpaceF.class.getDeclaredField("cmdServer");
        field.setAccessible(true);
        Object cmd = field.get(app);
        if (cmd != null) {
            ((com.melnovo.server.WebServer) cmd).stop();
        }
    }
}
