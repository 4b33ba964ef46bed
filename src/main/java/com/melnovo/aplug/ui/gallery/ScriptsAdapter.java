/*
 * RecyclerView adapter over an array of script files. Each row shows the file name and its
 * last-modified time. The row's run button starts the file with LuaWorker under its file name, and
 * a long press asks whether to delete it. A confirmed delete removes the file from disk, rebuilds
 * the array without that entry and redraws the whole list.
 */
package com.melnovo.aplug.ui.gallery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melnovo.aplug.R;
import com.melnovo.server.lua.LuaWorker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScriptsAdapter extends RecyclerView.Adapter<ScriptsAdapter.ScriptViewHolder> {

    private LayoutInflater inflater;
    private Context context;
    /**
     * Public, and replaced on every delete. getItemCount treats null as an empty list.
     */
    public File[] scripts;

    public ScriptsAdapter(Context context, File[] scripts) {
        this.scripts = scripts;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void onBindViewHolder(@NonNull ScriptViewHolder holder, int position) {

        File file = scripts[position];
        holder.nameText.setText(file.getName());
        // Uses the device's default time zone, so the same file can show different times on
        // devices set to different zones.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");

        holder.dateText.setText(format.format(file.lastModified()));
        // The file travels in the view tag, and the click handler reads it back from the clicked
        // view.
        holder.runButton.setTag(file);
        holder.runButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File tagged = (File) v.getTag();
                LuaWorker.getInstance().start(tagged.getName(), tagged);
            }
        });

        // The position is stored at bind time. It stays correct because each delete calls
        // notifyDataSetChanged, which binds every row again.
        holder.itemView.setTag(position);
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = (int) v.getTag();
                confirmDelete(position);
                // Returning false leaves the long click unconsumed, so other long-click handling
                // can still run.
                return false;
            }
        });

    }

    @Override
    public int getItemCount() {
        return scripts == null ? 0 : scripts.length;
    }

    @NonNull
    @Override
    public ScriptViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with a null parent means the row root's layout_ attributes are not applied.
        return new ScriptViewHolder(inflater.inflate(R.layout.script_item, null));
    }

    public class ScriptViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private TextView dateText;
        private ImageButton runButton;

        public ScriptViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.nameText);
            dateText = itemView.findViewById(R.id.dateText);
            runButton = itemView.findViewById(R.id.runButton);
        }
    }

    public void confirmDelete(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("删除本地脚本");
        builder.setMessage("您确定要删除?\n" + scripts[position].getName());
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Arrays.asList gives a fixed-size view whose remove throws, so the removal
                // happens on the ArrayList copy made below.
                List<File> files = Arrays.asList(scripts);
                // The return value of delete is not checked, so the row disappears from the list
                // even if the file stays on disk.
                files.get(position).delete();
                List<File> rs = new ArrayList<File>(files);
                rs.remove(position);
                File[] nFiles = new File[rs.size()];
                rs.toArray(nFiles);
                scripts = nFiles;
                notifyDataSetChanged();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }
}
