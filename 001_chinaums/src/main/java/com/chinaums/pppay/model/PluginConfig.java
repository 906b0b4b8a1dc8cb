/*
 * Per-session switches parsed from the pay-session response and kept in
 * BasicActivity.pluginConfig.
 */
package com.chinaums.pppay.model;

import java.io.Serializable;

/**
 * 插件配置，"0" 关闭，"1" 开启
 */
public class PluginConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    public String settingBtn;
    public String changeMedium;
    public String bindCard;
    public String unBindCard;
}
