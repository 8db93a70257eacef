package com.melvavan.shee;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.melvavan.shee.controllers.BaseActivity;
import com.melvavan.shee.controllers.MainActivity;
import com.melvavan.shee.controllers.MatchingActivity;
import com.melvavan.shee.models.MatchingInfoManager;
import com.melvavan.shee.models.protocols.GetWeatherTask;
import com.melvavan.shee.stubserver.StubServer;
import com.melvavan.shee.views.AlertUpdateInfoDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Weather (MatchingActivity) and job 11, the update check, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	private StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(80);
		BaseActivity.currentActivity = null; // each test is the first activity of a run
		SheeApplication.getSharePreferences().edit().putBoolean(SheeApplication.SHARED_PREF_KEY_MAIN_TIP, true).commit();
	}

	@After
	public void stopServer() {
		if (server != null) server.stop();
	}

	/** Lets the network threads and the main looper run for a second, for checks that nothing came. */
	static void settle() throws Exception {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void matchingScreenShowsTheServersWeatherOnlyWhenItHasSome() throws Exception {
		server.stop();
		server = null;
		MatchingActivity down = Robolectric.buildActivity(MatchingActivity.class).setup().get();
		settle();
		assertEquals(View.GONE, down.findViewById(R.id.weather_group).getVisibility());

		server = StubServer.start(80);
		server.setWeather("101010100", null, null); // result 0: the home area is unknown
		MatchingActivity unknown = Robolectric.buildActivity(MatchingActivity.class).setup().get();
		settle();
		assertEquals(View.GONE, unknown.findViewById(R.id.weather_group).getVisibility());

		server.setWeather("101010100", "-3°C", "14");
		MatchingActivity activity = Robolectric.buildActivity(MatchingActivity.class).setup().get();
		final View group = activity.findViewById(R.id.weather_group);
		Ui.await(() -> group.getVisibility() == View.VISIBLE);
		assertEquals("-3°C", ((TextView) activity.findViewById(R.id.weather_text_view)).getText().toString());
		ImageView icon = (ImageView) activity.findViewById(R.id.weather_image_view);
		assertEquals(R.drawable.ic_weather_snow, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// two requests at once: each caller has the cached weather at once, the later one the first answer
		// too; the other answer finds no caller and raises nothing (AQuery reports what its callbacks throw)
		final List<Throwable> reported = new ArrayList<Throwable>();
		AQUtility.setExceptionHandler((thread, e) -> reported.add(e));
		final List<String> answers = new ArrayList<String>();
		GetWeatherTask.ResponseHandler handler = new GetWeatherTask.ResponseHandler() {
			public void onSuccess(String temperature, String code) { answers.add(temperature); }
			public void onFailure() { answers.add(null); }
		};
		MatchingInfoManager.getInstance().getWeather(handler);
		MatchingInfoManager.getInstance().getWeather(handler);
		settle();
		AQUtility.setExceptionHandler(null);
		assertEquals(Arrays.asList("-3°C", "-3°C", "-3°C"), answers);
		assertEquals(new ArrayList<Throwable>(), reported);
	}

	@Test
	public void newerForcedVersionShowsDialogDownloadsThenFailsSignatureCheck() throws Exception {
		server.setUpdate("1.0.1", false, "Autumn update", "Faster wardrobe", new byte[1000]);
		server.addVersion("1.0.2", true);
		Robolectric.buildActivity(MainActivity.class).setup();
		Ui.await(() -> ShadowDialog.getLatestDialog() instanceof AlertUpdateInfoDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Autumn update", ((TextView) dialog.findViewById(R.id.dialog_title_text_view)).getText().toString());
		assertEquals("Faster wardrobe", ((TextView) dialog.findViewById(R.id.dialog_desc_text_view)).getText().toString());
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals(View.GONE, dialog.findViewById(R.id.dialog_cancel_button).getVisibility());

		ShadowNotificationManager notifications = shadowOf((NotificationManager)
				RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
		final List<Integer> progress = new ArrayList<Integer>();
		dialog.findViewById(R.id.dialog_done_button).performClick();
		Ui.await(() -> {
			Notification n = notifications.getNotification(1);
			if (n != null) progress.add(n.extras.getInt(Notification.EXTRA_PROGRESS));
			return RuntimeEnvironment.getApplication().getString(R.string.upgrade_failed).equals(ShadowToast.getTextOfLatestToast());
		});
		assertEquals(0, (int) progress.get(0));
		assertNull(notifications.getNotification(1)); // the failed update removes its notification
	}

	@Test
	public void sameVersionBrokenVersionFileOrServerDownGiveNoUpdate() throws Exception {
		server.setUpdate("1.0.0", true, "Same", "as installed", new byte[10]);
		Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		assertNull(ShadowDialog.getLatestDialog());

		BaseActivity.currentActivity = null;
		server.setUpdate("1.0.1", true, "Broken \u0001 title", "not XML any parser takes", new byte[10]);
		Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		assertNull(ShadowDialog.getLatestDialog());

		BaseActivity.currentActivity = null;
		server.setUpdate("1.0.1", false, "Fine", "until the server goes", new byte[10]);
		Robolectric.buildActivity(MainActivity.class).setup();
		Ui.await(() -> ShadowDialog.getLatestDialog() instanceof AlertUpdateInfoDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).isCancelable());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_cancel_button).getVisibility());
		server.stop();
		server = null;
		dialog.findViewById(R.id.dialog_done_button).performClick();
		Ui.await(() -> RuntimeEnvironment.getApplication().getString(R.string.upgrade_failed).equals(ShadowToast.getTextOfLatestToast()));
	}
}
