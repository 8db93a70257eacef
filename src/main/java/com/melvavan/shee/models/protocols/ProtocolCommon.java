/*
 * Holds what every server request shares: the server's base URL, the app's version name from the
 * package manager, and a helper that appends URL-encoded query parameters. The instance is created
 * lazily, on first use, and it reads the application context held by SheeApplication. That context
 * therefore has to be set before the first getInstance call.
 */
package com.melvavan.shee.models.protocols;

import android.content.Context;
import android.content.pm.PackageManager;

import com.melvavan.shee.SheeApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class ProtocolCommon {
	/**
	 * Built when this class is first used, by the first request, which runs after
	 * SheeApplication.onCreate has set SERVER_NAME. Commands are appended directly, e.g.
	 * BASE_URL + "get_weather.php".
	 */
	public static final String BASE_URL = "http://" + SheeApplication.SERVER_NAME + "/";

	private static ProtocolCommon instance;

	/**
	 * This is synchronized so that two threads asking at once still get a single instance.
	 */
	public static synchronized ProtocolCommon getInstance() {
		if (instance == null) {
			instance = new ProtocolCommon();
		}
		return instance;
	}

	/**
	 * Read once in the constructor; it keeps its initial value when the package lookup fails.
	 */
	public final String versionName;

	private ProtocolCommon() {
		Context context = SheeApplication.getAppContext();
		String name = "";
		try {
			name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		versionName = name;
	}

	/**
	 * Appends the parameters as a query string with UTF-8 URL-encoded values, after "?" or, if the
	 * url already has a query, after "&".
	 */
	public static String getUrlWithQueryString(String url, Map<String, String> params) {
		StringBuilder builder = new StringBuilder(url);
		char separator = url.contains("?") ? '&' : '?';
		for (Map.Entry<String, String> entry : params.entrySet()) {
			builder.append(separator).append(entry.getKey()).append('=');
			try {
				builder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always available on Java, so this throw never happens in practice; it
				// turns the checked exception into an unchecked one.
				throw new IllegalStateException(e);
			}
			separator = '&';
		}
		return builder.toString();
	}
}
