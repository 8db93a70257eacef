/*
 * Base for tasks that fetch a URL into a File with AQuery and pass the outcome to a
 * ResponseHandler, which the subclass sets before the request. One callback object per task
 * instance serves every request. The canceled flag only stops that callback from notifying the
 * handler; the transfer itself keeps running.
 */
package com.melvavan.shee.models.protocols;

import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melvavan.shee.SheeApplication;
import com.melvavan.shee.utils.DLog;

import java.io.File;
import java.util.Map;

public class DownloadTask {

  /**
   * One day in milliseconds (86,400,000), passed to AQuery as the cache age when useCache is true.
   */
  private static final int EXPIRED_TIME = 24 * 60 * 60 * 1000;

  protected ResponseHandler responseHandler;

  private boolean canceled = false;

  public interface ResponseHandler {
    void onSuccess(File file);

    void onFailure();
  }

  private AjaxCallback<File> ajaxCallback = new AjaxCallback<File>() {

    @Override
    public void callback(String url, File file, AjaxStatus status) {
      if (file != null) {
        DLog.info(DownloadTask.this, file.getName());
        if (!canceled) {
          responseHandler.onSuccess(file);
        }
      } else {
        DLog.error(DownloadTask.this, status.getCode() + ":" + status.getError());
        if (!canceled) {
          responseHandler.onFailure();
        }
      }
    }
  };

  public void httpGetWithUrl(String url, Map<String, String> params, boolean useCache) {
    httpGetWithUrl(url, params, useCache, null);
  }

  public void httpGetWithUrl(String url, Map<String, String> params, boolean useCache,
                             View progressView) {
    // The caller's map is modified, so every request carries the client version.
    params.put("CLIENT_VERSION", "android_" + ProtocolCommon.getInstance().versionName);
    AQuery aQuery = new AQuery(SheeApplication.getAppContext());

    // Cleared on each request, so calling cancel() and then reusing the task lets the new request
    // notify the handler again.
    canceled = false;

    String queryUrl = ProtocolCommon.getUrlWithQueryString(url, params);
    DLog.info(this, queryUrl);

    if (progressView != null) {
      aQuery = aQuery.progress(progressView);
    }
    if (useCache) {
      aQuery.ajax(queryUrl, File.class, EXPIRED_TIME, ajaxCallback);
    } else {
      aQuery.ajax(queryUrl, File.class, ajaxCallback);
    }
  }

  public void cancel() {
    canceled = true;
  }
}
