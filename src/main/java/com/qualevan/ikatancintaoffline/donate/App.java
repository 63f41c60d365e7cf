package com.qualevan.ikatancintaoffline.donate;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for code that has none at hand (NetworkUtil).
 */
public class App extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
