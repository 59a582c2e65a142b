/*
 * Receives a request's response body, which EventService delivers on the main thread.
 */
package cn.galrovex.basic.callback;

/**
 * 网络请求回调，失败时str为null
 */
public interface HttpRespCallback {
    void handler(String str);
}
