/*
 * Checks the installed-apps tool screen. Packages are put into the shadow package manager, the
 * activity scans them off the main thread, and searches typed into the floating search view filter
 * the list by label or package name. Tapping a row copies its package to the clipboard and logs
 * it. SlowScan holds the scan on a latch to show that searches sent before the scan ends are not
 * lost: the last one is applied once the list arrives.
 */
package com.melnovo.aplug;

import static com.melnovo.aplug.AppTestSupport.log;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.pm.*;
import android.view.ViewGroup;
import android.widget.*;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.stream.*;


public class ToolAppsActivityTest extends AppTestBase {

    // Lists installed apps, searches names and packages, a tap copies and logs the package.
    @Test
    public void listsSearchesAndCopies() {
        // Each entry is "package=label"; splitting on '=' gives the package name and the label.
        for (String app : "a.calc=Calculator a.clock=Clock b.notes=Notes".split(" ")) {
            PackageInfo info = new PackageInfo();
            info.applicationInfo = new ApplicationInfo();
            info.packageName = info.applicationInfo.packageName = app.split("=")[0];
            info.applicationInfo.nonLocalizedLabel = app.split("=")[1];
            info.applicationInfo.sourceDir = "/a.apk";
            shadowOf(SpaceF.instance.getPackageManager()).installPackage(info);
        }
        List<String> log = log();
        ToolAppsActivity activity = Robolectric.buildActivity(ToolAppsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        assertTrue(AppTestSupport.waitFor(() -> list.getAdapter() != null, 5000));
        EditText query = (EditText) ((ViewGroup) activity.findViewById(R.id.floating_search_view)).getChildAt(0);
        // Pairs of query and expected row text. Matching is case-sensitive on both label and
        // package: "calculator" finds nothing, "notes" finds b.notes only by package, and "a.c"
        // finds both a.calc and a.clock.
        String[] cases = {"calculator", "", "notes", "Notes b.notes ", "a.c", "Calculator a.calc Clock a.clock "};
        for (int i = 0; i < cases.length; i += 2) {
            query.setText(cases[i]);
            // Action code 3 is IME_ACTION_SEARCH, which submits the query as the search key would.
            query.onEditorAction(3);
            String want = cases[i + 1];
            // Each row's lines are joined with spaces and the rows concatenated, so two matches
            // read "Calculator a.calc Clock a.clock ".
            assertTrue(cases[i], AppTestSupport.waitFor(() -> want.equals(IntStream.range(0, list.getCount()).mapToObj(r ->
                    AppTestSupport.texts(list.getAdapter().getView(r, null, list)).replace('\n', ' ')).collect(Collectors.joining())), 5000));
        }
        // After the "a.c" search row 0 is Calculator, so a.calc must be both on the clipboard and
        // the last log line.
        list.performItemClick(null, 0, 0);
        assertEquals("a.calc", activity.getSystemService(ClipboardManager.class).getText().toString());
        assertEquals("a.calc", log.get(log.size() - 1));
    }

    /** Holds the package scan until the test lets it go. */
    public static class SlowScan extends ToolAppsActivity {
        /**
         * The latch is static with a count of 1: once released it stays open for every SlowScan
         * made later.
         */
        static final java.util.concurrent.CountDownLatch GO = new java.util.concurrent.CountDownLatch(1);

        @Override
        public List<com.melnovo.aplug.dao.AppBean> getInstalledApps() {
            try { GO.await(); } catch (InterruptedException ignored) { }
            return super.getInstalledApps();
        }
    }

    // Searches submitted and a query cleared before the scan has listed the apps: the last search runs when it has.
    @Test
    public void searchBeforeTheScanEndsRunsWhenItDoes() {
        PackageInfo info = new PackageInfo();
        info.applicationInfo = new ApplicationInfo();
        info.packageName = info.applicationInfo.packageName = "a.calc";
        info.applicationInfo.nonLocalizedLabel = "Calculator";
        info.applicationInfo.sourceDir = "/a.apk";
        shadowOf(SpaceF.instance.getPackageManager()).installPackage(info);
        SlowScan activity = Robolectric.buildActivity(SlowScan.class).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        EditText query = (EditText) ((ViewGroup) activity.findViewById(R.id.floating_search_view)).getChildAt(0);
        // Three searches, including an empty one, are submitted while the scan is still blocked.
        // Only the last, "a.calc", must decide the list once it arrives.
        for (String q : new String[]{"calc", "", "a.calc"}) {
            query.setText(q);
            query.onEditorAction(3);
        }
        SlowScan.GO.countDown();
        assertTrue(AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getCount() == 1
                && AppTestSupport.texts(list.getAdapter().getView(0, null, list)).equals("Calculator\na.calc\n"), 5000));
    }
}
