/*
 * Log4j-backed file logging with a crash marker file. The static block needs SheeApplication's
 * context and runs before the first call. When the marker exists, it keeps the previous session's
 * log as shee_error.log, then deletes the old log and configures a file appender. Callers create
 * and remove the marker through the static methods, and hasError reads it.
 */
package com.melvavan.shee.utils;

import com.melvavan.shee.SheeApplication;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DLog {

	private static final Logger log = Logger.getLogger(""); 
	private static File errorMarkerFile, errorLogFile;
	
	static {
		final LogConfigurator logConfigurator = new LogConfigurator();
		
		SheeApplication.getAppContext().getFilesDir();
		String fileName = SheeApplication.getAppContext().getFilesDir() + File.separator + "shee.log";
		String errorMarkerFilePath = SheeApplication.getAppContext().getFilesDir() + File.separator + "shee_error_marker";
		String errorLogFilePath = SheeApplication.getAppContext().getFilesDir() + File.separator + "shee_error.log";
		File logFile = new File(fileName);
		
		errorMarkerFile = new File(errorMarkerFilePath);
		errorLogFile = new File(errorLogFilePath);
		// The marker is not deleted here, so hasError still reports a marker left from the
		// previous run.
		if (logFile.exists()) {
			if (errorMarkerFile.exists()) {
				// 存在error标识文件, 说明上次可能因为异常退出, 保存crash日志
				FileUtils.copy(logFile, errorLogFile);
			}
			// 删除当前日志
			logFile.delete();
		}
		
		logConfigurator.setFileName(fileName);
        logConfigurator.setFilePattern("%d %-5p - %m%n");
        logConfigurator.setLogCatPattern("%-5p - %m%n");
        logConfigurator.setLevel("org.apache", Level.ERROR);
        logConfigurator.setUseLogCatAppender(false);
        logConfigurator.setUseFileAppender(true);
        // With the root at INFO, debug messages are dropped; org.apache loggers pass only errors.
        logConfigurator.setRootLevel(Level.INFO);
        logConfigurator.configure();
	}
	
	public static void error(Object from, Object message) {
		// from must be non-null, since its class prefixes the message.
		log.error(from.getClass() + ": " + message);
	}
	
	public static void info(Object from, Object message) {
		log.info(from.getClass() + ": " + message);
	}
	
	public static void operationRecord(Object from, Object message) {
		log.info("operation record " + from.getClass() + ": " + message);
	}
	
	public static void debug(Object from, Object message) {
		log.debug(from.getClass() + ": " + message);
	}
	
	public static boolean hasError() {
		return errorMarkerFile.exists();
	}
	
	public static void createErrorMarkerFile() {
		try {
			// If the marker already exists, createNewFile just returns false; IO failures are
			// ignored.
			errorMarkerFile.createNewFile();
		} catch (IOException e) {}
	}
	
	public static void removeErrorMarkerFile() {
		errorMarkerFile.delete();
	}
	
	public static String getErrorLogFilePath() {
		return errorLogFile.getAbsolutePath();
	}
}
