package com.chinaums.pppay;

/**
 * 由付款码页面打开的页面，其内容不在本插件内
 */
public class ActivityPayCodeRiskVerifySmsCode extends BasicActivity {
}
