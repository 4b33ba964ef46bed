/*
 * Gives a running Lua script its calls into the app and holds the state the script polls while the
 * app's UI works for it. Phone actions go as messages to the SpaceF message handler. UI requests
 * go to LuaWorker's run status listener, and only when one is set. The blocking handshakes share
 * the volatile ready and enter flags: showUi or touchShow clears them, the script UI or the touch
 * mask listener sets them, and the script polls isReady. The params map is shared state that the
 * script UI and the script both read and write.
 */
package com.melnovo.server.lua;

import android.os.Handler;

import app.speech.AsrRecognizer;
import app.support.MailSender;
import app.support.RootShell;
import app.support.SupportHelper;

import com.google.gson.Gson;
import com.melnovo.aplug.IntentSkipActivity;
import com.melnovo.aplug.SpaceF;
import com.melnovo.eaplug.EaPlugHelper;
import com.melnovo.http.OkHttpRequester;
import com.melnovo.server.floatwin.FloatLogWindow;
import com.melnovo.server.floatwin.ScreenMaskWindow;
import com.melnovo.server.lua.dao.HttpParams;
import com.melnovo.server.lua.dao.LogWindowDao;
import com.melnovo.server.screencapture.FontOcr;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The script's window on the app, bound as the Lua global F (see assets/FreeSpace.lua).
 * The script UI fills params and sets enter/ready when it closes.
 */
public class FreeSpace {
    /**
     * Public so the answer to readClipboard can land here; it keeps the last text until it is
     * written again.
     */
    public String clipBoardText;
    /**
     * Volatile because the UI and listener threads write these flags while the script's thread
     * polls them.
     */
    private volatile boolean enter;
    private volatile boolean ready;
    /**
     * Shared by the script thread and the UI threads; ConcurrentHashMap rejects null keys and
     * values, which is why setParams drops nulls.
     */
    private final Map<String, Object> params = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();
    /** Where the user tapped the touch mask (see touchShow). */
    public volatile int touchX, touchY;

    public FreeSpace() {
        // The listener is registered when this object is built, so taps on the mask are reported
        // from then on.
        ScreenMaskWindow.setListener(new ScreenMaskWindow.OnCatchListener() {
            @Override
            public void onCatch(android.graphics.Point point) {
                // The coordinates are written before the volatile ready flag, so a script that
                // sees ready become true also sees this tap's x and y.
                touchX = point.x;
                touchY = point.y;
                ready = true;
            }
        });
    }

    /**
     * The what code picks the action on the handler side and text travels as the message object: 1
     * launchPackage, 2 openUrl, 3 launchApp, 4 speak, 5 readClipboard.
     */
    private void send(int what, String text) {
        Handler handler = SpaceF.instance.messageHandler;
        handler.sendMessage(handler.obtainMessage(what, text));
    }

    /**
     * Uses what code 0 with the duration as arg1, so code 0 is kept apart from the codes that send
     * uses.
     */
    public void toast(String text, int duration) {
        Handler handler = SpaceF.instance.messageHandler;
        handler.sendMessage(handler.obtainMessage(0, duration, 0, text));
    }

    public void log(String text) {
        LogManager.getInstance().add(text);
    }

    /** The running script's folder; "" when there is none. */
    public String getDir() {
        File dir = EaPlugHelper.getCurrentDir();
        return dir == null ? "" : dir.getAbsolutePath();
    }

    public void sleep(long ms) throws InterruptedException {
        // Blocks the script's own thread; an interrupt reaches the caller as InterruptedException.
        Thread.sleep(ms);
    }

    // ---- script UI ----

    public boolean isEnter() {
        return enter;
    }

    public void setEnter(boolean enter) {
        this.enter = enter;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setParams(String key, Object value) {
        // A null key or value is ignored rather than passed on, where the ConcurrentHashMap would
        // throw NullPointerException.
        if (key != null && value != null) {
            params.put(key, value);
        }
    }

    public Object getParams(String key) {
        // Null when the key was never set.
        return params.get(key);
    }

    /** Shows the UI gid; the script then waits for isReady(). */
    public void showUi(String gid) {
        // Both flags are cleared before the listener runs, so a true left over from the previous
        // UI cannot end the script's new wait early.
        ready = false;
        enter = false;
        if (LuaWorker.runStatusChangeListener != null) {
            LuaWorker.runStatusChangeListener.onShowUi(gid);
        }
    }

    public void tip(String gids) {
        // "3, 7" gives {3, 7}, because each part is trimmed before parsing; an empty entry or a
        // non-integer throws NumberFormatException before the listener is called.
        String[] parts = gids.split(",");
        int[] ids = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            ids[i] = Integer.parseInt(parts[i].trim());
        }
        if (LuaWorker.runStatusChangeListener != null) {
            LuaWorker.runStatusChangeListener.onTip(ids);
        }
    }

    /** Shows the touch mask; the script then waits for isReady() and reads touchX, touchY. */
    public void touchShow(String gid) {
        // Only ready is cleared here and enter keeps its value; the mask listener set in the
        // constructor sets ready again on a tap.
        ready = false;
        if (LuaWorker.runStatusChangeListener != null) {
            LuaWorker.runStatusChangeListener.onTouchShow(gid);
        }
    }

    public void refreshLayout() {
        if (LuaWorker.runStatusChangeListener != null) {
            LuaWorker.runStatusChangeListener.onRefreshLayout();
        }
    }

    public void openLog() {
        if (LuaWorker.runStatusChangeListener != null) {
            LuaWorker.runStatusChangeListener.onNeedOpenLog();
        }
    }

    /** settings: LogWindowDao as JSON. */
    public void logWindow(String settings) {
        // The JSON is parsed with Gson, and keys missing from it leave the LogWindowDao defaults
        // in place.
        FloatLogWindow.getInstance().applySettings(gson.fromJson(settings, LogWindowDao.class));
    }

    // ---- phone ----

    public void launchPackage(String pkg) {
        send(1, pkg);
    }

    public void openUrl(String url) {
        send(2, url);
    }

    public void launchApp(String pkg) {
        send(3, pkg);
    }

    public void speak(String text) {
        send(4, text);
    }

    /** Asks for the clipboard text and waits until the main thread has taken the request; the text lands in clipBoardText. */
    public void readClipboard() throws InterruptedException {
        // hasMessages checks only the what code, so any pending code-5 message keeps the loop
        // going; it polls every 10 ms and has no timeout.
        send(5, null);
        while (SpaceF.instance.messageHandler.hasMessages(5)) Thread.sleep(10);
    }

    /** intent: MIntent as JSON. */
    public void launchIntent(String intent) {
        // The JSON string is passed on unparsed; it is read as an MIntent on the other side.
        IntentSkipActivity.launchWithMessage(SpaceF.instance, intent);
    }

    public void root(String cmd) {
        RootShell.getInstance().runAsRoot(cmd);
    }

    public String asr(int maxStartSilenceMs) {
        AsrRecognizer recognizer = SupportHelper.getInstance().getAsrRecognizer();
        return recognizer.recognize(maxStartSilenceMs);
    }

    public boolean sendMail(String smtp, String user, String password, String to, String title, String content, int port) {
        // user serves as both the login and the sender address; the single recipient is wrapped in
        // a list and two empty lists fill the other list arguments.
        return new MailSender(smtp, user, password).send(user, Collections.singletonList(to),
                new ArrayList<String>(), title, content, new ArrayList<String>(), port);
    }

    /** method: get, form, json or upload; params: HttpParams as JSON; returns HttpLuaResult as JSON. */
    public String http(String method, String params) {
        // The params JSON is parsed once, whichever method is chosen.
        HttpParams p = gson.fromJson(params, HttpParams.class);
        OkHttpRequester requester = OkHttpRequester.getInstance();
        // Any name other than form, json or upload, including "get", takes the GET branch; a null
        // method throws NullPointerException in the switch.
        switch (method) {
            case "form":
                return gson.toJson(requester.postForm(p));
            case "json":
                return gson.toJson(requester.postJson(p));
            case "upload":
                return gson.toJson(requester.upload(p));
            default:
                return gson.toJson(requester.get(p));
        }
    }

    /** Text in a screen region read with the font file (relative to the script folder); JSON. */
    public String fontOcr(String font, int x, int y, int w, int h, int acc) {
        // The font path is resolved against the script folder, and the region and acc are passed
        // on unchanged.
        return FontOcr.recognizeText(new File(getDir(), font), x, y, w, h, acc);
    }
}
