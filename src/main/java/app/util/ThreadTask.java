package app.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The latch counts down once. After end(), every later wait returns at once, so an instance serves
 * a single completion.
 */
public abstract class ThreadTask<T> {
    private CountDownLatch countDownLatch=new CountDownLatch(1);
    private HandlerThread handlerThread=new HandlerThread("tasknode");
    private T data;
    private Handler handler;
    private Looper looper;

    /**
     * doing() or another thread must call this, otherwise run, run(T) and runAsync block forever.
     */
    public void end(){
        countDownLatch.countDown();
    }

    public void run(){
        doing(data);
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the handler thread, and doing() then runs there while the caller waits; the thread
     * quits once the wait ends. data is read when the message is handled, not when it is sent.
     */
    public void runAsync(T t){
        data=t;
        if(handler==null){
            handlerThread.start();
            looper = handlerThread.getLooper();
            handler=new Handler(looper){
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    doing(data);
                }
            };
        }
        handler.sendEmptyMessage(0);
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        looper.quitSafely();
    }

    public void runWithTimeout(T t,int timeoutSeconds){
        doing(t);
        try {
            // Returns after timeoutSeconds whether or not end() was called.
            countDownLatch.await(timeoutSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void run(T t){
        doing(t);
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    public abstract void doing(T t);
}
