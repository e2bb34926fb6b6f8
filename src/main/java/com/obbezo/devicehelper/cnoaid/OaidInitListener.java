package com.obbezo.devicehelper.cnoaid;

/**
 * OAID初始化监听器：初始化的首次请求结束后在工作线程上调用
 */
public interface OaidInitListener {
    /**
     * @param oaid  取得的 OAID；失败时为空字符串
     * @param error 失败原因；成功时为 null
     */
    void onComplete(String oaid, Exception error);
}
