/*
 * Drives FloatService through FloatTestBase: start opens it with a mode or opt extra, windows
 * lists the views added as floating windows, and scripts run on LuaWorker, whose printed lines
 * appear in the log window. The helpers menuItem, tap, drag and at open the mini button's menu,
 * send touches and read a window's layout params as text. Several tests rely on
 * LuaWorker.runStatusChangeListener to trigger tip, hide and touch windows directly, and on
 * destroy to remove them.
 */
package com.melnovo.server.floatwin;

import static com.melnovo.aplug.AppTestSupport.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.*;
import android.view.*;
import android.widget.*;

import com.melnovo.aplug.*;
import com.melnovo.aplug.view.FloatingActionButton;
import com.melnovo.server.lua.LuaWorker;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;

public class FloatServiceTest extends FloatTestBase {

    /**
     * Lets a second of main-looper time pass, clicks every FloatingActionButton window to open its
     * menu, then returns the first view carrying tag in another window. As the tests use them, tag
     * 1 runs or stops a script, 2 opens history, 3 shows a black mask and 5 gives the log toast.
     */
    static View menuItem(int tag) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        for (View v : windows()) if (v instanceof FloatingActionButton) v.performClick();
        idle();
        for (View v : windows()) {
            View item = v instanceof FloatingActionButton ? null : v.findViewWithTag(tag);
            if (item != null) return item;
        }
        throw new AssertionError(tag);
    }

    static void tap(View v, int x, int y) {
        // Only an ACTION_UP at (x, y) is sent; the tip and touch masks act on it without a
        // preceding down.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static String notice(FloatService s) {
        // Inflates the RemoteViews of the last foreground notification and returns their texts, so
        // notice checks what the notification displays.
        return texts(shadowOf(s).getLastForegroundNotification().contentView.apply(SpaceF.instance, null));
    }

    @Test
    public void miniButtonMenuRunsNewestScriptAndOpensWindows() throws Exception {
        script("old.lua", "print('old ran')", 1000);
        // The larger last argument makes new.lua the script the first menu entry runs. Its loop
        // keeps it running long enough for the log window to be checked.
        script("new.lua", "for i = 1, 1000 do print('new ' .. i) sleep(100) end", 2000);
        start(new Intent().putExtra("mode", 2));
        assertEquals(1, windows().size());
        menuItem(1).performClick();
        View log = window("new 1");
        assertTrue(texts(log).contains("new.lua"));
        ListView list = log.findViewById(R.id.log_list_view);
        int p = list.getFirstVisiblePosition();
        String row = ((TextView) list.getChildAt(0)).getText().toString();
        // Tapping a log row copies that row's text to the clipboard.
        list.performItemClick(list.getChildAt(0), p, p);
        idle();
        ClipboardManager cm = (ClipboardManager) SpaceF.instance.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(row, cm.getPrimaryClip().getItemAt(0).getText().toString());

        // The same first entry stops the running script.
        menuItem(1).performClick();
        assertFalse(LuaWorker.getInstance().isRunning());

        menuItem(2).performClick();
        String history = texts(window("本地脚本"));
        // The history window lists local scripts newest first, alongside an online heading.
        assertTrue(history.contains("线上历史") && history.contains("new.lua\nold.lua"));
        UiViewHelperTest.find(window("本地脚本"), TextView.class, "old.lua").performClick();
        assertFalse(screen().contains("本地脚本"));
        assertEquals("old.lua", LuaWorker.getInstance().getRunWork().getName());
        assertTrue(waitFor(() -> !LuaWorker.getInstance().isRunning()));

        menuItem(3).performClick();
        View mask = windows().get(windows().size() - 1);
        assertEquals(android.graphics.Color.BLACK, ((android.graphics.drawable.ColorDrawable) mask.getBackground()).getColor());
        mask.performClick();
        assertFalse(windows().contains(mask));

        // Entry 5 answers with a toast that starts with log.
        menuItem(5).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("log"));
    }

    @Test
    public void notificationShowsTheRunAndItsToggleStopsAndRestarts() throws Exception {
        File f = script("n.lua", "while true do sleep(50) end", 1000);
        FloatService s = start(new Intent().putExtra("mode", 2));
        // Before any run, the notification shows the not-started text. During a run it shows the
        // script name and the start time formatted as yyyy-MM-dd HH:mm:ss.
        assertTrue(notice(s).contains("未启动-辅助"));
        LuaWorker.getInstance().start("n.lua", f);
        String at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(LuaWorker.getInstance().getRunWork().getStartTime());
        assertTrue(notice(s).contains("n.lua\n开始时间:" + at));
        // An intent with opt 1 toggles the run: the first stops it and leaves dashes in place of
        // the time, and the second starts it again.
        start(new Intent().putExtra("opt", 1));
        assertFalse(LuaWorker.getInstance().isRunning());
        assertTrue(notice(s).contains("n.lua\n - -"));
        start(new Intent().putExtra("opt", 1));
        assertTrue(LuaWorker.getInstance().isRunning());
        // Hiding the mini view posts a separate notification with id 111 on the notification_id
        // channel.
        LuaWorker.runStatusChangeListener.onMiniViewChange(false);
        idle();
        NotificationManager nm = (NotificationManager) SpaceF.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("notification_id"));
        assertEquals("悬浮按钮已隐藏", shadowOf(nm).getNotification(111).extras.getString("android.title"));
    }

    @Test
    public void logModeShowsScriptLinesAndItsButtons() throws Exception {
        File f = script("log.lua", "for i = 1, 1000 do print('line ' .. i) sleep(100) end", 1000);
        LuaWorker.getInstance().start("log.lua", f);
        start(new Intent().putExtra("mode", 0));
        View w = window("line ");
        assertTrue(texts(w).startsWith("log.lua\n"));
        // The last line is taken before clear so the check afterwards shows that it was removed.
        String last = logLines().get(logLines().size() - 1);
        w.findViewById(R.id.clear).performClick();
        idle();
        assertFalse(logLines().contains(last));
        // min toggles the window width between 320 and 160.
        w.findViewById(R.id.min).performClick();
        assertEquals("320", at(w).split(" ")[2]);
        w.findViewById(R.id.min).performClick();
        assertEquals("160", at(w).split(" ")[2]);
        // Closing the log window stops the script as well.
        w.findViewById(R.id.close).performClick();
        assertFalse(LuaWorker.getInstance().isRunning());
    }

    @Test
    public void tipAndTouchMaskHandTheTapToTheScript() throws Exception {
        start(new Intent().putExtra("mode", 2));
        int n = windows().size();
        LuaWorker.runStatusChangeListener.onTip(new int[]{100, 300, 400, 500});
        idle();
        View tip = windows().get(n);
        // The tip window's y is the given top minus the status bar height. Its width and height
        // are right minus left and bottom minus top: 400 - 100 = 300 and 500 - 300 = 200.
        assertEquals("100 " + (300 - TipFloatWindow.getStatusBarHeight(SpaceF.instance)) + " 300 200 1.0", at(tip));
        // A tap on the tip removes it, bringing the window count back to n.
        tap(tip, 5, 5);
        assertEquals(n, windows().size());

        // While the script runs, its tip call is refused with a toast. The value touchShow
        // returns, printed after the tap, is the tap's x and y joined by a tab.
        File f = script("touch.lua", "F:tip('1,2,3,4') print(touchShow('tap the spot')) while true do sleep(50) end", 1000);
        LuaWorker.getInstance().start("touch.lua", f);
        View mask = window("tap the spot");
        assertEquals("停止程序后才可TipView", ShadowToast.getTextOfLatestToast());
        tap(mask, 50, 60);
        assertTrue(logLines().toString(), waitFor(() -> logLines().contains("50\t60")));
        assertFalse(screen().contains("tap the spot"));
    }

    /**
     * Formats a window's layout params as x y width height alpha, the string most asserts compare
     * against.
     */
    static String at(View v) {
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
        return lp.x + " " + lp.y + " " + lp.width + " " + lp.height + " " + lp.alpha;
    }

    static String drag(View v, int dx, int dy, long ms) {
        // Sends a down at (100, 10), then a move and an up shifted by dx and dy; only actions
        // above ACTION_DOWN (0) get the offset. Idling after each event and then for ms lets
        // snapping and hiding run. The root view's params are returned, so a handle inside a
        // window reports the whole window.
        for (int a : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) { v.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 100 + (a > 0 ? dx : 0), 10 + (a > 0 ? dy : 0), 0)); idle(); }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        return at(v.getRootView());
    }

    @Test
    public void buttonDragsSnapsHidesAndSpins() throws Exception {
        start(new Intent().putExtra("mode", 2));
        View b = windows().get(0), logo = ((ViewGroup) b).getChildAt(0);
        // A drag of (-100, +50) leaves the button at 272 150. A further drag left plus one second
        // of idle snaps it to x 0. Ten seconds of idle halve its width to 24 and set its alpha to
        // 0.5.
        assertEquals("272 150 48 48 1.0", drag(b, -100, 50, 0));
        assertEquals("0 150 48 48 1.0", drag(b, -200, 0, 1000));
        assertEquals("0 150 24 48 0.5", drag(b, 0, 0, 10000));
        LuaWorker.getInstance().start("a.lua", script("a.lua", "while true do sleep(50) end", 1000));
        // A running script spins the logo and brings the button back to full width and opacity;
        // stopping the script clears the animation.
        assertTrue(waitFor(() -> logo.getAnimation() != null && at(b).equals("0 150 48 48 1.0")));
        LuaWorker.getInstance().stop();
        assertTrue(waitFor(() -> logo.getAnimation() == null));
    }

    // ClickImageButton darkens a bitmap background and keeps a colour or none; a button outside overlay mode takes a tap.
    @Test
    public void clickImageButtonBackgroundsAndActivityButtonTap() {
        android.app.Activity a = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        var b = new com.melnovo.aplug.view.ClickImageButton(a);
        // A drawable resource becomes a StateListDrawable, a colour stays a ColorDrawable, and 0
        // leaves no background.
        b.setBackgroundResource(R.drawable.btn_log_clear);
        assertTrue(b.getBackground() instanceof android.graphics.drawable.StateListDrawable);
        b.setBackgroundResource(R.color.white);
        assertTrue(b.getBackground() instanceof android.graphics.drawable.ColorDrawable);
        b.setBackgroundResource(0);
        assertNull(b.getBackground());
        FloatingActionButton fab = new FloatingActionButton.Builder(a).setContentView(new ImageView(a)).build();
        boolean[] clicked = {false};
        fab.setOnClickListener(v -> clicked[0] = true);
        // Outside overlay mode, a down followed by an up on the button counts as a click.
        for (int act : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) fab.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, 5, 5, 0));
        idle();
        assertTrue(clicked[0]);
    }

    @Test
    public void scriptStylesLogWindowThatMovesIntoPrefs() throws Exception {
        start(new Intent().putExtra("mode", 2));
        LuaWorker.getInstance().start("s.lua", script("s.lua", "F:logWindow([[{'x':40,'y':60,'width':200,'height':150,"
                + "'color':'#FF00FF00','size':20,'mode':1}]]) while true do sleep(50) end", 1000));
        View w = window("s.lua");
        // The script's logWindow call sets position, size, text colour and text size, and with
        // mode 1 the window stays touchable.
        assertTrue(waitFor(() -> at(w).equals("40 60 200 150 1.0")));
        assertEquals(0, ((WindowManager.LayoutParams) w.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        TextView name = w.findViewById(R.id.log_tv_message);
        assertEquals(0xFF00FF00 + " 20.0", name.getCurrentTextColor() + " " + name.getTextSize());
        drag(w, 30, 20, 0);
        // After the window is dragged by (30, 20) to 70 80, dragging the resize handle by (50,
        // -100) widens it by 50 to 250. The height stops at 80 instead of 150 - 100 = 50.
        assertEquals("70 80 250 80 1.0", drag(w.findViewById(R.id.resize_handle), 50, -100, 0));
        String kept = "";
        // The final bounds are read back from the preferences log_pos_x, log_pos_y, log_pos_w and
        // log_pos_h.
        for (String k : "xywh".split("")) kept += app.prefs.PrefsHelper.getValue(w.getContext(), "log_pos_" + k, 0) + " ";
        assertEquals("70 80 250 80 ", kept);
    }

    @Test
    public void onlineHistoryTapPassesAdGateAndRuns() throws Exception {
        // A store script whose file is served by the backend is added to history so the online
        // list offers it. Tapping it first starts AdActivity, and only after that activity is
        // built does the script run and log its lines, with no progress dialog left showing.
        com.melnovo.http.dao.Script s = StoreHost.script("101");
        s.setFilePath(AppTestSupport.backend().baseUrl() + "files/scripts/101.nsp");
        app.support.HistoryScriptsProvider.getInstance().add(s);
        start(new Intent().putExtra("mode", 2));
        menuItem(2).performClick();
        UiViewHelperTest.find(window("线上历史"), TextView.class, "自动消除").performClick();
        Intent ad = shadowOf(SpaceF.instance).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), ad.getComponent().getClassName());
        org.robolectric.Robolectric.buildActivity(AdActivity.class, ad).setup();
        assertTrue(waitFor(() -> logLines().stream().anyMatch(l -> l.startsWith("auto click"))));
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
    }

    @Test
    public void modeOneStillShowsTheTouchMask() throws Exception {
        start(new Intent().putExtra("mode", 1));
        LuaWorker.getInstance().start("m.lua", script("m.lua", "touchShow('mode one') while true do sleep(50) end", 1000));
        tap(window("mode one"), 50, 60);
        // Mode 1 still shows the touch mask, and the tapped x reaches the worker's freeSpace.
        assertTrue(waitFor(() -> LuaWorker.getInstance().freeSpace.isReady() && LuaWorker.getInstance().freeSpace.touchX == 50));
        LuaWorker.getInstance().stop();
        assertTrue(waitFor(() -> !screen().contains("mode one")));
    }

    @Test
    public void badUiAfterAShownOneLeavesNothingForStop() throws Exception {
        start(new Intent().putExtra("mode", 2));
        // The first showUi shows a view, and the malformed second call returns false; stop must
        // still remove the first UI.
        LuaWorker.getInstance().start("u.lua", script("u.lua", "F:showUi('{\"views\":[{\"type\":\"text\",\"value\":\"first\"}]}')"
                + " print('bad', showUi('{bad')) while true do sleep(50) end", 1000));
        assertTrue(logLines().toString(), waitFor(() -> logLines().contains("bad\tfalse")));
        LuaWorker.getInstance().stop();
        idle();
        assertFalse(screen().contains("first"));
    }

    @Test
    public void twoHideMasksGoOneTapEach() throws Exception {
        start(new Intent().putExtra("mode", 2));
        int n = windows().size();
        // Each onHide adds its own mask window, and each one closes with its own click, newest
        // first here.
        LuaWorker.runStatusChangeListener.onHide();
        LuaWorker.runStatusChangeListener.onHide();
        View older = windows().get(n), newer = windows().get(n + 1);
        newer.performClick();
        older.performClick();
        assertEquals(n, windows().size());
    }

    @Test
    public void destroyTakesTipAndMaskAlong() throws Exception {
        start(new Intent().putExtra("mode", 2));
        int n = windows().size();
        LuaWorker.runStatusChangeListener.onTip(new int[]{100, 300, 400, 500});
        LuaWorker.runStatusChangeListener.onTouchShow("gone");
        idle();
        View tip = windows().get(n), mask = windows().get(n + 1);
        // destroy removes the tip and touch windows and clears the static runStatusChangeListener.
        service.destroy();
        idle();
        assertFalse(windows().contains(tip) || windows().contains(mask));
        assertNull(LuaWorker.runStatusChangeListener);
    }
}
