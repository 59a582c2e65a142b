/*
 * Serializable bean for one update answer from the server. This lets UpdateActivity.launch put it
 * in an Intent extra and onCreate read it back with getSerializableExtra. The setters store values
 * as given, with no checks.
 */
package cn.galrovex.update.model;

import java.io.Serializable;

/**
 * 更新信息
 */
public class UpdateInfo implements Serializable {
    /**
     * Fields that are never set keep false, 0 or null.
     */
    private boolean update;
    private boolean force;
    private int versionCode;
    //格式：包名|APK下载地址
    private String market;
    private String content;

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getMarket() {
        return market;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
