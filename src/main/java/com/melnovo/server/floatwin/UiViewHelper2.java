/*
 * Builds a floating dialog window from a UIWindow description and adds it through the given
 * WindowManager. The window holds either a single column of form elements or a set of tabbed
 * pages. buildViews turns each UIView into an Android widget and styles it with applyStyle. It
 * also records input widgets by id in viewMap and restores their stored preference values. A
 * confirm click, a cancel click or the end of the optional countdown all pass through
 * saveFormValues, which copies each recorded widget's value into the running LuaWorker's freeSpace
 * params and preferences and then clears viewMap; the freeSpace flags are written in a fixed
 * order: enter first, then the params, then ready last.
 */
package com.melnovo.server.floatwin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melnovo.aplug.SpaceF;
import com.melnovo.server.lua.LogManager;
import com.melnovo.server.lua.LuaWorker;
import com.melnovo.server.lua.dao.Shape;
import com.melnovo.server.lua.ui.UIStyle;
import com.melnovo.server.lua.ui.UIView;
import com.melnovo.server.lua.ui.UIWindow;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.flyco.tablayout.SlidingTabLayout;
import com.melnovo.aplug.R;

import app.log.AppLogger;
import app.prefs.PrefsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds state for one window at a time: createView clears viewMap and replaces confirmButton, so
 * building a second window while one is open rebinds both to the new window.
 */
public class UiViewHelper2 extends ViewFactory {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Points to the submit button of the most recently built window; the countdown handler
     * relabels whichever button this holds when a tick arrives.
     */
    private Button confirmButton;

    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that constructs this helper, and every tick runs on that thread. Each tick is a what-0
     * message whose arg1 carries the count shown before the tick.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Trace for a time of 3: the window shows 3, then ticks arrive with arg1 3, 2 and 1
            // and show 2, 1 and 0; the tick that reaches 0 submits, three seconds after the window
            // appeared.
            int remaining = msg.arg1;
            remaining--;
            if (confirmButton != null) {
                // The label is rebuilt on each tick with the new count in parentheses, replacing
                // whatever text the button had.
                confirmButton.setText("确定(" + remaining + ")");
            }
            // Reaching zero mirrors the confirm click and submits with enter true; if the worker
            // has stopped or has no freeSpace, nothing is submitted and no further tick is queued
            // either.
            if (remaining < 1) {
                if (LuaWorker.getInstance().isRunning() && LuaWorker.getInstance().freeSpace != null) {
                    if (LuaWorker.runStatusChangeListener != null) {
                        LuaWorker.runStatusChangeListener.onUiClose(true);
                    }
                    LuaWorker.getInstance().freeSpace.setEnter(true);
                    saveFormValues();
                    LuaWorker.getInstance().freeSpace.setReady(true);
                }
            } else {
                // Reuses what 0 so that stopCountdown's removeMessages(0) can cancel the pending
                // tick.
                Message message = countdownHandler.obtainMessage(0);
                message.arg1 = remaining;
                countdownHandler.sendMessageDelayed(message, 1000);
            }
        }
    };
    /**
     * Maps an element id to the widget whose value saveFormValues reports; a later element with
     * the same id replaces the earlier entry, so only the last one is saved.
     */
    private HashMap<String, View> viewMap = new HashMap<>();

    public UiViewHelper2(Context context) {
        this.context = context;
    }

    @Override
    public View createView(UIWindow uiWindow, WindowManager windowManager) {
        final WindowManager.LayoutParams mWindowLayoutParams = UiViewHelper.createLayoutParams();
        // Zero clears every flag the shared params carried, so the window is focusable and edit
        // fields can take the soft keyboard, which ADJUST_RESIZE below lets shrink the window.
        mWindowLayoutParams.flags = 0;
        mWindowLayoutParams.gravity = Gravity.CENTER;
        // Entries from a previous window are dropped so that saving this one reports only its own
        // widgets.
        viewMap.clear();
        // The inflater is created once and reused by later windows and by buildViews.
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }
        View view = null;
        mWindowLayoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        DisplayMetrics outMetrics = context.getResources().getDisplayMetrics();

        // A zero size means two thirds of the screen, and the division comes first: a 1080-pixel
        // width gives 1080 / 3 * 2 = 720, and 1081 also gives 720.
        if (uiWindow.getWidth() == 0) {
            mWindowLayoutParams.width = outMetrics.widthPixels / 3 * 2;
        } else {
            // Nonzero sizes are taken as pixels and truncated to int.
            mWindowLayoutParams.width = (int) uiWindow.getWidth();
        }

        if (uiWindow.getHeight() == 0) {
            mWindowLayoutParams.height = outMetrics.heightPixels / 3 * 2;
        } else {
            mWindowLayoutParams.height = (int) uiWindow.getHeight();
        }
        ///设置 tab
        if (uiWindow.getPage() != null) {

            // Pages take priority over plain views when both are set; each page's elements are
            // built into its own inflated tab layout.
            view = LayoutInflater.from(context).inflate(R.layout.lua_app_win_layout, null);
            LinearLayout linearLayout = view.findViewById(R.id.ll_content);
            View vPage = inflater.inflate(R.layout.vp_page, null);
            ViewPager viewPager = vPage.findViewById(R.id.vp_main);
            SlidingTabLayout tabLayout = vPage.findViewById(R.id.tab_main);
            List<View> viewList = new LinkedList<>();
            List<String> titleList = new LinkedList<>();

            // Pages are visited in the order getPaget returns. viewList and titleList are filled
            // in step, so index i holds a page and its title, as the adapter expects.
            for (String pageName : uiWindow.getPaget()) {
                View vTab = inflater.inflate(R.layout.vp_page_tab, null);
                LinearLayout llTab = vTab.findViewById(R.id.ll_tab);
                List<UIView> uiViews = uiWindow.getPage().get(pageName);
                // All pages share viewMap, so ids from every tab are saved together on submit,
                // whichever tab is showing.
                buildViews(llTab, uiViews);
                viewList.add(vTab);
                titleList.add(pageName);
            }
            TabPagerAdapter pagerAdapter = new TabPagerAdapter(viewList, titleList);
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setViewPager(viewPager);
            // The window style is applied to the tab strip here and again to the root view below,
            // so the same style object shapes both.
            tabLayout = (SlidingTabLayout) applyStyle(tabLayout, uiWindow.getStyle());
            linearLayout.addView(vPage);
        } else if (null != uiWindow.getViews()) {
            // Without pages, the elements go into one content layout. The window must supply pages
            // or views, because view is otherwise still null when the title and buttons are looked
            // up.
            view = LayoutInflater.from(context).inflate(R.layout.lua_app_win_layout_base, null);
            LinearLayout linearLayout = view.findViewById(R.id.ll_content);
            buildViews(linearLayout, uiWindow.getViews());
        }
        TextView title = view.findViewById(R.id.title);
        // A null title hides the title view instead of showing it empty.
        if (uiWindow.getTitle() != null) {
            title.setText(uiWindow.getTitle());
        } else {
            title.setVisibility(View.GONE);
        }
        // The field is reassigned here so that the countdown handler relabels this window's
        // button.
        confirmButton = view.findViewById(R.id.btn_submit);
        Button cancelButton = view.findViewById(R.id.btn_cancle);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels any pending tick first so the countdown cannot submit a second time
                // after the click.
                stopCountdown();

                // Submitting needs a running worker with a freeSpace; otherwise the click only
                // stops the countdown. The window itself is not removed here.
                if (LuaWorker.getInstance().isRunning() && LuaWorker.getInstance().freeSpace != null) {
                    if (LuaWorker.runStatusChangeListener != null) {
                        LuaWorker.runStatusChangeListener.onUiClose(true);
                    }
                    // enter true marks a confirm, and ready is raised only after saveFormValues
                    // has written every param.
                    LuaWorker.getInstance().freeSpace.setEnter(true);
                    saveFormValues();
                    LuaWorker.getInstance().freeSpace.setReady(true);
                }
            }
        });
        // Cancel still saves the form and sets ready, only with enter false. It skips the isRunning
        // check, so freeSpace must be set here.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopCountdown();
                if (LuaWorker.runStatusChangeListener != null) {
                    // onUiClose receives false for cancel, and true for a confirm or the end of
                    // the countdown.
                    LuaWorker.runStatusChangeListener.onUiClose(false);
                }
                LuaWorker.getInstance().freeSpace.setEnter(false);
                saveFormValues();
                LuaWorker.getInstance().freeSpace.setReady(true);
            }
        });
        // applyStyle returns the same instance it receives, so view still points at the layout
        // that is added below.
        view = applyStyle(view, uiWindow.getStyle());
        UIView submit = uiWindow.getSubmit();
        if (submit != null) {
            // Submit and cancel styles are optional, and a null value keeps the button text from
            // the layout.
            confirmButton = (Button) applyStyle(confirmButton, submit.getStyle());
            if (submit.getValue() != null) {
                confirmButton.setText(submit.getValue());
            }
        }
        UIView cancelUi = uiWindow.getCancle();
        if (cancelUi != null) {
            cancelButton = (Button) applyStyle(cancelButton, cancelUi.getStyle());
            if (cancelUi.getValue() != null) {
                cancelButton.setText(cancelUi.getValue());
            }
        }
        // The countdown label replaces any custom submit text set above. The first tick comes one
        // second later. An earlier chain of this helper ends first, so it can't submit this window.
        stopCountdown();
        // A time of zero or less shows no countdown, and the window waits for a click.
        if (uiWindow.getTime() > 0) {
            Message message = countdownHandler.obtainMessage(0);
            message.arg1 = uiWindow.getTime();
            countdownHandler.sendMessageDelayed(message, 1000);
            confirmButton.setText("确定(" + uiWindow.getTime() + ")");
        }

        // The view is added with the params built above, so its size comes from the window's width
        // and height settings.
        windowManager.addView(view, mWindowLayoutParams);
        return view;
    }

    /**
     * Serves a fixed list of prebuilt page views. Pages are never recreated; they are only
     * attached and detached as the ViewPager scrolls.
     */
    public class TabPagerAdapter extends PagerAdapter {
        private List<View> pageViews;
        private List<String> pageTitles;

        public TabPagerAdapter(List<View> pageViews, List<String> pageTitles) {
            this.pageViews = pageViews;
            this.pageTitles = pageTitles;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaching keeps the view in pageViews, so a page's widgets and their viewMap entries
            // stay valid after it scrolls out of range.
            container.removeView(pageViews.get(position));
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns the view itself as the key object, which is why isViewFromObject can compare
            // by identity.
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }


    /**
     * Finds each recorded widget's kind by matching substrings of its class name. The checks are
     * separate ifs, so a class whose name contains two of the words is handled by both. Text
     * values go only to freeSpace params; the other kinds also go to preferences under
     * buildParamKey.
     */
    public void saveFormValues() {
        Set<Map.Entry<String, View>> entrySet = viewMap.entrySet();
        for (Map.Entry<String, View> entry : entrySet) {
            AppLogger.info("id:" + entry.getValue());
            // EditText and CheckBox instances don't match here even though they extend TextView,
            // because the test reads the runtime class name rather than using instanceof.
            if (entry.getValue().getClass().toString().contains("TextView")) {
                TextView text = (TextView) entry.getValue();
                LuaWorker.getInstance().freeSpace.setParams(entry.getKey(), text.getText().toString());
            }
            //EditText
            if (entry.getValue().getClass().toString().contains("EditText")) {
                EditText text = (EditText) entry.getValue();
                LuaWorker.getInstance().freeSpace.setParams(entry.getKey(), text.getText().toString());
                // The key is built from the same widget class that buildViews uses on restore, so
                // the saved text is found again the next time this element is built.
                PrefsHelper.putValue(context, buildParamKey(entry.getValue(), entry.getKey()), text.getText());
            }
            //CheckBox
            if (entry.getValue().getClass().toString().contains("CheckBox")) {
                CheckBox checkBox = (CheckBox) entry.getValue();
                LuaWorker.getInstance().freeSpace.setParams(entry.getKey(), checkBox.isChecked());
                PrefsHelper.putValue(context, buildParamKey(entry.getValue(), entry.getKey()), checkBox.isChecked());
            }
            //RadioGroup
            if (entry.getValue().getClass().toString().contains("RadioGroup")) {
                RadioGroup radioGroup = (RadioGroup) entry.getValue();
                // Only the checked button's text is saved; with none checked, the id gets no value
                // in either params or preferences.
                for (int i = 0; i < radioGroup.getChildCount(); i++) {
                    RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
                    if (radioButton.isChecked()) {
                        LuaWorker.getInstance().freeSpace.setParams(entry.getKey(), radioButton.getText().toString());
                        PrefsHelper.putValue(context, buildParamKey(entry.getValue(), entry.getKey()), radioButton.getText().toString());
                    }
                }
            }
            //Spinner
            if (entry.getValue().getClass().toString().contains("Spinner")) {
                Spinner spinner = (Spinner) entry.getValue();
                // The selected item object is stored as it is. With the string adapter built in
                // buildViews it is the item text, which buildViews compares against on restore.
                LuaWorker.getInstance().freeSpace.setParams(entry.getKey(), spinner.getSelectedItem());
                PrefsHelper.putValue(context, buildParamKey(entry.getValue(), entry.getKey()), spinner.getSelectedItem());
            }
        }
        // Clearing the map makes a second call do nothing, so a repeated submit writes no params.
        viewMap.clear();
    }

    public void stopCountdown() {
        // Removes only the pending tick; the count already shown on the button stays.
        countdownHandler.removeMessages(0);
    }

    /**
     * Appends one widget per UIView to parentLayout in list order. 'div' recurses into its
     * children, and a null or unlisted type adds nothing.
     */
    public void buildViews(LinearLayout parentLayout, List<UIView> uiViews) {
        for (UIView uiView : uiViews) {
            if (uiView.getType() == null) {
                continue;
            }
            switch (uiView.getType()) {
                case "div":
                    LinearLayout divLayout = new LinearLayout(context);
                    // An ore of 1 means horizontal; any other value, including zero, stacks the
                    // children vertically.
                    if (uiView.getOre() == 1) {
                        divLayout.setOrientation(LinearLayout.HORIZONTAL);
                    } else {
                        divLayout.setOrientation(LinearLayout.VERTICAL);
                    }
                    if (uiView.getViews() != null && uiView.getViews().size() > 0) {
                        buildViews(divLayout, uiView.getViews());
                    }
                    divLayout = (LinearLayout) applyStyle(divLayout, uiView.getStyle());
                    parentLayout.addView(divLayout);
                    break;
                case "image":
                    ImageView imageView = new ImageView(context);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    if (uiView.getValue() != null) {
                        // Values starting with http load as URLs; anything else is a file path
                        // relative to the freeSpace directory.
                        if (uiView.getValue().startsWith("http")) {
                            Glide.with(imageView).load(uiView.getValue()).into(imageView);
                        } else {
                            File file = new File(LuaWorker.getInstance().freeSpace.getDir(), uiView.getValue());
                            Glide.with(imageView).load(file).into(imageView);
                        }
                    }
                    applyStyle(imageView, uiView.getStyle());
                    parentLayout.addView(imageView);
                    break;
                case "text":
                    TextView textView = new TextView(context);
                    textView.setTextSize(20);
                    textView.setTextColor(Color.BLACK);
                    // When both title and value are set, the value wins because it is applied
                    // second.
                    if (uiView.getTitle() != null) {
                        textView.setText(uiView.getTitle());
                    }
                    // A maxLines of zero or less leaves the widget's default.
                    if (uiView.getMaxLines() > 0) {
                        textView.setMaxLines(uiView.getMaxLines());
                    }
                    if (uiView.getValue() != null) {
                        textView.setText(uiView.getValue());
                    }
                    if (uiView.getId() != null) {
                        // Registering a text element means its shown text is written to freeSpace
                        // params on submit, but not to preferences.
                        viewMap.put(uiView.getId(), textView);
                    }
                    textView = (TextView) applyStyle(textView, uiView.getStyle());
                    parentLayout.addView(textView);
                    break;
                case "edit":
                    EditText editText = new EditText(context);
                    editText.setText(uiView.getValue());
                    editText.setEnabled(true);
                    if (uiView.getHint() != null) {
                        editText.setHint(uiView.getHint());
                    }
                    if (uiView.getMaxLines() > 0) {
                        editText.setMaxLines(uiView.getMaxLines());
                    }
                    if (uiView.getValue() != null) {
                        editText.setText(uiView.getValue());
                    }
                    if (uiView.getId() != null) {
                        viewMap.put(uiView.getId(), editText);
                        // A non-empty value stored by an earlier submit replaces the value from
                        // the script; an empty stored value keeps the script's value.
                        Object cValue = PrefsHelper.getValue(context, buildParamKey(editText, uiView.getId()), "");
                        if (cValue.toString().length() > 0) {
                            editText.setText(cValue.toString());
                        }
                    }
                    editText = (EditText) applyStyle(editText, uiView.getStyle());
                    parentLayout.addView(editText);
                    break;
                case "check":
                    LinearLayout checkLayout = (LinearLayout) inflater.inflate(R.layout.item_linelayout, null);
                    if (uiView.getOre() == 1) {
                        checkLayout.setOrientation(LinearLayout.HORIZONTAL);
                    } else {
                        checkLayout.setOrientation(LinearLayout.VERTICAL);
                    }
                    if (uiView.getValue() != null) {
                        // The split uses an escaped pipe because split takes a regex. For value
                        // A|B and id a|b, two boxes are made, with a mapped to A and b to B.
                        String[] items = uiView.getValue().split("\\|");
                        CheckBox[] checkBoxes = new CheckBox[items.length];
                        for (int i = 0; i < items.length; i++) {
                            CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.item_checkbox, null);

                            checkBox.setText(items[i]);
                            checkBox.setTextColor(context.getResources().getColor(R.color.white));
                            checkBoxes[i] = checkBox;
                            // Each box gets the element style, while the surrounding layout is
                            // left unstyled.
                            applyStyle(checkBox, uiView.getStyle());
                            checkLayout.addView(checkBox);
                            // The first box starts checked, but when ids are given, the stored
                            // flag (false if none is stored) overwrites every box named by an id,
                            // including the first.
                            if (i == 0) {
                                checkBox.setChecked(true);
                            }
                        }
                        if (uiView.getId() != null) {
                            String[] ids = uiView.getId().split("\\|");
                            // Ids pair with boxes by position, so there must be no more ids than
                            // items.
                            for (int i = 0; i < ids.length; i++) {
                                viewMap.put(ids[i], checkBoxes[i]);
                                Object cValue = PrefsHelper.getValue(context, buildParamKey(checkBoxes[i], ids[i]), false);
                                checkBoxes[i].setChecked((boolean) cValue);
                            }
                        }
                    }
                    parentLayout.addView(checkLayout);
                    break;
                case "radio":
                    RadioGroup radioGroup = (RadioGroup) inflater.inflate(R.layout.item_radiogroup, null);
                    if (uiView.getOre() == 1) {
                        radioGroup.setOrientation(LinearLayout.HORIZONTAL);
                    } else {
                        radioGroup.setOrientation(LinearLayout.VERTICAL);
                    }
                    if (uiView.getValue() != null) {
                        String[] radios = uiView.getValue().split("\\|");
                        for (int i = 0; i < radios.length; i++) {
                            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.radio_button, null);
                            radioButton.setText(radios[i]);
                            applyStyle(radioButton, uiView.getStyle());
                            radioGroup.addView(radioButton);
                            if (uiView.getId() != null) {
                                // Button ids become their zero-based index, and they are set only
                                // when the element has an id.
                                radioButton.setId(i);
                                // The stored text checks the button whose label equals it; with
                                // nothing stored, no button starts checked.
                                Object cValue = PrefsHelper.getValue(context, buildParamKey(radioGroup, uiView.getId()), "");
                                if (cValue.toString().length() > 0) {
                                    if (cValue.toString().equals(radios[i])) {
                                        radioButton.setChecked(true);
                                    }
                                }
                            }
                        }
                        if (uiView.getId() != null) {
                            viewMap.put(uiView.getId(), radioGroup);
                        }
                    }
                    // applyStyle returns early for a RadioGroup, so the group gets only its size,
                    // margins, gravity within its parent and a background image.
                    radioGroup = (RadioGroup) applyStyle(radioGroup, uiView.getStyle());
                    parentLayout.addView(radioGroup);
                    break;
                case "spinner":
                    Spinner subSpinner = new Spinner(context);
                    List<String> subList = new ArrayList<>();
                    // A spinner element needs a value, and its items are the pipe-separated parts
                    // of that value.
                    String[] subItems = uiView.getValue().split("\\|");
                    for (int i = 0; i < subItems.length; i++) {
                        subList.add(subItems[i]);
                    }
                    ArrayAdapter<String> subAdapter = new ArrayAdapter<String>(context,
                            android.R.layout.simple_spinner_item, subList);
                    subAdapter
                            .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    subSpinner.setAdapter(subAdapter);
                    subSpinner = (Spinner) applyStyle(subSpinner, uiView.getStyle());
                    parentLayout.addView(subSpinner);
                    if (uiView.getId() != null) {
                        viewMap.put(uiView.getId(), subSpinner);
                        // Selects the first item equal to the stored value; with no match the
                        // spinner stays on item 0.
                        Object cValue = PrefsHelper.getValue(context, buildParamKey(subSpinner, uiView.getId()), "");
                        for (int s = 0; s < subList.size(); s++) {
                            if (subList.get(s).equals(cValue)) {
                                subSpinner.setSelection(s);
                                break;
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Sets layout params, background and text or tab options from uiStyle and returns the same
     * view; a null style leaves the view untouched.
     */
    private View applyStyle(View view, UIStyle uiStyle) {
        if (uiStyle == null) {
            return view;
        }
        LinearLayout.LayoutParams layoutParams = null;
        // A view without params gets new LinearLayout params. Their starting size is replaced by
        // the style's width and height a few lines below.
        if (view.getLayoutParams() == null) {
            layoutParams = new LinearLayout.LayoutParams(view.getWidth(), view.getHeight());
        } else {
            layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        }
        layoutParams.gravity = alignToGravity(uiStyle.getAlign());
        layoutParams.width = uiStyle.getWidth();
        layoutParams.height = uiStyle.getHeight();
        // The margin array is read as left, top, right, bottom and needs at least four entries.
        if (uiStyle.getMargin() != null) {
            layoutParams.setMargins(uiStyle.getMargin()[0], uiStyle.getMargin()[1], uiStyle.getMargin()[2], uiStyle.getMargin()[3]);
        }
        // Glide sets the background image on the view whenever the image is loaded, separately
        // from the color or shape set below.
        if (uiStyle.getBgImage() != null) {
            if (uiStyle.getBgImage().startsWith("http")) {
                Glide.with(SpaceF.instance).load(uiStyle.getBgImage()).into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
                        view.setBackground(drawable);
                    }
                });
            } else {
                File file = new File(LuaWorker.getInstance().freeSpace.getDir(), uiStyle.getBgImage());
                Glide.with(SpaceF.instance).load(file).into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
                        view.setBackground(drawable);
                    }
                });
            }
        }
        // A RadioGroup stops here, before colors, shape, text settings, padding and child gravity
        // are applied.
        if (view instanceof RadioGroup) {
            view.setLayoutParams(layoutParams);
            return view;
        }
        if (uiStyle.getBgColor() != null) {
            view.setBackgroundColor(Color.parseColor(uiStyle.getBgColor()));
        }
        Shape shapeBg = uiStyle.getBgShape();
        if (shapeBg != null) {
            GradientDrawable gradientDrawable = new GradientDrawable();
            // Two or more colors form a gradient, one gives a solid fill, and none leaves the fill
            // unset.
            if (shapeBg.getColors() != null) {
                if (shapeBg.getColors().length > 1) {
                    gradientDrawable.setColors(shapeBg.getColorsInteger());
                } else if (shapeBg.getColors().length == 1) {
                    gradientDrawable.setColor(shapeBg.getColorsInteger()[0]);
                }
            }
            gradientDrawable.setCornerRadius(shapeBg.getConner());
            // A missing border color is written back into the shape as white, so the stroke below
            // always has a color to parse.
            if (shapeBg.getBorderColor() == null) {
                shapeBg.setBorderColor("#FFFFFF");
            }
            // Angles are reduced mod 360, so 405 becomes 45 and maps to BL_TR. Only the eight
            // multiples of 45 from 0 to 315 reach a case; any other result reaches the default
            // throw, and a non-multiple of 45 is logged first.
            int angle = shapeBg.getAngle() % 360;
            if ((angle % 45) != 0) {
                LogManager.getInstance().add("angle 属性 必须是45的倍数");
            }
            switch (angle) {
                case 0:
                    gradientDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                    break;
                case 45:
                    gradientDrawable.setOrientation(GradientDrawable.Orientation.BL_TR);
                    break;
                case 90:
                    gradientDrawable.setOrientation(GradientDrawable.Orientation.BOTTOM_TOP);
                    break;
                case 135:
                    gradientDrawable.setOrientation(GradientDrawable.Orientation.BR_TL);
                    break;
                case 180:
                    gradientDrawable.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
                    break;
                case 225:
                    gradientDrawable.setOrientation(GradientDrawable.Orientation.TR_BL);
                    break;
                case 270:
                    gradientDrawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
                    break;
                case 315:
                    gradientDrawable.setOrientation(GradientDrawable.Orientation.TL_BR);
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + angle);
            }
            // Border width comes from getBorder, and the stroke uses the color settled above.
            gradientDrawable.setStroke(shapeBg.getBorder(), Color.parseColor(shapeBg.getBorderColor()));
            view.setBackgroundDrawable(gradientDrawable);
        }
        view.setLayoutParams(layoutParams);
        // Tab options take effect only for the SlidingTabLayout: text size is applied when
        // nonzero, and textColor sets the selected tab's text color.
        if (view instanceof SlidingTabLayout) {
            SlidingTabLayout slidingTabLayout = (SlidingTabLayout) view;
            if (uiStyle.getTbgColor() != null) {
                slidingTabLayout.setBackgroundColor(Color.parseColor(uiStyle.getTbgColor()));
            }
            if (uiStyle.getTabfColor() != null) {
                slidingTabLayout.setIndicatorColor(Color.parseColor(uiStyle.getTabfColor()));
            }
            if (uiStyle.getTextSize() != 0) {
                slidingTabLayout.setTextsize(uiStyle.getTextSize());
            }
            if (uiStyle.getTextColor() != null) {
                slidingTabLayout.setTextSelectColor(Color.parseColor(uiStyle.getTextColor()));
            }
        }
        // EditText, RadioButton and CheckBox are TextView subclasses, so all four share this block
        // for text size, color and padding.
        if (view instanceof TextView || view instanceof EditText || view instanceof RadioButton || view instanceof CheckBox) {
            TextView textView = (TextView) view;
            if (uiStyle.getTextSize() > 0) {
                textView.setTextSize(uiStyle.getTextSize());
            }
            if (uiStyle.getTextColor() != null) {
                textView.setTextColor(Color.parseColor(uiStyle.getTextColor()));
            }
            if (uiStyle.getPadding() != null) {
                textView.setPadding(uiStyle.getPadding()[0], uiStyle.getPadding()[1], uiStyle.getPadding()[2], uiStyle.getPadding()[3]);
            }
        }
        // grivity sets how a layout arranges its children, while align above sets where the view
        // sits in its parent.
        if (view instanceof LinearLayout) {
            LinearLayout linearLayout = (LinearLayout) view;
            linearLayout.setGravity(alignToGravity(uiStyle.getGrivity()));
        }

        // Padding is applied to every styled view that gets this far, so text views receive the
        // same values twice.
        if (uiStyle.getPadding() != null) {
            view.setPadding(uiStyle.getPadding()[0], uiStyle.getPadding()[1], uiStyle.getPadding()[2], uiStyle.getPadding()[3]);
        }
        return view;
    }

    /**
     * Maps an align string to a Gravity constant; null and any unrecognized string give LEFT.
     */
    private int alignToGravity(String align) {
        if (align == null) {
            return Gravity.LEFT;
        }
        if (align.equals("center")) {
            return Gravity.CENTER;
        } else if (align.equals("right")) {
            return Gravity.RIGHT;
        } else if (align.equals("center-v")) {
            return Gravity.CENTER_VERTICAL;
        } else if (align.equals("center-h")) {
            return Gravity.CENTER_HORIZONTAL;
        }
        return Gravity.LEFT;
    }

    // Preference key scoped to the running script, the view class and the element id
    private String buildParamKey(View view, String id) {
        // For a script named demo, an EditText and id name, the key is demo_class
        // android.widget.EditText_name, because concatenating a Class appends its toString, which
        // starts with "class ".
        return LuaWorker.getInstance().getRunWork().getName() + "_" + view.getClass() + "_" + id;
    }
}
