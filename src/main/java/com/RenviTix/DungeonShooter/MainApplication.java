package com.RenviTix.DungeonShooter;

import android.app.Application;

import com.renvitix.exceptionhandler.ExceptionHandler;

/**
 * The app's start: catches and reports every uncaught exception from here on.
 */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        new ExceptionHandler(BuildConfig.APPLICATION_ID, getApplicationContext());
    }
}
