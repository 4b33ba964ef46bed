package com.melnovo.aplug;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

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
    private int step;
    private String lastToast;

    @Test
    public void run() throws Exception {
        AppTestSupport.backend();
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<SplshActivity> splash = Robolectric.buildActivity(SplshActivity.class).setup();
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000);
        show(splash.get(), "splash");

        System.out.println("== host: grants the overlay permission");
        ShadowSettings.setCanDrawOverlays(true);
        ShadowDialog.getLatestDialog().dismiss();
        splash.pause().resume();
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        show(splash.get(), "accessibility-gate");

        System.out.println("== host: turns the accessibility service on");
        ShadowDialog.getLatestDialog().dismiss();
        AppTestSupport.enableAccessibility();
        System.out.println("accessibility on: " + app.util.ServiceChecker.isServiceEnabled(splash.get()));
        splash.pause().resume();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null && !HomeActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next == null) {
            System.out.println("The splash did not open the home screen.");
            return;
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        AppTestSupport.waitFor(() -> AppTestSupport.texts(home).contains("方块消除"), 15000);
        show(home, "home-find");
        ((com.flyco.tablayout.CommonTabLayout) home.findViewById(R.id.tab_layout)).setCurrentTab(1);
        ((androidx.viewpager.widget.ViewPager) home.findViewById(R.id.content_layout)).setCurrentItem(1);
        AppTestSupport.waitFor(() -> false, 1000);
        show(home, "home-write");
    }

    private void show(Activity activity, String name) throws Exception {
        step++;
        String file = String.format("%02d-%s", step, name);
        System.out.println("== screen " + file + " (" + activity.getClass().getSimpleName() + ")");
        System.out.print(AppTestSupport.texts(activity));
        System.out.println("   saved " + AppTestSupport.savePng(activity.getWindow().getDecorView(), file));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog:");
            System.out.print(AppTestSupport.texts(dialog));

            System.out.println("   saved " + AppTestSupport.savePng(dialog.getWindow().getDecorView(), file + "-dialog"));
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("-- toast: " + toast);
        }
        lastToast = toast;
    }
}
