/*
 * Wraps the default shared preferences so callers read and write booleans by Android string
 * resource id instead of by raw key text. The SharedPreferences handle comes from the injected
 * factory on the first call to getSharedPreferences and is cached in a field, so every later read,
 * write and listener registration goes through that same instance.
 */
package com.solvilia.dpstips.native_.utils;

import android.content.SharedPreferences;

import com.solvilia.dpstips.native_.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreferencesService {
	private SharedPreferences _sharedPreferences = null;
	private SharedPreferencesFactory _sharedPreferencesFactory;
	
    @Inject
    public PreferencesService(SharedPreferencesFactory sharedPreferencesFactory) {
        _sharedPreferencesFactory = sharedPreferencesFactory;
    }

    public SharedPreferences getSharedPreferences(){
        if (_sharedPreferences == null){
            _sharedPreferences = _sharedPreferencesFactory.getDefaultSharedPreferencesFromPreferenceManager();
        }
        return _sharedPreferences;
    }

    public void setBoolean(int key, boolean value){
        // The int is a string resource id resolved through the application context, and the
        // resolved text is the real preference key.
        String strkey = MainApplication.getAppContext().getString(key);
        getSharedPreferences().edit().putBoolean(strkey, value).apply();
    }

    public Boolean getBoolean(int key){
        String strkey = MainApplication.getAppContext().getString(key);
        // Returns null rather than false when the key has never been stored, so callers can tell
        // "unset" apart from an explicit false.
        return getSharedPreferences().contains(strkey) ? getSharedPreferences().getBoolean(strkey, false) : null;
    }

    public boolean getBoolean(int key, boolean defaultValue){
        String strkey = MainApplication.getAppContext().getString(key);
        // Unlike the single-argument overload, a missing key yields the caller's default instead
        // of null.
        return getSharedPreferences().getBoolean(strkey, defaultValue);
    }
    
    public void registerOnChangedListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
        getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
    }
}
