/*
 * Turns download-progress broadcasts into a single status notification. The static send and
 * cancelDownload methods broadcast actions formed by appending a suffix to the package name.
 * onReceive dispatches on that action: it restarts the download through GalroVexDownloadUtil,
 * removes the notification, or rebuilds it from the progress extra. Every state posts under
 * NOTIFICATION_ID, so each post replaces the one before it.
 */
package cn.galrovex.update.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import cn.galrovex.update.utils.GalroVexDownloadUtil;

/**
 * 下载进度广播，显示下载通知
 */
public class UpdateReceiver extends BroadcastReceiver {
    /**
     * Shared by notify and cancel, so every update replaces the same notification and a cancel
     * removes it.
     */
    private static final int NOTIFICATION_ID = 1003;
    private static final String CHANNEL_ID = "galrovex_update";

    //progress: 0-100为进度，-1为下载失败
    public static void send(Context context, int progress) {
        // The suffix follows the package name directly, and onReceive compares actions built the
        // same way, so both sides must keep matching.
        Intent intent = new Intent(context.getPackageName() + "app.update");
        intent.putExtra("progress", progress);
        context.sendBroadcast(intent);
    }

    public static void cancelDownload(Context context) {
        context.sendBroadcast(new Intent(context.getPackageName() + "app.download_cancel"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String action = intent.getAction();
        if (action.equals(context.getPackageName() + "app.re_download")) {
            GalroVexDownloadUtil.getInstance().reDownload();
        } else if (action.equals(context.getPackageName() + "app.download_cancel")) {
            manager.cancel(NOTIFICATION_ID);
        } else {
            // Any action other than the two above lands here, the update action included; a
            // missing extra reads as 0 and shows 0%.
            manager.notify(NOTIFICATION_ID, buildNotification(context, manager, intent.getIntExtra("progress", 0)));
        }
    }

    private Notification buildNotification(Context context, NotificationManager manager, int progress) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From O on, a channel is required; creating an existing channel again does not
            // duplicate it, so doing this on every update is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "应用更新", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(GalroVexDownloadUtil.getInstance().getNotificationIconRes());
        // Example: -1 gives the failure notification, 100 or more the finished one, and 37 shows
        // "正在下载：37%" with a 37-of-100 bar.
        if (progress < 0) {
            //点击重新下载
            Intent intent = new Intent(context.getPackageName() + "app.re_download");
            // Tapping sends the re_download broadcast, which onReceive routes to reDownload.
            builder.setContentTitle("下载失败，点击重新下载").setAutoCancel(true)
                    .setContentIntent(PendingIntent.getBroadcast(context, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else if (progress >= 100) {
            builder.setContentTitle("下载完成").setAutoCancel(true);
        } else {
            // Ongoing keeps the user from swiping the notification away while the download runs.
            builder.setContentTitle("正在下载：" + progress + "%").setProgress(100, progress, false).setOngoing(true);
        }
        return builder.build();
    }
}
