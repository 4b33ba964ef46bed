/*
 * Checks the application object once Robolectric has created it. The first test proves the command
 * HTTP server answers on SpaceF.port, something accepts connections on SpaceF.debugPort, the
 * downloader library holds the app as its context, the API is built and a receiver is registered
 * for the refresh action. The second test writes a Lua script that calls the app's bridge
 * functions, runs it on LuaWorker and checks each side effect on the shadowed system: the toast,
 * started activities, text to speech and the clipboard. It ends by sending a message to
 * messageHandler and checking that ScreenCapture's static image reader is cleared.
 */
package com.melnovo.aplug;

import static com.melnovo.aplug.AppTestSupport.*;
import static com.melnovo.aplug.SplshActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.content.*;
import android.content.pm.*;
import android.media.*;
import android.speech.tts.*;
import app.support.*;
import com.liulishuo.filedownloader.util.*;
import com.melnovo.server.*;
import com.melnovo.server.lua.*;
import com.melnovo.server.screencapture.*;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.util.*;
import org.junit.*;
import org.robolectric.shadows.*;
import org.robolectric.util.*;

public class SpaceFTest extends AppTestBase {

    @Test
    public void onCreateStartsBothServersAndTheLibraries() throws Exception {
        SpaceF app = SpaceF.instance;
        HttpURLConnection cmd = (HttpURLConnection) new URL("http://127.0.0.1:" + SpaceF.port + "/api/files").openConnection();
        // Any positive status code is enough, because it shows an HTTP server answered on the
        // port; which code it was does not matter.
        assertTrue(cmd.getResponseCode() > 0);
        // The connect throws, and the test fails, unless something is listening on the debug port.
        new Socket("127.0.0.1", SpaceF.debugPort).close();
        assertSame(app, FileDownloadHelper.getAppContext());
        assertNotNull(app.getApi());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().map(w -> w.intentFilter)
                .anyMatch(f -> f.hasAction("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")));
    }

    @Test
    public void messageHandlerServesAScriptsCalls() throws Exception {
        SpaceF app = SpaceF.instance;
        // A launcher activity is registered only for com.example.game, so launching that package
        // resolves while com.example.none has nothing to start.
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = "com.example.game";
        main.activityInfo.name = "com.example.game.Main";
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        shadowOf(app.getPackageManager()).installPackage(game);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.game"), main);
        host();
        ScriptFiles.organizeScriptFolders();
        File out = new File(ScriptFiles.scriptsDir, "clip.txt");
        File script = new File(ScriptFiles.scriptsDir, "calls.lua");
        // The URL handed to openUrl is percent-encoded, and the test expects the started intent to
        // carry it decoded. The script writes getClipboard() to a file so the test can read back
        // what the script itself saw.
        Files.write(script.toPath(), ("toast('你好', 3000) F:launchPackage('com.example.game') F:openUrl('http%3A%2F%2Fexample.org%2Fa%3Fb%3D1')"
                + " F:launchApp('com.example.none') F:launchApp('com.example.game') F:speak('朗读') putClipboard('剪贴')"
                + " local f = io.open('" + out.getPath() + "', 'w') f:write(getClipboard()) f:close()").getBytes(StandardCharsets.UTF_8));
        LuaWorker.getInstance().start(script.getName(), script);
        // Both conditions are needed: the file may be written before the worker stops, and the
        // intents are read only after the run has ended.
        assertTrue(waitFor(() -> out.length() > 0 && !LuaWorker.getInstance().isRunning(), 10000));
        assertEquals("剪贴", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        assertEquals("你好", toast());
        // The script asked for a 3000 ms toast, which is expected to come out as LENGTH_LONG.
        assertEquals(android.widget.Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        List<Intent> started = new ArrayList<>();
        // Started activities are drained into a list because each getNextStartedActivity call
        // removes the intent it returns.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) started.add(i);
        assertTrue(started.toString(), started.stream().anyMatch(i -> "com.example.game".equals(i.getStringExtra("run"))
                && i.getComponent().getClassName().equals(IntentSkipActivity.class.getName())));
        assertTrue(started.stream().anyMatch(i -> "http://example.org/a?b=1".equals(i.getDataString())
                && (i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0));
        // Only one intent may target a com.example component directly. launchPackage goes through
        // IntentSkipActivity with the package in the run extra, and launchApp for the missing
        // package starts nothing.
        assertEquals(1, started.stream().filter(i -> i.getComponent() != null && i.getComponent().getPackageName().startsWith("com.example")).count());
        assertTrue(started.stream().anyMatch(i -> i.getComponent() != null && "com.example.game.Main".equals(i.getComponent().getClassName())));
        // The engine is read from SpeechHelper's private tts field. Init is then reported as
        // successful for a supported Chinese locale, and only after that is the requested text
        // expected as the last spoken.
        TextToSpeech tts = ReflectionHelpers.getField(SpeechHelper.getInstance(), "tts");
        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.CHINA);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("朗读", shadowOf(tts).getLastSpokenText());
        assertEquals("剪贴", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText() + "");
        // An 8×8 reader is planted in the static field so the test can tell whether the handler
        // released it.
        ReflectionHelpers.setStaticField(ScreenCapture.class, "imageReader", ImageReader.newInstance(8, 8, 1, 1));
        app.messageHandler.sendEmptyMessage(7);
        // The condition never holds, so this only waits about 50 ms for the handler to run before
        // the field is checked.
        waitFor(() -> false, 50);
        assertNull(ReflectionHelpers.getStaticField(ScreenCapture.class, "imageReader"));
    }
}
