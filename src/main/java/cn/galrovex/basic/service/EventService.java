/*
 * Sends JSON POST requests to the SDK server. One process-wide instance keeps the Context passed
 * to the first getInstance call, and later calls ignore their argument. GalroVexSDK.init makes
 * that first call with the application context, so callers passing null, such as JSONBuilder,
 * depend on init having run. send runs post on a new thread and hands the body, or null on
 * failure, to the callback through a Handler on the main looper.
 */
package cn.galrovex.basic.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.galrovex.basic.callback.HttpRespCallback;
import cn.galrovex.basic.utils.LogAgent;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * 与SDK服务器通信
 */
public class EventService {
    private static EventService instance;

    private Context context;
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Creates the instance only when none exists yet; if the first call passes null, the stored
     * context stays null.
     */
    public static EventService getInstance(Context context) {
        if (instance == null) {
            instance = new EventService(context);
        }
        return instance;
    }

    private EventService(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    //在子线程POST参数，在主线程回调返回内容
    public void send(final JSONObject param, final String host, final String path, final HttpRespCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = post(host + path, param.toString());
                // Posting to the main looper lets the callback touch UI, and it must handle a null
                // result.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.handler(result);
                    }
                });
            }
        }).start();
    }

    /**
     * Returns the whole body, "" for an empty 200 response, or null for any non-200 status or
     * exception, which is logged first.
     */
    private static String post(String url, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(30_000);
            connection.setReadTimeout(30_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            connection.getOutputStream().write(body.getBytes("UTF-8"));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogAgent.error("请求失败，状态码：" + connection.getResponseCode());
                return null;
            }
            // The \A delimiter matches only the start of input, so next() returns the entire
            // stream as one token.
            Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } catch (Exception e) {
            LogAgent.error("请求出错：" + e.getMessage());
            return null;
        }
    }
}
