/*
 * Thin access point for SharedPreferences, always resolved against the application context from
 * MainApplication, so callers need no Context of their own.
 */
package com.solvilia.dpstips.native_.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solvilia.dpstips.native_.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SharedPreferencesFactory {
	@Inject
	public SharedPreferencesFactory(){}

	/**
	 * The name and mode are passed straight to Context.getSharedPreferences.
	 */
	public SharedPreferences getSharedPreferences(String name, int mode){
		return MainApplication.getAppContext().getSharedPreferences(name, mode);
	}

	public SharedPreferences getDefaultSharedPreferencesFromPreferenceManager(){
		return PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
	}


}
