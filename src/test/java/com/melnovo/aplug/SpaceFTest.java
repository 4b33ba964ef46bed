package com.melnovo.aplug;

import static com.melnovo.aplug.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.ImageReader;
import android.speech.tts.TextToSpeech;

import com.liulishuo.filedownloader.util.FileDownloadHelper;
import com.melnovo.server.ScriptFiles;
import com.melnovo.server.lua.LuaWorker;
import com.melnovo.server.screencapture.ScreenCapture;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.support.SpeechHelper;

public class SpaceFTest extends AppTestBase {

    @Test
    public void onCreateStartsBothServersAndTheLibraries() throws Exception {
        SpaceF app = SpaceF.instance;
        HttpURLConnection cmd = (HttpURLConnection) new URL("http://127.0.0.1:" + SpaceF.port + "/api/files").openConnection();
        assertTrue(cmd.getResponseCode() > 0);
        WebSocketClient debug = new WebSocketClient(URI.create("ws://127.0.0.1:" + SpaceF.debugPort)) {
            public void onOpen(ServerHandshake h) { }
            public void onMessage(String m) { }
            public void onClose(int c, String r, boolean remote) { }
            public void onError(Exception e) { }
        };
        assertTrue(debug.connectBlocking());
        debug.close();
        assertSame(app, FileDownloadHelper.getAppContext());
        assertNotNull(app.getApi());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().map(w -> w.intentFilter)
                .anyMatch(f -> f.hasAction("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")));
    }

    @Test
    public void messageHandlerServesAScriptsCalls() throws Exception {
        SpaceF app = SpaceF.instance;
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        shadowOf(app.getPackageManager()).installPackage(game);
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = game.packageName;
        main.activityInfo.name = "com.example.game.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(game.packageName), main);
        ShadowSettings.setCanDrawOverlays(true);
        SplshActivityTest.connectAccessibility();
        ScriptFiles.organizeScriptFolders();
        File out = new File(ScriptFiles.scriptsDir, "clip.txt");
        File script = new File(ScriptFiles.scriptsDir, "calls.lua");
        Files.write(script.toPath(), ("toast('你好', 3000) F:launchPackage('com.example.game') F:openUrl('http%3A%2F%2Fexample.org%2Fa%3Fb%3D1')"
                + " F:launchApp('com.example.none') F:launchApp('com.example.game') F:speak('朗读') putClipboard('剪贴')"
                + " local f = io.open('" + out.getPath() + "', 'w') f:write(getClipboard()) f:close()").getBytes(StandardCharsets.UTF_8));
        LuaWorker.getInstance().start(script.getName(), script);
        assertTrue(waitFor(() -> out.length() > 0 && !LuaWorker.getInstance().isRuning(), 10000));
        assertEquals("剪贴", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        assertEquals(android.widget.Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) started.add(i);
        assertTrue(started.toString(), started.stream().anyMatch(i -> "com.example.game".equals(i.getStringExtra("run"))
                && i.getComponent().getClassName().equals(IntentSkipActivity.class.getName())));
        assertTrue(started.stream().anyMatch(i -> "http://example.org/a?b=1".equals(i.getDataString())
                && (i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0));
        assertEquals(1, started.stream().filter(i -> i.getComponent() != null && i.getComponent().getPackageName().startsWith("com.example")).count());
        assertTrue(started.stream().anyMatch(i -> i.getComponent() != null && "com.example.game.Main".equals(i.getComponent().getClassName())));
        TextToSpeech tts = ReflectionHelpers.getField(SpeechHelper.getInstance(), "tts");
        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.CHINA);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("朗读", shadowOf(tts).getLastSpokenText());
        assertEquals("剪贴", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        ReflectionHelpers.setStaticField(ScreenCapture.class, "imageReader", ImageReader.newInstance(8, 8, 1, 1));
        app.messageHandler.sendEmptyMessage(7);
        waitFor(() -> false, 50);
        assertNull(ReflectionHelpers.getStaticField(ScreenCapture.class, "imageReader"));
    }
}
