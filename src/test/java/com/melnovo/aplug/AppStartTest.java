/*
 * Checks that Robolectric starts the application class the manifest names, reachable as
 * SpaceF.instance, and that the launcher splash activity builds and gets a window.
 */
package com.melnovo.aplug;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends AppTestBase {

    @Test
    public void launcherStartsFromTheManifest() {
        assertSame(SpaceF.instance, RuntimeEnvironment.getApplication());
        SplshActivity splash = Robolectric.buildActivity(SplshActivity.class).setup().get();
        assertNotNull(splash.getWindow().getDecorView());
    }
}
