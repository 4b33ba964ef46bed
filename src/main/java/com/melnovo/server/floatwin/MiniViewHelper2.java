/*
 * Builds a system-overlay floating button with a radial menu whose five items run or stop a Lua
 * script, toggle the history window, hide the button, end the process, or switch the log window's
 * mode. One lazily created instance is tied to the Service passed on its first creation.
 * createFloatingView must run before showRunning, resetState, setVisible or postMenuConfig,
 * because it assigns the actionButton, actionMenu, mainIcon and windowManager fields they use.
 * Each menu view carries an integer tag, and onClick switches on it. startScript chooses between
 * downloading the newest history script and running the first local script file.
 */
package com.melnovo.server.floatwin;

import app.support.HistoryScriptsProvider;
import app.plugin.ScriptDownloader;

import android.app.Service;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.melnovo.aplug.ForegroundNotifier;
import com.melnovo.aplug.ui.gallery.DevelopFragment;
import com.melnovo.aplug.view.FloatingActionButton;
import com.melnovo.aplug.view.FloatingActionMenu;
import com.melnovo.aplug.view.SubActionButton;
import com.melnovo.http.dao.Script;
import com.melnovo.server.CmdAccessibilityService;
import com.melnovo.server.lua.LuaRunWork;
import com.melnovo.server.lua.LuaWorker;
import com.melnovo.server.lua.dao.MenuConfig;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.melnovo.aplug.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class MiniViewHelper2 implements  View.OnClickListener{
    private Service service;
    private LayoutInflater inflater;
    private FloatingActionMenu actionMenu;
    private FloatingActionButton actionButton;
    private ImageView mainIcon;
    private WindowManager windowManager;
    private ImageView logoView;
    private HashMap<String, View> views = new HashMap<String, View>();

    public void onStatusChanged(int status){
    }


    private static MiniViewHelper2 instance;
    /**
     * Public and static, but the constructor replaces it with a no-op implementation, so onPre in
     * startScript does nothing unless another class assigns a listener after the instance exists.
     */
    public static PreStartListener listener;
    public  interface  PreStartListener{
      public  void onPre();
       public void onStart();
    }
    private MiniViewHelper2(Service service){
        this.service=service;
        listener=new PreStartListener() {
            @Override
            public void onPre() {

            }

            @Override
            public void onStart() {

            }
        };
    }

    /**
     * The Service from the first call is kept for the life of the process; the arguments of later
     * calls are ignored.
     */
    public  static MiniViewHelper2 getInstance(Service service){
        if(instance==null){
            instance=new MiniViewHelper2(service);
        }
        return instance;
    }



    /**
     * Reports status 1, then picks a source. If both lists are non-empty, it downloads history
     * entry 0 when that entry's last run time is later than the lastModified of files[0], and
     * otherwise runs files[0]. Example: a run time of 2000 against a lastModified of 1500
     * downloads; 1500 against 2000 runs the file. History alone downloads, files alone run
     * files[0], and neither shows a short toast.
     */
    public static void  startScript(final Context context){
        if(listener!=null){
            listener.onPre();
        }

        getInstance(CmdAccessibilityService.getInstance()).onStatusChanged(1);

        final File[] files= DevelopFragment.loadScripts();
        final List<Script> array=HistoryScriptsProvider.getInstance().getHistoryScripts().getScriptArray();
        if(array.size()>0&&files.length>0){
            // 历史记录比本地脚本新时重新下载
            if(array.get(0).getLastRunTime()>files[0].lastModified()){
                // The callback ignores success and msg and only reports status 0; the downloaded
                // script is not started here.
                ScriptDownloader.getInstance().download(array.get(0),context,new ScriptDownloader.ResultCallback() {
                    @Override
                    public void onResult(boolean success, String msg) {
                        getInstance(CmdAccessibilityService.getInstance()).onStatusChanged(0);
                    }
                });
            }else{
                LuaWorker.getInstance().start(files[0].getName(),files[0]);
            }
        }else{
            if(array.size()>0){
                ScriptDownloader.getInstance().download(array.get(0),context,new ScriptDownloader.ResultCallback() {
                    @Override
                    public void onResult(boolean success, String msg) {
                        getInstance(CmdAccessibilityService.getInstance()).onStatusChanged(0);
                    }
                });
            }else{
                if(files.length>0){
                    LuaWorker.getInstance().start(files[0].getName(),files[0]);
                }else{
                    Toast.makeText(context,"\u6ca1\u6709\u4efb\u4f55\u8f85\u52a9\u53ef\u542f\u52a8",Toast.LENGTH_SHORT).show();
                }
            }
        }
    }



    /**
     * The height comes from the platform's own dimen resource, looked up by name. If that name is
     * missing, getIdentifier returns 0 and getDimensionPixelSize throws
     * Resources.NotFoundException.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    @Override
    public void onClick(View v) {
        // The tag is an Integer set in createFloatingView, from 1 to 5, and the cast unboxes it. A
        // view with no tag would throw here.
        int type=(int)v.getTag();
        switch (type){
            case 1:
                actionMenu.close(true);
                // The same item toggles: it stops a running worker, or starts a script with the
                // Service as the context.
                if(LuaWorker.getInstance().isRunning()){
                    LuaWorker.getInstance().stop();
                }else{
                    startScript(service );
                }
                break;
            case 2:
                actionMenu.close(true);
                if(HistoryWindowHelper.getInstance().isShown()){
                    HistoryWindowHelper.getInstance().hide(windowManager );
                }else{
                    HistoryWindowHelper.getInstance().show(service,windowManager );
                }
                break;
            case 3:{
                // Unlike the other cases, this hides the menu instead of closing it, and tells the
                // worker's status listener that the UI was hidden.
                actionMenu.hideMenu(true);
                LuaWorker.runStatusChangeListener.onHide();
                break;
            }
            case 4:{
                actionMenu.close(true);
                // disableSelf needs API 24. System.exit then ends the process, so the break after
                // it is never reached.
                if(CmdAccessibilityService.getInstance()!=null&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
                    CmdAccessibilityService.getInstance().disableSelf();
                System.exit(0);
                break;
            }
            case 5:{
                // The menu is left open here, so the log mode can be switched several times in a
                // row.
                FloatLogWindow.getInstance().toggleMode();
                break;
            }
        }
    }

    /**
     * Mutates the caller's layoutParams in place. It clears the views map on every call, so a
     * rebuilt button starts fresh.
     */
    public View createFloatingView(WindowManager windowManager ,WindowManager.LayoutParams layoutParams){
        this.windowManager=windowManager;

        // FLAG_NOT_TOUCH_MODAL passes touches outside the button to the windows below, and
        // FLAG_NOT_FOCUSABLE keeps keyboard focus with the app underneath.
        layoutParams.flags= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;


        layoutParams.width=service.getResources().getDimensionPixelSize(R.dimen.mini_size_in);
        layoutParams.height=service.getResources().getDimensionPixelSize(R.dimen.mini_size_in);


        if(views!=null){
            views.clear();
        }else{
            views=new HashMap<String, View>();
        }


        if (inflater == null) {
            inflater = LayoutInflater.from(service);
        }
        TypedValue typedValue = new TypedValue();
        // y is set only when the theme resolves actionBarSize; otherwise the incoming y stays.
        // Example: an action bar of 168 px plus a status bar of 72 px gives y = 260.
        if (service.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            int actionBarSize = TypedValue.complexToDimensionPixelSize(typedValue.data, service.getResources().getDisplayMetrics());
            int statusbarHeight=  getStatusBarHeight(service);
            layoutParams.y = actionBarSize+statusbarHeight+20 ;
        }

        // Puts the button flush with the right edge: a 1080 px wide display and a 150 px button
        // give x = 930.
        layoutParams.x=windowManager.getDefaultDisplay().getWidth()-layoutParams.width;

        View view = inflater.inflate(R.layout.logo_view2, null);

        logoView=view.findViewById(R. id.logo_iv);
        RequestOptions requestOptions = RequestOptions.bitmapTransform(new CircleCrop());

        Glide.with(service)
                .load(R.mipmap.run).apply(requestOptions)

                .into(logoView);


        FloatingActionButton.Builder actionBuilder = new FloatingActionButton.Builder(service);
        actionBuilder.setContentView(view);
        actionBuilder.setSystemOverlay(true);
        // Left|top, so x and y count from the left and top as drag and snap expect.
        actionBuilder.setPosition(8);
        actionBuilder.setLayoutParams(layoutParams);
        actionBuilder.setWindowManager(windowManager);
        actionBuilder.setMargin(8);
        actionButton = actionBuilder.build();

        actionButton.scheduleHide();
     // A rebuilt button picks up an already running worker, so its rotation matches the run state.
     if(LuaWorker.getInstance().isRunning()){
         actionButton.setRotating(true);
     }

        mainIcon=new ImageView(service);
        ImageView history=new ImageView(service);
        ImageView hide=new ImageView(service);
        ImageView exit=new ImageView(service);
        ImageView log=new ImageView(service);
        mainIcon.setImageResource(R.mipmap.setting_run);
        // These tags are the values onClick switches on: 1 run, 2 history, 3 hide, 4 exit, 5 log.
        mainIcon.setTag(1);
        history.setImageResource(R.mipmap.setting_lp);
        history.setTag(2);
        hide.setImageResource(R.mipmap.setting_hide);
        hide.setTag(3);
        exit.setImageResource(R.mipmap.setting_exit);
        exit.setTag(4);
        log.setImageResource(R.mipmap.setting_log);
        log.setTag(5);

        mainIcon.setOnClickListener(this);
        log.setOnClickListener(this);
        history.setOnClickListener(this);
        hide.setOnClickListener(this);
        exit.setOnClickListener(this);

        SubActionButton.Builder itemBuilder = new SubActionButton.Builder(service);

        // One builder is reused; each build wraps the content view set just before it in a new
        // item.
        itemBuilder.setContentView(mainIcon);
        FrameLayout runItem=itemBuilder.build();
        itemBuilder.setContentView(history);
        FrameLayout historyItem=itemBuilder.build();
        itemBuilder.setContentView(hide);
        FrameLayout hideItem=itemBuilder.build();
        itemBuilder.setContentView(exit);
        FrameLayout exitItem=itemBuilder.build();
        itemBuilder.setContentView(log);
        SubActionButton logItem=itemBuilder.build();
        FloatingActionMenu.Builder  menuBuilder = new FloatingActionMenu
                .Builder(service,true);

        menuBuilder .setWindowManager(windowManager);
        menuBuilder   .addSubActionView(runItem,runItem.getLayoutParams().width,runItem.getLayoutParams().height);
        // 90 to 270 is only the starting span; onAnglesChanged replaces both angles whenever the
        // button reports a new position.
        menuBuilder   .setStartAngle(90);
        menuBuilder   .setEndAngle(270);
        menuBuilder   .setSystemOverlay(true);
        menuBuilder . attachTo(actionButton);//parent
        menuBuilder . addSubActionView(historyItem,historyItem.getLayoutParams().width,historyItem.getLayoutParams().height);//ADD VIEWS
        menuBuilder. addSubActionView(hideItem,hideItem.getLayoutParams().width,hideItem.getLayoutParams().height);
        menuBuilder. addSubActionView(exitItem,exitItem.getLayoutParams().width,exitItem.getLayoutParams().height);
        // The log item is sized with exitItem's layout params, not its own.
        menuBuilder. addSubActionView(logItem,exitItem.getLayoutParams().width,exitItem.getLayoutParams().height);
        actionMenu =menuBuilder.build();
        actionMenu.updateItemPositions();
        actionButton.setFloatingActionMenu(actionMenu);
        // Keeps the arc pointing away from the screen edge the button sits on, laying the items
        // out again each time.
        actionButton.setOnPositionChangeListener(new FloatingActionButton.PositionListener() {
            @Override
            public void onAnglesChanged(int start, int end) {
                actionMenu.setStartAngle(start);
                actionMenu.setEndAngle(end);
                actionMenu.updateItemPositions();
            }
        });

        actionMenu.setStateChangeListener(new FloatingActionMenu.MenuStateChangeListener() {
            @Override
            public void onMenuOpened(FloatingActionMenu fam) {
               // Opening the menu snaps the button to an edge first, so the arc has room to open.
               actionButton.snapToEdge();
            }

            @Override
            public void onMenuClosed(FloatingActionMenu fam) {
            }

        });




        return actionButton;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void showRunning(LuaRunWork work){
        actionButton.setVisibility(View.VISIBLE);
        FloatLogWindow.getInstance().show(windowManager ,service);
        FloatLogWindow.getInstance().setText(work.getName());
        mainIcon.setImageResource(R.mipmap.setting_stop);
        actionButton.resetLayout();
        actionButton.setRotating(true);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void resetState(){
        mainIcon.setImageResource(R.mipmap.setting_run);
        actionButton.setRotating(false);
        actionButton.clearMenuConfig();
        actionButton.scheduleHide();
    }

    public void setVisible(final boolean visible) {
            // View.post runs the change on the button's UI thread, so a worker thread can call
            // this. Only hiding notifies the foreground notifier, and only on API 16 and later.
            actionButton.post(new Runnable() {
                @Override
                public void run() {
                    if (visible) {
                        actionButton.setVisibility(View.VISIBLE);
                    } else {
                        actionButton.setVisibility(View.GONE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            ForegroundNotifier.notifyHidden();
                        }
                    }

                }
            });

    }

    public void postMenuConfig(MenuConfig config){
        // View.getHandler returns null until the button is attached to a window. The config
        // travels as message what 0, which the button's own handler reads.
        Message message=actionButton.getHandler().obtainMessage(0);
         message.obj=config;
        actionButton.getHandler().sendMessage(message);
    }

}
