/*
 * Runs a runtime-permission request from a fragment with no UI and reports the outcome to a
 * listener. newInstance puts the permissions and config in the arguments but keeps the listener
 * only in a field. start attaches the fragment. onCreate then reports success at once below API
 * 23, or asks for the permissions not yet granted. onRequestPermissionsResult sorts results into
 * granted, denied and denied-without-rationale. In force mode it asks again or sends the user to
 * the app settings page, and returning from that page runs the request again. Otherwise it reports
 * failure, and both the success and failure paths remove the fragment.
 */
package cn.galrovex.basic.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import cn.galrovex.basic.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限申请Fragment,用于申请权限
 */

public class GalroVexPermissionFragment extends Fragment {
    /**
     * The two request codes tell a permission-dialog result apart from a return from the settings
     * screen.
     */
    public static final int PERMISSION_REQUEST_CODE = 1001;
    public static final int REQUEST_PERMISSION_SETTING = 1002;

    private GalroVexPermissionConfig galroVexPermissionConfig;
    private GalroVexPermissionListener galroVexPermissionListener;

    private Activity activity;

    /**
     * The full list from the arguments, not just the subset actually requested; the failure path
     * relies on that difference.
     */
    private String[] permissions;

    public GalroVexPermissionFragment() {
    }

    public static GalroVexPermissionFragment newInstance(String[] permissions,
                                                      GalroVexPermissionListener galroVexPermissionListener,
                                                      GalroVexPermissionConfig galroVexPermissionConfig) {
        Bundle bundle = new Bundle();
        bundle.putStringArray("permissions", permissions);
        bundle.putParcelable("permissionConfig", galroVexPermissionConfig);
        GalroVexPermissionFragment galroVexPermissionFragment = new GalroVexPermissionFragment();
        galroVexPermissionFragment.setArguments(bundle);
        // The listener is not saved in the bundle, so a fragment recreated by the system has a
        // null listener and its outcome is not reported.
        galroVexPermissionFragment.setGalroVexPermissionListener(galroVexPermissionListener);
        return galroVexPermissionFragment;
    }

    public void setGalroVexPermissionListener(GalroVexPermissionListener galroVexPermissionListener) {
        this.galroVexPermissionListener = galroVexPermissionListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This replaces any activity given to start with the one the fragment is now attached to.
        activity = getActivity();
        permissions = getArguments().getStringArray("permissions");
        galroVexPermissionConfig = getArguments().getParcelable("permissionConfig");
        // Below Android 6.0 permissions are granted at install, so success is reported without
        // asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //6.0才用动态权限
            requestPermissionsSuccess();
        } else {
            requestPermission();
        }
    }

    //申请权限（该方法由调用者主动触发获取权限）
    public void start(Activity activity) {
        if (activity != null) {
            this.activity = activity;
            // The fragment is tagged with the activity's class name; commit is asynchronous, so
            // onCreate and the request run only once the transaction executes.
            activity.getFragmentManager().beginTransaction()
                    .add(this, activity.getClass().getName())
                    .commit();
        }
    }

    //权限结果回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            //获取请求权限的结果 保存未被授权的权限
            List<String> reject = new ArrayList<>();//授权被禁止
            List<String> notHint = new ArrayList<>();//授权被禁止，且不再询问
            List<String> success = new ArrayList<>();//授权成功
            // grantResults and permissions are parallel arrays; index i of one describes index i
            // of the other.
            for (int i = 0; i < grantResults.length; i++) {
                int result = grantResults[i];
                String permission = permissions[i];
                if (result == PackageManager.PERMISSION_GRANTED) {
                    success.add(permission);
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    notHint.add(permission);
                } else {
                    reject.add(permission);
                }
            }
            // An empty grantResults array also leaves both lists empty and is reported as success.
            if (notHint.size() == 0 && reject.size() == 0) {
                requestPermissionsSuccess();
            } else {
                // A missing config means non-forced mode.
                boolean forceGranted = galroVexPermissionConfig != null ?
                        galroVexPermissionConfig.isForceAllPermissionsGranted() : false;
                //判断强制权限，当有 拒绝但是不提示 的权限时，进行提示，点击确认取到授权界面手动打开
                if (forceGranted) {
                    //获取 拒绝 的权限，重新申请
                    if (reject.size() != 0) requestPermission();
                    else {
                        //拒绝权限弹窗
                        new AlertDialog.Builder(activity)
                                .setTitle(activity.getString(R.string.permissions_check_warn))
                                .setMessage(R.string.permissions_open_content)
                                .setCancelable(false)
                                .setPositiveButton(activity.getString(R.string.permissions_check_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The dialog cannot be cancelled, so the only way out is
                                        // the settings page; its result re-enters through
                                        // onActivityResult.
                                        openSettingPage();
                                    }
                                })
                                .show();
                    }
                } else {
                    //获取自行处理的权限
                    for (String p : this.permissions) {
                        // Permissions asked for but absent from the results were already granted
                        // and skipped by requestPermission, so they count as success. Example:
                        // CAMERA and STORAGE asked, STORAGE already held, CAMERA denied gives
                        // success=[STORAGE] and reject=[CAMERA].
                        if (!success.contains(p) && !reject.contains(p) && !notHint.contains(p))
                            success.add(p);
                    }
                    //权限没有全部申请成功，自己提供的默认授权成功
                    requestPermissionsFail(success.toArray(new String[success.size()]),
                            reject.toArray(new String[reject.size()]),
                            notHint.toArray(new String[notHint.size()]));
                }
            }
        }
    }

    /**
     * activity must be set, by onCreate or start, before this runs, because the fragment removes
     * itself afterwards.
     */
    private void requestPermissionsSuccess() {
        if (galroVexPermissionListener != null) {
            galroVexPermissionListener.requestSuccess();
        }
        //结束申请权限
        activity.getFragmentManager().beginTransaction().remove(this).commit();
    }

    /**
     * In force mode this asks again for every permission still missing, including don't-ask-again
     * ones; for those the system denies at once, which leads back to the settings dialog.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermission() {
        //没有检测过的权限
        List<String> needRequestPermissionList = new ArrayList<>();
        for (String permission : permissions) {
            //获取没有权限的权限
            if (ContextCompat.checkSelfPermission(getActivity(), permission)!= PackageManager.PERMISSION_GRANTED) {
                needRequestPermissionList.add(permission);
            }
        }
        //判断是否全部授权过了
        if (needRequestPermissionList.size() != 0) {
            //开始申请权限
            requestPermissions(needRequestPermissionList.toArray(new String[needRequestPermissionList.size()]),PERMISSION_REQUEST_CODE);
        } else {
            requestPermissionsSuccess();
        }
    }

    /**
     * The three arrays are passed to the listener as granted, denied, and denied without asking
     * again.
     */
    private void requestPermissionsFail(String[] success, String[] reject, String[] notHint) {
        if (galroVexPermissionListener != null) {
            galroVexPermissionListener.requestFail(success, reject, notHint);
        }
        //结束申请权限
        activity.getFragmentManager().beginTransaction().remove(this).commit();
    }

    //权限Activity返回
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the user returns from settings the permissions are checked again, so granting them
        // there ends in success; otherwise forced mode shows the dialog again.
        if (requestCode == REQUEST_PERMISSION_SETTING) {
            //重新请求权限
            requestPermission();
        }
    }

    //打开系统的权限设置界面
    private void openSettingPage() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        // Starting from the fragment delivers the result to this fragment's onActivityResult
        // rather than the activity's.
        startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
    }
}
