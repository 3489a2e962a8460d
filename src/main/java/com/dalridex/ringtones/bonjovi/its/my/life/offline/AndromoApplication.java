/*
 * Keeps the running Application in a static field set in onCreate, so code without a Context can
 * reach app resources.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.app.Application;

public class AndromoApplication extends Application {

    private static AndromoApplication instance;

    public static AndromoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
