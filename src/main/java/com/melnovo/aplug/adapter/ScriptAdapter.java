/*
 * Renders Script entries as rows showing id, name, author, HTML description, hot count, a price
 * summary and two buttons. A row tap or the purchase button opens ScriptActivity after assigning
 * its static script, action and game fields. The row tap sets action to null, and the purchase
 * button sets it to a fixed label. The run button downloads the script through ScriptDownloader
 * and, on success, marks it downloaded and redraws the list. Positions 0 and 1 get rank badges.
 */
package com.melnovo.aplug.adapter;

import app.log.AppLogger;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.plugin.ScriptDownloader;

import com.melnovo.aplug.R;
import com.melnovo.aplug.ScriptActivity;
import com.melnovo.aplug.ScriptListActivity;
import com.melnovo.http.dao.Script;

import java.util.ArrayList;
import java.util.List;

public class ScriptAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<Script> scripts=new ArrayList<>();
    public ScriptAdapter(List<Script> scripts,Context context) {
        this.scripts = scripts;
        this.context = context;
        inflater = LayoutInflater.from(context);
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
            view=inflater.inflate(R.layout.item_script,null);
        }
        // Final so the click listeners created below capture this row's script; new listeners are
        // made on every bind, so a recycled row never acts on its old script.
        final Script script=scripts.get(i);
        TextView nameView=view.findViewById(R.id.script_name);
        TextView authView=view.findViewById(R.id.script_auth);
        TextView descView=view.findViewById(R.id.script_desc);
        TextView hotNumberView=view.findViewById(R.id.script_hot);
        TextView amountView=view.findViewById(R.id.item_amount);
        TextView idView=view.findViewById(R.id.item_id);
        ImageView hotView=view.findViewById(R.id.item_icon);
        idView.setText(script.getId());
        nameView.setText(script.getName());
        authView.setText(script.getAuth());
        // The description holds HTML markup, and a null one is not parsed but leaves the
        // (possibly recycled) row's description empty.
        descView.setText("");
        if(script.getDesc()!=null){
            try {
                descView.setText(Html.fromHtml(script.getDesc()));
            }catch (Exception e){
            }
        }
        // Concatenating with the empty string turns the value into a String before setText, so the
        // count is shown as text.
        hotNumberView.setText(""+script.getHotNumber());
        Button payTaoBao = view.findViewById(R.id.payTaobao);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Data reaches ScriptActivity through its static fields rather than intent extras,
                // and all three are assigned before the activity starts; the game is copied from
                // ScriptListActivity's static field.
                ScriptActivity.script=script;
                ScriptActivity.action=null;
                ScriptActivity.game = ScriptListActivity.game;
                Intent intent=new Intent(context,ScriptActivity.class);
                context.startActivity(intent);
            }
        });
        //设置热度图标
        if(i==0){
            hotView.setImageResource(R.drawable.script_no1_icon);
            hotView.setVisibility(View.VISIBLE);
        }else if(i==1){
            hotView.setImageResource(R.drawable.script_no2_icon);
            hotView.setVisibility(View.VISIBLE);
        }else if(i>1) {
            // Each branch sets visibility explicitly because rows are recycled; a row last used
            // for position 0 or 1 and reused for, say, position 5 must have its badge hidden.
            hotView.setVisibility(View.GONE);
        }
        // Only is_free equal to 1 counts as free; the purchase button becomes INVISIBLE rather
        // than GONE, so it keeps its space and the row layout does not shift.
        if(script.getIs_free()==1){
            amountView.setText("免费脚本，无限畅玩");
            payTaoBao.setVisibility(View.INVISIBLE);
        }else{
            payTaoBao.setVisibility(View.VISIBLE);
            // Each tier equal to "0.00" is skipped, and the others are appended with their day,
            // month, year or permanent label and trailing spaces. For example, month "30.00" with
            // every other tier "0.00" gives "月:30.00   ". If all four tiers are "0.00" the text is
            // empty, and a null amount throws at its equals call.
            String price="";
            if(!script.getAmount_day().equals("0.00")){
                price="日:"+script.getAmount_day()+"   ";
            }
            if(!script.getAmount_month().equals("0.00")){
                price+="月:"+script.getAmount_month()+"   ";
            }
            if(!script.getAmount_year().equals("0.00")){
                price+="年:"+script.getAmount_year()+"   ";
            }
            if(!script.getAmount_all().equals("0.00")){
                price+="永久:"+script.getAmount_all()+"   ";
            }
            AppLogger.info(script.getAmount_day());
            amountView.setText(price);
        }
        payTaoBao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScriptActivity.script=script;
                // Same hand-off as the row tap, except action carries a fixed label instead of
                // null.
                ScriptActivity.action="激活购卡";
                ScriptActivity.game = ScriptListActivity.game;
                Intent intent=new Intent(context,ScriptActivity.class);
                context.startActivity(intent);
            }
        });
        Button runScript = view.findViewById(R.id.runScript);
        runScript.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The downloader gets the adapter's context and this row's script; the callback
                // only acts when success is true.
                ScriptDownloader.getInstance().download(script,context,new ScriptDownloader.ResultCallback(){
                    @Override
                    public void onResult(boolean success, String message) {
                        if(success){
                            script.setDownload(true);
                            // The flag alone does not change any visible row, so the whole list is
                            // rebound to reflect the downloaded state.
                            notifyDataSetChanged();
                        }
                    }
                });
            }
        });
        if(script.isDownload()){
            runScript.setText("运行");
        }else{
            runScript.setText("运行");
        }
        return view;
    }
}
