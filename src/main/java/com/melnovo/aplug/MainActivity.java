/*
 * Main screen built on the Navigation component: a toolbar with an overflow menu, a tappable IP
 * label that copies itself to the clipboard, and three buttons registered with one shared click
 * handler. The nav host fragment's graph feeds the AppBarConfiguration that onSupportNavigateUp
 * uses, so onCreate must build it before any up navigation happens.
 */
package com.melnovo.aplug;

import app.util.NetUtil;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    private AppBarConfiguration appBarConfig;
    private TextView ipText;
    private View nodeButton;
    private View tutorialButton;
    private View feedbackButton;

    /**
     * Shared by all three buttons; only the ListenerNode id has an action here.
     */
    @Override
    public void onClick(final View view) {
        if (view.getId() == R.id.ListenerNode) {
            Intent actionView = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://docs.example/node")
            );

            // NEW_TASK is required because the start goes through the application-wide
            // SpaceF.instance rather than this activity.
            actionView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SpaceF.instance.startActivity(actionView);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        ipText = findViewById(R.id.address_text);
        String address = "IP-" + NetUtil.getLocalIp(this) + ":" + SpaceF.port;
        ipText.setText(address);
        ipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Label", ipText.getText());
                cmb.setPrimaryClip(clip);//将内容放入粘贴管理器,在别的地方长按选择"粘贴"即可
                Toast.makeText(MainActivity.this, "已将ip复制到剪切板", Toast.LENGTH_SHORT).show();
            }
        });
        nodeButton = findViewById(R.id.ListenerNode);
        nodeButton.setOnClickListener(this);

        tutorialButton = findViewById(R.id.tutorialButton);
        feedbackButton = findViewById(R.id.feedbackButton);
        // Built from the whole graph, so only the graph's start destination counts as top level
        // and other destinations get an up arrow.
        appBarConfig = new AppBarConfiguration.Builder(
                Navigation.findNavController(this, R.id.nav_host_fragment).getGraph()).build();
        tutorialButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_action) {
            startActivity(new Intent(this, ToolAppsActivity.class));
        }
        // After opening ToolAppsActivity for menu_action, the item is still passed on and super's
        // result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // Falls back to the default up handling when the controller has nowhere to go up to.
        return NavigationUI.navigateUp(navController, appBarConfig) || super.onSupportNavigateUp();
    }
}
