/*
 * Robolectric tests of the update flow against a local HTTP server from stubs.UpdateServer.
 * startServer serves an APK with a version code on a free port and points GalroVexSDK at it.
 * download wires in the FileDownloader service, registers the listener, runs the given trigger and
 * builds the UpdateService that the trigger started. waitFor polls until a condition holds. The
 * tests cover no update for the same version or before init, a full download with notification and
 * install intent, failure with re-download from the notification, the dialog in forced mode, and
 * opening a store page.
 */
package cn.galrovex.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import cn.galrovex.basic.GalroVexConstants;
import cn.galrovex.basic.GalroVexSDK;
import cn.galrovex.update.activity.UpdateActivity;
import cn.galrovex.update.interfaces.DownloadListener;
import cn.galrovex.update.model.UpdateInfo;
import cn.galrovex.update.service.UpdateService;
import cn.galrovex.update.utils.AppUtils;
import cn.galrovex.update.utils.GalroVexDownloadUtil;

import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService.SeparateProcessService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class GalroVexUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Listener callbacks append here in order, and the tests compare this sequence.
     */
    private final List<String> events = new ArrayList<>();
    private HttpServer server;
    private String host;

    /**
     * Records each callback as a word. downloading adds one "progress" per call and ignores the
     * value.
     */
    private final DownloadListener listener = new DownloadListener() {
        public void downloadStart() {
            events.add("start");
        }

        public void downloading(int progress) {
            events.add("progress");
        }

        public void downloadComplete(String filePath) {
            //完成广播尚未送达，通知仍显示进度
            events.add("complete " + filePath + " " + notificationTitle());
        }

        public void downloadFail(String message) {
            events.add("fail");
        }

        public void pause() {
        }

        public void reDownload() {
            events.add("reDownload");
        }
    };

    @After
    public void stopServer() {
        // Does nothing when no server was started, so startServer can call it first.
        if (server != null) server.stop(0);
    }

    private void startServer(File apk, int versionCode) throws Exception {
        // Stops any earlier server so that a test can restart with another version.
        stopServer();
        // Port 0 asks the OS for a free port, and the chosen port is read back from the server's
        // address.
        server = UpdateServer.start(0, apk, versionCode, false);
        host = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Re-initializing repoints HOST and sets INIT to true again.
        GalroVexSDK.init(app, host);
    }

    //宿主的部分：有空间的存储、绑定FileDownloader服务、创建download()启动的UpdateService
    private void download(Runnable start) {
        // Binds FileDownloader's service within the test process, so bindService receives the
        // service's binder directly.
        Intent intent = new Intent(app, SeparateProcessService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SeparateProcessService.class),
                Robolectric.buildService(SeparateProcessService.class, intent).create().get().onBind(intent));
        // Connects FileDownloader's message flow to a receiver so that task callbacks reach the
        // listeners.
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
        // Registers storage statistics for "/", so space queries made during the download return
        // nonzero values.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        GalroVexDownloadUtil.getInstance().addDownloadListener(listener);
        start.run();
        // Robolectric only records started services, so the test checks that it is UpdateService
        // and builds the service itself.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(UpdateService.class, service).create();
    }

    /**
     * Polls up to 300 times, each time advancing the main looper 50 ms and sleeping 10 ms so the
     * server and download threads can run. That is about 3 s real time and 15 s of looper time. A
     * final idle flushes pending tasks before the last check.
     */
    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    private Notification notification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
        // Returns the first posted notification, or null when none is showing.
        return all.isEmpty() ? null : all.get(0);
    }

    private String notificationTitle() {
        return notification() == null ? null : notification().extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void checkStartsNothingForSameVersionOrBeforeInit() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        startServer(new File("app.apk"), 1);
        // The served versionCode 1 is treated as no newer version, so no activity may start during
        // the wait.
        GalroVexUpdateService.init(activity);
        assertFalse(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));

        startServer(new File("app.apk"), 2);
        // With version 2 now served, clearing INIT after startServer's init must still stop the
        // check from doing anything.
        GalroVexConstants.INIT = false;
        GalroVexUpdateService.init(activity);
        assertFalse(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
    }

    @Test
    public void newerVersionDownloadsWithNotificationAndInstalls() throws Exception {
        // 4 MB of random bytes from a fixed seed, so the written file can be compared byte for
        // byte.
        byte[] bytes = new byte[4 << 20];
        new Random(7).nextBytes(bytes);
        File apk = File.createTempFile("game", ".apk");
        Files.write(apk.toPath(), bytes);
        startServer(apk, 2);
        GalroVexUpdateService.init(Robolectric.buildActivity(Activity.class).setup().get());
        // The check answers asynchronously and launches UpdateActivity with the server's info.
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent intent = shadowOf(app).getNextStartedActivity();
        UpdateInfo info = (UpdateInfo) intent.getSerializableExtra("updateInfo");
        assertEquals(2, info.getVersionCode());
        // market holds "<package>|<download URL>", where the URL is the host plus the served
        // file's name.
        assertEquals("cn.galrovex.basic|" + host + apk.getName(), info.getMarket());

        // Opens the dialog, presses update and runs one queued main-looper task before the helper
        // looks for the started service.
        download(() -> {
            Robolectric.buildActivity(UpdateActivity.class, intent).setup();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).runOneTask();
        });
        // Searches the joined list because downloadComplete records a string that begins with
        // "complete".
        assertTrue(waitFor(() -> String.join(",", events).contains("complete")));
        // Version code 2 gives the file name, <downloads>/2.apk.
        String path = AppUtils.getAppLocalPath("2");
        assertEquals("start", events.get(0));
        // Matches "complete <path> 正在下载：<n>%", the title captured inside downloadComplete.
        assertTrue(events.get(events.size() - 1).matches("complete " + path + " 正在下载：\\d+%"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));
        // After waitFor's final idle, the completion broadcast has replaced the title.
        assertEquals("下载完成", notificationTitle());
        // Completion also launches the system installer for the downloaded file.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The FileProvider authority is the package name plus ".installFileProvider", and the file
        // appears under the "download" path.
        assertEquals("content://cn.galrovex.basic.installFileProvider/download/2.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void failedDownloadDeletesFileAndItsNotificationDownloadsAgain() throws Exception {
        // The served file is absent on disk, so the download fails.
        startServer(new File("missing.apk"), 2);
        // Initializes the util directly because this test skips the dialog.
        GalroVexDownloadUtil.getInstance().init(app);
        UpdateInfo info = new UpdateInfo();
        info.setVersionCode(2);
        info.setMarket("cn.galrovex.basic|" + host + "missing.apk");
        download(() -> GalroVexDownloadUtil.getInstance().download(info));
        assertTrue(waitFor(() -> events.contains("fail")));
        // A failed download leaves no file at the local path.
        assertFalse(new File(AppUtils.getAppLocalPath("2")).exists());
        assertEquals("下载失败，点击重新下载", notificationTitle());

        events.clear();
        Notification failed = notification();
        // Sending the notification's PendingIntent broadcasts the re-download action, as a tap
        // would.
        failed.contentIntent.send();
        assertTrue(waitFor(() -> events.contains("fail")));
        // reDownload is reported before the second failure.
        assertEquals("reDownload", events.get(0));
        // The idle lets the cancel broadcast remove the notification.
        GalroVexDownloadUtil.getInstance().cancelTask();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, notification());

        //移除的监听（如已关闭的界面）不再收到回调
        GalroVexDownloadUtil.getInstance().removeDownloadListener(listener);
        events.clear();
        // The download still restarts and fails, as the failure title returning shows, yet the
        // removed listener records nothing.
        failed.contentIntent.send();
        assertTrue(waitFor(() -> "下载失败，点击重新下载".equals(notificationTitle())));
        assertEquals("[]", events.toString());
    }

    @Test
    public void dialogCancelClosesUnlessForced() {
        // Not forced by default, so the dialog offers cancel.
        UpdateInfo info = new UpdateInfo();
        info.setContent("修复问题");
        Intent intent = new Intent(app, UpdateActivity.class).putExtra("updateInfo", info);
        Activity activity = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("修复问题", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel finishes the activity.
        assertTrue(activity.isFinishing());

        // The same Intent carries the changed extra, and forced mode adds no negative button and
        // blocks cancelling.
        info.setForce(true);
        Robolectric.buildActivity(UpdateActivity.class, intent.putExtra("updateInfo", info)).setup();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The AlertDialog hides a button that was never set, so it reports GONE.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void gotoMarketOpensStorePage() {
        GalroVexDownloadUtil.getInstance().init(app);
        GalroVexDownloadUtil.getInstance().gotoMarket("com.example.game");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.example.game", intent.getDataString());
    }
}
