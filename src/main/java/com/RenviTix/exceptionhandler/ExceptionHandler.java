package com.renvitix.exceptionhandler;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExceptionHandler {
    String name = "";
    Thread.UncaughtExceptionHandler thisUncaughtExceptionHandler = null;
    LogUploader logUploader = null;
    public ExceptionHandler(String theName, Context appContext) {
        this.name = theName;
        this.logUploader = new LogUploader(appContext);

        //获得系统默认的 未捕获异常处理器
        final Thread.UncaughtExceptionHandler thisSystemDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Builds one block per uncaught exception: a start marker with local time, the full stack
        // trace text, then an end marker. The block is queued for upload rather than sent on the
        // crashing thread, and the exception then goes on to the default handler fetched above.
        thisUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler(){
            public void uncaughtException(Thread t, Throwable e) {
                String localDate = null;
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                localDate = df.format(new Date());
                Log.d("[ExceptionHandler]", name + " post logs =========== localDate: " + localDate);

                List<String> logList = new ArrayList<>();
                String splitLine = " =========== localDateTime: ";
                logList.add(name + " start" + splitLine + localDate);
                // printStackTrace into a StringWriter keeps the cause chain as plain text.
                StringWriter stackTraceWriter = new StringWriter();
                e.printStackTrace(new PrintWriter(stackTraceWriter));
                logList.add(stackTraceWriter.toString());
                logList.add(name + " end ===========");

                // 远程上报
                logUploader.postLogTextToServer(logList);

                if (thisSystemDefaultExceptionHandler != null) {
                    thisSystemDefaultExceptionHandler.uncaughtException(t, e);
                }
            }
        };
        // This becomes the process-wide default; another ExceptionHandler constructed later takes its
        // place and passes each exception on to this one.
        Thread.setDefaultUncaughtExceptionHandler(thisUncaughtExceptionHandler);
    }

}
