/*
 * Lists local files by name in the history list. Tapping a row hides the history floating window
 * and starts LuaWorker with that file's name and the file itself. The array is public and can be
 * replaced through setFiles; getCount reads its length, so a null array fails on the first count.
 */
package com.melnovo.aplug.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnovo.aplug.R;
import com.melnovo.server.floatwin.HistoryWindowHelper;
import com.melnovo.server.lua.LuaWorker;

import java.io.File;

public class HistoryLocalAdapter extends BaseAdapter {


    private LayoutInflater inflater;
    /**
     * Replacing this array does not notify the adapter; the caller must do so for new rows to
     * appear.
     */
    public File[] files;
    public HistoryLocalAdapter(Context context,File[] files) {
        this.files = files;
        inflater= LayoutInflater.from(context);
    }


    public void setFiles(File[] files) {
        this.files = files;
    }

    @Override
    public int getCount() {
        return files.length;
    }

    @Override
    public Object getItem(int i) {
        // Returns the position index itself rather than the File; code that needs the file reads
        // files[i].
        return i;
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
        File file=files[i];
        TextView nameView=view.findViewById(R.id.histroy_name);
        nameView.setText(file.getName());
        view.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                HistoryWindowHelper.getInstance().hide((WindowManager) null);
                // The file's name is passed as the first argument along with the File, and the
                // worker is started after the window is hidden.
                LuaWorker.getInstance().start(file.getName(),file);
            }
        });
        return view;
    }
}
