package com.chinaums.pppay;

/**
 * 由付款码页面打开的页面；其内容不在本插件中，这里是空的占位页面
 */
public class ActivityPayCodeRiskVerifySmsCode extends BasicActivity {
}
