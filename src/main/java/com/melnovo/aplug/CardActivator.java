/*
 * Checks a paid script's activation code against a server, once on request and then repeatedly
 * while a script runs, and stops the Lua worker when the code is no longer accepted. Codes are
 * read from the "c" SharedPreferences, keyed by apply id. checkCard makes a single check and
 * reports through CardCheckCallback. startCheckLoop stores the apply id and a fresh random id,
 * then posts handler message 0 (a heartbeat that reposts itself every five minutes) and message 1
 * (a single signed submission). stopCheckLoop clears both fields, which ends the loop. The handler
 * and the public methods share applyId, uuid, preferences and retryCount.
 */
package com.melnovo.aplug;

import app.log.AppLogger;
import app.util.AppInfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.melnovo.aplug.user.UserManager;
import com.melnovo.common.http.LoggingSubscriber;
import com.melnovo.eaplug.EaPlugHelper;
import com.melnovo.http.ApiClient;
import com.melnovo.http.ApiUrls;
import com.melnovo.http.Result;
import com.melnovo.http.ResultCallback;
import com.melnovo.http.dao.Card;
import com.melnovo.http.dao.CardHeatInfo;
import com.melnovo.server.lua.LogManager;
import com.melnovo.server.lua.LuaWorker;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;

public class CardActivator {
    private SharedPreferences preferences;
    private String applyId;
    private String uuid;
    private Handler handler;
    private static CardActivator instance;
    /**
     * Counts consecutive heartbeat failures. Any answer that reaches onData resets it to 0. With
     * maxRetries at 10, the 11th failure in a row stops the script, and so does each further
     * failure until an answer resets the count.
     */
    private int retryCount=0;
    private int maxRetries=10;
    /**
     * Creates the shared instance lazily on the first call. The constructor is public, so other
     * instances can still be made directly.
     */
    public static CardActivator getInstance() {
        if (instance == null) {
            instance = new CardActivator();
        }
        return instance;
    }
    public CardActivator() {
        Settings.Secure.getString(SpaceF.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A Handler built without a Looper argument is bound to the looper of the thread running
        // this constructor, so both message cases run on that thread.
        handler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                int id = msg.what;
                switch (id) {
                    case 0:
                        // Card heartbeat, rescheduled every five minutes while a check loop is active.
                        if (uuid != null && applyId != null) {
                            // checkCard may not have run yet, so the same "c" file is opened
                            // through SpaceF.instance instead of a passed Context.
                            if (preferences == null) {
                                preferences = SpaceF.instance.getSharedPreferences("c", Context.MODE_PRIVATE);
                            }
                            // With no code stored for this apply id, number is an empty string and
                            // the request is still sent.
                            String number = preferences.getString(applyId, "");
                            HashMap<String, String> params = new HashMap();
                            params.put("apply_id", applyId);
                            params.put("number", number);
                            params.put("bit", uuid);
                            ApiClient.getInstance().fetchCardHeatInfo(ApiUrls.cardInfoUrl, params, new ResultCallback<Result<CardHeatInfo>>() {
                                @Override
                                public void onResponse(Result<CardHeatInfo> t) {
                                    // Codes 1 and 0 go to onData. Code -11 logs the user out and
                                    // says another device has signed in. Any other code shows the
                                    // server message and is counted as a failure through onError.
                                    if (t.getCode() == 1 || t.getCode() == 0) {
                                        onData(t);
                                    } else if (t.getCode() == -11) {
                                        UserManager.getUserManager().loginOut();
                                        Toast.makeText(SpaceF.instance, "其他设备登陆了此账号,自动退出!", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(SpaceF.instance, t.getMsg(), Toast.LENGTH_SHORT).show();
                                        onError(new Exception(t.getMsg()));
                                    }
                                }

                                @Override
                                public void onData(Result<CardHeatInfo> data) {
                                    AppLogger.info(new Gson().toJson(data));
                                    // The reset happens before the checks below, so an answer that
                                    // stops the script still counts as a successful contact.
                                    retryCount = 0;
                                    // Only apps with isFree 0 can be stopped here. With code 1, a
                                    // missing card or a card status other than 1 stops the script;
                                    // status 0 gives the expiry message. For example, isFree 0
                                    // with status 1 only logs the type and expiry. With code 0,
                                    // isFree 0 stops the script with the server's message.
                                    if (data.getCode() == 1) {
                                        if (data.getData().getIsFree() == 0) {
                                            if (data.getData().getCard() == null || data.getData().getCard().getStatus() != 1) {
                                                if (data.getData().getCard() != null && data.getData().getCard().getStatus() == 0) {
                                                    stopWithError("激活码已过期");
                                                } else {
                                                    stopWithError(data.getMsg());
                                                }
                                            } else {
                                                AppLogger.info(data.getData().getCard().getTypeName() + ":有效期至 " + data.getData().getCard().getExpire());
                                            }
                                        }
                                    } else {
                                        if (data.getData().getIsFree() == 0) {
                                            stopWithError(data.getMsg());
                                        }
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    super.onError(e);
                                    // The counter is not reset after stopping, so it keeps
                                    // climbing until an answer reaches onData.
                                    retryCount++;
                                    if (retryCount > maxRetries) {
                                        LogManager.getInstance().add("与服务器失去连接-停止脚本运行");
                                        stopWithError(e.getMessage());
                                    }
                                }
                            });
                            // The next tick is scheduled as soon as the request is sent, not when
                            // it answers. Ticks therefore stay five minutes apart and continue
                            // while requests fail. stopWithError leaves applyId and uuid set, so
                            // ticks go on until stopCheckLoop is called.
                            Message msg1 = handler.obtainMessage(0);
                            handler.sendMessageDelayed(msg1, 1000 * 60 * 5);
                        }
                        break;
                    case 1:
                        // LinkedHashMap keeps insertion order. "time" is in whole seconds
                        // (milliseconds divided by 1000). "line" and "download" are added after
                        // signParams returns, so that call sees only appid and time.
                        HashMap<String, String> params1=new LinkedHashMap<>();
                        params1.put("appid",applyId);
                        params1.put("time",""+System.currentTimeMillis()/1000);
                        EaPlugHelper.signParams(params1);
                        params1.put("line", "1");
                        params1.put("download", "1");
                        // The response goes only to LoggingSubscriber; nothing here reads it.
                        // Message 1 is not reposted, so it runs once per startCheckLoop.
                        ApiClient.getInstance().submitForm(ApiUrls.applyUrl, params1, new LoggingSubscriber<Result>() {
                            @Override
                            public void onNext(Result result) {
                                super.onNext(result);
                            }

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                            }
                        });
                        break;
                }

            }
        };
    }

    /**
     * With no stored code, this reports failure without any request. Otherwise a card status of 1
     * reports success with the expiry, any other status reports failure with the expiry in the
     * text, and a request error reports a generic failure. It sends the id from AppInfo, not the
     * random id used by the heartbeat.
     */
    public void checkCard(Context context, String applyId, CardCheckCallback callback) {
        if (preferences == null) {
            preferences = context.getSharedPreferences("c", Context.MODE_PRIVATE);
        }
        String number = preferences.getString(applyId, "");
        String uuid = AppInfo.getUuid(context);
        if (number.length() > 0) {
            HashMap<String, String> params = new HashMap();
            params.put("gid", "");
            params.put("apply_id", applyId);
            params.put("number", number);
            params.put("uuid", uuid);
            ApiClient.getInstance().fetchCard(ApiUrls.cardUrl, params, new ResultCallback<Result<Card>>() {
                @Override
                public void onData(Result<Card> data) {
                    if (data.getData().getStatus() == 1) {
                        callback.onResult(true, data.getData().getExpire());
                    } else {
                        callback.onResult(false, "卡过期:" + data.getData().getExpire());
                    }
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    callback.onResult(false, "获取激活信息错误");
                }
            });
        } else {
            callback.onResult(false, "收费脚本,请购卡激活~");
        }
    }


    /**
     * Stops the running Lua worker, shows the message as a toast and opens ErrorMsgActivity with
     * it. It does not touch the heartbeat state.
     */
    public void stopWithError(String message){
        LuaWorker.getInstance().stop();
        Toast.makeText(SpaceF.instance, message, Toast.LENGTH_SHORT).show();
        message.equals("激活码已过期");
        ErrorMsgActivity.launchWithMessage(message);
    }

    /**
     * Removing pending message 0 first keeps repeated starts from running parallel heartbeat
     * chains. The field gets a new random UUID on each call, so each loop reports a different id.
     * Pending message 1 is not removed.
     */
    public void startCheckLoop(String applyId, String uuid){
        handler.removeMessages(0);
        Message msg1 = handler.obtainMessage(0);
        this.uuid = UUID.randomUUID().toString();
        this.applyId = applyId;
        handler.sendMessageDelayed(msg1, 5000);
        Message message = handler.obtainMessage(1);
        handler.sendMessageDelayed(message, 5000);
    }

    /**
     * Removes pending messages only. A heartbeat request already sent can still call stopWithError
     * when it answers.
     */
    public void stopCheckLoop(){
        handler.removeMessages(0);
        handler.removeMessages(1);
        handler.removeMessages(2);
        this.applyId=null;
        this.uuid=null;
    }

    /**
     * Receives the success flag together with either the card expiry or a failure text.
     */
    public interface CardCheckCallback {
        void onResult(boolean success, String message);
    }
}
