/*
 * Reports a permission request's outcome: success, or the granted, rejected and notHint permission
 * arrays.
 */
package cn.galrovex.basic.permission;

/**
 * 权限申请结果回调
 */
public interface GalroVexPermissionListener {
    void requestSuccess();

    void requestFail(String[] success, String[] reject, String[] notHint);
}
