/*
 * Covers user login and VIP purchase on the home screen against the backend server. Before each
 * test the server's log stream is wrapped in Tap, so every line it prints also lands in LOG. The
 * tests read captcha and SMS codes and order ids from LOG, taking only lines logged after a
 * remembered index. Payments are finished by having the backend mark an order paid and by opening
 * WXPayEntryActivity with a pay response built the way the SDK would deliver it. The VIP menu icon
 * and the account dialog are checked at each stage, and each test logs out again.
 */
package com.melnovo.aplug;

import static com.melnovo.aplug.AppTestSupport.backend;
import static com.melnovo.aplug.AppTestSupport.texts;
import static com.melnovo.aplug.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.melnovo.aplug.dialog.*;
import com.melnovo.aplug.user.UserManager;
import com.melnovo.aplug.wxapi.WXPayEntryActivity;
import com.melnovo.http.ApiClient;
import com.melnovo.http.ApiUrls;
import com.melnovo.http.Params;
import com.melnovo.http.Result;
import com.melnovo.http.ResultCallback;
import com.melnovo.http.dao.MakeUserVipOrder;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.BackendServer;

public class VipFlowTest extends AppTestBase {
    /**
     * Static and shared by all tests. It is a copy-on-write list because server threads append
     * while the test thread scans it.
     */
    private static final List<String> LOG = new CopyOnWriteArrayList<>();
    private ActivityController<HomeActivity> homeController;
    private HomeActivity home;
    private MenuItem vip;

    static class Tap extends PrintStream {
        Tap(PrintStream out) {
            super(out, true);
        }

        @Override
        public void println(String x) {
            LOG.add(x);
            super.println(x);
        }
    }

    @Before
    public void setUp() throws Exception {
        Field log = BackendServer.class.getDeclaredField("log");
        log.setAccessible(true);
        // The stream is wrapped only once per server, so a line is never added to LOG twice when
        // setUp runs again.
        if (!(log.get(backend()) instanceof Tap)) log.set(backend(), new Tap((PrintStream) log.get(backend())));
        // Starting logged out puts the VIP menu on the login path.
        UserManager.getUserManager().loginOut();
        homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        home = homeController.get();
        vip = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_setting);
    }

    /**
     * Scans LOG from mark for up to 15 s and keeps the last matching line, returning what follows
     * the key: a line "SMS code for 13800138000: 4321" with that key gives "4321".
     */
    private static String logged(int mark, String key) {
        String[] hit = new String[1];
        assertTrue(key, waitFor(() -> {
            for (String l : LOG.subList(mark, LOG.size())) if (l.contains(key)) hit[0] = l;
            return hit[0] != null;
        }, 15000));
        return hit[0].substring(hit[0].indexOf(key) + key.length());
    }

    private static void type(Dialog d, int id, String s) {
        ((EditText) d.findViewById(id)).setText(s);
    }

    /**
     * Waits up to 15 s for a toast with exactly this text to have been shown.
     */
    private static boolean toast(String text) {
        return waitFor(() -> ShadowToast.showedToast(text), 15000);
    }

    /**
     * The drawable resource the menu icon was made from tells the login and VIP state apart.
     */
    private int icon() {
        return shadowOf(vip.getIcon()).getCreatedFromResId();
    }

    /**
     * Advances the main looper's clock by ms, so delayed work such as a countdown runs without
     * real waiting.
     */
    private static void settle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void logOut(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the pay response bundle and sends it through MMessageActV2 to this app's
     * WXPayEntryActivity, then returns the started intent that carries it.
     */
    private static Intent wxPayResult(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = SpaceF.instance.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        assertTrue(MMessageActV2.send(SpaceF.instance, args));
        return shadowOf(SpaceF.instance).getNextStartedActivity();
    }

    /**
     * The result screen must show the text for the error code and finish after confirm is pressed.
     */
    private static void payResult(int errCode, String shown) {
        WXPayEntryActivity result = Robolectric.buildActivity(WXPayEntryActivity.class, wxPayResult(errCode)).setup().get();
        assertTrue(texts(result).contains(shown));
        result.findViewById(R.id.confirm_button).performClick();
        assertTrue(waitFor(result::isFinishing, 15000));
    }

    // Phone login from the VIP menu, then a VIP plan bought: unpaid until the test marks the order paid.
    @Test
    public void phoneLoginThenVipPurchase() throws Exception {
        int mark = LOG.size();
        home.onMenuItemClick(vip);
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login instanceof LoginDialog);
        String captcha = logged(mark, "captcha: ");
        assertTrue(waitFor(() -> ((ImageView) login.findViewById(R.id.captchaImage)).getDrawable() != null, 15000));
        // The logged captcha goes into the passwordEdit field; submitting without an account must
        // fail the phone check and keep the dialog open.
        type(login, R.id.passwordEdit, captcha);
        login.findViewById(R.id.buttonLogin).performClick();
        assertTrue(toast("手机号格式错误"));
        assertTrue(login.isShowing());
        // The spaces around the number are expected to be trimmed, as the SMS line for the bare
        // number shows.
        type(login, R.id.accountEdit, " 13800138000 ");
        login.findViewById(R.id.buttonLogin).performClick();
        logged(mark, "SMS code for 13800138000: ");
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof VcodeDialog, 15000));
        Dialog vcode = ShadowDialog.getLatestDialog();
        assertFalse(login.isShowing());
        View resend = vcode.findViewById(R.id.resendView);
        // Resend starts disabled; a 60 s clock advance ends the wait, and the new mark makes sure
        // the code read is the resent one.
        assertFalse(resend.isClickable());
        settle(60000);
        mark = LOG.size();
        resend.performClick();
        String sms = logged(mark, "SMS code for 13800138000: ");
        // Typing the code alone completes the login. The user is then saved to u.o, the name shows
        // with the middle digits masked, and the icon changes to the logged-in non-VIP one.
        type(vcode, R.id.codeEdit, sms);
        assertTrue(waitFor(() -> UserManager.getUserManager().isLogin(), 15000));
        assertFalse(vcode.isShowing());
        assertTrue(home.getFileStreamPath("u.o").isFile());
        assertEquals("138****8000", UserManager.getUserManager().getUserDao().getName());
        assertEquals(R.drawable.ic_vip_2, icon());

        Intent shop = shadowOf(home).getNextStartedActivity();
        // The buy button is clicked right after create, before the plans have loaded; the plans
        // are loaded only after start and resume.
        ActivityController<VipBuyActivity> buyController = Robolectric.buildActivity(VipBuyActivity.class, shop).create();
        VipBuyActivity buy = buyController.get();
        View buyButton = buy.findViewById(R.id.create_buy_vip_order);
        buyButton.performClick();
        buyController.start().resume().visible();
        RecyclerView plans = buy.findViewById(R.id.user_vip_list);
        assertTrue(waitFor(() -> plans.getChildCount() == 3, 15000));
        assertTrue(texts(buy).contains("月度VIP\n售价:15.00\n季度VIP\n售价:40.00"));
        // Row 1 is the quarterly plan at 40.00. The order line begins with the order id, which
        // markPaid takes later.
        plans.getChildAt(1).performClick();
        mark = LOG.size();
        buyButton.performClick();
        String order = logged(mark, "order ");
        assertTrue(order, order.endsWith("(40.00), unpaid"));

        // A failed payment leaves the user without VIP. Only after the backend marks the order
        // paid does a success result make isVip true.
        payResult(-2, "支付失败-2");
        assertFalse(UserManager.getUserManager().isVip());
        assertTrue(backend().markPaid(order.split(" ")[0]));
        payResult(0, "支付成功");
        assertTrue(UserManager.getUserManager().isVip());
        // Pausing and resuming home refreshes the menu icon to the VIP one.
        homeController.pause().resume();
        assertTrue(waitFor(() -> icon() == R.drawable.ic_vip_4, 15000));
        home.onMenuItemClick(vip);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("尊贵的季度VIP会员", shadowOf(dialog).getTitle().toString());
        // The expiry date is only checked to start with a year beginning with 20.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("有限期至:20"));
        logOut(dialog);
        assertFalse(UserManager.getUserManager().isLogin());
        assertEquals(R.drawable.ic_vip_2, icon());
    }

    // Developer login (wrong, then right password), the plain and the VIP developer dialogs.
    @Test
    public void developerLoginAndDialogs() throws Exception {
        DevLoginDialog devLogin = new DevLoginDialog(home);
        devLogin.show();
        type(devLogin, R.id.accountEdit, "dev1");
        type(devLogin, R.id.passwordEdit, "devpass2");
        devLogin.findViewById(R.id.buttonLogin).performClick();
        assertTrue(toast("账号或密码错误"));
        assertFalse(UserManager.getUserManager().isLogin());
        // The padded right password is accepted, which shows the password is trimmed before the
        // check.
        type(devLogin, R.id.passwordEdit, " devpass1 ");
        devLogin.findViewById(R.id.buttonLogin).performClick();
        assertTrue(waitFor(() -> UserManager.getUserManager().isLogin(), 15000));
        assertTrue(UserManager.getUserManager().getUserDao().isDev());
        assertFalse(devLogin.isShowing());
        // Calling isLogin 200 times must grow the process's open file descriptors by fewer than
        // 100.
        var os = (com.sun.management.UnixOperatingSystemMXBean) java.lang.management.ManagementFactory.getOperatingSystemMXBean();
        long open = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 200; i++) assertTrue(UserManager.getUserManager().isLogin());
        assertTrue("isLogin leaves its file open", os.getOpenFileDescriptorCount() - open < 100);
        home.onMenuItemClick(vip);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("尊敬的dev1 开发者", shadowOf(dialog).getTitle().toString());
        // A developer without VIP gets three buttons, negative, positive and neutral, each checked
        // by its text.
        assertEquals("去开通 取消 退出登录", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + " "
                + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " " + dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());

        // A VIP order is made straight through ApiClient with the developer's token; the returned
        // prepay id is what the backend's markPaid takes.
        Params params = new Params();
        params.put("token", UserManager.getUserManager().getUserDao().getToken());
        params.put("vipId", "1");
        params.put("payType", "2");
        String[] prepay = new String[1];
        ApiClient.getInstance().createVipOrder(ApiUrls.vipOrderUrl, params, new ResultCallback<Result<MakeUserVipOrder>>() {
            @Override
            public void onData(Result<MakeUserVipOrder> result) {
                prepay[0] = result.getData().getPrepayid();
            }
        });
        assertTrue(waitFor(() -> prepay[0] != null, 15000));
        assertTrue(backend().markPaid(prepay[0]));
        logOut(dialog);
        assertFalse(UserManager.getUserManager().isLogin());
        // The dialog still holds the account and password, so one click logs in again, now as a
        // VIP developer with its own icon and dialog title.
        devLogin.show();
        devLogin.findViewById(R.id.buttonLogin).performClick();
        assertTrue(waitFor(() -> UserManager.getUserManager().isVip(), 15000));
        homeController.pause().resume();
        assertEquals(R.drawable.ic_vip_1, icon());
        home.onMenuItemClick(vip);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("尊贵的'dev1'开发者", shadowOf(dialog).getTitle().toString());
        logOut(dialog);
        assertFalse(UserManager.getUserManager().isLogin());
    }
}
