/*
 * Uploads a crash log file, then reports it by the returned file id. The local log is deleted
 * after either outcome, so a failed upload is not retried.
 */
package com.melvavan.shee.models.protocols;

import com.melvavan.shee.utils.DLog;

import java.io.File;

public class UploadCrashLogTask {

    public void execute(String filePath) {
        final File errorLog = new File(filePath);
        if (errorLog.exists()) {
            new UploadFileTask().execute(filePath, new UploadFileTask.ResponseHandler() {
                @Override
                public void onSuccess(String fid) {
                    new SendCrashInfoTask().execute(fid);
                    // The report needs only the id, so the file is deleted right after
                    // SendCrashInfoTask has started.
                    errorLog.delete();
                }

                @Override
                public void onFailure() {
                    errorLog.delete();
                }
            });
        } else {
            DLog.error(this, "Log File " + filePath + " does not exist.");
        }
    }

}
