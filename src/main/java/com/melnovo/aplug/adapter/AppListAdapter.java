/*
 * Shows a list of AppBean entries as rows in an AdapterView, one row per element in list order.
 * getView fills each row's name, package and icon views from the bean at that position, and each
 * item's id is simply its position.
 */
package com.melnovo.aplug.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovo.aplug.R;
import com.melnovo.aplug.dao.AppBean;

import java.util.List;

public class AppListAdapter extends BaseAdapter {

    LayoutInflater inflater;
    /**
     * The constructor stores the caller's list itself, so changes the caller makes to it show up
     * once the host view is told to redraw.
     */
    List<AppBean> apps;
    public AppListAdapter(Context context, List<AppBean> apps) {
        this.apps = apps;
        this.inflater = LayoutInflater.from(context);
    }
    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int i) {
        return apps.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // A recycled row already has the item layout, so only a missing one is inflated; all three
        // views are then overwritten, so nothing from the row's previous position remains.
        if(convertView==null){
            convertView=inflater.inflate(R.layout.item_file,null);
        }
        AppBean app=apps.get(i);
        TextView appNameView=convertView.findViewById(R.id.app_name);
        TextView appPkgView=convertView.findViewById(R.id.app_package);
        ImageView appIconView=convertView.findViewById(R.id.app_icon);
        appNameView.setText(app.getAppName());
        appPkgView.setText(app.getAppPackageName());
        appIconView.setImageDrawable(app.getAppIcon());
        return convertView;
    }
}
