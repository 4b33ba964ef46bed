// Stand-in for the Alibaba NLS SDK's SpeechRecognizerWithRecorder, because the SDK is not served.
// Records 16 kHz mono PCM (voice detection by level, start/end silence limits), then POSTs the audio to the
// recognition service named by the system property "nls.recognizer.url" (query appkey, header X-NLS-Token)
// and hands its JSON answer to onRecognizedCompleted with code 20000000 (HTTP 200) or to onTaskFailed.
package com.alibaba.idst.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class SpeechRecognizerWithRecorder {
    public static final int SUCCESS = 20000000;
    private static final int SAMPLE_RATE = 16000;
    private static final double VOICE_LEVEL = 300;

    private final SpeechRecognizerWithRecorderCallback callback;
    private String token;
    private String appkey;
    private boolean voiceDetection;
    private int maxStartSilence = 3000;
    private int maxEndSilence = 800;
    private volatile boolean stopped;

    SpeechRecognizerWithRecorder(SpeechRecognizerWithRecorderCallback callback) {
        this.callback = callback;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    /**
     * Empty in this stub, so the setting is dropped; the NLS SDK sends it as an option with the
     * recognition request.
     */
    public void enableInverseTextNormalization(boolean enable) {
    }

    /**
     * Also ignored here, while the SDK passes it on so that the service adds punctuation to its
     * text.
     */
    public void enablePunctuationPrediction(boolean enable) {
    }

    /**
     * Ignored as well: this stub never calls onRecognizedResultChanged, whereas the SDK with this
     * option on reports partial text through that callback while the speech goes on.
     */
    public void enableIntermediateResult(boolean enable) {
    }

    public void enableVoiceDetection(boolean enable) {
        voiceDetection = enable;
    }

    public void setMaxStartSilence(int ms) {
        maxStartSilence = ms;
    }

    public void setMaxEndSilence(int ms) {
        maxEndSilence = ms;
    }

    public void start() {
        stopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] audio = record();
                if (audio != null) {
                    recognize(audio);
                }
                callback.onChannelClosed("closed", 0);
            }
        }).start();
    }

    public void stop() {
        stopped = true;
    }

    private byte[] record() {
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder;
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, SAMPLE_RATE / 5));
        } catch (RuntimeException e) {
            callback.onTaskFailed("recorder not available: " + e.getMessage(), 40000001);
            return null;
        }
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            callback.onTaskFailed("recorder not available", 40000001);
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[SAMPLE_RATE / 10 * 2];
        long begin = System.currentTimeMillis();
        long lastVoice = -1;
        recorder.startRecording();
        callback.onRecognizedStarted("started", 0);
        try {
            while (!stopped) {
                int n = recorder.read(chunk, 0, chunk.length);
                if (n < 0) {
                    callback.onTaskFailed("recorder read error " + n, 40000001);
                    return null;
                }
                long now = System.currentTimeMillis();
                double sum = 0;
                for (int i = 0; i + 1 < n; i += 2) {
                    short s = (short) ((chunk[i] & 0xff) | (chunk[i + 1] << 8));
                    sum += (double) s * s;
                }
                double rms = n > 1 ? Math.sqrt(sum / (n / 2)) : 0;
                callback.onVoiceData(java.util.Arrays.copyOf(chunk, n), n);
                callback.onVoiceVolume((int) Math.min(100, rms * 100 / 32768));
                out.write(chunk, 0, n);
                if (!voiceDetection) {
                    continue;
                }
                if (rms >= VOICE_LEVEL) {
                    lastVoice = now;
                } else if (lastVoice < 0 && now - begin > maxStartSilence) {
                    callback.onTaskFailed("no voice within " + maxStartSilence + " ms", 40000004);
                    return null;
                } else if (lastVoice >= 0 && now - lastVoice > maxEndSilence) {
                    break;
                }
            }
        } finally {
            recorder.stop();
            recorder.release();
        }
        return out.toByteArray();
    }

    private void recognize(byte[] audio) {
        String service = System.getProperty("nls.recognizer.url");
        if (service == null || service.isEmpty()) {
            callback.onTaskFailed("no recognition service set (nls.recognizer.url)", 40000000);
            return;
        }
        try {
            URL url = new URL(service + (service.contains("?") ? "&" : "?") + "appkey="
                    + URLEncoder.encode(appkey == null ? "" : appkey, "UTF-8"));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("X-NLS-Token", token == null ? "" : token);
            OutputStream os = conn.getOutputStream();
            os.write(audio);
            os.close();
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while (in != null && (n = in.read(buf)) != -1) {
                body.write(buf, 0, n);
            }
            if (in != null) {
                in.close();
            }
            conn.disconnect();
            if (status == 200) {
                callback.onRecognizedCompleted(body.toString("UTF-8"), SUCCESS);
            } else {
                callback.onTaskFailed(body.toString("UTF-8"), status);
            }
        } catch (Exception e) {
            callback.onTaskFailed(String.valueOf(e.getMessage()), 40000002);
        }
    }
}
