/*
 * Receives the outcome of one identifier request; OaidSource calls it on that request's own worker
 * thread.
 */
package com.obbezo.devicehelper.cnoaid;

/**
 * 设备标识请求的结果回调，可能在工作线程上调用
 */
public interface IdCallback {
    void onSuccess(String id);

    void onError(Exception exception);
}
