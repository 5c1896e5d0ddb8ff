package com.solvilia.dpstips.native_;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.solvilia.dpstips.native_.analytics.TrackerService;
import com.solvilia.dpstips.native_.content.MediaPlaybackManager;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.persistence.UpgradeHelper;
import com.solvilia.dpstips.native_.utils.Version;

import dagger.ObjectGraph;

import java.util.Arrays;
import java.util.List;

/**
 * Application entry point. Builds the dependency graph and keeps static
 * references to the application, its context and the current activity.
 */
public class MainApplication extends Application {

	/**
	 * These statics are null until onCreate runs. getResourceString and every constructor that
	 * injects from the graph depend on them.
	 */
	private static Context _context;
	private static Activity _currentActivity;
	private static MainApplication _application;

	// The version of the content viewer and the minimum folio format version it can parse.
	public static final Version VIEWER_VERSION = new Version(32, 1, 0);
	public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = new Version(1,7);

	private ObjectGraph _graph;

	@Override
	public void onCreate() {
		// Set before init, so that code run while the graph is built or the viewer is upgraded can
		// already reach them.
		_context = getApplicationContext();
		_application = this;

		this.init();
		super.onCreate();
	}

	protected void init() {
		// Subclasses can supply other modules through getModules. injectStatics needs the graph to
		// exist first, and the upgrade step needs both.
		_graph = ObjectGraph.create(this.getModules().toArray());
		// populate static @Inject fields
		_graph.injectStatics();
		// the tracker registers for activity callbacks, so it must exist before the first activity starts
		_graph.get(TrackerService.class);
		// the playback manager holding the foreground audio hears headphones being unplugged (the manifest receiver is
		// another instance, and newer systems send this broadcast to registered receivers only)
		registerReceiver(_graph.get(MediaPlaybackManager.class), new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		// run viewer upgrade steps
		this.getApplicationGraph().get(UpgradeHelper.class).upgradeViewer();
	}

	protected List<Object> getModules() {
		return Arrays.<Object>asList(new ApplicationModule(this));
	}

	public static Context getAppContext() {
		return _context;
	}

	public static Activity getCurrentActivity() {
		return _currentActivity;
	}

	public static void setCurrentActivity(Activity activity) {
		DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", activity);
		// Holds a static reference to the activity until it is replaced; passing null clears it.
		_currentActivity = activity;
	}

	public static MainApplication getApplication() {
		return _application;
	}

	public static String getResourceString(final int resId) {
		Context c = getAppContext();
		return c.getResources().getString(resId);
	}

	public ObjectGraph getApplicationGraph() {
		return _graph;
	}
}
