/*
 * Base activity that keeps the last created or started activity in a static field. On the first
 * creation in a process, while that field is still null, it uploads a pending crash log and asks
 * the server for version info. If the installed versionName is strictly older, a dialog offers the
 * update. Confirming starts a download shown as notification id 1, whose progress bar the
 * callbacks update. A finished download is installed only after its package name and signatures
 * match the installed app: a tap-to-install notification and an install dialog are then shown.
 * Otherwise a failure toast is shown and the notification is cancelled.
 */
package com.melvavan.shee.controllers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.melvavan.shee.R;
import com.melvavan.shee.SheeApplication;
import com.melvavan.shee.models.protocols.DownLoadNewVersionTask;
import com.melvavan.shee.models.protocols.GetUpdateVersionInfoTask;
import com.melvavan.shee.models.protocols.UploadCrashLogTask;
import com.melvavan.shee.utils.DLog;
import com.melvavan.shee.views.AlertUpdateInfoDialog;
import com.melvavan.shee.views.DToast;
import com.melvavan.shee.views.PopupButtonsDialog;

import java.io.File;
import java.util.Arrays;

@SuppressLint("Registered")
public class BaseActivity extends Activity {
	/**
	 * Static and set in both onStart and onCreate, and never cleared here. Download callbacks show
	 * their toasts and dialogs on whichever activity it points to when they fire.
	 */
	public static BaseActivity currentActivity;
	
	@Override
	protected void onStart() {
		super.onStart();
		
		currentActivity = this;
		DLog.info(this, "Test life: On start");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		DLog.info(this, "Test life: On stop");
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DLog.info(this, "Test life: On create");
        // Nothing in this class sets currentActivity back to null, so the crash-log upload and the
        // version check run only once per process.
        if (BaseActivity.currentActivity == null) {
        	// check if there is any crash logs to report
        	if (DLog.hasError()) {
        		DLog.removeErrorMarkerFile();
        		new UploadCrashLogTask().execute(DLog.getErrorLogFilePath());
        	}
        	checkVersionUpdate();
        }
        currentActivity = this;
    }
    
    private void checkVersionUpdate() {
        // The handler runs when the task completes. onFailure is empty, so a failed check shows
        // the user nothing.
        new GetUpdateVersionInfoTask().execute(new GetUpdateVersionInfoTask.ResponseHandler() {
            @Override
            public void onSuccess(final GetUpdateVersionInfoTask.UpdateVersionInfo info) {
                if (info != null) {
                    PackageInfo pInfo;
                    try {
                        // If the app's own package info cannot be read, the update check ends
                        // silently.
                        pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        return;
                    }
                    
                    GetUpdateVersionInfoTask.Version currentVersion = new GetUpdateVersionInfoTask.Version(pInfo.versionName);
                    // Only a strictly older installed version opens the dialog; an equal or newer
                    // one is ignored.
                    if (currentVersion.compareTo(info.getLastVersion()) < 0) {
                    	// make sure current version is older than the new version info;
                    	DLog.info(currentActivity, "Catch new version " + info.getLastVersion());
                        // The forced decision is taken by UpdateVersionInfo from the installed
                        // version.
                        boolean isForced = info.isForced(currentVersion);
                        showUpdateInfoDialog(info, isForced);
                    }
                }
            }

            @Override
            public void onFailure() {
            	//do nothing
            }
        });
    }
    
    private void showUpdateInfoDialog(final GetUpdateVersionInfoTask.UpdateVersionInfo info, boolean isForced) {
        AlertUpdateInfoDialog alertDialog = new AlertUpdateInfoDialog(this);
    	if (isForced) {
    		// setForced
    		alertDialog.setCancelable(false);
    	}
        alertDialog.setTitle(info.upgradeTitle);
        alertDialog.setText(info.upgradeDesc);
        alertDialog.setOnDoneListener(new AlertUpdateInfoDialog.OnDoneListener() {
			@Override
			public void onDone() {
				showNotificationAndStartDownload(info.url);
			}
		});
        alertDialog.show();
    }
    
    /**
     * One builder is reused across all callbacks, so the ticker, title and icons set here stay on
     * the progress and completion notifications. The bar starts determinate at 0 of 100.
     */
    private void showNotificationAndStartDownload(String url) {
        final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(SheeApplication.getAppContext());
        builder.setTicker(getString(R.string.upgrade_notify_ticker));
        builder.setContentTitle(getString(R.string.upgrade_notify_title));
        builder.setContentText(getString(R.string.upgrade_notify_text));
        builder.setSmallIcon(R.drawable.ic_small_logo);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_small_logo));
        builder.setProgress(100, 0, false);
        // Id 1 is shared by the progress updates, the completion, the cancel calls and the
        // notificationId passed to askInstallApk.
        nm.notify(1, builder.build());
        new DownLoadNewVersionTask().execute(currentActivity, url, new DownLoadNewVersionTask.ResponseHandler() {
            @Override
            public void onFinishWithResult(
            		DownLoadNewVersionTask.ResponseHandler.RESULT result, final File file) {
                // An APK that fails the package or signature check is handled exactly like a
                // failed download.
                if (result == DownLoadNewVersionTask.ResponseHandler.RESULT.FAIL
                        || !isSignedAsThisApp(file)) {
                	DToast.showToast(currentActivity, R.string.upgrade_failed, Toast.LENGTH_LONG);
                    nm.cancel(1);
                } else {
                    // setProgress(0, 0, false) removes the progress bar from the finished
                    // notification.
                    builder.setProgress(0, 0, false);
                    builder.setTicker(getString(R.string.download_done_notify_ticker));
                    builder.setContentText(getString(R.string.download_done_notify_text));
                    Notification notification = builder.build();
                    // Auto-cancel clears the notification when tapped; tapping launches the
                    // installer through the content intent set below.
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    Intent intent = createIntentForInstall(file);
                    PendingIntent contentIntent = PendingIntent.getActivity(SheeApplication.getAppContext(),
                    		0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notification.contentIntent = contentIntent;
                    nm.notify(1, notification);
                    
                    // Also prompts in the current activity right away, so the user can install
                    // from either the dialog or the notification.
                    askInstallApk(file, 1);
                }
            }

            @Override
            public void onProgress(int progress) {
                // progress must be on the 0..100 scale, because the maximum is set to 100.
                builder.setProgress(100, progress, false);
                nm.notify(1, builder.build());
            }

        });
        // Shown as soon as the task is started, before any download result arrives.
        DToast.showToast(currentActivity, R.string.upgrade_start, Toast.LENGTH_SHORT);
    }
    
    /**
     * The done button starts the installer and cancels the given notification. Dismissing leaves
     * the notification in place, so the user can still install from it later.
     */
    private void askInstallApk(final File file, final int notificationId) {
		final PopupButtonsDialog dialog = new PopupButtonsDialog(currentActivity);
		dialog.setDescText(R.string.download_done_dialog_text);
		dialog.setDoneButton(R.string.download_done_install, new PopupButtonsDialog.OnDoneListener() {
			@Override
			public void onDone() {
                Intent intent = createIntentForInstall(file);
                currentActivity.startActivity(intent);
                
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(notificationId);
			}
			
			@Override
			public void onDismiss() {
				// Do nothing
			}
		});
		dialog.show();
    }
    
    /**
     * Returns true only for a parseable archive whose package name equals this app's and whose
     * signatures equal the installed ones. A null file, an unreadable archive, a different package
     * or an empty signature array each give false.
     */
    private boolean isSignedAsThisApp(final File file) {
        if (file == null) {
            return false;
        }
        PackageManager pm = getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || !getPackageName().equals(archiveInfo.packageName)
                || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares element by element, so the count and order of signatures must
            // match as well as their contents.
            return Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    
    private Intent createIntentForInstall(final File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the same intent start from the application-context PendingIntent as well
        // as from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        return intent;
    }
}
