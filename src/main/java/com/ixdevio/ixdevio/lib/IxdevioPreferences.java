/*
 * Holds one lazily created instance, made on the first getInstance call and returned unchanged on
 * later calls.
 */
package com.ixdevio.ixdevio.lib;

/**
 * Wrapper for ixdevio preferences
 */
public final class IxdevioPreferences {

    private static IxdevioPreferences _prefs;

    private IxdevioPreferences(){

    }

    public static IxdevioPreferences getInstance(){
        if (_prefs == null){
            _prefs = new IxdevioPreferences();
        }
        return _prefs;
    }
}
