/*
 * Answers the base application's configuration queries: the main server address, the private id
 * server address, and whether a login settings widget is shown, which here is never.
 */
package com.solrarex.solrarex_production;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixdevio.applications.BaseApplication;

public class ProductionApplication extends BaseApplication {
    @Override
    public String getServerString() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A value saved under this preference key overrides the packaged server URL; the resource
        // string is returned only when the key has no stored value.
        String urlString =
        sharedPrefs.getString(
            "com.solrarex.server",
            getResources().getString(R.string.solrarex_server_url) );

        return  urlString;
    }

    @Override
    public String getPrivateIdServerString() {
        return getResources().getString(R.string.private_id_server_url);
    }

    @Override
    public boolean hasLoginSettingsWidget() {
        return false;
    }
}
