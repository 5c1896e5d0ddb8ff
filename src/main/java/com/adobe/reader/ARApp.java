/*
 * Static holder for the application context, the injected device and bitmap-pool helpers, and
 * process memory queries. Static injection must run first, then init, which wraps the injected
 * pool in an ARBitmapPool. The memory methods reach ActivityManager through getAppContext, so they
 * need init to have run. getMaxHeapLimit caches its figure from getMemoryClass. The preference
 * setters do nothing and the getters return fixed values.
 */
package com.adobe.reader;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import com.solvilia.dpstips.native_.foliomodel.Dimension;
import com.solvilia.dpstips.native_.image.BitmapPool;
import com.solvilia.dpstips.native_.utils.DeviceUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.inject.Inject;

/**
 * Utility for access to the app context and various preferences
 */
public class ARApp {

	private static final int HONEYCOMB = 11;
	private static final int ICE_CREAM_SANDWICH = 14;
	// This constant corresponds to the android.os.Build.Model for the Nexus 7. It is used to identify this device
	private static final String NEXUS_7 = "Nexus 7";
	// Fractions of the memory class used as the max heap limit for the app process
	private static final double PRE_HONEYCOMB_MAX_HEAP_LIMIT = 0.7;
	private static final double POST_HONEYCOMB_MAX_HEAP_LIMIT = 0.8;
	private static ARBitmapPool _arBitmapPool = null;
	private static Context _context = null;
	/**
	 * Cache for getMaxHeapLimit, where 0 means not yet computed; a computed result of 0 would be
	 * recomputed on every call.
	 */
	private static double sMaxHeapLimit = 0.0;
	@Inject static DeviceUtils _deviceUtils;
	@Inject static BitmapPool _bitmapPool;

	/**
	 * If static injection has not run yet, the pool wrapped here is null.
	 */
	public static void init(Context context) {
		_context = context;
		_arBitmapPool = new ARBitmapPool(_bitmapPool);
	}
	/**
	 * Throws a NullPointerException if init never ran, since _arBitmapPool stays null until then.
	 */
	public static void close() {
		_arBitmapPool.clear();
		_context = null;
	}

	/**
	 * Returns null and logs an error before init or after close, so callers that chain a call onto
	 * the result fail at that point.
	 */
	public static final Context getAppContext() {
		Context retVal = null;
		if (_context == null) {
			Log.e("ARApp", "NULL context");
		} else {
			retVal = _context.getApplicationContext();
		}
		return retVal;
	}

	public static boolean checkAndUpdateFirstLaunch() {
		return false;
	}
	
	public static int getCurrentMemoryUsage() {
		int memUsage = 0;
		final ActivityManager actManager = (ActivityManager) ARApp.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
		int pid = android.os.Process.myPid();
		int[] pids = new int[1];
		pids[0] = pid;
		Debug.MemoryInfo[] memInfos = actManager.getProcessMemoryInfo(pids);
		// On API 14 and above only the Dalvik PSS is reported; on older levels it is the total PSS
		// minus the native PSS, both in kilobytes.
		if (runningOnICSOrAbove())
			memUsage = memInfos[0].dalvikPss;
		else
			memUsage = memInfos[0].getTotalPss() - memInfos[0].nativePss;
		Log.d("ARApp.getCurrentMemoryUsage", "memUsage = " + memUsage + "  dalvikPss = " + memInfos[0].dalvikPss + "  otherPss = " + memInfos[0].otherPss + "  nativePss = " + memInfos[0].nativePss + "  totalPss = " + memInfos[0].getTotalPss());
		return memUsage;
	}
	
	public static boolean runningOnHoneycombOrAbove() {
		return Build.VERSION.SDK_INT >= HONEYCOMB;
	}
	
	public static boolean isNexus7() {
		return (Build.MODEL.equalsIgnoreCase(NEXUS_7));
	}
	
	public static double getMaxHeapLimit() {
		// Worked example: a memory class of 64 on API 11 or above gives 64 * 1024 * 0.8 = 52428.8;
		// below API 11 it gives 64 * 1024 * 0.7 = 44800.
		if (sMaxHeapLimit == 0) {
			int heapLimit = getMemoryClass();
			if (runningOnHoneycombOrAbove())
				sMaxHeapLimit = (heapLimit * 1024 * POST_HONEYCOMB_MAX_HEAP_LIMIT);
			else
				sMaxHeapLimit = (heapLimit * 1024 * PRE_HONEYCOMB_MAX_HEAP_LIMIT);
			Log.d("MemoryLog ARApp.getMaxHeapLimit", "Actual heap limit = " + heapLimit + "  maxHeapLimit = " + sMaxHeapLimit + "  API level = " + Build.VERSION.SDK_INT);
		}
		return sMaxHeapLimit;
	}
	
	private static int getMemoryClass() {
		final ActivityManager actManager = (ActivityManager) ARApp.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
		int memoryClass = actManager.getMemoryClass();
		int largeMemoryClass = memoryClass;
		// Any reflection failure leaves largeMemoryClass equal to memoryClass.
		if (runningOnHoneycombOrAbove()) {
			// looked up by reflection so it still runs on API levels without getLargeMemoryClass
			try {
				Method getLargeMemoryClass = ActivityManager.class.getMethod("getLargeMemoryClass");
				largeMemoryClass = (Integer) getLargeMemoryClass.invoke(actManager);
			} catch (NoSuchMethodException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
		Log.d("MemoryLog ARApp.getMemoryClass", "Memory class = " + memoryClass + "  Large memory class = " + largeMemoryClass);
		return largeMemoryClass;
	}
	
	public static boolean runningOnICSOrAbove() {
		return Build.VERSION.SDK_INT >= ICE_CREAM_SANDWICH;
	}
	
	public static void setViewModePreference(int iMode) {
		
	}
	
	/**
	 * Always 2, whatever was passed to setViewModePreference.
	 */
	public static int getViewModePreference() {
		return 2;
	}
	
	public static void setNightModePreference(boolean nightMode){
		
	}
	
	public static boolean getNightModePreference() {
		return false;
	}

	public static ARBitmapPool getBitmapPool() {
		return _arBitmapPool;
	}

	/**
	 * Delegates to the injected DeviceUtils, which stays null until static injection runs.
	 */
	public static Dimension getDeviceScreenDimension() {
		return ARApp._deviceUtils.getUsableScreenDimensions();
	}

}
