package com.melnovo.server.floatwin;

import static com.melnovo.aplug.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.melnovo.aplug.R;
import com.melnovo.aplug.SpaceF;
import com.melnovo.aplug.view.FloatingActionButton;
import com.melnovo.server.lua.LuaWorker;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;

public class FloatServiceTest extends FloatTestBase {

    static View menuItem(int tag) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        for (View v : windows()) if (v instanceof FloatingActionButton) v.performClick();
        idle();
        for (View v : windows()) {
            View item = v instanceof FloatingActionButton ? null : v.findViewWithTag(tag);
            if (item != null) return item;
        }
        throw new AssertionError("no menu item " + tag);
    }

    static void tap(View v, int x, int y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static String notice(FloatService s) {
        return texts(shadowOf(s).getLastForegroundNotification().contentView.apply(SpaceF.instance, null));
    }

    @Test
    public void miniButtonMenuRunsNewestScriptAndOpensWindows() throws Exception {
        script("old.lua", "print('old ran')", 1000);
        script("new.lua", "for i = 1, 1000 do print('new ' .. i) sleep(100) end", 2000);
        start(new Intent().putExtra("mode", 2));
        assertEquals(1, windows().size());
        menuItem(1).performClick();
        View log = window("new 1");
        assertTrue(texts(log).contains("new.lua"));
        ListView list = log.findViewById(R.id.log_list_view);
        int p = list.getFirstVisiblePosition();
        String row = ((android.widget.TextView) list.getChildAt(0)).getText().toString();
        list.performItemClick(list.getChildAt(0), p, p);
        idle();
        ClipboardManager cm = (ClipboardManager) SpaceF.instance.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(row, cm.getPrimaryClip().getItemAt(0).getText().toString());

        menuItem(1).performClick();
        assertFalse(LuaWorker.getInstance().isRuning());

        menuItem(2).performClick();
        String history = texts(window("本地脚本"));
        assertTrue(history, history.contains("线上历史") && history.contains("new.lua\nold.lua"));
        UiViewHelperTest.find(window("本地脚本"), android.widget.TextView.class, "old.lua").performClick();
        assertFalse(screen().contains("本地脚本"));
        assertEquals("old.lua", LuaWorker.getInstance().getRunWork().getName());
        assertTrue(waitFor(() -> !LuaWorker.getInstance().isRuning()));

        menuItem(3).performClick();
        View mask = windows().get(windows().size() - 1);
        assertEquals(android.graphics.Color.BLACK, ((android.graphics.drawable.ColorDrawable) mask.getBackground()).getColor());
        mask.performClick();
        assertFalse(windows().contains(mask));

        menuItem(5).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("log"));
    }

    @Test
    public void notificationShowsTheRunAndItsToggleStopsAndRestarts() throws Exception {
        File f = script("n.lua", "while true do sleep(50) end", 1000);
        FloatService s = start(new Intent().putExtra("mode", 2));
        assertTrue(notice(s).contains("未启动-辅助"));
        LuaWorker.getInstance().start("n.lua", f);
        String at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(LuaWorker.getInstance().getRunWork().getStartTime());
        assertTrue(notice(s), notice(s).contains("n.lua\n开始时间:" + at));
        start(new Intent().putExtra("opt", 1));
        assertFalse(LuaWorker.getInstance().isRuning());
        assertTrue(notice(s).contains("n.lua\n - -"));
        start(new Intent().putExtra("opt", 1));
        assertTrue(LuaWorker.getInstance().isRuning());
        LuaWorker.runStatueChangeListener.onMiniViewChange(false);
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
        String last = logLines().get(logLines().size() - 1);
        w.findViewById(R.id.clear).performClick();
        idle();
        assertFalse(logLines().contains(last));
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
        int width = SpaceF.instance.getResources().getDisplayMetrics().widthPixels;
        w.findViewById(R.id.min).performClick();
        assertEquals(width, lp.width);
        w.findViewById(R.id.min).performClick();
        assertEquals(width / 2, lp.width);
        w.findViewById(R.id.close).performClick();
        assertFalse(LuaWorker.getInstance().isRuning());
    }

    @Test
    public void tipTouchMaskAndBadUiFromTheListener() throws Exception {
        start(new Intent().putExtra("mode", 2));
        int n = windows().size();
        LuaWorker.runStatueChangeListener.onTip(new int[]{100, 300, 400, 500});
        idle();
        View tip = windows().get(n);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) tip.getLayoutParams();
        assertEquals("300x200+100+" + (300 - TipFloatWindow.getStatusBarHeight(SpaceF.instance)),
                lp.width + "x" + lp.height + "+" + lp.x + "+" + lp.y);
        tap(tip, 5, 5);
        assertEquals(n, windows().size());
        LuaWorker.runStatueChangeListener.onShowUi("{bad");
        idle();
        assertEquals(n, windows().size());

        File f = script("touch.lua", "F:tip('1,2,3,4') F:touchShow('tap the spot') while true do sleep(50) end", 1000);
        LuaWorker.getInstance().start("touch.lua", f);
        View mask = window("tap the spot");
        assertEquals("停止程序后才可TipView", ShadowToast.getTextOfLatestToast());
        tap(mask, 50, 60);
        assertEquals(new Point(50, 60), ScreenMaskWindow.touchPoint);
        assertFalse(screen().contains("tap the spot"));
    }
}
