package com.solvilia.dpstips.native_.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Process;
import android.os.UserManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.Dimension;
import com.solvilia.dpstips.native_.foliomodel.SupportedOrientations;
import com.solvilia.dpstips.native_.model.Orientation;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility class that provides access to information about the device the app is currently
 * running on.
 */
@Singleton
public class DeviceUtils
{
	private MemoryProfile _memoryProfile;
	private String _id;
	private Properties _versionProperties;

	/**
	 * The last size measured while each orientation was current. They are filled only by the
	 * getters below.
	 */
	private Dimension _portraitDisplaySpace;
	private Dimension _landscapeDisplaySpace;

	@Inject
	SharedPreferencesFactory _sharedPreferencesFactory;

	@Inject
	public DeviceUtils()
	{
		_memoryProfile = null;
		_id = null;
		_versionProperties = null;
		_portraitDisplaySpace = null;
		_landscapeDisplaySpace = null;
	}

	/**
	 * Injected after the constructor returns, so it is still null inside the constructor.
	 */
	@Inject
	Resources _resources;

	/**
	 * @return a uuid for the device, generated once and stored in the shared preferences
	 */
	public synchronized String getDeviceId()
	{
		// The method is synchronized so that two first calls cannot create and store different
		// ids. apply() writes to disk later, but _id is usable right away.
		if (null == _id)
		{
			final SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(
						_DEVICE_PREFS,
						Context.MODE_PRIVATE
						);

			_id = prefs.getString(_DEVICE_ID, null);
			if (_id == null)
			{
				_id = UUID.randomUUID().toString();

				final SharedPreferences.Editor editor = prefs.edit();
				editor.putString(_DEVICE_ID, _id);

				editor.apply();
			}
		}
		return _id;
	}

	public String getDeviceName()
	{
		final String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
		final String model = Build.MODEL.toLowerCase(Locale.US);
		// Example: manufacturer "acme" with model "x1" gives "acme x1". Model "acme x1" is
		// returned as is, so the name is not doubled.
		if (model.startsWith(manufacturer))
		{
			return model;
		}
		else
		{
			return manufacturer + " " + model;
		}
	}

	public Orientation getCurrentOrientation()
	{
		Dimension dim = getUsableScreenDimensions();
		// A square screen counts as portrait.
		if(dim.width > dim.height)
		{
			return Orientation.LANDSCAPE;
		}
		return Orientation.PORTRAIT;
	}

	public Orientation getDefaultOrientation()
	{
		final Configuration config = _resources.getConfiguration();
		final int rotation = getCurrentRotation();

		// At rotation 0 or 180 the configuration shows the device's natural orientation. At 90 or
		// 270 it shows the opposite. A landscape-natural device therefore reports LANDSCAPE in
		// both branches.
		if (((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180))
			&& (config.orientation == Configuration.ORIENTATION_LANDSCAPE))
		{
			return Orientation.LANDSCAPE;
		}
		else if (((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270))
			&& (config.orientation == Configuration.ORIENTATION_PORTRAIT))
		{
			return Orientation.LANDSCAPE;
		}
		else
		{
			return Orientation.PORTRAIT;
		}
	}

	public int getCurrentRotation()
	{
		WindowManager wm = (WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getRotation();
	}

	/**
	 * Returns false only when the manifest fixes the orientation. Otherwise it returns true before
	 * the change is applied, because the change is posted to the UI thread.
	 */
	@TargetApi(18)
	public boolean setRequestedOrientation(Activity act, SupportedOrientations o, boolean manifestLockDetect)
	{
		int orientation;
		if (manifestLockDetect)
		{
			try
			{
				ActivityInfo info = act.getPackageManager().getActivityInfo(
					act.getComponentName(),
					PackageManager.GET_META_DATA
				);

				if (info.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
				{
					// The screen orientation was locked in the manifest, so don't change it.
					return false;
				}
			}
			catch (PackageManager.NameNotFoundException ex)
			{
				DpsLog.e(DpsLogCategory.FOLIO_VIEW, "Unable to determine whether to lock the screen orientation.");
			}
		}

		switch (o)
		{
			case LANDSCAPE_ONLY:
				DpsLog.i(DpsLogCategory.FOLIO_VIEW, "Restricting the device orientation to landscape.");
				orientation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
					? 11 /*ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE*/
					: ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
				break;
			case PORTRAIT_ONLY:
				DpsLog.i(DpsLogCategory.FOLIO_VIEW, "Restricting the device orientation to portrait.");
				orientation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
					? 12 /*ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT*/
					: ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
				break;
			case BOTH:
				DpsLog.i(DpsLogCategory.FOLIO_VIEW, "Permitting any device orientation.");
				orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
				break;
			default:
				throw new IllegalArgumentException("Unable to set device orientation to " + o);
		}

		final int requestedOrientation = orientation;
		// A weak reference, so a queued runnable does not keep a finished activity alive. If the
		// activity is gone, nothing is set.
		final WeakReference<Activity> activityRef = new WeakReference<>(act);
		act.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Activity activity = activityRef.get();
					if (null != activity)
					{
						activity.setRequestedOrientation(requestedOrientation);
					}
				}
			}
		);
		return true;
	}

	/**
	 * Locks the screen orientation of the activity passed in based on the screen orientation
	 * specified in the manifest: landscape if the manifest specifies sensor landscape,
	 * portrait otherwise.
	 *
	 * @param activity The activity.
	 */
	public void setOrientationFromManifestLock(Activity activity)
	{
		try
		{
			ActivityInfo info = activity.getPackageManager().getActivityInfo(
				activity.getComponentName(),
				PackageManager.GET_META_DATA
			);

			if (info.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
			{
				// Passes false, because the manifest check would otherwise make this call return
				// without effect.
				setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY, false);
			}
			else
			{
				setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY, false);
			}
		}
		catch (PackageManager.NameNotFoundException ex)
		{
			DpsLog.e(
				DpsLogCategory.LIBRARY_VIEW,
				"Unable to determine whether to lock the screen orientation."
			);
		}
	}

	/**
	 * This gets the version number of this application visible to the user on the market.
	 * @return The version number
	 */
	public String getMarketingVersion()
	{
		// Stays empty if the package lookup fails.
		String version = "";

		try
		{
			version = MainApplication.getAppContext()
					.getPackageManager()
					.getPackageInfo(
							MainApplication.getAppContext().getPackageName(),
							0
					)
					.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app isn't installed?");
		}

		return version;
	}

	/**
	 * This gets the application ID (package name) of the android app.
	 */
	public String getApplicationId()
	{
		return MainApplication.getAppContext().getPackageName();
	}

	/**
	 * This gets the full version number of this application including git hash.
	 * @return The version number
	 */
	public String getClientVersion()
	{
		final String major = readVersionProperty(PROJECT_VERSION);
		final String minor = readVersionProperty(BUILD_NUMBER);
		final String point = readVersionProperty(GIT_HASH);

		// Example: "3.1", "245" and "abc123" give "3.1.245.abc123". If any of the three is empty
		// or was left unsubstituted, the result is "".
		if (!major.isEmpty() && !minor.isEmpty() && !point.isEmpty())
		{
			return major + '.' + minor + '.' + point;
		}

		return "";
	}

	private String readVersionProperty(final String propName)
	{
		// Loaded once and kept. A failed load is not stored, so the next call tries again.
		if (_versionProperties == null)
		{
			final Properties prop = new Properties();
			final InputStream in = _resources.openRawResource(R.raw.version);
			try
			{
				prop.load(in);
			}
			catch (final IOException ex)
			{
				DpsLog.e(DpsLogCategory.SETTINGS, ex, "Failed to load properties from version.properties");
				return "";
			}
			finally
			{
				try
				{
					in.close();
				}
				catch (final IOException ignored)
				{
				}
			}
			_versionProperties = prop;
		}

		final String propValue = _versionProperties.getProperty(propName, "");

		// A value still of the form "${...}" was not substituted by the build, so treat it as empty.
		return propValue.startsWith("${") ? "" : propValue;
	}

	public Dimension getUsableScreenDimensions()
	{
		Display display = ((WindowManager) MainApplication.getAppContext().getSystemService(
			Context.WINDOW_SERVICE
		)).getDefaultDisplay();

		DisplayMetrics displayMetrics = new DisplayMetrics();
		// The metrics follow the current rotation, so width and height swap when the device turns.
		display.getMetrics(displayMetrics);

		final int width = displayMetrics.widthPixels;
		final int height = displayMetrics.heightPixels;

		return new Dimension(width, height);
	}

	public Dimension getPortraitDisplaySpace()
	{
		final Dimension screenDim = getUsableScreenDimensions();
		if (getCurrentOrientation() == Orientation.PORTRAIT)
		{
			// Remembered so the true size can be returned later, while in the other orientation.
			_portraitDisplaySpace = screenDim;
			return screenDim;
		}
		else if (_portraitDisplaySpace != null)
		{
			return _portraitDisplaySpace;
		}
		else
		{
			// If we haven't yet got a displayed portrait, then flip the screen coordinates.
			return new Dimension(screenDim.height, screenDim.width);
		}
	}

	public Dimension getLandscapeDisplaySpace()
	{
		final Dimension screenDim = getUsableScreenDimensions();
		if (getCurrentOrientation() == Orientation.LANDSCAPE)
		{
			_landscapeDisplaySpace = screenDim;
			return screenDim;
		}
		else if (_landscapeDisplaySpace != null)
		{
			return _landscapeDisplaySpace;
		}
		else
		{
			// If we haven't yet been displayed in landscape, then flip the screen coordinates.
			return new Dimension(screenDim.height, screenDim.width);
		}
	}

	public enum MemoryProfile
	{
		/**
		 * Limits in megabytes. HIGH has no upper limit.
		 */
		LOW(180),
		MEDIUM(240),
		HIGH(Integer.MAX_VALUE);

		MemoryProfile(final int maxMemoryMB)
		{
			_maxMemoryMB = maxMemoryMB;
		}

		private final int _maxMemoryMB;
	}

	/**
	 * Provides a coarse estimate of the number of megabytes available for the app to use.
	 * @return The amount of allotted memory in MB.
	 */
	public int getMaxMemory()
	{
		// Example: a 192 MB heap limit and a large memory class of 256 gives 192. The smaller
		// value wins, and the result is never below 0.
		final int maxMemApi = (int) (Runtime.getRuntime().maxMemory() / 1024 / 1024);
		final int maxMemDevice = ((ActivityManager) MainApplication.getApplication().getSystemService(
			Context.ACTIVITY_SERVICE
		)).getLargeMemoryClass();

		return Math.max(0, Math.min(maxMemDevice, maxMemApi));
	}

	public int getCurrentMemoryUsage()
	{
		// In bytes, unlike getMaxMemory, which returns megabytes.
		return (int) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
	}

	/**
	 * Detect if this is the Primary User on the Device.
	 * @return True in the case they are the primary user.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public boolean isPrimaryUser()
	{
		//If it's below Android 4.2, easy case
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			return true;
		}

		UserManager um = (UserManager) MainApplication.getAppContext().getSystemService(Context.USER_SERVICE);

		if (um != null)
		{
			//Serial number 0 is the primary user
			return um.getSerialNumberForUser(Process.myUserHandle()) == 0L;
		}

		//If we can't determine it, assume we are primary
		return true;
	}

	public String getEnv(String name)
	{
		// Null when the variable is not defined.
		return System.getenv(name);
	}


	private static final String _DEVICE_ID = "deviceId";
	private static final String _DEVICE_PREFS = "DevicePrefs";
	private static final String PROJECT_VERSION = "project.version";
	private static final String BUILD_NUMBER = "build.number";
	private static final String GIT_HASH = "git.hash";
}
