package com.melvavan.shee.models.protocols;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.androidquery.util.Progress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Issue 7 item 2: AQuery's Progress calls incrementProgressBy on the download's bar; a plain
 * ProgressBar is indeterminate, keeps no progress, so each call hands over one chunk, not a total.
 */
@RunWith(RobolectricTestRunner.class)
public class DownLoadNewVersionTaskTest {
	@Test
	public void thousandBytesInHundredByteChunksReportTenPercentSteps() throws Exception {
		final List<Integer> percents = new ArrayList<Integer>();
		DownLoadNewVersionTask task = new DownLoadNewVersionTask();
		task.responseHandler = new DownLoadNewVersionTask.ResponseHandler() {
			@Override
			public void onFinishWithResult(RESULT result, File apkFile) {}

			@Override
			public void onProgress(int percent) {
				percents.add(percent);
			}
		};
		// the bar that execute() hands to AQuery, driven by AQuery's own Progress as a download does
		Constructor<?> bar = Class.forName(DownLoadNewVersionTask.class.getName() + "$MyProgressBar")
				.getDeclaredConstructor(DownLoadNewVersionTask.class, Context.class);
		bar.setAccessible(true);
		Progress progress = new Progress(bar.newInstance(task, RuntimeEnvironment.getApplication()));
		progress.setBytes(1000);
		for (int i = 0; i < 10; i++) {
			Thread.sleep(501); // past the bar's 500 ms (wall clock) between reports
			progress.increment(100);
		}
		assertEquals(Arrays.asList(0, 0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100), percents);
	}
}
