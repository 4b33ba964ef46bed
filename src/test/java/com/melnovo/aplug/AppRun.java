package com.melnovo.aplug;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import app.util.AppInfo;
import com.melnovo.server.ScriptFiles;
import com.melnovo.server.lua.LogManager;
import com.melnovo.server.lua.LuaWorker;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import backend.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command: the app from its manifest against the backend stand-in, each screen it reaches
 * printed and saved as target/screens/NN-name.png. It does the host's part (granting the overlay and
 * accessibility permissions) and no more.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun extends AppTestBase {
    /**
     * Screen counter shared by every show call; it is raised before the file name is formatted, so
     * the first screen is 01.
     */
    private int step;
    /**
     * Last toast text printed, so a toast that is still the latest when the next screen is shown
     * is not printed a second time.
     */
    private String lastToast;

    @Test
    public void run() throws Exception {
        // The overlay permission starts refused so that the splash later stops at the overlay
        // gate.
        ShadowSettings.setCanDrawOverlays(false);
        System.out.println("== the backend stand-in is not running yet");
        ActivityController<SplshActivity> splash = Robolectric.buildActivity(SplshActivity.class).setup();
        // Waits up to 15 s, running the main looper, until the splash shows a dialog.
        AppTestSupport.waitFor(() -> showing() != null, 15000);
        show(splash.get(), "network-down");

        BackendServer backend = AppTestSupport.backend();
        // One above the installed version code makes the offer newer; the second argument is 1
        // here and 0 at the optional stage, matching the forced and optional steps printed.
        backend.setUpdate(AppInfo.getVersionCode(splash.get()) + 1, 1);
        System.out.println("== stand-in started with a newer, forced version; the user taps 重试");
        click(AlertDialog.BUTTON_POSITIVE);
        AppTestSupport.waitFor(() -> showing() != null, 15000);
        show(splash.get(), "update-forced");

        System.out.println("== the newer version is optional now; the splash checks again");
        // The old dialog must go first: showing returns the latest dialog while it still shows, so
        // without this the wait below would end at once on the stale dialog.
        showing().dismiss();
        backend.setUpdate(AppInfo.getVersionCode(splash.get()) + 1, 0);
        // Pausing and resuming runs the splash's resume path again, which starts the next check.
        splash.pause().resume();
        AppTestSupport.waitFor(() -> showing() != null, 15000);
        show(splash.get(), "update-optional");

        System.out.println("== the stand-in offers an older version; the user taps 进入App");
        backend.setUpdate(AppInfo.getVersionCode(splash.get()) - 1, 0);
        click(AlertDialog.BUTTON_NEGATIVE);
        AppTestSupport.waitFor(() -> showing() != null, 5000);
        show(splash.get(), "overlay-gate");

        System.out.println("== host: grants the overlay permission");
        ShadowSettings.setCanDrawOverlays(true);
        showing().dismiss();
        splash.pause().resume();
        AppTestSupport.waitFor(() -> showing() != null, 5000);
        show(splash.get(), "accessibility-gate");

        System.out.println("== host: turns the accessibility service on");
        showing().dismiss();
        AppTestSupport.enableAccessibility();
        File script = new File(ScriptFiles.scriptsDir, "hello.lua");
        // Both form values are URL-encoded as UTF-8, so the path's separators and the Lua source's
        // quotes, dots and non-ASCII text survive the form body; the server's reply is printed as
        // it comes.
        System.out.println("== a developer's computer saves " + script.getName() + " through the command server: "
                + post("/api/file/save", "path=" + URLEncoder.encode(script.getPath(), "UTF-8")
                + "&code=" + URLEncoder.encode("print('你好, ' .. md5('aplug'))", "UTF-8")));
        // With both permissions granted, this resume lets the splash move on to another activity.
        splash.pause().resume();
        // getNextStartedActivity takes intents off the queue one at a time, so the loop drops any
        // other started activities until it meets the home screen's intent or the queue runs out.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null && (next.getComponent() == null || !HomeActivity.class.getName().equals(next.getComponent().getClassName()))) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // No home intent ends the run quietly instead of failing the test.
        if (next == null) {
            System.out.println("The splash did not open the home screen.");
            return;
        }
        // The home screen is built from the very intent the splash started, so its extras reach
        // it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        AppTestSupport.waitFor(() -> AppTestSupport.texts(home).contains("方块消除"), 15000);
        show(home, "home-find");
        ((com.flyco.tablayout.CommonTabLayout) home.findViewById(R.id.tab_layout)).setCurrentTab(1);
        ((androidx.viewpager.widget.ViewPager) home.findViewById(R.id.content_layout)).setCurrentItem(1);
        // A condition that is never true turns waitFor into a one-second pause that keeps the
        // looper running while the second page draws.
        AppTestSupport.waitFor(() -> false, 1000);
        show(home, "home-write");

        System.out.println("== the user taps the run button of " + script.getName());
        // A CopyOnWriteArrayList lets the wait below read the lines while they are being added.
        List<String> log = new CopyOnWriteArrayList<>();
        // The listener goes in before the click so the script's first lines are not missed.
        LogManager.getInstance().setLogChangeListener(new LogManager.LogChangeListener() {
            @Override
            public void onAdd(String msg) {
                log.add(msg);
            }

            @Override
            public void onClear() {
            }
        });
        home.findViewById(R.id.runButton).performClick();
        // The saved script prints a line with this greeting, so its arrival shows the script ran.
        AppTestSupport.waitFor(() -> log.stream().anyMatch(l -> l.contains("你好")), 15000);
        System.out.println("-- app log:\n" + String.join("\n", log));
        // Stops the worker here; the base class's after-hook also stops it if it is still running.
        LuaWorker.getInstance().stop();
    }

    /**
     * setDoOutput makes HttpURLConnection send a POST with the form as its body; getInputStream
     * throws for an error status, which fails the run.
     */
    private static String post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + SpaceF.port + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Dialog showing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed latest dialog counts as none, which is what the waits above test for.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Works only while an AlertDialog is showing; the 300 ms pause runs the looper so the click's
     * work is done before the next step.
     */
    private static void click(int button) {
        ((AlertDialog) showing()).getButton(button).performClick();
        AppTestSupport.waitFor(() -> false, 300);
    }

    private void show(Activity activity, String name) throws Exception {
        step++;
        // For example, step 3 with name update-optional gives 03-update-optional, and a dialog on
        // top is saved as 03-update-optional-dialog.
        String file = String.format("%02d-%s", step, name);
        System.out.println("== screen " + file + " (" + activity.getClass().getSimpleName() + ")");
        System.out.print(AppTestSupport.texts(activity));
        System.out.println("   saved " + AppTestSupport.savePng(activity.getWindow().getDecorView(), file));
        Dialog dialog = showing();
        if (dialog != null) {
            System.out.println("-- dialog:");
            System.out.print(AppTestSupport.texts(dialog));

            System.out.println("   saved " + AppTestSupport.savePng(dialog.getWindow().getDecorView(), file + "-dialog"));
        }
        // The latest toast can be an old one, so it is printed only when it differs from the one
        // seen at the previous screen.
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("-- toast: " + toast);
        }
        lastToast = toast;
    }
}
