/*
 * Checks the main activity: its address line prefixed with IP- and copied on tap, the tools
 * fragment text, the node link button, the tutorial button, and the menu item that opens the tool
 * apps screen.
 */
package com.melnovo.aplug;

import static com.melnovo.aplug.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.content.*;
import android.widget.*;
import app.util.*;
import org.junit.*;
import org.robolectric.*;
import org.robolectric.fakes.*;

public class MainActivityTest extends AppTestBase {

    @Test
    public void mainShowsAddressToolsTextAndLinks() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView ip = main.findViewById(R.id.address_text);
        assertEquals("IP-" + NetUtil.getLocalIp(main) + ":" + SpaceF.port, ip.getText() + "");
        ip.performClick();
        assertEquals(ip.getText() + "", ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText() + "");
        assertTrue(texts(main).contains("This is tools fragment"));
        main.findViewById(R.id.ListenerNode).performClick();
        assertEquals("https://docs.example/node", shadowOf(SpaceF.instance).getNextStartedActivity().getDataString());
        main.findViewById(R.id.tutorialButton).performClick();
        // A RoboMenuItem with the menu's id is passed straight in, so no menu has to be inflated.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_action));
        assertEquals(ToolAppsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
