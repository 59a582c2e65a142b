/*
 * Finds the downloaded APK in the app-specific external Downloads folder and hands it to the
 * system package installer. The path helper reads the Context held by the GalroVexDownloadUtil
 * singleton, so that must be set up first.
 */
package cn.galrovex.update.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * APK文件与安装工具
 */
public class AppUtils {
    //APK在应用下载目录中的路径
    public static String getAppLocalPath(String name) {
        Context context = GalroVexDownloadUtil.getInstance().getContext();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Example: name "v2" gives "<downloads dir>/v2.apk".
        return new File(dir, name + ".apk").getAbsolutePath();
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public static void installApkFile(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets this start from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".installFileProvider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
