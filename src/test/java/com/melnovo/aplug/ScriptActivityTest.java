package com.melnovo.aplug;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.google.gson.JsonObject;
import com.melnovo.aplug.dialog.DevLoginDialog;
import com.melnovo.aplug.dialog.LoginDialog;
import com.melnovo.aplug.dialog.PayChooseDialog;
import com.melnovo.aplug.user.UserManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import backend.BackendServer;

public class ScriptActivityTest extends AppTestBase {

    @Test
    public void paidScriptPageShowsTiersRefusesACardCodeAndAPurchaseEndsUnpaid() throws Exception {
        ScriptActivity.script = StoreHost.script("102");
        ScriptActivity page = Robolectric.buildActivity(ScriptActivity.class).setup().get();
        // The page has loaded the script's details once its file path is filled in.
        assertTrue(AppTestSupport.waitFor(() -> ScriptActivity.script.getFilePath() != null, 10000));
        String shown = AppTestSupport.texts(page);
        for (String s : new String[]{"自动钓鱼\n", "dev1\n", "30\n", "10002 >>\n", "收费脚本"}) assertTrue(s, shown.contains(s));
        GridView tiers = page.findViewById(R.id.lv_card);
        assertEquals("日卡\n售价:1.00\n", AppTestSupport.texts(tiers.getAdapter().getView(0, null, tiers)));
        assertEquals(3, tiers.getAdapter().getCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.part_pay).getVisibility());
        // For a paid script the pay part shows and the run part stays hidden.
        assertEquals(View.GONE, page.findViewById(R.id.part_run).getVisibility());

        ((EditText) page.findViewById(R.id.et_code)).setText("ABCD-1234");
        page.findViewById(R.id.btn_submit).performClick();
        assertTrue(AppTestSupport.waitFor(() -> ShadowToast.showedToast("激活码无效"), 10000));
        // The rejected code is not stored: the script id has no value in preferences c, which is
        // read with an empty default.
        assertEquals("", page.getSharedPreferences("c", 0).getString("102", ""));

        // Tapping a tier while logged out brings up the login dialog; the test logs in through a
        // separate developer login dialog instead.
        tiers.performItemClick(null, 0, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        DevLoginDialog login = new DevLoginDialog(page);
        login.show();
        ((EditText) login.findViewById(R.id.accountEdit)).setText("dev1");
        ((EditText) login.findViewById(R.id.passwordEdit)).setText("devpass1");
        login.findViewById(R.id.buttonLogin).performClick();
        assertTrue(AppTestSupport.waitFor(() -> UserManager.getUserManager().isLogin(), 10000));
        // Index 1 is the month tier, offered for 10.00 in the pay dialog.
        tiers.performItemClick(null, 1, 1);
        Dialog pay = ShadowDialog.getLatestDialog();
        assertTrue(pay instanceof PayChooseDialog);
        assertTrue(AppTestSupport.texts(pay).contains("自动钓鱼\t月卡x1\n售价:10.00\n"));
        pay.findViewById(R.id.zhiFuBt).performClick();
        Field f = BackendServer.class.getDeclaredField("orders");
        f.setAccessible(true);
        Map<?, ?> orders = (Map<?, ?>) f.get(AppTestSupport.backend());
        assertTrue(AppTestSupport.waitFor(() -> !orders.isEmpty(), 10000));
        JsonObject order = (JsonObject) orders.values().iterator().next();
        assertEquals("10.00", order.get("money").getAsString());
        assertFalse(order.get("paid").getAsBoolean());
        // The ternary turns a non-empty apply list into a non-null value, so the assertion holds
        // only while the logged-in user's apply list is empty.
        assertNull(UserManager.getUserManager().getUserDao().getApplyList().isEmpty() ? null : "card");
    }
}
