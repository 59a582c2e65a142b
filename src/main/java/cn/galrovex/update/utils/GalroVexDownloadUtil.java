/*
 * Runs an app-update APK download through the FileDownloader library and passes its events to
 * registered listeners and to UpdateReceiver. init must run first to store the application context
 * and configure the library. download then starts UpdateService, picks a path from the version
 * code and starts a task. That task's callbacks drive the private start, progress, complete and
 * error steps, which set the static isDownloading flag, send a progress value to UpdateReceiver
 * and notify a copied listener list.
 */
package cn.galrovex.update.utils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.galrovex.basic.utils.LogAgent;
import cn.galrovex.update.interfaces.DownloadListener;
import cn.galrovex.update.model.UpdateInfo;
import cn.galrovex.update.service.UpdateReceiver;
import cn.galrovex.update.service.UpdateService;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadLargeFileListener;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalroVexDownloadUtil {
    private static GalroVexDownloadUtil instance;

    private Context context;
    private BaseDownloadTask downloadTask;

    private static boolean isDownloading = false;

    private static List<DownloadListener> downloadListenerList;

    public static GalroVexDownloadUtil getInstance() {
        if (instance == null) {
            instance = new GalroVexDownloadUtil();
        }
        return instance;
    }

    private GalroVexDownloadUtil() {
        downloadListenerList = new ArrayList<>();
    }

    /**
     * Must run before download, reDownload, cancelTask or gotoMarket, since each uses the stored
     * context; it also sets 30-second connect and read timeouts.
     */
    public void init(Application application) {
        this.context = application;
        ResUtils.init(application);

        FileDownloadUrlConnection.Creator creator = new FileDownloadUrlConnection.Creator(
                new FileDownloadUrlConnection.Configuration()
                        .connectTimeout(30_000) // set connection timeout.
                        .readTimeout(30_000) // set read timeout.
        );
        FileDownloader.setupOnApplicationOnCreate(application)
                .connectionCreator(creator)
                .commit();
    }

    private void downloadStart() {
        isDownloading = true;
        // UpdateReceiver gets 0 here, a percentage while downloading, 100 on completion and -1 on
        // failure.
        UpdateReceiver.send(context, 0);
        for (DownloadListener downloadListener : getAllDownloadListener()) {
            downloadListener.downloadStart();
        }
        LogAgent.info("文件开始下载");
    }

    private void downloading(long finished, long total) {
        isDownloading = true;
        // Truncated percentage: 512 of 2048 bytes gives 25. A negative total gives a negative
        // value, which is clamped to 0.
        int progress = (int) (finished * 100d / total);
        if (progress < 0) {
            progress = 0;
        }
        //发送更新通知
        UpdateReceiver.send(context, progress);
        for (DownloadListener downloadListener : getAllDownloadListener()) {
            downloadListener.downloading(progress);
        }
        LogAgent.info("文件正在下载中，进度为" + progress + "%");
    }

    private void downloadComplete(String filePath) {
        isDownloading = false;
        UpdateReceiver.send(context, 100);
        for (DownloadListener downloadListener : getAllDownloadListener()) {
            downloadListener.downloadComplete(filePath);
        }
        LogAgent.info("文件下载完成，准备安装，文件地址：" + downloadUpdateApkFilePath);
        File file = new File(filePath);
        // Installation happens only if a file still exists at the path the library reported.
        if (file.exists()) {
            AppUtils.installApkFile(context, file);
        }
    }

    private void downloadError(Throwable e) {
        isDownloading = false;
        // Listeners receive the exception's message, which can be null.
        UpdateReceiver.send(context, -1);
        for (DownloadListener downloadListener : getAllDownloadListener()) {
            downloadListener.downloadFail(e.getMessage());
        }
        LogAgent.info("文件下载出错，异常信息为：" + e.getMessage());
    }

    public static boolean isDownloading() {
        return isDownloading;
    }

    private String downloadUpdateApkFilePath;
    private UpdateInfo updateInfo;

    public void download(UpdateInfo updateInfo) {
        // Kept so that reDownload can repeat the request; calling reDownload before any download
        // passes null here.
        this.updateInfo = updateInfo;
        FileDownloader.setup(context);
        // Starting UpdateService registers UpdateReceiver for the update, re-download and cancel
        // actions.
        context.startService(new Intent(context, UpdateService.class));
        downloadUpdateApkFilePath = AppUtils.getAppLocalPath("" + updateInfo.getVersionCode());
        // A file already at this version's path is removed, together with the library's temp file,
        // so the task does not find a finished or partial file.
        if (new File(downloadUpdateApkFilePath).exists()) {
            AppUtils.deleteFile(downloadUpdateApkFilePath);
            AppUtils.deleteFile(FileDownloadUtils.getTempPath(downloadUpdateApkFilePath));
        }
        // market holds '|'-separated fields, and the second one is the URL, so "store|url" yields
        // "url". A string with no '|' throws ArrayIndexOutOfBoundsException.
        String url = updateInfo.getMarket().split("\\|")[1];

        downloadTask = FileDownloader.getImpl().create(url).setPath(downloadUpdateApkFilePath);
        // The library retries up to three times before it calls error.
        downloadTask.addHeader("Accept-Encoding", "identity")//默认header不支持gzip
                .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2062.120 Safari/537.36")
                .setListener(fileDownloadListener)
                .setAutoRetryTimes(3).start();
    }

    public Context getContext() {
        return context;
    }

    /**
     * This is the large-file variant, so byte counts arrive as long. paused only notifies
     * listeners, and warn does nothing.
     */
    private FileDownloadListener fileDownloadListener = new FileDownloadLargeFileListener() {
        @Override
        protected void pending(BaseDownloadTask task, long soFarBytes, long totalBytes) {
            downloadStart();
            // A negative total means the size is unknown, so the task is paused and listeners get
            // pause; progress applies the same check.
            if (totalBytes < 0) {
                downloadTask.pause();
            }
        }

        @Override
        protected void progress(BaseDownloadTask task, long soFarBytes, long totalBytes) {
            downloading(soFarBytes, totalBytes);
            if (totalBytes < 0) {
                downloadTask.pause();
            }
        }

        @Override
        protected void paused(BaseDownloadTask task, long soFarBytes, long totalBytes) {
            for (DownloadListener downloadListener : getAllDownloadListener()) {
                downloadListener.pause();
            }
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            downloadComplete(task.getPath());
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            //下载失败，将失败的文件删掉
            AppUtils.deleteFile(downloadUpdateApkFilePath);
            AppUtils.deleteFile(FileDownloadUtils.getTempPath(downloadUpdateApkFilePath));
            downloadError(e);
        }

        @Override
        protected void warn(BaseDownloadTask task) {
        }
    };

    public GalroVexDownloadUtil addDownloadListener(DownloadListener downloadListener) {
        // Null and already registered listeners (by equals) are ignored, so each listener hears an
        // event once. It returns this for chaining.
        if (downloadListener != null && !downloadListenerList.contains(downloadListener)) {
            downloadListenerList.add(downloadListener);
        }
        return this;
    }

    public GalroVexDownloadUtil removeDownloadListener(DownloadListener downloadListener) {
        downloadListenerList.remove(downloadListener);
        return this;
    }

    private List<DownloadListener> getAllDownloadListener() {
        // Callers iterate this copy, so a listener can add or remove listeners inside its callback
        // without a ConcurrentModificationException.
        List<DownloadListener> resultList = new ArrayList<>();
        resultList.addAll(downloadListenerList);
        return resultList;
    }

    /**
     * The task is paused, not deleted. The flag is cleared at once instead of waiting for a
     * callback, and UpdateReceiver is told to cancel.
     */
    public void cancelTask() {
        isDownloading = false;
        if (downloadTask != null) {
            downloadTask.pause();
        }
        UpdateReceiver.cancelDownload(context);
    }

    public int getNotificationIconRes() {
        return ResUtils.getDrawableByResName("app_icon");
    }

    /**
     * Listeners hear reDownload first; then the last UpdateInfo is downloaded again, which clears
     * any file already at its path.
     */
    public void reDownload() {
        for (DownloadListener downloadListener : getAllDownloadListener()) {
            downloadListener.reDownload();
        }
        download(updateInfo);
    }

    /**
     * 前往商店下载
     */
    public void gotoMarket(String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Needed because context is the Application, and starting an activity from a non-Activity
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
