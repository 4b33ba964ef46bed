/*
 * Shows the app's error screen in Robolectric, exposes its view tree as the accessibility nodes of
 * the active window, and runs a script whose find() calls are matched against those nodes. screen
 * builds the activity; connect enables the service and feeds it the node tree plus a window-change
 * event; node mirrors the view hierarchy recursively. WebServerTest reuses screen and connect for
 * its dump test.
 */
package com.melnovo.server;

import static com.melnovo.aplug.AppTestSupport.runScript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnovo.aplug.AppTestBase;
import com.melnovo.aplug.AppTestSupport;
import com.melnovo.aplug.ErrorMsgActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

public class CmdAccessibilityServiceTest extends AppTestBase {
    /** The app's error screen: a window of real views. */
    public static Activity screen(String message) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErrorMsgActivity.class).putExtra("message", message);
        return Robolectric.buildActivity(ErrorMsgActivity.class, intent).setup().get();
    }

    /** Binds the service as the system does (info from its xml); shown's views become the active window's nodes. */
    public static void connect(Activity shown) throws Exception {
        CmdAccessibilityService service = AppTestSupport.enableAccessibility();
        if (shown != null) {
            View decor = shown.getWindow().getDecorView();
            // When the service's info asks for view ids, the decor view's attach info gets the
            // matching fetch flag so the nodes carry resource ids. Without it, id rules such as
            // error_close could not match.
            if ((service.getServiceInfo().flags & AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS) != 0) {
                Object attachInfo = ReflectionHelpers.getField(decor, "mAttachInfo");
                ReflectionHelpers.setField(attachInfo, "mAccessibilityFetchFlags", AccessibilityNodeInfo.FLAG_SERVICE_REQUESTS_REPORT_VIEW_IDS);
            }
            shadowOf(service).setRootInActiveWindow(node(decor));
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            event.setClassName(shown.getClass().getName());
            // The event carries the activity's class name, which the dump later reports as
            // currentPage.
            AppTestSupport.accessibilityClient.onAccessibilityEvent(event, true);
        }
        // Idling the main looper lets work posted by the event finish before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Copies the view hierarchy into shadow nodes depth first, one node per view, so the node
     * count equals the view count that WebServerTest compares against.
     */
    private static AccessibilityNodeInfo node(View view) {
        AccessibilityNodeInfo node = view.createAccessibilityNodeInfo();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shadowOf(node).addChild(node(((ViewGroup) view).getChildAt(i)));
            }
        }
        return node;
    }

    // Refused without the overlay permission; then find() answers the rule's matches as JSON of AView.
    @Test
    public void scriptFindReturnsTheMatchingViewsOfTheWindow() throws Exception {
        Activity shown = screen("boom");
        connect(shown);
        // Without the overlay permission, the run is refused and an error screen is started with a
        // message beginning with the permission prefix. Granting the permission afterwards lets
        // the second run proceed.
        runScript("print(find('{\"id\":\"error_close\"}'))", 20000);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("message").startsWith("悬浮窗权限不足"));
        ShadowSettings.setCanDrawOverlays(true);
        List<String> log = runScript("print(find('{\"id\":\"error_close\",\"isClick\":true}')) print(find('{\"text\":\"boom\"}')) print(find('{\"text\":\"none\"}'))", 20000);
        JsonArray close = JsonParser.parseString(log.get(0)).getAsJsonArray();
        assertEquals(1, close.size());
        JsonObject button = close.get(0).getAsJsonObject();
        // Only the suffix of the id is checked, from the colon onward.
        assertTrue(button.get("id").getAsString().endsWith(":id/error_close"));
        assertEquals("android.widget.Button", button.get("type").getAsString());
        Rect rect = new Rect();
        shown.findViewById(com.melnovo.aplug.R.id.error_close).getGlobalVisibleRect(rect);
        // The top of the reported rect must equal the button's global visible top.
        assertEquals(rect.top, button.getAsJsonObject("rect").get("top").getAsInt());
        JsonArray boom = JsonParser.parseString(log.get(1)).getAsJsonArray();
        assertEquals(1, boom.size());
        assertEquals("android.widget.TextView", boom.get(0).getAsJsonObject().get("type").getAsString());
        // A rule that matches nothing prints an empty JSON array.
        assertEquals("[]", log.get(2));
    }
}
