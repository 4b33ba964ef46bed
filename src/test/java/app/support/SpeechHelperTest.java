/*
 * Drives FreeSpace.speak through Robolectric's TextToSpeech and AudioManager shadows, calling the
 * captured init listener by hand to mark the engine ready. Text spoken before init is held and
 * sent after it. The music stream volume, set to 2, ends at 5. After the shadow is reset, Chinese
 * is no longer available and a new request only shows a toast.
 */
package app.support;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;

import com.melnovo.aplug.SpaceF;
import com.melnovo.server.lua.FreeSpace;

import org.junit.Test;
import org.robolectric.shadows.*;

import java.util.Locale;

import com.melnovo.aplug.AppTestBase;

public class SpeechHelperTest extends AppTestBase {

    // F.speak queues text until TTS is ready, speaks Chinese, raises a too-low volume, stops; no Chinese voice: a toast.
    @Test
    public void speaksAndStops() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        AudioManager audio = SpaceF.instance.getSystemService(AudioManager.class);
        audio.setStreamVolume(3, 2, 0);
        FreeSpace f = new FreeSpace();
        f.speak("你好");
        ShadowLooper.idleMainLooper();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertTrue(tts.getSpokenTextList().isEmpty());
        // 0 is TextToSpeech.SUCCESS; firing the listener by hand is what releases the text queued
        // before it.
        tts.getOnInitListener().onInit(0);
        f.speak("再见");
        ShadowLooper.idleMainLooper();
        assertEquals("[你好, 再见] 5", tts.getSpokenTextList() + " " + audio.getStreamVolume(3));
        SpeechHelper.getInstance().stop();
        assertTrue(tts.isStopped());
        ShadowTextToSpeech.reset();
        tts.getOnInitListener().onInit(0);
        f.speak("再说");
        ShadowLooper.idleMainLooper();
        assertEquals("[你好, 再见]", tts.getSpokenTextList().toString());
        assertEquals("当前系统不支持中文朗读", ShadowToast.getTextOfLatestToast());
    }
}
