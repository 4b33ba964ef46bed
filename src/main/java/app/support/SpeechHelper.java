/*
 * Speaks Chinese text with Android TextToSpeech through a single instance created by init(). The
 * engine starts asynchronously, so speak() calls made before onInit are queued in pendingTexts and
 * replayed once the Chinese locale is accepted. Later calls either warn that the language is
 * unsupported or queue the utterance, raising a very low music volume first. getInstance() returns
 * null until init() has run.
 */
package app.support;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.melnovo.aplug.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public class SpeechHelper extends UtteranceProgressListener implements TextToSpeech.OnUtteranceCompletedListener {
    private static SpeechHelper instance = null;
    private TextToSpeech tts;
    private Context context;
    private boolean languageSupported = true;
    private boolean initialized = false;
    private List<String> pendingTexts = new ArrayList<>();

    @Override
    public void onUtteranceCompleted(String s) {

    }

    public static void init(Context context) {
        if (SpeechHelper.instance == null) {
            SpeechHelper.instance = new SpeechHelper(context);
        }
    }

    public static SpeechHelper getInstance() {
        if (SpeechHelper.instance != null) {
            return SpeechHelper.instance;
        }
        return null;
    }

    private SpeechHelper(final Context context) {
        // The application context is kept so that the helper does not hold on to the passed
        // Activity or another short-lived context.
        this.context = context.getApplicationContext();
        this.tts = new TextToSpeech(this.context, new TextToSpeech.OnInitListener() {
            @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            @Override
            public void onInit(int status) {
                // This is set before status is checked, so a failed init still counts as
                // initialized; languageSupported then keeps its default true and speak() goes
                // straight to the engine.
                SpeechHelper.this.initialized = true;
                if (status == TextToSpeech.SUCCESS) {
                    int languageResult = SpeechHelper.this.tts.setLanguage(Locale.CHINA);
                    SpeechHelper.this.tts.setPitch(1.0F);
                    SpeechHelper.this.tts.setSpeechRate(1.0F);
                    SpeechHelper.this.tts.setOnUtteranceProgressListener(SpeechHelper.this);
                    SpeechHelper.this.tts.setOnUtteranceCompletedListener(SpeechHelper.this);
                    // Only missing data or an unsupported language disable speech; other results,
                    // such as a supported country variant, are accepted.
                    if (languageResult != TextToSpeech.LANG_MISSING_DATA && languageResult != TextToSpeech.LANG_NOT_SUPPORTED) {
                        SpeechHelper.this.languageSupported = true;
                        for (String text : SpeechHelper.this.pendingTexts) {
                            // speak() needs API 21, so queued texts are not spoken on older
                            // versions.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                SpeechHelper.this.speak(text);
                            }
                        }
                    } else {
                        SpeechHelper.this.languageSupported = false;
                    }
                }
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void speak(String text) {
        if (!this.initialized) {
            SpeechHelper.this.pendingTexts.add(text);
        } else if (!SpeechHelper.this.languageSupported) {
            ToastUtil.show("当前系统不支持中文朗读", Toast.LENGTH_LONG);
        } else {
            AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Example: a music volume of 3 is raised to 5 with a warning toast; 5 and above are
            // left as they are.
            if (volume < 5) {
                Toast.makeText(this.context, "音量过小,可能听不到声音。", Toast.LENGTH_SHORT).show();
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5,AudioManager.FLAG_PLAY_SOUND);
            }
            if (this.tts != null) {
                // QUEUE_ADD appends to the engine's queue, so a new text waits for earlier ones
                // instead of cutting them off.
                this.tts.speak(text, TextToSpeech.QUEUE_ADD, null, null);
            }
        }
    }

    public void stop() {
        if (this.tts != null) {
            this.tts.stop();
        }
    }

    @Override
    public void onStart(String s) {

    }


    @Override
    public void onDone(String s) {

    }

    @Override
    public void onError(String s) {

    }
}
