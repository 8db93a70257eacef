/*
 * Posts one local file to upload_file.php as the file field and returns the server's file id
 * through the one-argument onSuccess.
 */
package com.melvavan.shee.models.protocols;

import com.melvavan.shee.utils.DLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFileTask extends ProtocolTask {

    public void execute(String filePath, ResponseHandler responseHandler) {
        super.responseHandler = responseHandler;

        Map<String, String> requestParams = new HashMap<String, String>();
        Map<String, Object> contentParams = new HashMap<String, Object>();
        File file = new File(filePath);
        if (file.exists()) {
            contentParams.put("file", file);
            httpPost("upload_file.php", requestParams, contentParams);
        } else {
            DLog.error(this, "file_not_found: " + filePath);
            // A missing file fails synchronously, before execute returns, without any network
            // request.
            responseHandler.onFailure();
        }
    }

    @Override
    void handleJsonResult(JSONObject jsonObject) throws JSONException {
        // This calls the empty no-argument onSuccess first; if fid is then missing, the
        // JSONException reaches the base callback, which calls onFailure.
        super.handleJsonResult(jsonObject);

        ((ResponseHandler)responseHandler).onSuccess(jsonObject.getString("fid"));
    }

    public static abstract class ResponseHandler implements ProtocolTask.ResponseHandler {
        @Override
        public void onSuccess() {}

        public abstract void onSuccess(String fileId);
    }
}
