/*
 * Inherits all WeChat login callback handling from AbsWXCallbackActivity, adding no behavior.
 */
package solvonia.app.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
