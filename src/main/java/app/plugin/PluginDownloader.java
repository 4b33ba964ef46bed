/*
 * Downloads a named, versioned plugin file into a fixed directory on external storage through a
 * shared ThinDownloadManager queue. On success it registers the file in PluginLoader.state's file
 * map under the plugin name. Failures are logged through LogManager and reported by setting
 * PluginLoader.state's status to -1. The singleton holds no per-instance state; the directory,
 * dialog and download queue are static and shared.
 */
package app.plugin;

import app.support.PluginLoader;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Environment;

import com.melnovo.server.lua.LogManager;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.io.IOException;

public class PluginDownloader {

    private static PluginDownloader instance;

    /**
     * Plugins are stored here as name_version.plug.
     */
    public static File pluginDir = new File(Environment.getExternalStorageDirectory(), "melnovo/plug");
    private static ProgressDialog progressDialog;
    private static ThinDownloadManager downloader = new ThinDownloadManager();

    private PluginDownloader() {

    }

    public static PluginDownloader getInstance() {
        if (instance == null) {
            instance = new PluginDownloader();
        }
        return instance;
    }


    public void download(String name, String version,String url) {
        Uri downloadUri = Uri.parse(url);
        // For example, name "ocr" and version "1.2" give ocr_1.2.plug.
        File plugFile = new File(pluginDir, name+"_"+version + ".plug");
        // A name or version containing path segments such as "../" can resolve outside pluginDir.
        // Such a request is refused and the status is set to -1 before any file is created.
        if (!isInsideDir(pluginDir, plugFile)) {
            LogManager.getInstance().add("下载插件失败:" + name);
            if(PluginLoader.state!=null)PluginLoader.state.setStatus(-1);
            return;
        }
        // Parent directories and an empty file are created before queuing. If creating the file
        // fails, the method logs and returns without changing the status.
        if (!plugFile.exists()) {
            plugFile.getParentFile().mkdirs();
            try {
                plugFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                LogManager.getInstance().add("下载插件失败:" + e.getMessage());
                return;
            }
        }
        // The destination is given to the download manager as a plain path parsed into a Uri.
        Uri destinationUri = Uri.parse(plugFile.getAbsolutePath());
        DownloadRequest downloadRequest = new DownloadRequest(downloadUri);
        downloadRequest.setDestinationURI(destinationUri);
        downloadRequest.setPriority(DownloadRequest.Priority.HIGH);
        downloadRequest.setDownloadListener(new DownloadStatusListener() {
            @Override
            public void onDownloadComplete(int id) {
                // The file is added to PluginLoader's map only once the whole download has
                // completed, keyed by the plugin name without the version.
                PluginLoader.state.getFiles().put(name, plugFile);

            }

            @Override
            public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
                LogManager.getInstance().add("下载失败插件失败:" + name + ":" + errorMessage);
                if(PluginLoader.state!=null)PluginLoader.state.setStatus(-1);
            }

            @Override
            public void onProgress(int id, long totalBytes, int progress) {
            }
        });
        // The request is queued and runs asynchronously, so download returns before completion and
        // results arrive only through the listener.
        downloader.add(downloadRequest);
    }

    /**
     * Canonical paths resolve ".." and symbolic links. Appending the separator stops a sibling
     * such as "plug2" from matching the "plug" prefix. Any IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException ex) {
            return false;
        }
    }


}
