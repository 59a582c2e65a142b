/*
 * Checks with the server for an app update and shows the update screen when one is offered.
 * checkUpdate posts the basic parameters to the "sdk/update" endpoint; the callback parses the
 * JSON reply into an UpdateInfo and continues only when its update flag is true. The private
 * overload then also requires a non-empty market address before it launches UpdateActivity, using
 * the context held by GalroVexDownloadUtil. That context must be set beforehand, which
 * GalroVexUpdateService does before calling in. Failures while sending or parsing are logged and
 * end the check without any screen.
 */
package cn.galrovex.update;

import android.content.Context;

import cn.galrovex.basic.GalroVexConstants;
import cn.galrovex.basic.callback.HttpRespCallback;
import cn.galrovex.basic.service.EventService;
import cn.galrovex.basic.utils.JSONBuilder;
import cn.galrovex.basic.utils.LogAgent;
import cn.galrovex.basic.utils.StringUtil;
import cn.galrovex.update.activity.UpdateActivity;
import cn.galrovex.update.model.UpdateInfo;
import cn.galrovex.update.utils.GalroVexDownloadUtil;

import org.json.JSONObject;

/**
 * 更新工具
 */
public class GalroVexUpdateHelper {
    protected static void checkUpdate() {
        try {
            JSONObject param = JSONBuilder.buildBasicParam();
            EventService.getInstance(null).send(param, GalroVexConstants.HOST, "sdk/update", new HttpRespCallback() {
                @Override
                public void handler(String str) {
                    // An empty reply ends the check quietly.
                    if (StringUtil.isEmpty(str)) {
                        return;
                    }
                    try {
                        JSONObject json = new JSONObject(str);
                        UpdateInfo updateInfo = new UpdateInfo();
                        // getBoolean, getInt and getString throw when a key is missing or has the
                        // wrong type, so all five keys must be present even when update is false;
                        // otherwise the catch logs the error and nothing is shown.
                        updateInfo.setUpdate(json.getBoolean("update"));
                        updateInfo.setForce(json.getBoolean("force"));
                        updateInfo.setVersionCode(json.getInt("versionCode"));
                        updateInfo.setMarket(json.getString("market"));
                        updateInfo.setContent(json.getString("content"));
                        if (!updateInfo.isUpdate()) return;
                        checkUpdate(updateInfo);
                    } catch (Exception e) {
                        LogAgent.error(e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            LogAgent.error(e.getMessage());
        }
    }

    /**
     * The update screen opens only when the reply both offers an update and carries a non-empty
     * market address.
     */
    private static void checkUpdate(UpdateInfo updateInfo) {
        String marketUrl = updateInfo.getMarket();
        if (StringUtil.isEmpty(marketUrl)) return;
        Context context = GalroVexDownloadUtil.getInstance().getContext();
        UpdateActivity.launch(context, updateInfo);
    }
}
