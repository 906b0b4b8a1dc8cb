/*
 * Names the two backend environments the plugin can run against.
 */
package com.chinaums.pppay;

/**
 * 插件运行的后台环境
 */
public class AppEnvironment {
    public enum Env {
        /** 生产环境 */
        CURRENT,
        /** 测试环境 */
        TEST
    }
}
