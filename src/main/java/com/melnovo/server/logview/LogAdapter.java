/*
 * Shows up to the 100 most recent log lines as TextView rows in a list. registerLogListener hooks
 * the adapter to the LogManager singleton, and each add or clear callback becomes a message to
 * messageHandler. The list is therefore changed, and notifyDataSetChanged called, on the handler's
 * looper thread rather than on the thread that logged. Text size, color and shadow are read on
 * every getView call, so a setter affects each row bound after it.
 */
package com.melnovo.server.logview;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.melnovo.aplug.R;
import com.melnovo.server.lua.LogManager;

import java.util.ArrayList;
import java.util.List;

public class LogAdapter extends BaseAdapter {
    /**
     * Written only by messageHandler; getCount, getView and getMessage read it.
     */
    private List<String> messages;
    private Context context;
    /**
     * Zero means unset, and getView then uses 12 (scaled pixels, the unit
     * TextView.setTextSize(float) takes).
     */
    private int textSize;
    /**
     * Zero means unset and falls back to white, so the color value 0 itself is never applied.
     */
    private int textColor;
private   float shadowRadius ;
private     float shadowOffset;
private boolean shadowEnabled;
    public LogAdapter(Context context){
        super();
        this.messages=new ArrayList<String>();
        this.context=context;
        // getDimension returns these already converted to pixels, the unit setShadowLayer expects.
        shadowRadius=context.getResources().getDimension(R.dimen.log_shadow_radius);
        shadowOffset=context.getResources().getDimension(R.dimen.log_shadow_offset);
         }

    public void setTextSize(int size ){
        textSize=size;
    }
    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, so every attribute below is set again on each call, or the row
        // would keep the look of the line it showed before.
        if(convertView==null){
            convertView=new TextView(context);
        }
        TextView view=(TextView)convertView;
        view.setText(this.messages.get(position));
       if(textSize==0){
           view.setTextSize(12);
       }else{
          view.setTextSize(textSize);
       }
       // When the flag is off, an explicit zero shadow clears any shadow a recycled row still
       // carries.
       if(shadowEnabled) {
           view.setShadowLayer(shadowRadius, shadowOffset, shadowOffset, Color.parseColor("#000000"));
       }else
           view.setShadowLayer(0, 0, 0, 0);
       if(textColor==0){
           view.setTextColor(Color.WHITE);
       }else {
           view.setTextColor(textColor);
       }
        convertView.setTag(this.messages.get(position));
        return view;
    }

    /**
     * A position at or past the end yields an empty string instead of throwing.
     */
    public String getMessage(int position){
        if(position<this.messages.size()) {
            return this.messages.get(position);
        }else{
            return "";
        }
    }

/**
 * Created in a field initializer, so it is bound to the looper of the thread that constructs the
 * adapter; what 0 appends msg.obj and what 1 clears the list.
 */
private Handler  messageHandler=new Handler() {
    @Override
    public synchronized void handleMessage(@NonNull Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 0:
                messages.add((String) msg.obj);
                // Keeps a rolling window: when the 101st line arrives, index 0 is dropped and 100
                // lines remain.
                if (messages.size() > 100) {
                    messages.remove(0);
                }
                notifyDataSetChanged();

                break;
            case 1:
                messages.clear();
                notifyDataSetChanged();
                break;
        }
    }
};

    /**
     * LogManager holds a single listener, so this replaces any listener set before it.
     */
    public void registerLogListener(){
        LogManager.getInstance().setLogChangeListener(new LogManager.LogChangeListener() {
            @Override
            public void onAdd(String log) {
                Message message = messageHandler.obtainMessage();
                message.obj = log;
                message.what = 0;
                messageHandler.sendMessage(message);
            }

            @Override
            public void onClear() {
                messageHandler.sendEmptyMessage(1);
            }
        });
    }

    public void setTextColor(int color){
        this.textColor=color;
    }
    public int getTextColor(){
        return  this.textColor;
    }
    public void setShadowEnabled(boolean b){
        this.shadowEnabled=b;
    }
}
