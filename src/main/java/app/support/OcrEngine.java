/*
 * Wraps a Tesseract instance to read text from bitmaps. It can use Chinese or English data from a
 * shared tessdata folder, or a traineddata file copied in from the script directory.
 * prepareLanguage() must run before recognize() so that the engine is initialised. For Chinese it
 * checks the file against a fixed MD5; if that fails, it downloads the file and blocks until a
 * download callback sets languageReady or downloadFailed. Those two static volatile flags are
 * shared between the calling thread and the download listener, and languageReady also records
 * whether chi_sim is the language currently loaded.
 */
package app.support;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;
import android.widget.Toast;

import com.melnovo.server.lua.LogManager;
import com.melnovo.server.lua.LuaWorker;
import com.melnovo.server.lua.dao.OcrDao;
import com.melnovo.server.lua.dao.OcrWords;
import com.googlecode.leptonica.android.Pixa;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadLargeFileListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import app.util.FileUtil;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class OcrEngine {
    private TessBaseAPI tessApi;
    /**
     * Holds the last recognised text; it is static, so it is shared by all instances.
     */
    private static String recognizedText = "";
    private static OcrEngine instance = null;
    /**
     * init() is given this folder's parent, because Tesseract looks for traineddata files in a
     * tessdata subfolder of the path it receives.
     */
    public static File tessDataDir = new File(Environment.getExternalStorageDirectory(), "freesapce/sim/tessdata");
    private static volatile boolean languageReady = false;
    private static volatile boolean downloadFailed = false;
    // chi_sim source; the setting aplug.traineddataUrl can point it at a local server
    public static String traineddataUrl = System.getProperty("aplug.traineddataUrl", "http://203.0.113.1/storage/file/chi_sim.traineddata");

    public static OcrEngine getInstance() {
        if (instance == null) {
            instance = new OcrEngine();
        }
        return instance;
    }

    public OcrEngine() {
        this.tessApi = new TessBaseAPI();
    }

    // 用内置语言识别
    public OcrDao recognizeWithLanguage(Bitmap bitmap, boolean isChinese) {
        // 准备语言
        this.prepareLanguage(isChinese);
        // 识别; a refused chi_sim download leaves no language to read with
        if (isChinese && !OcrEngine.languageReady) {
            return new OcrDao();
        }
        return this.recognize(bitmap);
    }

    // 用自定义语言
    public OcrDao recognizeWithTrainedData(Bitmap bitmap, String filename) {
        // Clearing languageReady forces the next Chinese request to run init again, since this
        // call replaces the loaded language.
        this.tessApi.clear();
        OcrEngine.languageReady = false;
        // 获取拷贝文件的目录
        File scriptDir = new File(LuaWorker.getInstance().freeSpace.getDir());
        File dataFile = new File(scriptDir.getPath(), filename);
        // A missing file is only logged here; the copy below then fails with an IOException and
        // the method returns an empty OcrDao.
        if (!dataFile.exists()) {
            LogManager.getInstance().add("字库文件不存在:" + filename);
        }
        // 获取文件名称;
        String language = dataFile.getName().replace(".traineddata", "");
        File copy = new File(OcrEngine.tessDataDir,dataFile.getName());
        OcrEngine.tessDataDir.mkdirs();
        try (Source source = Okio.source(dataFile); BufferedSink sink = Okio.buffer(Okio.sink(copy))) {
            sink.writeAll(source);
        } catch (IOException e) {
            e.printStackTrace();
            LogManager.getInstance().add("字库文件拷贝失败:" + filename);
            return new OcrDao();
        }
        // 准备字库
        this.tessApi.init(OcrEngine.tessDataDir.getParentFile().getPath(), language);
        return this.recognize(bitmap);
    }

    // 识别
    public OcrDao recognize(Bitmap bitmap) {
        // Requires a prior init through prepareLanguage or recognizeWithTrainedData; the region,
        // word and line counts below are only logged.
        this.tessApi.setImage(bitmap);
        OcrEngine.recognizedText = this.tessApi.getUTF8Text();
        LogManager.getInstance().add("regions" + this.tessApi.getRegions().size());
        LogManager.getInstance().add("words" + this.tessApi.getWords().size());
        LogManager.getInstance().add("textline" + this.tessApi.getTextlines().size());
        LogManager.getInstance().add("textline" + this.tessApi.getStrips().size());
        LogManager.getInstance().add("textline" + this.tessApi.getConnectedComponents().size());
        Pixa components = this.tessApi.getConnectedComponents();
        OcrDao ocrDao = new OcrDao();

        // Empty text returns an OcrDao with null text and skips recycling, so the caller still
        // owns the bitmap in that case.
        if (OcrEngine.recognizedText == null || OcrEngine.recognizedText.length() < 1) {
            ocrDao.setText(null);
            return ocrDao;
        } else {
            Pixa textlines = this.tessApi.getTextlines();
            // The result rectangle is the box of the first text line only.
            ocrDao.setRect(textlines.getBoxRect(0));
            ocrDao.setText(OcrEngine.recognizedText);
            List<OcrWords> words = new LinkedList<>();
            // one connected component per character; whitespace has none
            String chars = recognizedText.replaceAll("\\s", "");
            for (int i = 0; i < Math.min(chars.length(), components.size()); i++) {
                String ch = Character.toString(chars.charAt(i));
                Rect r = components.getBoxRect(i);
                words.add(new OcrWords(ch, r));
            }
            ocrDao.setWords(words);
            ocrDao.setLines(tessApi.getTextlines().size());
            // The bitmap is recycled once it has been recognised, so callers must not use it after
            // a non-empty result.
            bitmap.recycle();
            return ocrDao;
        }
    }

    // 准备语言包
    public void prepareLanguage(boolean isChinese) {
        // All work is skipped only when Chinese is requested and already loaded; English always
        // runs init again.
        if (!OcrEngine.languageReady || !isChinese) {
            if (isChinese) {
                // 中文
                final File traineddataFile = new File(tessDataDir, "chi_sim.traineddata");
                // The hash check both validates an existing file and decides whether a download is
                // needed.
                if (traineddataFile.exists() && app.util.Md5Util.md5File(traineddataFile).equals("6965cb3213edd961cb16264e2ea45f5c")) {
                    OcrEngine.languageReady = true;
                } else {
                    OcrEngine.languageReady = false;
                    LuaWorker.getInstance().freeSpace.toast("缺少中文字库，即将下载", Toast.LENGTH_LONG);
                    // This is reset before starting, so a failure from an earlier download does
                    // not end this wait at once.
                    OcrEngine.downloadFailed = false;
                    // The download runs asynchronously with up to 1000 automatic retries; only
                    // completed() and error() change the flags that end the wait loop below.
                    FileDownloader.getImpl().create(OcrEngine.traineddataUrl)
                            .setPath(traineddataFile.getPath())
                            .setCallbackProgressTimes(100)
                            .setAutoRetryTimes(1000)
                            .setListener(new FileDownloadLargeFileListener() {

                                @Override
                                protected void pending(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                                    LogManager.getInstance().add("字库:" + FileUtil.formatSize(totalBytes) + "  " + soFarBytes + "/" + totalBytes);
                                }

                                @Override
                                protected void progress(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                                    // Example: 512 of 2048 bytes gives d = 0.25, and
                                    // Math.ceil(25.0) prints as "25.0%".
                                    double d = (double) soFarBytes / totalBytes;
                                    String percent = Math.ceil(d * 100) + "%";
                                    LogManager.getInstance().add("字库:" + FileUtil.formatSize(totalBytes) + "  " + percent);
                                }

                                @Override
                                protected void paused(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                                    LogManager.getInstance().add("暂停下载");
                                }

                                @Override
                                protected void completed(BaseDownloadTask task) {
                                    LogManager.getInstance().add("下载完毕");
                                    // A completed download still has to pass the same MD5 check; a
                                    // mismatched file is deleted so that the next attempt
                                    // downloads it again.
                                    if (traineddataFile.exists() && app.util.Md5Util.md5File(traineddataFile).equals("6965cb3213edd961cb16264e2ea45f5c")) {
                                        OcrEngine.languageReady = true;
                                    } else {
                                        LogManager.getInstance().add("下载字库失败: 文件校验不一致");
                                        traineddataFile.delete();
                                        OcrEngine.languageReady = false;
                                        OcrEngine.downloadFailed = true;
                                        // Setting downloadFailed with languageReady false ends the
                                        // wait loop, and the caller then returns without
                                        // initialising Tesseract.
                                        LuaWorker.getInstance().stop();
                                    }
                                }

                                @Override
                                protected void error(BaseDownloadTask task, Throwable e) {
                                    LogManager.getInstance().add("下载字库失败" + e.getMessage());
                                    OcrEngine.languageReady = false;
                                    OcrEngine.downloadFailed = true;
                                    LuaWorker.getInstance().stop();
                                }

                                @Override
                                protected void warn(BaseDownloadTask task) {

                                }

                            }).start();
                    // 等待语言包准备好
                    while (!OcrEngine.languageReady && !OcrEngine.downloadFailed) {
                        try {
                            // Polls every 300 ms; the calling thread stays blocked for the whole
                            // download.
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (!OcrEngine.languageReady) {
                        return;
                    }
                }
                LogManager.getInstance().add("字库完整");
                // This is reached either with a verified existing file or after a successful
                // download.
                this.tessApi.init(OcrEngine.tessDataDir.getParentFile().getPath(), "chi_sim");
            } else {
                // 英文; chi_sim has to be loaded again after it
                OcrEngine.languageReady = false;
                this.tessApi.init(OcrEngine.tessDataDir.getParentFile().getPath(), "eng");
            }

        }
    }
}
