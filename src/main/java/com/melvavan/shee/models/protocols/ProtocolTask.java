/*
 * Base for JSON requests to ProtocolCommon.BASE_URL through AQuery: a subclass sets
 * responseHandler, starts httpGet or httpPost, and overrides handleJsonResult or
 * handleErrorResult. The shared callback reads the integer result field. A value above zero goes
 * to handleJsonResult and zero or below goes to handleErrorResult. A missing field, a JSON error
 * or a null response ends in onFailure.
 */
package com.melvavan.shee.models.protocols;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melvavan.shee.SheeApplication;
import com.melvavan.shee.utils.DLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ProtocolTask {

    protected ResponseHandler responseHandler;

    /**
     * Only suppresses callback handling; a cancelled request still completes, and the next httpGet
     * or httpPost clears the flag.
     */
    private boolean canceled = false;

    public interface ResponseHandler {
        void onSuccess();

        void onFailure();
    }

    private AjaxCallback<JSONObject> ajaxCallback = new AjaxCallback<JSONObject>() {

        @Override
        public void callback(String url, JSONObject jsonObject, AjaxStatus status) {
            if (jsonObject != null) {
                DLog.info(ProtocolTask.this, jsonObject.toString());

                if (!canceled) {
                    try {
                        int result = jsonObject.getInt("result");
                        if (result > 0) {
                            // A JSONException thrown by a subclass's handleJsonResult is also
                            // caught below and becomes onFailure.
                            handleJsonResult(jsonObject);
                        } else {
                            handleErrorResult(jsonObject);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        responseHandler.onFailure();
                    }
                }
            } else {
                DLog.error(ProtocolTask.this, status.getCode() + ":" + status.getError());
                if (!canceled) {
                    responseHandler.onFailure();
                }
            }
        }
    };

    void handleErrorResult(JSONObject jsonObject) {
        responseHandler.onFailure();
    }

    void handleJsonResult(JSONObject jsonObject) throws JSONException {
        responseHandler.onSuccess();
    }

    /**
     * Adds CLIENT_VERSION to the caller's map and sends every entry as a query parameter on
     * BASE_URL plus command.
     */
    void httpGet(String command, Map<String, String> params) {
        params.put("CLIENT_VERSION", "android_" + ProtocolCommon.getInstance().versionName);
        AQuery aQuery = new AQuery(SheeApplication.getAppContext());

        String queryUrl = ProtocolCommon.getUrlWithQueryString(ProtocolCommon.BASE_URL + command, params);

        canceled = false;
        DLog.info(ProtocolTask.this, queryUrl);
        aQuery.ajax(queryUrl, JSONObject.class, ajaxCallback);
     }

    /**
     * requestParams go into the query string, while contentParams form the POST body, so a File
     * value there is sent as file content.
     */
    void httpPost(String command, Map<String, String> requestParams, Map<String, Object> contentParams) {
        requestParams.put("CLIENT_VERSION", "android_" + ProtocolCommon.getInstance().versionName);
        AQuery aQuery = new AQuery(SheeApplication.getAppContext());

        String queryUrl = ProtocolCommon.getUrlWithQueryString(ProtocolCommon.BASE_URL + command, requestParams);

        canceled = false;
        DLog.info(ProtocolTask.this, queryUrl);
        aQuery.ajax(queryUrl, contentParams, JSONObject.class, ajaxCallback);
    }

    public void cancel() {
        canceled = true;
    }
}
