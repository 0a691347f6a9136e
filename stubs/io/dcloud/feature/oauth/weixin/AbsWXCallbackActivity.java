/*
 * Plain stand-in for the WeChat sign-in service's callback activity: WeChat sign-in is not here,
 * so it takes the callback intent, gives no login (RESULT_CANCELED) and closes.
 */
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
