package app.support;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.melnovo.aplug.AppTestBase;
import com.melnovo.aplug.SpaceF;
import com.melnovo.server.lua.FreeSpace;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Locale;

public class SpeechHelperTest extends AppTestBase {
    final FreeSpace f = new FreeSpace();

    @Before
    public void fresh() throws Exception {
        Field field = SpeechHelper.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    ShadowTextToSpeech speak(String text) {
        f.speak(text);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    // F.speak queues text until TTS is ready, then speaks it in Chinese, raising a too-low volume; stop stops.
    @Test
    public void speaksAndStops() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        AudioManager audio = SpaceF.instance.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        ShadowTextToSpeech tts = speak("你好");
        assertTrue(tts.getSpokenTextList().isEmpty());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.CHINA, tts.getCurrentLanguage());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        speak("第二句");
        assertEquals(Arrays.asList("你好", "第二句"), tts.getSpokenTextList());
        assertEquals(TextToSpeech.QUEUE_ADD, tts.getQueueMode());
        SpeechHelper.getInstance().stop();
        assertTrue(tts.isStopped());
    }

    // Without a Chinese voice nothing is spoken and a toast says so.
    @Test
    public void noChineseVoice() {
        ShadowTextToSpeech tts = speak("你好");
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        speak("再说");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tts.getSpokenTextList().isEmpty());
        assertEquals("当前系统不支持中文朗读", ShadowToast.getTextOfLatestToast());
    }
}
