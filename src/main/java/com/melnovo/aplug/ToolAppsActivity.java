/*
 * Shows the device's installed packages in a searchable list; tapping a row copies its package
 * name to the clipboard and adds it to the LogManager log. The package scan and each search run on
 * background threads and hand their lists back through listView.post, so adapters are set only on
 * the main thread. allApps holds the full scan and searchQuery the latest submitted query. A
 * search submitted before the scan finishes is run once the scan posts its result.
 */
package com.melnovo.aplug;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.melnovo.aplug.adapter.AppListAdapter;
import com.melnovo.aplug.dao.AppBean;
import com.melnovo.server.lua.LogManager;
import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ToolAppsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_apps);
        listView = findViewById(R.id.listview);
        searchView = findViewById(R.id.floating_search_view);
        loadAppsAsync();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from whichever adapter is current, so a tap on a filtered list
                // copies that filtered app's package name.
                AppBean bean = (AppBean) parent.getAdapter().getItem(position);
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText(bean.getAppPackageName());
                Toast.makeText(ToolAppsActivity.this, "已将应用包名拷贝至剪切板！", Toast.LENGTH_SHORT).show();
                LogManager.getInstance().add(bean.getAppPackageName());
            }
        });
        searchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
            @Override
            public void onSearchTextChanged(String oldQuery, String newQuery) {
                // Clearing the query shows the full loaded list again without running a search;
                // before the package scan has set the list, the scan shows it.
                if (newQuery.trim().length() < 1 && allApps != null) {
                    appAdapter = new AppListAdapter(ToolAppsActivity.this, allApps);
                    listView.setAdapter(appAdapter);
                }
            }
        });
        searchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSearchAction(String currentQuery) {
                // An empty submitted query is ignored; clearing the text is handled by
                // onSearchTextChanged instead.
                if (currentQuery.length() > 0) {
                    searchApps(currentQuery);
                }
            }

            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion) {

            }
        });

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            // Shows the up arrow, which onOptionsItemSelected handles by finishing the activity.
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);

        }
    }


    private AppListAdapter appAdapter;
    private FloatingSearchView searchView;
    private ListView listView;
    private List<AppBean> allApps;
    private String searchQuery;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private void loadAppsAsync() {
        searchView.showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // allApps is written on the worker thread and read on the main thread after the
                // post.
                allApps = getInstalledApps();
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        appAdapter = new AppListAdapter(ToolAppsActivity.this, allApps);
                        listView.setAdapter(appAdapter);
                        searchView.hideProgress();
                        // Replays the last query submitted while the scan was running, so the
                        // filtered list replaces the full list that was just set.
                        if (searchQuery != null) searchApps(searchQuery);
                    }
                });
            }
        }).start();
    }

    public List<AppBean> getInstalledApps() {
        List<AppBean> appBeans = new ArrayList<>();
        PackageManager manager = getPackageManager();
        // Flags 0 asks for basic package info only. Each PackageInfo becomes one bean, in the
        // order the package manager returns them.
        List<PackageInfo> packInfos = manager.getInstalledPackages(0);
        for (PackageInfo packInfo : packInfos) {
            AppBean bean = new AppBean();
            Drawable icon = packInfo.applicationInfo.loadIcon(manager);
            bean.setAppIcon(icon);
            String appName = manager.getApplicationLabel(packInfo.applicationInfo).toString();
            bean.setAppName(appName);
            bean.setAppPackageName(packInfo.applicationInfo.packageName);
            bean.setApkPath(packInfo.applicationInfo.sourceDir);
            // The size is the length in bytes of the package's base APK at sourceDir, narrowed to
            // int.
            bean.setAppSize((int) new File(packInfo.applicationInfo.sourceDir).length());
            // Each bean is marked either system or sd, never both, based only on FLAG_SYSTEM.
            if ((packInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                bean.setSystem(true);
            } else {
                bean.setSd(true);
            }
            appBeans.add(bean);
        }
        return appBeans;
    }

    private void searchApps(final String query) {
        // Recorded before the allApps check, so the scan's post can replay the query.
        searchQuery = query;
        searchView.showProgress();
        // A search submitted before the package scan has set allApps runs when the scan posts it.
        if (allApps == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<AppBean> filteredApps = new ArrayList<>();
                // Each search filters into its own list; only the latest query's list is shown.
                for (AppBean app : allApps) {
                    // Matching is a case-sensitive substring test over the label and the package
                    // name. For example, the query notes matches the package org.demo.notes but
                    // not the label Notes.
                    if (app.getAppName().contains(query) || app.getAppPackageName().contains(query)) {
                        filteredApps.add(app);
                    }
                }
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Compares references: only the String stored by the most recent
                        // searchApps call passes, so a slower earlier search cannot overwrite
                        // newer results.
                        if (query != searchQuery) return;
                        appAdapter = new AppListAdapter(ToolAppsActivity.this, filteredApps);
                        listView.setAdapter(appAdapter);
                        searchView.hideProgress();
                    }
                });
            }
        }).start();
    }
}
