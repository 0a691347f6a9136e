/*
 * Inherits all WeChat payment callback handling from AbsWXPayCallbackActivity, adding no behavior.
 */
package solvonia.app.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {

}
