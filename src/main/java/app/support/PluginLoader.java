/*
 * Resolves a list of plugin specs against the remote plugin list, requests downloads of the
 * matching versions, waits for the downloaded files, and runs each one as a Lua file in the
 * worker's Lua state. loadPlugins() parses the specs into the public static state. fetchAndLoad()
 * then issues the asynchronous list request and polls the state until the callback reports
 * failure, every file entry becomes non-null, or the timeout passes. The status field is the
 * handshake between the callback thread and the polling thread: 0 waiting, 1 data received, 2 all
 * downloads requested, -1 failed.
 */
package app.support;

import com.melnovo.http.ApiClient;
import com.melnovo.http.ApiUrls;
import com.melnovo.http.Result;
import com.melnovo.http.ResultCallback;
import com.melnovo.http.dao.LuaPlug;
import com.melnovo.server.lua.LogManager;
import com.melnovo.server.lua.LuaWorker;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.log.AppLogger;
import app.plugin.PluginDownloader;

public class PluginLoader {

    /**
     * Upper bound, in milliseconds, on the polling wait in fetchAndLoad().
     */
    private static int TIMEOUT_MS = 10000;

    public static PluginState state;

    public static class PluginState {
        private Map<String, String> names;
        private Map<String, File> files;
        private int status;

        public Map<String, File> getFiles() {
            return files;
        }

        public Map<String, String> getNames() {
            return names;
        }

        /**
         * The status getter and setter are synchronized because the fetch callback and the polling
         * loop touch status from different threads.
         */
        public synchronized int getStatus() {
            return status;
        }

        public void setFiles(Map<String, File> files) {
            this.files = files;
        }

        public void setNames(Map<String, String> names) {
            this.names = names;
        }

        public synchronized void setStatus(int status) {
            this.status = status;
        }
    }

    private static void downloadPlugin(String name, String version, String url) {
        PluginDownloader.getInstance().download(name, version, url);
    }

    // 加载插件
    public static boolean loadPlugins(String[] plugins) {
        PluginLoader.state = new PluginState();
        Map<String, String> names = new HashMap<>();
        // The LinkedHashMap keeps the spec order, which is the order the plugins are later run in;
        // each file starts null, and the map stays reachable through the public state.
        Map<String, File> files = new LinkedHashMap<>();
        for (String plugin : plugins) {
            String[] parts = plugin.split(":");
            // "name" means the latest version and is stored as "+"; "name:1.2" pins version 1.2;
            // anything with more colons aborts the whole load.
            if (parts.length == 1) {
                names.put(parts[0], "+");
                files.put(parts[0], null);
            } else if (parts.length == 2) {
                names.put(parts[0], parts[1]);
                files.put(parts[0], null);
            } else {
                LogManager.getInstance().add("插件加载失败:" + plugin);
                return false;
            }
        }
        PluginLoader.state.setNames(names);
        PluginLoader.state.setFiles(files);
        return fetchAndLoad();
    }

    private static boolean fetchAndLoad() {
        PluginLoader.state.setStatus(0);
        Iterator<Map.Entry<String, String>> iterator = PluginLoader.state.getNames().entrySet().iterator();
        // Example: plugins a and b give "?name=a,b," and the trailing comma is cut to "?name=a,b";
        // with no plugins, the cut removes the "=" instead.
        String url = ApiUrls.plugUrl + "?name=";
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            url += entry.getKey() + ",";
        }
        // 去掉最后一个逗号
        url = url.substring(0, url.length() - 1);
        ApiClient.getInstance().fetchPlugList(url, new ResultCallback<Result<List<LuaPlug>>>() {
            @Override
            public void onData(Result<List<LuaPlug>> data) {
                // 数据已获取
                PluginLoader.state.setStatus(1);

                for (Map.Entry<String, String> entry : PluginLoader.state.getNames().entrySet()) {
                    boolean found = false;
                    for (LuaPlug plug : data.getData()) {
                        if (entry.getKey().equals(plug.getName())) {
                            found = true;
                            if (entry.getValue().equals("+")) {
                                // 下载最新版本
                                String latestVersion = plug.getVersionList().get(0).getVersion();
                                PluginLoader.downloadPlugin(entry.getKey(), latestVersion, plug.getVersionList().get(0).getFile());
                                AppLogger.info("下载最新版本插件" + entry.getKey() + " v:" + latestVersion);
                            } else {
                                boolean versionFound = false;
                                for (LuaPlug.LuaPlugVersion version : plug.getVersionList()) {
                                    if (version.getVersion().equals(entry.getValue())) {
                                        PluginLoader.downloadPlugin(entry.getKey(), version.getVersion(), version.getFile());
                                        AppLogger.info("下载版本" + entry.getKey() + " v:" + version.getVersion());
                                        versionFound = true;
                                        break;
                                    }
                                }

                                // A missing version or plugin sets -1 and returns at once, which
                                // stops the polling loop early; names checked before it may
                                // already have started downloading.
                                if (!versionFound) {
                                    LogManager.getInstance().add("找不到插件版本:" + entry.getKey());
                                    PluginLoader.state.setStatus(-1);
                                    return;
                                }
                            }
                            break;
                        }
                    }
                    if (!found) {
                        LogManager.getInstance().add("找不到插件:" + entry.getKey());
                        PluginLoader.state.setStatus(-1);
                        return;
                    }
                }

                // 结束状态
                PluginLoader.state.setStatus(2);
            }

        });
        long time = System.currentTimeMillis();
        // 循环检查
        while ((System.currentTimeMillis() - time < TIMEOUT_MS) && (PluginLoader.state.getStatus() != -1)) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // 检查状态
            boolean isFinish = false;
            for (Map.Entry<String, File> entry : PluginLoader.state.getFiles().entrySet()) {
                if (entry.getValue() == null) {
                    isFinish = false;
                    break;
                } else {
                    isFinish = true;
                }
            }

            if (isFinish) {
                break;
            }
        }

        if (PluginLoader.state.getStatus() == -1) {
            return false;
        }

        // 加载插件
        for (Map.Entry<String, File> entry : PluginLoader.state.getFiles().entrySet()) {
            // Files still null after the wait are logged and skipped without failing the call.
            if (entry.getValue() == null) {
                LogManager.getInstance().add("插件拉取失败:" + entry.getKey());
            } else {
                // A non-zero result from LdoFile counts as a failure: the message at the top of
                // the Lua stack is logged and the remaining plugins are not run.
                if (LuaWorker.getInstance().getLuaState().LdoFile(entry.getValue().getAbsolutePath()) != 0) {
                    LogManager.getInstance().add(LuaWorker.getInstance().getLuaState().toString(-1));
                    return false;
                }
                LogManager.getInstance().add("加载成功:" + entry.getKey());
            }
        }
        return true;
    }
}
