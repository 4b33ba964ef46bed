/*
 * Gets a script file onto local storage and hands it to LuaWorker to run. download gates the fetch
 * first: paid scripts need CardActivator to approve the script id, and free ones go through a
 * full-screen video ad. downloadScript then picks a target file in ScriptFiles.lineScriptDir. It
 * runs an already-downloaded script at once, or queues the download and, on completion, marks it
 * downloaded and starts it. The singleton keeps the last Context and target file in fields that
 * each call overwrites.
 */
package app.plugin;

import app.util.FileUtil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.melnovo.app.db.AppDatabase;
import com.melnovo.aplug.CardActivator;
import com.melnovo.aplug.ad.FullVideoAdHelper;
import com.melnovo.http.dao.Script;
import com.melnovo.server.ScriptFiles;
import com.melnovo.server.lua.LuaWorker;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.io.IOException;

public class ScriptDownloader {

    private static ScriptDownloader instance;

    private static ProgressDialog progressDialog;
    /**
     * The completion listener reads this field when it fires, so it sees the file set by the most
     * recent downloadScript call.
     */
    private File targetFile;
    private static ThinDownloadManager downloader = new ThinDownloadManager();
    /**
     * Used for toasts, the database and the progress dialog; replaced on every download call.
     */
    private Context context;

    private ScriptDownloader() {

    }

    public static ScriptDownloader getInstance() {
        if (instance == null) {
            instance = new ScriptDownloader();
        }
        return instance;
    }

    public void download(Script script, Context context, ResultCallback callback) {
        this.context = context;
        // Any value other than 1 is treated as a paid script that needs card approval.
        if (script.getIs_free() != 1) {
            CardActivator.getInstance().checkCard(this.context, script.getId(), new CardActivator.CardCheckCallback() {
                @Override
                public void onResult(boolean isOk, String msg) {
                    if (isOk) {
                        downloadScript(script, callback);
                    } else {
                        Toast.makeText(ScriptDownloader.this.context, msg, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // Exceptions and Errors from showing the ad are both caught, so a failing ad still
            // leads to the download.
            try{
                FullVideoAdHelper.getInstance().showAd(new FullVideoAdHelper.Callback() {
                    @Override
                    public void onFinished() {
                        downloadScript(script, callback);
                    }
                });
            } catch (Exception e) {
                downloadScript(script, callback);
            }catch (Error e){
                downloadScript(script, callback);
            }
        }
    }

    public void downloadScript(Script script, ResultCallback callback) {
        File parent = ScriptFiles.lineScriptDir;
        if (!parent.exists()) {
            parent.mkdirs();
        }
        // For example, a file path ending in ".nsp" with id 42 gives 42.nsp. Any other path gives
        // the script name plus ".dms". The test is on the raw path string.
        String fileName = script.getFilePath().endsWith(".nsp") ? script.getId()+".nsp" : script.getName() + ".dms";
        this.targetFile = new File(parent, fileName);
        // The script name can contain path segments. If the target resolves outside the script
        // directory, the callback gets false and a toast is shown.
        if (!isInsideDir(parent, this.targetFile)) {
            if (callback != null) {
                callback.onResult(false, "下载失败");
            }
            Toast.makeText(ScriptDownloader.this.context, "下载失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // A failure to create the empty file is only printed; the download still goes ahead.
        try {
            this.targetFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An already-downloaded script is started from the existing file without downloading
        // again, and the callback is not invoked.
        if (script.isDownload()) {
            LuaWorker.start(script.getName(), targetFile, script);
            return;
        }
        Uri downloadUri = Uri.parse(script.getFilePath());
        Uri destinationUri = Uri.parse(targetFile.getAbsolutePath());
        DownloadRequest downloadRequest = new DownloadRequest(downloadUri);
        downloadRequest.setDestinationURI(destinationUri);
        downloadRequest.setPriority(DownloadRequest.Priority.HIGH);
        downloadRequest.setDownloadListener(new DownloadStatusListener() {
            @Override
            public void onDownloadComplete(int id) {
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
                script.setDownload(true);
                if (callback != null) {
                    callback.onResult(true, "下载完毕");
                }
                // The download is recorded in the database as well as on this Script object,
                // before the script is started.
                AppDatabase.getInstance(context).scriptDao().markDownloaded(script.getId());
                LuaWorker.start(script.getName(), targetFile, script);
            }

            @Override
            public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
                if (callback != null) {
                    callback.onResult(false, "下载失败");
                }
                Toast.makeText(ScriptDownloader.this.context, "下载失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProgress(int id, long totalBytes, int progress) {
                if (progressDialog != null) {
                    progressDialog.setMessage("下载 : " + FileUtil.formatSize(totalBytes) + "  " + progress + "%");
                }
            }
        });
        // The request is queued asynchronously; the progress dialog is assigned only after
        // queuing.
        downloader.add(downloadRequest);
        // A dialog needs an Activity's window; from a Service (the floating history window) none is shown.
        progressDialog = context instanceof Activity ? ProgressDialog.show(context, "正在下载中", "加载中，请稍后……") : null;
    }

    /**
     * Same canonical-path prefix check as in PluginDownloader: ".." and links are resolved, and
     * any IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Receives success or failure with a short message. It is not called for a refused card or for
     * an already-downloaded script.
     */
    public interface ResultCallback {
        void onResult(boolean success, String msg);
    }

}
