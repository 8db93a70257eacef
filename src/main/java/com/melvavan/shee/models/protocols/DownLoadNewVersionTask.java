/*
 * Downloads a new app package through DownloadTask and reports percent progress by handing AQuery
 * a ProgressBar subclass whose setProgress adds up the received chunks. On success the downloaded
 * file is copied into a temporary .apk on external storage and passed with SUCCEED to
 * onFinishWithResult. Any failure reports FAIL with a null file.
 */
package com.melvavan.shee.models.protocols;

import android.content.Context;
import android.widget.ProgressBar;

import com.melvavan.shee.models.PathManager;
import com.melvavan.shee.utils.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DownLoadNewVersionTask extends DownloadTask {

  /**
   * Used only as a progress sink: setProgress adds to a running total and forwards a percent to
   * the handler.
   */
  private class MyProgressBar extends ProgressBar {

    private long lastUpdateTime = 0;
    private int totalProgress = 0;

    public MyProgressBar(Context context) {
      super(context);
    }

    @Override
    synchronized public void setProgress(int progress) {
      // the bar is indeterminate, so incrementProgressBy hands over each chunk, not a running total
      totalProgress += progress;
      long time = System.currentTimeMillis();
      // Reports at most once every 500 ms; for example, with getMax() at 2,000,000 and 500,000
      // received so far, onProgress gets 25. The 100L keeps the multiplication in long so large
      // totals do not overflow int.
      if (time - lastUpdateTime > 500) {
        lastUpdateTime = time;

        int percent = (int) (totalProgress * 100L / getMax());
        ((ResponseHandler) responseHandler).onProgress(percent);
      }
      super.setProgress(progress);
    }
  }

  /**
   * responseHandler must be set before the request starts, because both the progress bar and the
   * shared callback read it.
   */
  public void execute(Context context, String url, final ResponseHandler responseHandler) {
    super.responseHandler = responseHandler;

    Map<String, String> requestParams = new HashMap<String, String>();
    MyProgressBar progressBar = new MyProgressBar(context);
    httpGetWithUrl(url, requestParams, false, progressBar);
  }

  public static abstract class ResponseHandler implements DownloadTask.ResponseHandler {

    public enum RESULT {
      SUCCEED, FAIL
    }

    @Override
    public void onSuccess(File file) {
      File apkFile = PathManager.getInstance().createTempFileExternalStorage("Shee", ".apk");
      FileUtils.copy(file, apkFile);

      onFinishWithResult(RESULT.SUCCEED, apkFile);
    }

    @Override
    public void onFailure() {
      onFinishWithResult(RESULT.FAIL, null);
    }

    public abstract void onFinishWithResult(ResponseHandler.RESULT result, File apkFile);

    public abstract void onProgress(int percent);
  }
}
