/*
 * Holds one flag, whether every requested permission must be granted, and writes it to a Parcel
 * and reads it back as a single byte.
 */
package cn.galrovex.basic.permission;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 权限申请配置
 */
public class GalroVexPermissionConfig implements Parcelable {
    //是否必须授予全部权限
    private boolean forceAllPermissionsGranted;

    public GalroVexPermissionConfig(boolean forceAllPermissionsGranted) {
        this.forceAllPermissionsGranted = forceAllPermissionsGranted;
    }

    public boolean isForceAllPermissionsGranted() {
        return forceAllPermissionsGranted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes 1 for true and 0 for false. createFromParcel reads exactly this one byte back, so
        // both sides must keep the same width and order.
        dest.writeByte((byte) (forceAllPermissionsGranted ? 1 : 0));
    }

    public static final Creator<GalroVexPermissionConfig> CREATOR = new Creator<GalroVexPermissionConfig>() {
        @Override
        public GalroVexPermissionConfig createFromParcel(Parcel in) {
            // Any nonzero byte reads back as true.
            return new GalroVexPermissionConfig(in.readByte() != 0);
        }

        @Override
        public GalroVexPermissionConfig[] newArray(int size) {
            return new GalroVexPermissionConfig[size];
        }
    };
}
