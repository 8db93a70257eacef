/*
 * Provides a process-wide uncaught-exception handler. Once installed with
 * setAsDefaultUncaughtExceptionHandler, it logs each crash's stack trace, writes an error marker
 * file and then passes the exception on to the handler that was the default before it.
 */
package com.melvavan.shee.models;

import com.melvavan.shee.SheeApplication;
import com.melvavan.shee.utils.DLog;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance = new CrashHandler();
    
    public static CrashHandler getInstance () {
        return instance;
    }

    private CrashHandler() {
        // The singleton is built at class load, before it can be installed. This captures the
        // earlier default, so delegating never loops back into this handler.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        ex.printStackTrace(printWriter);
        
        DLog.error(SheeApplication.getAppContext(), stringWriter.toString());
        
        DLog.createErrorMarkerFile();
        
        defaultHandler.uncaughtException(thread, ex);
    }

    public void setAsDefaultUncaughtExceptionHandler () {
        Thread.setDefaultUncaughtExceptionHandler(this);
    }
    
    
    private Thread.UncaughtExceptionHandler defaultHandler;
}
