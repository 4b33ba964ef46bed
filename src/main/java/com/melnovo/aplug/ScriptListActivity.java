/*
 * Lists scripts for the game in the static game field, or all scripts when that field is null.
 * onCreate sets the title, name and images from the game, then calls loadScripts. loadScripts
 * shows a loading count, asks the script endpoint for one page and fills the ListView with the
 * returned list.
 */
package com.melnovo.aplug;

import app.support.core.util.ScreenHelper;
import app.support.core.util.ActivityHelper;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.melnovo.aplug.adapter.ScriptAdapter;
import com.melnovo.http.ApiClient;
import com.melnovo.http.ApiUrls;
import com.melnovo.http.Result;
import com.melnovo.http.ResultCallback;
import com.melnovo.http.dao.Game;
import com.melnovo.http.dao.Script;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import app.blur.BlurTransformation;
import app.blur.RoundedCornersTransformation;

import java.util.HashMap;
import java.util.List;

public class ScriptListActivity extends AppCompatActivity {

    ListView listView;
    private ScriptAdapter scriptAdapter;
    private ImageView backgroundImage;
    private TextView countText;
    /**
     * Paging window sent with each request. offset stays 0 here, so only the first 40 scripts are
     * ever requested.
     */
    private int offset = 0;
    private int limit = 40;
    /**
     * Set by the caller before launch. Null means no gid filter and the default title.
     */
    public static Game game;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_script_list);

        ScreenHelper.setup(this);

        BaseActivity.applyNavigationBarPadding(this);
        listView = findViewById(R.id.lv_scripts);
        backgroundImage = findViewById(R.id.list_bg);
        countText = findViewById(R.id.tv_count);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (game != null)
                actionBar.setTitle(game.getName());
            else
                actionBar.setTitle("节点精灵");
        }
        TextView nameTextView = findViewById(R.id.tv_name);
        ImageView icon = findViewById(R.id.scrip_icon);
        if (ScriptListActivity.game != null) {
            nameTextView.setText(ScriptListActivity.game.getName());
            Glide.with(this).load(ScriptListActivity.game.getImg()).apply(new RequestOptions().transform(new RoundedCornersTransformation(10))).into(icon);
            Glide.with(this).load(ScriptListActivity.game.getImg()).apply(new RequestOptions().transform(new BlurTransformation(this))).into(backgroundImage);

        }


        loadScripts();
        ActivityHelper.init(this);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    public void loadScripts() {
        countText.setText("加载中... ");
        HashMap<String, String> params = new HashMap<>();
        // Without a game no gid is sent, so the request is not filtered by game.
        if (ScriptListActivity.game != null) {
            params.put("gid", ScriptListActivity.game.getId());
        }
        params.put("offset", "" + offset);
        params.put("limit", "" + limit);

        ApiClient.getInstance().fetchScripts(ApiUrls.applyUrl, params, new ResultCallback<Result<List<Script>>>() {
            @Override
            public void onData(Result<List<Script>> listResult) {

                // Any code other than 1 leaves the loading text showing.
                if (listResult.getCode() == 1) {
                    if (listResult.getData().size() == 0) {
                        countText.setText("脚本数量: 0 ");
                    } else {
                        countText.setText("脚本数量: " + listResult.getData().size());
                        // The adapter is created only from the first non-empty result and keeps
                        // that list; later calls just attach it again.
                        if (scriptAdapter == null) {
                            scriptAdapter = new ScriptAdapter(listResult.getData(), ScriptListActivity.this);
                        }

                        listView.setAdapter(scriptAdapter);
                    }
                }
            }
        });
    }
}
