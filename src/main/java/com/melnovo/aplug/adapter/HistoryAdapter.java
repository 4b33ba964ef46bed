/*
 * Lists Script entries by name in the history list. Tapping a row hides the history floating
 * window and asks ScriptDownloader to download that script. On a successful result the script
 * object is marked downloaded in place, and the row is not redrawn. setScripts replaces the list
 * without notifying, so the caller must notify the adapter.
 */
package com.melnovo.aplug.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.plugin.ScriptDownloader;

import com.melnovo.aplug.R;
import com.melnovo.http.dao.Script;
import com.melnovo.server.floatwin.HistoryWindowHelper;

import java.util.List;

public class HistoryAdapter extends BaseAdapter {


    private Context context;
    private List<Script> scripts;
    private LayoutInflater inflater;
    public HistoryAdapter(Context context,List<Script> scripts) {
        this.context=context;
        this.scripts = scripts;
        inflater= LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return scripts.size();
    }

    @Override
    public Object getItem(int i) {
        return scripts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if(view==null){
            view=inflater.inflate(R.layout.item_history,null);
        }
        Script script=scripts.get(i);
        TextView nameView=view.findViewById(R.id.histroy_name);
        nameView.setText(script.getName());
        view.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // The window is hidden before the download starts, so the list leaves the screen
                // at once; the cast on null selects which hide overload runs.
                HistoryWindowHelper.getInstance().hide((WindowManager) null);
                // The context stored by the constructor is passed on to the downloader together
                // with the tapped script.
                ScriptDownloader.getInstance().download(script,context,new ScriptDownloader.ResultCallback(){
                    @Override
                    public void onResult(boolean success, String message) {
                        if(success){
                            // Only the shared Script instance changes; it is the same object held
                            // in the list, so later getView calls see the flag.
                            script.setDownload(true);
                        }
                    }
                });
            }
        });
        return view;
    }

    public void setScripts(List<Script> scripts) {
        this.scripts = scripts;
    }
}
