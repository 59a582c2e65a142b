/*
 * Robolectric tests for DataBaseContext, which places SQLite files under the SDK folder, and for
 * VibratorUtil. The database test writes rows through a helper in the app-specific external
 * folder. It then grants WRITE_EXTERNAL_STORAGE and expects the same data to open from the shared
 * storage folder. The vibrator test checks that calls before initVibrator do not throw and that
 * later calls reach the system vibrator.
 */
package cn.galrovex.basic;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.os.Vibrator;

import cn.galrovex.basic.db.DataBaseContext;
import cn.galrovex.basic.utils.VibratorUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DataBaseAndVibratorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call makes a fresh helper over a new DataBaseContext, so the second open resolves the
     * path again after the permission change. The table is created only for a new database.
     */
    private SQLiteOpenHelper openHelper() {
        return new SQLiteOpenHelper(new DataBaseContext(app), "game.db", null, 1) {
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE score(value INTEGER)");
            }

            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    @Test
    public void databaseLiesInAppFolderUntilStoragePermissionThenMovesToStorage() throws Exception {
        SQLiteOpenHelper helper = openHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("INSERT INTO score(value) VALUES (?), (?)", new Object[]{10, 20});
        // The sum 10 + 20 = 30 shows that both rows were stored.
        assertEquals(30, DatabaseUtils.longForQuery(db, "SELECT SUM(value) FROM score", null));
        // Without the permission, the file lives at <external files>/galrovex/game.db.
        assertEquals(new File(app.getExternalFilesDir(GalroVexConstants.FILE_DIR), "game.db").getAbsolutePath(), db.getPath());
        helper.close();

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        db = openHelper().getReadableDatabase();
        assertEquals(new File(Environment.getExternalStorageDirectory(), GalroVexConstants.FILE_DIR + "/game.db").getAbsolutePath(), db.getPath());
        // Reading 30 again proves the existing file was carried over; a newly created empty table
        // would sum to 0.
        assertEquals(30, DatabaseUtils.longForQuery(db, "SELECT SUM(value) FROM score", null));
        db.close();

        //应用目录里旧库留下的日志不能放到已在使用的数据库旁边
        new File(app.getExternalFilesDir(GalroVexConstants.FILE_DIR), "game.db-journal").createNewFile();
        // Only resolves the path, which is enough to trigger the relocation whose side effect on
        // the journal file is checked next.
        new DataBaseContext(app).getDatabasePath("game.db");
        assertFalse(new File(db.getPath() + "-journal").exists());
    }

    @Test
    public void vibratorStartsForTimeOrPatternAndStops() {
        // These calls come before initVibrator and must not throw.
        VibratorUtil.start(100);
        VibratorUtil.stop();
        VibratorUtil.initVibrator(app);
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));

        // A one-shot vibration of 300 ms.
        VibratorUtil.start(300);
        assertEquals(300, vibrator.getMilliseconds());
        assertTrue(vibrator.isVibrating());
        long[] pattern = {0, 100, 50, 200};
        // The pattern {0, 100, 50, 200} means wait 0, on 100, off 50, on 200 ms. Repeat index 1
        // loops back from the 100 ms entry.
        VibratorUtil.start(pattern, 1);
        assertArrayEquals(pattern, vibrator.getPattern());
        assertEquals(1, vibrator.getRepeat());
        VibratorUtil.stop();
        assertFalse(vibrator.isVibrating());
    }
}
