/*
 * Shows an update dialog for the UpdateInfo carried in its launch Intent. The positive button
 * hands that info to GalroVexDownloadUtil to start the download. The negative button is added only
 * for non-forced updates and just closes. Both paths dismiss the dialog and finish the activity,
 * and a forced dialog cannot be cancelled with back or an outside touch.
 */
package cn.galrovex.update.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import cn.galrovex.update.interfaces.OnDialogClickListener;
import cn.galrovex.update.model.UpdateInfo;
import cn.galrovex.update.utils.GalroVexDownloadUtil;

/**
 * 更新弹窗
 */
public class UpdateActivity extends Activity implements DialogInterface.OnClickListener, OnDialogClickListener {
    private UpdateInfo updateInfo;

    public static void launch(Context context, UpdateInfo updateInfo) {
        Intent intent = new Intent(context, UpdateActivity.class);
        intent.putExtra("updateInfo", updateInfo);
        // NEW_TASK is what lets launch start the activity from a non-Activity context, such as the
        // application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateInfo = (UpdateInfo) getIntent().getSerializableExtra("updateInfo");
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("发现新版本")
                .setMessage(updateInfo.getContent())
                .setCancelable(!updateInfo.isForce())
                .setPositiveButton("立即更新", this);
        // Without this button a forced update leaves the user only the update choice.
        if (!updateInfo.isForce()) {
            builder.setNegativeButton("取消", this);
        }
        builder.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button other than the positive one, which in practice is the negative button, is
        // handled as cancel.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            onOkClick(dialog);
        } else {
            onCancelClick(dialog);
        }
    }

    @Override
    public void onOkClick(DialogInterface dialog) {
        GalroVexDownloadUtil.getInstance().download(updateInfo);
        dialog.dismiss();
        finish();
    }

    @Override
    public void onCancelClick(DialogInterface dialog) {
        dialog.dismiss();
        finish();
    }
}
