/*
 * Turns a script's UIWindow description into a centred overlay dialog and hands the user's answer
 * back to the running LuaWorker through its freeSpace object. createView inflates one row for each
 * view of type text, edit, check or radio, registers the input controls by id in inputViews,
 * restores remembered values from preferences, and adds the window. Confirm, cancel, or a
 * countdown reaching zero each set the enter flag, call saveInputs, then set ready. saveInputs
 * copies every registered value into freeSpace params, stores edit, check and radio values under
 * per-script keys, and empties the map, so inputViews only ever holds the current window's
 * controls.
 */
package com.melnovo.server.floatwin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melnovo.aplug.SpaceF;
import com.melnovo.server.lua.LuaWorker;
import com.melnovo.server.lua.ui.UIStyle;
import com.melnovo.server.lua.ui.UIView;
import com.melnovo.server.lua.ui.UIWindow;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melnovo.aplug.R;

import app.log.AppLogger;
import app.prefs.PrefsHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UiViewHelper extends ViewFactory {

    /**
     * 按 id 记录各输入控件
     *
     */
    private HashMap<String, View> inputViews=new HashMap<String,View>();

    /**
     * 倒计时 Handler
     */
    private Handler countdownHandler = new Handler() {
        // A Handler built with no Looper binds to the Looper of the thread that constructs this
        // helper. Each message's arg1 holds the seconds shown so far. Example: with a time of 3,
        // ticks show 2, then 1, then 0; at 0 the window is submitted like a confirm, about 3
        // seconds after it appeared.
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            int remaining = msg.arg1; // 当前剩余秒数
            remaining--;
            if (confirmButton != null) {
                // 把秒数写入到按钮文字
                confirmButton.setText("\u786e\u5b9a(" + remaining + ")");
            }
            // At zero the chain stops whether or not it submits; with no running worker or
            // freeSpace, nothing is submitted.
            if (remaining < 1) {
                // 倒计时结束，触发与“点击确定”相同逻辑
                if (LuaWorker.getInstance().isRunning() && LuaWorker.getInstance().freeSpace != null) {
                    if (LuaWorker.runStatusChangeListener != null) {
                        LuaWorker.runStatusChangeListener.onUiClose(true);
                    }
                    // setReady comes last, so params and the enter flag are in place before ready
                    // is raised.
                    LuaWorker.getInstance().freeSpace.setEnter(true);
                    saveInputs();
                    LuaWorker.getInstance().freeSpace.setReady(true);
                }
            } else {
                // 继续下一秒
                Message next = countdownHandler.obtainMessage(0);
                next.arg1 = remaining;
                countdownHandler.sendMessageDelayed(next, 1000L);
            }
        }

    };

    /**
     * “确定”Button 的引用
     */
    private Button confirmButton;
    private Context context;


    public UiViewHelper(Context context){
        this.context=context;
    }

    /**
     * API 26 and later need TYPE_APPLICATION_OVERLAY for overlay windows; older versions use
     * TYPE_PHONE.
     */
    public static WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.dimAmount=0.5f;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            layoutParams.type=WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }else{
            layoutParams.type=WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.format= PixelFormat.RGBA_8888;
        layoutParams.gravity= Gravity.CENTER;
        return layoutParams;
    }


    private LayoutInflater inflater;

    @Override
    public View createView(UIWindow window, final WindowManager wm) {
        WindowManager.LayoutParams layoutParams = createLayoutParams();
        // With no flags the dialog can take focus, so its EditText fields can bring up the
        // keyboard.
        layoutParams.flags = 0;
        // Clearing first keeps ids from an earlier window out of this window's saveInputs.
        inputViews.clear();
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }
        View contentView = LayoutInflater.from(context).inflate(R.layout.float_ui, null);
        final RelativeLayout layout = contentView.findViewById(R.id.float_bg);

        // A value starting with http loads as a URL; any other value is a path relative to the
        // running script's freeSpace directory. The background is set only when the image finishes
        // loading.
        if(window.getBgImage()!=null){
            if(window.getBgImage().startsWith("http")){
                Glide.with(SpaceF.instance)
                        .load(window.getBgImage())
                        .into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady( @NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                layout.setBackground(resource);
                            }
                        });
            }else{
                File file=new File(LuaWorker.getInstance().freeSpace.getDir(),window.getBgImage());
                Glide.with(SpaceF.instance)
                        .load(file)
                        .into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady( @NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            layout.setBackground(resource);
                        }
                    });
            }
        }

        LinearLayout mLinearLayout =   contentView.findViewById(R.id.content);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        // Zero means the default of two thirds of the screen, with the division done first: 1080
        // px wide gives 1080/3*2 = 720.
        if(window.getWidth()==0){
            layoutParams.width=dm.widthPixels/3*2;
        }else{
            layoutParams.width=(int) window.getWidth();
        }

        if(window.getHeight()==0){
            layoutParams.height=  dm.heightPixels/3*2;
        }else{
            layoutParams.height=(int) window.getHeight();
        }

        TextView title = contentView.findViewById(R.id.title);

        if(window.getTitle()!=null){
            title.setText(window.getTitle());
        }else{
            title.setText("\u6b22\u8fce\u4f7f\u7528\u8282\u70b9\u7cbe\u7075");
        }

        confirmButton = contentView.findViewById(R.id.ui_ok);
        Button cancelButton = contentView.findViewById(R.id.ui_cancel);

        // 点击“确定”时，停止倒计时
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCountdown();
                // Confirm, like the countdown, submits only while a worker is running with a
                // freeSpace object.
                if (LuaWorker.getInstance().isRunning() && LuaWorker.getInstance().freeSpace != null) {
                    if (LuaWorker.runStatusChangeListener != null) {
                        LuaWorker.runStatusChangeListener.onUiClose(true);
                    }
                    LuaWorker.getInstance().freeSpace.setEnter(true);
                    saveInputs();
                    LuaWorker.getInstance().freeSpace.setReady(true);
                }

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike confirm, cancel submits without checking that the worker is running, and
                // passes false both to the listener and to setEnter.
                cancelCountdown();
                if (LuaWorker.runStatusChangeListener != null) {
                    LuaWorker.runStatusChangeListener.onUiClose(false);
                }
                LuaWorker.getInstance().freeSpace.setEnter(false);
                saveInputs();
                LuaWorker.getInstance().freeSpace.setReady(true);
            }
        });

        if(window.getViews()!=null){
            for(UIView view:window.getViews()){
                // A null type is skipped here, and an unknown type matches no case, so both add
                // nothing.
                if(view.getType()==null){
                    continue;
                }
                View v=null;
                switch (view.getType()){
                    case "text":
                        v=inflater.inflate(R.layout.text_view,null);
                        TextView tv=v.findViewById(R.id.front);
                        if(view.getTitle()!=null){
                            tv .setText(view.getTitle());
                        }
                        if(view.getMaxLines()>0){
                            tv.setMaxLines(view.getMaxLines());
                        }

                        // The value is set after the title on the same TextView, so a value
                        // replaces the title text.
                        if(view.getValue()!=null){
                            tv.setText(view.getValue());
                        }

                        if(view.getId()!=null){
                            inputViews.put(view.getId(),tv);
                        }

                        applyStyle(v,view.getStyle());
                        mLinearLayout.addView(v);
                        break;
                    case "edit":
                        v=inflater.inflate(R.layout.ui_edit_text,null);
                        TextView editTitle=v.findViewById(R.id.front);
                        if(view.getTitle()!=null){
                            editTitle .setText(view.getTitle());
                        }
                        EditText editText=v.findViewById(R.id.edit);

                        editText.setText(view.getValue());
                        editText.setEnabled(true);
                        if(view.getMaxLines()>0){
                            editText.setMaxLines(view.getMaxLines());
                        }
                        if(view.getHint()!=null){
                            editText.setHint(view.getHint());
                        }
                        if(view.getValue()!=null){
                            editText.setText(view.getValue());
                        }
                        if(view.getId()!=null){
                            inputViews.put(view.getId(),editText);
                            // A non-empty saved value overrides the script's value; an empty one
                            // leaves it in place.
                            String data=(String)PrefsHelper.getValue(context,buildParamKey(editText,view.getId()),"");
                            if(data.length()>0){
                                editText.setText(data);
                            }
                        }

                        applyStyle(v,view.getStyle());
                        mLinearLayout.addView(v);
                        break;
                    case "check":
                        v=inflater.inflate(R.layout.ui_check_box,null);
                        TextView checkTitle=v.findViewById(R.id.front);
                        if(view.getTitle()!=null){
                            checkTitle .setText(view.getTitle());
                        }
                        LinearLayout checks=v.findViewById(R.id.check_parent);
                        if(view.getOre()==1){
                            checks.setOrientation(LinearLayout.HORIZONTAL );
                        }else{
                            checks.setOrientation(LinearLayout.VERTICAL );
                        }
                        if(view.getValue()!=null){
                            // Items split on a literal pipe. The first box starts checked, but
                            // when ids are given each saved flag, default false, overrides that.
                            String[] items=view.getValue().split("\\|");
                            CheckBox[] cbs=new CheckBox[items.length];
                            for(int i=0;i<items.length;i++){
                                CheckBox checkBox=(CheckBox) inflater.inflate(R.layout.ui_check_item,null);
                                checkBox.setText(items[i]);
                                checkBox.setTextColor(context.getResources().getColor(R.color.ui_dialog_text));
                                cbs[i]=checkBox;
                                applyStyle(checkBox,view.getStyle());
                                checks.addView(checkBox);
                                if(i==0) checkBox.setChecked(true);
                            }
                             if(view.getId()!=null){
                                // Ids are paired with boxes by index: a value of A|B with ids a|b
                                // registers A as a and B as b. The id list may not be longer than
                                // the item list.
                                String[] ids=view.getId().split("\\|");
                                for(int i=0;i<ids.length;i++){
                                    inputViews.put(ids[i],cbs[i]);
                                    boolean data=(boolean)PrefsHelper.getValue(context,buildParamKey(cbs[i],ids[i]),false);
                                    cbs[i].setChecked(data );
                                }

                            }
                        }
                        mLinearLayout.addView(v);
                        break;
        case "radio":
            v=inflater.inflate(R.layout.ui_radio_box,null);
            TextView radioTitle=v.findViewById(R.id.front);
            if(view.getTitle()!=null){
                radioTitle.setText(view.getTitle());
            }
            RadioGroup radios=v.findViewById(R.id.radio_parent);
            if(view.getOre()==1){
                radios.setOrientation(LinearLayout.HORIZONTAL );
            }else{
                radios.setOrientation(LinearLayout.VERTICAL );
            }
            if(view.getValue()!=null){
                String[] items=view.getValue().split("\\|");
                for(int i=0;i<items.length;i++){
                    RadioButton radioButton=(RadioButton) inflater.inflate(R.layout.ui_radio_item,null);
                    radioButton.setText(items[i]);
                    applyStyle(radioButton,view.getStyle());
                    radios.addView(radioButton);
                    if(view.getId()!=null){
                        // Buttons get ids 0, 1, 2 and so on. The saved selection is the chosen
                        // item's text, so a button is checked again only when its text equals the
                        // stored string.
                        radioButton.setId(i );
                        String data=(String)PrefsHelper.getValue(context,buildParamKey(radios,view.getId()),"" );
                        if(data.length()>0&&data.equals(items[i])){
                            radioButton.setChecked(true);
                        }
                    }
                }
                if(view.getId()!=null){
                    inputViews.put(view.getId(),radios);
                }

            }
            applyStyle(v,view.getStyle());
            mLinearLayout.addView(v);
            break;

        }


            }
        }
    // The window style applies to the whole inflated content view, after all rows are added.
    applyStyle(contentView,window.getStyle());



        // An earlier chain of this helper ends first, so it can't submit this window.
        cancelCountdown();
        // The first tick comes one second later with arg1 holding the full time, and the button
        // shows the starting count straight away.
        if(window.getTime()>0){

            Message msg = countdownHandler.obtainMessage(0);
            msg.arg1 = window.getTime();
            countdownHandler.sendMessageDelayed(msg, 1000L);
            confirmButton.setText("\u786e\u5b9a(" + window.getTime() + ")");
        }


        wm.addView(contentView, layoutParams);
        return contentView;
    }

    /**
     * Controls are told apart by the runtime class name, so a subclass whose name holds one of the
     * tested words is treated the same way. Text rows are only passed to freeSpace, while edit,
     * check and radio values are also stored under the buildParamKey keys that createView reads
     * back.
     */
    public void saveInputs(){
        for(Map.Entry<String,View> entry:inputViews.entrySet()){
            AppLogger.info("id:"+entry.getValue());
            if(entry.getValue().getClass().toString().contains("TextView")){
                TextView tv=(TextView)entry.getValue();
                LuaWorker.getInstance().freeSpace.setParams(entry.getKey(),tv.getText().toString());
            }
            if(entry.getValue().getClass().toString().contains("EditText")){
                EditText ed=(EditText)entry.getValue();
                LuaWorker.getInstance().freeSpace.setParams(entry.getKey(),ed.getText().toString());
                PrefsHelper.putValue(context,buildParamKey(entry.getValue(),entry.getKey()),ed.getText());
            }
            if(entry.getValue().getClass().toString().contains("CheckBox")){
                CheckBox cb=(CheckBox)entry.getValue();
                LuaWorker.getInstance().freeSpace.setParams(entry.getKey(),cb.isChecked());
                PrefsHelper.putValue(context,buildParamKey(entry.getValue(),entry.getKey()),cb.isChecked());
            }
            if(entry.getValue().getClass().toString().contains("RadioGroup")){
                RadioGroup rc=(RadioGroup)entry.getValue();
                // Only the checked button is recorded; if none is checked, the id gets no param
                // and no stored value.
                for(int i=0;i<rc.getChildCount();i++) {
                    RadioButton button=  (RadioButton)rc.getChildAt(i);
                    if(button.isChecked()){
                        LuaWorker.getInstance().freeSpace.setParams(entry.getKey(),button.getText().toString());
                        PrefsHelper.putValue(context,buildParamKey(entry.getValue(),entry.getKey()),button.getText().toString());
                    }
                }
            }
        }
        // Emptying the map means a second call before the next createView saves nothing.
        inputViews.clear();
    }

    public void  cancelCountdown(){
        // Removing every pending what 0 message stops the chain, since each tick only schedules
        // the next one.
        countdownHandler.removeMessages(0);
    }

    @Override
    public void stopCountdown() {
        cancelCountdown();
    }

    /**
     * A null style leaves the view unchanged. Width and height go straight into LinearLayout
     * params, so they are pixels or the usual negative constants. The margin array is read as
     * left, top, right, bottom, and Color.parseColor throws IllegalArgumentException on a colour
     * string it can't parse.
     */
    private View applyStyle(View view, UIStyle style) {
        if(style!=null){
            LinearLayout.LayoutParams params = new  LinearLayout.LayoutParams(style.getWidth(), style.getHeight());

            if(style.getMargin()!=null){
                params .setMargins(style.getMargin()[0], style.getMargin()[1], style.getMargin()[2], style.getMargin()[3]);
            }
            params.width=style.getWidth();
            params.height=style.getHeight();
            if(style.getBgColor()!=null){
                view .setBackgroundColor(Color.parseColor(style.getBgColor()));
            }
            view. setLayoutParams(params);
        }

        return view;
    }



    /**
     * The key joins the running work's name, the view's class string and the id. Example: work
     * demo, an EditText and id name give "demo_class android.widget.EditText_name". It needs a
     * running work, because getRunWork must not be null.
     */
    private String buildParamKey(View view, String paramName) {
        return LuaWorker.getInstance().getRunWork().getName()+"_"+view.getClass()+"_"+paramName;
    }
}
