/*
 * Subscriber base class that turns server Result codes into UI feedback. Code 1 hands the result
 * to the subclass's onData, code -11 logs the user out and shows a toast, and any other code shows
 * the server message and then goes through onError, which shows a second toast.
 */
package com.melnovo.http;

import android.widget.Toast;

import com.melnovo.aplug.SpaceF;
import com.melnovo.aplug.user.UserManager;
import com.melnovo.common.http.LoggingSubscriber;

public abstract class ResultCallback<T extends Result> extends LoggingSubscriber<T> {

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        // A message starting with "com." gets the connection-failure toast; any other message,
        // including null, gets the generic text with the message appended.
        if(e.getMessage()!=null && e.getMessage().startsWith("com.")){
            Toast.makeText(SpaceF.instance,"网络未连接!",Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(SpaceF.instance,"获取异常"+e.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onNext(T t) {
        super.onNext(t);
        onResponse(t);
    }

    public void onResponse(T t) {
        if (t.getCode() == 1) {
            onData(t);
        }else if(t.getCode()==-11){
            UserManager.getUserManager().loginOut();
            Toast.makeText(SpaceF.instance, "其他设备登陆了此账号,自动退出!", Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(SpaceF.instance,t.getMsg(),Toast.LENGTH_SHORT).show();
            // This calls the override above, so a non-success code shows t.getMsg twice, the
            // second time prefixed with the generic error text.
            onError(new Exception(t.getMsg()));
        }
    }

    public abstract void onData(T result);

}
