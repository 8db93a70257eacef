/*
 * Reports a stored crash log to crash_report.php by its file id, with a fixed platform value, and
 * only logs whether the report went through.
 */
package com.melvavan.shee.models.protocols;

import com.melvavan.shee.utils.DLog;

import java.util.HashMap;
import java.util.Map;

public class SendCrashInfoTask extends ProtocolTask {

    public void execute(String logFid) {
        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("FID", logFid);
        // "1" is the platform value this request sends for Android.
        final String CLIENT_ANDROID = "1";
        requestParams.put("CLIENT_PLATFORM", CLIENT_ANDROID);

        super.responseHandler = new ResponseHandler() {
            @Override
            public void onFailure() {
                DLog.info(this, "Send log fail.");
            }

            @Override
            public void onSuccess() {
                DLog.info(this, "Send log succeed.");
            }
        };
        httpGet("crash_report.php", requestParams);
    }
}
