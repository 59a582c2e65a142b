/*
 * Callbacks for an update download's start, percent progress, finished file path, failure message,
 * pause and restart.
 */
package cn.galrovex.update.interfaces;

public interface DownloadListener {
    void downloadStart();

    void downloading(int progress);

    void downloadComplete(String filePath);

    void downloadFail(String message);

    void pause();

    void reDownload();
}
