/*
 * Checks the crash path across a simulated restart. An uncaught exception in a thread is written
 * to the app log and marks an error. Re-running DLog's static set-up then stands in for a new
 * process, and the next first activity uploads the saved error log to a stub server, sends a
 * report and clears the error.
 */
package com.melvavan.shee;

import static org.junit.Assert.*;

import com.melvavan.shee.controllers.BaseActivity;
import com.melvavan.shee.controllers.MainActivity;
import com.melvavan.shee.stubserver.StubServer;
import com.melvavan.shee.utils.DLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** Job 12: a crash is logged through CrashHandler and reported by the next run's first activity. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
	private StubServer server;

	@After
	public void stopServer() {
		if (server != null) server.stop();
	}

	/** What a new process does first: DLog's class set-up runs again, in a fresh copy of the class. */
	static void restartDLog() throws Exception {
		// The bytecode is read from the current class's own loader, so the fresh copy is
		// identical.
		final ClassLoader app = DLog.class.getClassLoader();
		final byte[] bytes = app.getResourceAsStream(DLog.class.getName().replace('.', '/') + ".class").readAllBytes();
		// This child loader defines only DLog itself and delegates every other class to the app
		// loader. The new copy's static initializer therefore runs again against the shared state
		// of everything else.
		ClassLoader fresh = new ClassLoader(app) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.equals(DLog.class.getName())) return super.loadClass(name, resolve);
				Class<?> loaded = findLoadedClass(name);
				return loaded != null ? loaded : defineClass(name, bytes, 0, bytes.length);
			}
		};
		// initialize is true, so the static set-up runs now, not at some later use.
		Class.forName(DLog.class.getName(), true, fresh);
	}

	@Test
	public void crashLogIsUploadedAndReportedOnTheNextRun() throws Exception {
		// Marking the main tip as seen keeps its dialog from appearing while MainActivity is set
		// up.
		SheeApplication.getSharePreferences().edit().putBoolean(SheeApplication.SHARED_PREF_KEY_MAIN_TIP, true).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		Thread crashing = new Thread(() -> { throw new IllegalStateException("wardrobe fell over"); });
		crashing.start();
		// join waits until the uncaught handler has finished writing before the log is read.
		crashing.join();
		File errorLog = new File(DLog.getErrorLogFilePath());
		File log = new File(errorLog.getParentFile(), "shee.log");
		assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("wardrobe fell over"));
		assertTrue(DLog.hasError());

		restartDLog();
		// The bytes are captured after the restart, because the fresh set-up may rewrite the error
		// log; the upload is compared against this copy.
		final byte[] saved = Files.readAllBytes(errorLog.toPath());
		assertTrue(new String(saved, "UTF-8").contains("IllegalStateException: wardrobe fell over"));
		server = StubServer.start(80);
		// Clearing it makes the next MainActivity count as the run's first activity, which is
		// where reporting happens.
		BaseActivity.currentActivity = null;
		Robolectric.buildActivity(MainActivity.class).setup();
		Ui.await(() -> server.getReports().size() == 1);
		Map<String, String> report = server.getReports().get(0);
		// The report's FID names the uploaded file, and its bytes must equal the saved log
		// exactly.
		assertArrayEquals(saved, server.getUpload(report.get("FID")));
		assertEquals("1", report.get("CLIENT_PLATFORM"));
		assertFalse(errorLog.exists());
		assertFalse(DLog.hasError());
	}
}
