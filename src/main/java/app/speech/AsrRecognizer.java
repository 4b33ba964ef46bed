/*
 * Records one spoken phrase and returns its recognized text. recognize configures a
 * recorder-backed recognizer with a token from getToken and starts it. It then polls the finished
 * flag every 100 ms until RecognizerCallback's completed or failed handler sets it, and returns
 * result. getToken reuses a token cached in preferences until it expires, otherwise fetches and
 * stores a new one. The NlsClient is static and shared; finished, result and recognizer belong to
 * the instance and are reset on each call.
 */
package app.speech;

import android.os.Message;
import android.util.Log;

import com.alibaba.idst.util.NlsClient;
import com.alibaba.idst.util.SpeechRecognizerWithRecorder;
import com.alibaba.idst.util.SpeechRecognizerWithRecorderCallback;
import com.melnovo.aplug.SpaceF;
import com.melnovo.server.lua.LogManager;
import com.melnovo.server.lua.dao.AsrResult;
import com.google.gson.Gson;

import app.prefs.PrefsHelper;

import java.io.IOException;

public class AsrRecognizer {

    public static String TAG = "AsrAliyun";
    private static NlsClient recognizerClient = null;
    /**
     * Volatile so the polling loop sees the callback thread's write.
     */
    public volatile boolean finished = false;
    private SpeechRecognizerWithRecorder recognizer;
    /**
     * Stays empty unless recognition completes with the success code.
     */
    public String result = "";

    public AsrRecognizer() {
        if (recognizerClient == null) {
            recognizerClient = new NlsClient();
        }
    }

    /**
     * time sets the allowed silence before speech begins; the end silence is fixed at 600. The
     * call blocks its thread until a callback fires.
     */
    public String recognize(int time) {
        // Both are reset before starting, so a flag left from a previous call cannot end the wait
        // at once.
        finished = false;
        result = "";
        RecognizerCallback callback = new RecognizerCallback();
        recognizer = recognizerClient.createRecognizerWithRecorder(callback);
        recognizer.setToken(getToken());
        recognizer.setAppkey("YOUR_APP_KEY");
        recognizer.enableInverseTextNormalization(true);
        recognizer.enablePunctuationPrediction(false);
        recognizer.enableIntermediateResult(false);
        recognizer.enableVoiceDetection(true);
        recognizer.setMaxStartSilence(time);
        recognizer.setMaxEndSilence(600);
        recognizer.start();

        // Block until the callback reports completion or failure
        while (!finished){
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public void stop() {
        // Requires an earlier recognize call; before that, recognizer is null.
        recognizer.stop();
    }

    public String getToken() {
        String token = (String) PrefsHelper.getValue(SpaceF.instance, "asr_token", "");
        long expireTime = (long) PrefsHelper.getValue(SpaceF.instance, "asr_token_time", 0L);
        // The cached token is used only when it is non-empty and its stored millisecond expiry is
        // still ahead. For example, an expiry fetched as 1,000 seconds is stored as 1,000,000.
        if (token != null && token.length() > 0 && expireTime > System.currentTimeMillis()) {
            LogManager.getInstance().addDebug("使用了缓存AccessToken");
            return token;
        }

        AccessTokenFetcher fetcher = new AccessTokenFetcher("YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET");
        try {
            fetcher.fetchToken();
            token = fetcher.getToken();
            expireTime = fetcher.getExpireTime();
            PrefsHelper.putValue(SpaceF.instance, "asr_token", token);
            // Expire time is in seconds; stored in milliseconds
            PrefsHelper.putValue(SpaceF.instance, "asr_token_time", expireTime * 1000);
            return token;
        } catch (IOException e) {
            e.printStackTrace();
            LogManager.getInstance().addDebug("获取AccessToken 失败");
        }

        // On failure an empty token is returned, and recognize still starts the recognizer with
        // it.
        return "";
    }

    private class RecognizerCallback implements SpeechRecognizerWithRecorderCallback {

        @Override
        public void onRecognizedStarted(String msg, int code) {
            Log.d(TAG, "OnRecognizedStarted " + msg + ": " + code);
            LogManager.getInstance().addDebug("开始采集音频...");
        }

        @Override
        public void onRecognizedCompleted(String msg, int code) {
            Log.d(TAG, "OnRecognizedCompleted " + msg + ": " + code);
            LogManager.getInstance().addDebug("结束采集音频...");
            // Only this code causes the message to be parsed into result. Any other code leaves
            // result empty but still ends the wait.
            if (code == 20000000) {
                Gson gson = new Gson();
                AsrResult asrResult = gson.fromJson(msg, AsrResult.class);
                result = asrResult.getPayload().getResult();
            }
            finished = true;
        }

        @Override
        public void onRecognizedResultChanged(String msg, int code) {
            Log.d(TAG, "OnRecognizedResultChanged " + msg + ": " + code);
            Message message = new Message();
            message.obj = msg;
        }

        @Override
        public void onVoiceData(byte[] ba, int code) {

        }

        @Override
        public void onChannelClosed(String msg, int code) {
            Log.d(TAG, "OnChannelClosed " + msg + ": " + code);
        }

        @Override
        public void onTaskFailed(String msg, int code) {
            Log.d(TAG, "OnTaskFailed " + msg + ": " + code);
            // A failure also ends the wait, leaving result as the empty string.
            finished = true;
        }

        @Override
        public void onVoiceVolume(int i) {

        }
    }
}
