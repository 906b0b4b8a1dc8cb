/*
 * Reads backend settings from JVM system properties on each call, so a changed property applies to
 * the next request.
 */
package com.chinaums.pppay.app;

/**
 * 环境设置：后台地址取系统属性 pppay.backend.url（测试与启动时指向本机的后台替身），
 * pppay.backend.timeout 可改读超时（毫秒）
 */
public class EnvironmentConfig {
    public static final String BACKEND_URL_PROPERTY = "pppay.backend.url";
    public static final String READ_TIMEOUT_PROPERTY = "pppay.backend.timeout";
    private static final String DEFAULT_BACKEND_URL = "http://127.0.0.1:8990/pppay";
    /** 与 AndroidManifest.xml 的 versionName 一致 */
    private static final String VERSION_NAME = "1.0.0";

    public static String getBackendUrl() {
        return System.getProperty(BACKEND_URL_PROPERTY, DEFAULT_BACKEND_URL);
    }

    public static int getReadTimeout(int defaultMillis) {
        // Integer.getInteger falls back to defaultMillis when the property is absent or not a
        // valid integer, for example SLOW's 30000.
        return Integer.getInteger(READ_TIMEOUT_PROPERTY, defaultMillis);
    }

    public static String getVersionName() {
        return VERSION_NAME;
    }
}
