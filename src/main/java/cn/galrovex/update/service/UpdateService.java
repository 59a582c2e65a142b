/*
 * Started-only service that keeps one UpdateReceiver registered while it runs, for three actions
 * built by appending suffixes to the package name. onBind returns null, so callers start it rather
 * than bind to it.
 */
package cn.galrovex.update.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class UpdateService extends Service {
    private UpdateReceiver updateReceiver = new UpdateReceiver();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(updateReceiver, new IntentFilter(getPackageName() + "app.update"));
        registerReceiver(updateReceiver, new IntentFilter(getPackageName() + "app.re_download"));
        registerReceiver(updateReceiver, new IntentFilter(getPackageName() + "app.download_cancel"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(updateReceiver);
    }
}
