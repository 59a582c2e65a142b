/*
 * Puts SQLite database files in a shared folder on external storage when write permission is held,
 * and otherwise in the app's own external files directory. getDatabasePath picks the location. If
 * the database is not in the shared folder yet, it first copies the database and its journal there
 * from the app directory. Both openOrCreateDatabase overrides open whatever file getDatabasePath
 * returns, so databases opened through this context follow the same rule.
 */
package cn.galrovex.basic.db;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;

import cn.galrovex.basic.GalroVexConstants;
import cn.galrovex.basic.utils.FileUtil;
import cn.galrovex.basic.utils.LogAgent;

import java.io.File;

/**
 * 自定义SQLite的访问类
 */
public class DataBaseContext extends ContextWrapper {
    private Context context;

    public DataBaseContext(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public File getDatabasePath(String name) {
        // Without WRITE_EXTERNAL_STORAGE the shared folder is never touched and the app-specific
        // directory is used instead.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            LogAgent.error("没有文件写权限");
            return getPackageFile(name);
        }

        String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + GalroVexConstants.FILE_DIR;
        File folder = new File(sdPath);
        if (!folder.exists()) {
            // The result of mkdirs is not checked; if the folder cannot be made, createNewFile
            // below throws and the app-directory fallback is taken.
            folder.mkdirs();//新建文件夹
        }

        sdPath = sdPath + File.separator + name;
        File dir = getExternalFilesDir(GalroVexConstants.FILE_DIR);
        // One-time migration: it copies only while the shared file is absent, so a database
        // already in the shared folder is never overwritten by the app-directory copy.
        if (dir != null && dir.exists() && !new File(sdPath).exists()) {
            String packagePath = dir.getAbsolutePath();
            FileUtil.copyFile(packagePath + File.separator + name, sdPath);
            FileUtil.copyFile(packagePath + File.separator + name + "-journal", sdPath + "-journal");
        }
        try {
            File sdFile = new File(sdPath);
            if (!sdFile.exists()) {
                // An empty file is created so the returned path exists; any exception here sends
                // the caller back to the app directory.
                sdFile.createNewFile();
            }
            return sdFile;
        } catch (Exception e) {
            LogAgent.error("没有收取文件读写权限");
            return getPackageFile(name);
        }
    }

    /**
     * Returns null if any step throws, including when getExternalFilesDir gives null and
     * getAbsolutePath fails.
     */
    private File getPackageFile(String name) {
        try {
            File dir = getExternalFilesDir(GalroVexConstants.FILE_DIR);
            String sdPath = dir.getAbsolutePath() + File.separator + name;
            File sdPathFile = new File(sdPath);
            if (!sdPathFile.exists()) {
                sdPathFile.createNewFile();
            }
            return sdPathFile;
        } catch (Exception e) {
            LogAgent.error(e.getMessage());
            return null;
        }
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        // The mode argument is not forwarded; the file location is decided entirely by
        // getDatabasePath.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        // This variant passes the absolute path string so the error handler can be forwarded.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getAbsolutePath(), factory, errorHandler);
    }
}
