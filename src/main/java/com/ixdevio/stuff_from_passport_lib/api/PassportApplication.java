/*
 * Keeps the running Application in a static field set in onCreate, so code without a Context can
 * reach one; it is null before then.
 */
package com.ixdevio.stuff_from_passport_lib.api;

import android.app.Application;

public class PassportApplication extends Application {

    private static PassportApplication instance;

    public static PassportApplication getContext(){
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
