/*
 * Displays one folio in a single Activity and keeps it tied to the device's orientation and
 * storage state. onCreate resolves the folio from the intent extras, either by library id or by
 * reading a manifest from a directory Uri. It then stores the folio in the shared view model and
 * requests the folio's orientation; if the activity must rotate, it returns early and waits to be
 * created again. Otherwise it builds the view controller, gesture handling and navigation
 * listeners, and starts a background lazy parse; that parse's completion handler clears the
 * tracked operation and finishes the activity on error. onPause persists the folio on the
 * executor, onDestroy cancels the parse and releases shared resources, and a mismatch between the
 * recorded and the device orientation triggers a posted recreate.
 */
package com.solvilia.dpstips.native_.folioview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.content.ContentFactory;
import com.solvilia.dpstips.native_.content.MediaPlaybackManager;
import com.solvilia.dpstips.native_.content.RendererFactory;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.SupportedOrientations;
import com.solvilia.dpstips.native_.foliomodel.parser.FolioReaderException;
import com.solvilia.dpstips.native_.foliomodel.parser.FolioXmlReader;
import com.solvilia.dpstips.native_.folioview.controller.FolioViewController;
import com.solvilia.dpstips.native_.folioview.controller.HudViewController;
import com.solvilia.dpstips.native_.folioview.controller.NavigationController;
import com.solvilia.dpstips.native_.folioview.controller.ViewControllerFactory;
import com.solvilia.dpstips.native_.folioview.gesture.FolioViewGestureDetector;
import com.solvilia.dpstips.native_.folioview.gesture.FolioViewGestureListener;
import com.solvilia.dpstips.native_.folioview.model.FolioViewModel;
import com.solvilia.dpstips.native_.folioview.view.FolioDrawerLayout;
import com.solvilia.dpstips.native_.image.BitmapFactory;
import com.solvilia.dpstips.native_.image.BitmapPool;
import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.library.operation.FolioParse;
import com.solvilia.dpstips.native_.library.operation.Operation;
import com.solvilia.dpstips.native_.library.operation.OperationFactory;
import com.solvilia.dpstips.native_.model.ContentImpl;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.FolioPart;
import com.solvilia.dpstips.native_.model.Orientation;
import com.solvilia.dpstips.native_.model.ScrollPosition;
import com.solvilia.dpstips.native_.pdf.PdfManager;
import com.solvilia.dpstips.native_.persistence.PersistenceManager;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.utils.DeviceUtils;
import com.solvilia.dpstips.native_.utils.DpsActivity;
import com.solvilia.dpstips.native_.utils.ModificationKey;
import com.solvilia.dpstips.native_.utils.StorageLocation;
import com.solvilia.dpstips.native_.utils.StorageUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.sql.SQLException;

import javax.inject.Inject;

public class FolioActivity extends DpsActivity {

	@Inject ContentFactory _contentFactory;
	@Inject FolioXmlReader _folioXmlReader;
	@Inject FolioViewGestureDetector _gestureDetector;
	@Inject FolioViewGestureListener _gestureListener;
	@Inject LibraryModel _libraryModel;
	@Inject OperationFactory _operationFactory;
	@Inject BackgroundExecutor _executor;
	@Inject BitmapFactory _bitmapFactory;
	@Inject BitmapPool _bitmapPool;
	@Inject MediaPlaybackManager _mediaPlaybackManager;
    @Inject PdfManager _pdfManager;
    @Inject PersistenceManager _persistenceManager;
	@Inject DeviceUtils _deviceUtils;
	@Inject RendererFactory _rendererFactory;
    @Inject StorageUtils _storageUtils;
	@Inject ThreadUtils _threadUtils;
	@Inject FolioViewModel _viewModel;
	@Inject ViewControllerFactory _controllerFactory;
	@Inject NavigationController _navigationController;
	
	/**
	 * Guards _folioParseOperation, which onCreate, onDestroy and the parse completion handler all
	 * read and replace; every access to the field goes through this lock.
	 */
	private final Object _folioParseOperationLock = new Object();
	private FolioParse _folioParseOperation;
	
//
//	HUD CONTROL
//
	private HudViewController _hudController;
	    
	public FolioActivity() {
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}
	
//
// LAZY PARSE OF FOLIO
//	
	private final Signal.Handler<Operation<FolioParse.Progress>> _folioParseHandler = new Signal.Handler<Operation<FolioParse.Progress>>() {

		@Override
		public void onDispatch(Operation<FolioParse.Progress> operation) {
			// The id is captured and the reference cleared under the lock, so a later onDestroy
			// finds nothing to cancel for a parse that has already finished.
			String folioId = null;
			synchronized(_folioParseOperationLock) {
				if (_folioParseOperation != null) {
					folioId = _folioParseOperation.getFolioId();
				}
				
				_folioParseOperation = null;
			}
			
			DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Lazy parse of %s completed!", folioId == null ? "<unknown>" : folioId);
			
			// A parse that ended with a throwable shows an error toast and closes the activity; a
			// successful parse only logs.
			final Throwable error = operation.getThrowable();
			if (error != null) {
				postParseError(error);
			}
		}
		
	};
	
//
//	NAVIGATION
//
	private MenuItem _backButton = null;
		
	/**
	 * True when a fixed orientation is required that differs from the current one. onCreate then
	 * stops before registering the navigation handlers, so onDestroy must skip removing them.
	 */
	private boolean _activityNeedsRotation = false; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		Folio f = getFolioFromExtras(extras);
		
		// A null result covers missing extras, an unknown id and an unreadable manifest; a
		// non-viewable folio is rejected in the same way.
		if (f == null || !f.isViewable()) {
			DpsLog.e(DpsLogCategory.FOLIO_VIEW, "Failed to load a folio from the Activity extras");
			finish();
			return;
		}
		
		_viewModel.setCurrentFolio(f);
		// Registered straight after the folio is set, before the orientation checks, so onDestroy
		// removes it without any condition.
		_storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
		// initialize hud controller
		_hudController = _controllerFactory.createHudViewController(this, f);
		// The HUD controller is created before any early return because onResume,
		// onWindowFocusChanged and toggleToc call it without a null check.
		_hudController.hideHud();
		
        // set initial orientation
        SupportedOrientations orientation = _viewModel.getOrientationToRequest();
        // NONE means the view model found no orientation to request, so the folio cannot be shown.
        if (orientation == SupportedOrientations.NONE) {
            DpsLog.toast(DpsLogCategory.FOLIO_VIEW, getString(R.string.unable_to_load_folio));
            finish();
            return;
        }
        
        // Detect whether we will have to recreate the activity to change the orientation
        Orientation currentOrientation = _deviceUtils.getCurrentOrientation();
        // Example: PORTRAIT_ONLY while the device reports LANDSCAPE sets the flag to true. Any
        // other requested value leaves it false, so the activity continues in its current
        // orientation.
        if (orientation == SupportedOrientations.PORTRAIT_ONLY) {
        	_activityNeedsRotation = (currentOrientation == Orientation.LANDSCAPE);
        } else if (orientation == SupportedOrientations.LANDSCAPE_ONLY) {
        	_activityNeedsRotation = (currentOrientation == Orientation.PORTRAIT);
        } 
        
        // request the new orientation
        _deviceUtils.setRequestedOrientation(this, orientation, true);
        
        if (_activityNeedsRotation) {
        	// Exit this method because we will recreate the activity
        	_viewModel.setCurrentOrientation(currentOrientation);
        	return;
        }
        
		// Makes the hardware volume keys adjust the media stream while the folio is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        _navigationController.setCurrentFolio(f);
        _navigationController.getNewPositionSavedSignal().add(_backStackSavedHandler);
        _navigationController.getNavigatedBackSignal().add(_navigatedBackHandler);
        
        // initialize folio view controller
        _folioViewController = _controllerFactory.createFolioController(f, this);
        // The cast assumes the controller's view is a FolioDrawerLayout; toggleToc relies on its
        // left drawer.
        _contentView = (FolioDrawerLayout) _folioViewController.getView();
        setContentView(_contentView);

        // capture our current orientation
        _viewModel.setCurrentOrientation(currentOrientation);
        
        // initialize gesture listener
        _gestureListener.setRoot(_contentView);
        // Handles single taps that the gesture listener's other handling left unconsumed. It first
        // hides the soft keyboard and clears focus, then toggles the HUD. It reports the tap as
        // consumed only when a HUD controller exists.
        _gestureListener.setUnhandledOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			
			@Override
			public boolean onSingleTapConfirmed(MotionEvent event) {
                InputMethodManager imm = (InputMethodManager)getSystemService(
        	            INPUT_METHOD_SERVICE);
        	    	if (getCurrentFocus() != null) {
        	    	imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        	    	getCurrentFocus().clearFocus();
        	    	}
            	if(_hudController != null){
                    // On single tap up if hud is visible we hide the hud, otherwise we show it
                    if (_hudController.hudIsVisible()) {
                        _hudController.hideHud();
                    } else {
                        _hudController.showHud();
                    }
                    return true;
            	}
				return false;
			}
			
			@Override
			public boolean onDoubleTapEvent(MotionEvent event) {
				return false;
			}
			
			@Override
			public boolean onDoubleTap(MotionEvent event) {
				return false;
			}
		});
        
        // initial article index: the last article for right-bound folios at the beginning, otherwise the focused one
        String folioId = f.getId();
        // Example: a right-bound folio with 10 articles positioned at BEGINNING starts at index 9,
        // and a left-bound one starts at 0. Any other scroll position starts at its focus index.
        int initialArticleIndex = 0;
        if(f.getScrollPosition().equals(ScrollPosition.BEGINNING)){
        	if(f.isRightBinding()){
        		initialArticleIndex = f.getArticles().size() - 1;
        	}
        }
        else{
        	initialArticleIndex = f.getScrollPosition().getFocusIndex();
        }
        
    // LAZY PARSE
    	synchronized(_folioParseOperationLock) {
            // Any parse already tracked is cancelled before it is replaced, so at most one parse
            // is tracked at a time.
            if (_folioParseOperation != null) {
                _folioParseOperation.cancel();
                _folioParseOperation = null;
            }
            
            _folioParseOperation = _operationFactory.createFolioParse(f, initialArticleIndex);
            // addOnce detaches the handler after its first dispatch, so each parse completion is
            // handled once.
            _folioParseOperation.getWorkDoneSignal().addOnce(_folioParseHandler);
        
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Kicking off lazy parse of %s...", folioId);
            try {
                // A DoubleStartException is logged but not rethrown, and the operation stays
                // tracked under the lock.
                _folioParseOperation.start(_executor);
            } catch (Operation.DoubleStartException e) {
                DpsLog.e(DpsLogCategory.FOLIO_VIEW, e);
            }
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// hide HUD
		_hudController.hideHud();
		
        // Catches orientation changes that happened while the activity was not in the foreground.
        if (shouldRecreate()) {
        	recreateActivity();
        }
	}
	
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch goes to the injected detector, and its return value decides whether the
		// event counts as consumed.
		return _gestureDetector.onTouchEvent(event);
	}
	
	private Folio getFolioFromExtras(final Bundle extras){
		if (extras == null) {
			DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER, "Bundle extras are null. Arguments are required to start the folio activity");
			return null;
		}
		
		String folioId = extras.getString("folioId");
		if (folioId != null) {
			// Returns whatever the library map holds for the id; for an unknown id onCreate
			// receives null and finishes.
			return _libraryModel.getFolios().get(folioId);
		}
		
		Object o = extras.get("folio_dir");
		if (o == null) {
			DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER, "Folio root directory was null");
			return null;
		}
		
		String scheme;
		Object schemeExtra = extras.get("folio_scheme");
		// Any non-String scheme extra, including an absent one, falls back to "file"; the manifest
		// name follows the same rule below.
		if (schemeExtra instanceof String) {
			scheme = (String)schemeExtra;
		} else {
			scheme = "file";
		}
		
		String manifest;
		Object manifestExtra = extras.get("folio_manifest");
		if (manifestExtra instanceof String) {
			manifest = (String)manifestExtra;
		} else {
			manifest = "Folio.xml";
		}
		
		Uri folioRoot;
		// A Uri extra is used as the root unchanged, so the scheme extra only affects roots given
		// as other objects, which are converted with toString.
		if (o instanceof Uri) {
			folioRoot = (Uri)o;
		} else {
			// build the root Uri from the scheme and the directory string
			folioRoot = Uri.parse(scheme + "://" + o.toString());
		}
		
		Uri manifestUri = Uri.withAppendedPath(folioRoot, manifest);
		Context appContext = getApplicationContext();
		
		Folio folio = null;
		try {	
			// A missing manifest raises FileNotFoundException, which is logged before the method
			// returns null.
			InputStream inStream = appContext.getContentResolver().openInputStream(manifestUri);
			folio = _folioXmlReader.readTopLevelFolioXml(inStream, folioRoot);
			try{
				// Reads ContentImpl's private modificationKey by reflection so the key-guarded
				// setters can be called. The folio is marked installed and viewable on volume
				// "internal", and every part is marked installed. Any exception in this block is
				// logged and the method returns null.
				Field modKeyField = ContentImpl.class.getDeclaredField("modificationKey");
				modKeyField.setAccessible(true);
				final ModificationKey folioModKey = (ModificationKey)modKeyField.get(folio);
				folio.setInstalled(folioModKey, true);
				folio.setViewable(folioModKey, true);
				// "internal" is the volume id that the storage-changed handler later looks up.
				folio.setVolumeId(folioModKey, "internal");
				for(String partId: folio.getPartsMap().keySet()){
					FolioPart part = folio.getPartsMap().get(partId);
					part.setInstalled(folioModKey, true);
				}
				return folio;
			}
			catch(Exception e){
				DpsLog.e(DpsLogCategory.FOLIO_VIEW, e);
			}
		} catch (FolioReaderException fe) {
			// not a readable folio; fall through and return null
		} catch (FileNotFoundException fne){
			DpsLog.e(DpsLogCategory.FOLIO_VIEW, fne);
		}
		
		return null;
	}
	
	// go fullscreen when the window gains focus and the HUD is hidden
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Fullscreen is applied only when focus is gained while the HUD is hidden.
		if (hasFocus && !_hudController.hudIsVisible()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
        // The folio is captured before the task is queued, so the write targets the folio shown at
        // pause time even if the view model changes. A SQLException is only logged.
        final Folio folio = _viewModel.getCurrentFolio();
        if (folio != null) {
            _executor.execute(new Runnable() {

                @Override
                public void run() {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEWMODEL, "Persisting folio model for folio view: id = %s", folio.getId());
                    try {
                        folio.persist();
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e);
                    }
                    
                }
            });
        }
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Shared objects such as the view model, renderer and bitmap caches are reset only when
		// the instance is finishing or being recreated for a configuration change.
		if (isFinishing() || isChangingConfigurations()) {
			synchronized(_folioParseOperationLock) {
				if (_folioParseOperation != null) {
					_folioParseOperation.cancel();
					_folioParseOperation = null;
				}
			}
			
			if (_folioViewController != null) {
				_folioViewController.onDestroy();
				_folioViewController = null;
			}
			
			_rendererFactory.releaseResources();
			_bitmapFactory.releaseResources(false);
			_viewModel.setCurrentFolio(null);
			_viewModel.setCurrentOrientation(null);
		}
		
		// The navigation handlers were registered only on the path that did not return early for
		// rotation.
		if (!_activityNeedsRotation) {
			_navigationController.getNewPositionSavedSignal().remove(_backStackSavedHandler);
			_navigationController.getNavigatedBackSignal().remove(_navigatedBackHandler);
		}
		
		_storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // The menu is inflated only when onCreate ran to completion. The back item's visibility
	    // starts from whether a previous reading position exists and is updated later by the
	    // signal handlers.
	    if (_folioViewController != null) {
	        // Inflate the menu; this adds items to the action bar if it is present.
	        getMenuInflater().inflate(R.menu.folio, menu);
	        menu.removeItem(R.id.menu_item_about);
	        _backButton = menu.findItem(R.id.menu_item_back);
	        _backButton.setVisible(_navigationController.canGoToPreviousReadingPosition());
	    }
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Recognised items return true; any other item is passed to the superclass.
		switch (item.getItemId()) {
        	case R.id.menu_item_about:
                showAboutDialog();
        		break;
            case android.R.id.home:
            	_navigationController.gotoLibrary();
                break;
            case R.id.menu_item_back:
                _navigationController.goToLastSavedPosition();
                break;
        	case R.id.menu_item_table_of_contents:
        		toggleToc();
        		break;
        	default:
        		return super.onOptionsItemSelected(item);
		}
		
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onNewIntent()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
		
		Bundle extras = intent.getExtras();
		Folio f = getFolioFromExtras(extras);
		boolean reset = extras != null && extras.getBoolean("isResetActivity");
		
		// Only recreate activity when another folio was launched or a reset was requested,
		// and not when the current folio was revisited.
		if (f != _viewModel.getCurrentFolio() && f != null || reset) {
			setIntent(intent);
			recreate();
			
			return;
		} 
	}
	

	
	/**
	 * The toast and finish are posted to the UI thread whatever thread the completion signal was
	 * dispatched on.
	 */
	private void postParseError(Throwable error) {
		final FolioActivity parent = this;
        runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DpsLog.toast(DpsLogCategory.FOLIO_VIEW, parent.getString(R.string.unable_to_load_folio));
				parent.finish();
			}
        });
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
		super.onConfigurationChanged(newConfig);
		
        // Same mismatch check as onResume, run on each configuration change delivered to this
        // activity.
        if (shouldRecreate()) {
        	recreateActivity();
        }
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed to toggle the table of contents; every other key goes to the
		// superclass.
		boolean consumed = true;
    	switch (keyCode) {
    		case KeyEvent.KEYCODE_MENU:
    			toggleToc();
    			break;

    		default:
    			consumed = super.onKeyDown(keyCode, event);
    			break;
    	}

    	return consumed;
    }
    
    /**
     * Opens or closes the left drawer. The HUD is hidden even when there is no content view.
     */
    private void toggleToc() {

        if (_contentView != null) {
        	if (_contentView.isDrawerOpen(Gravity.LEFT)) {
                _contentView.closeDrawer(Gravity.LEFT);
            } else {
                _contentView.openDrawer(Gravity.LEFT);
            }
        }

        _hudController.hideHud();
       
    }
    
    private void showAboutDialog() {
        Folio currentFolio = _viewModel.getCurrentFolio();
        if (currentFolio != null) {
            // Lists the folio's local storage id and the local storage id of the article at the
            // current focus index.
            String aboutDialogMessage = "Folio ID: " + currentFolio.getLocalStorageId() + "\n";
            aboutDialogMessage += "Article ID: " 
                    + currentFolio.getArticles().get(currentFolio.getScrollPosition().getFocusIndex()).getLocalStorageId();
            Activity currentActivity = MainApplication.getCurrentActivity();
            if (currentActivity != null) {
                new AlertDialog.Builder(currentActivity)
                        .setMessage(aboutDialogMessage)
                        .setPositiveButton(R.string.ok_string, null)
                        .show();
            } else {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show about dialog because the currentActivity is null");
            }
        }
    }
	
// BACK BUTTON
	private final Signal.Handler<Void> _backStackSavedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void v) {
			// The signal may dispatch off the UI thread, so the menu item change is posted there.
			// The button is shown once any position has been saved.
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (_backButton != null && !_backButton.isVisible()) {
						_backButton.setVisible(true);
					}
				}
			});
		}
	};
	
	private final Signal.Handler<Void> _navigatedBackHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void v) {
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The back button is hidden once no earlier position is left. The HUD timer is
					// restarted after every back navigation.
					if (!_navigationController.canGoToPreviousReadingPosition()) {
						_backButton.setVisible(false);
					}
					_hudController.startHudTimer();
				}
			});
		}
	};
	
	// ORIENTATION CHANGE DETECTION
	
    private FolioViewController _folioViewController;
    private FolioDrawerLayout _contentView = null;
    
    /**
     * Compares the orientation recorded in the view model with the device's orientation; two null
     * values count as a match.
     */
    private boolean isDisplayedFolioOrientationMatchDeviceOrientation() {
    	Orientation displayedFolioOrientation = _viewModel.getCurrentOrientation();
    	Orientation deviceOrientation = _deviceUtils.getCurrentOrientation();
    	
    	return deviceOrientation == displayedFolioOrientation;
    }
    
    // Determine whether the activity should be recreated in response to a configuration change.
    // The activity is not recreated when:
    // 1) The configuration change results in no change of orientation.
    // 2) The keyguard is shown or the screen is off.
    
    private boolean shouldRecreate() {        
    	// check if the device orientation and the displayed folio orientation match
        // if they do not match, we need to recreate the activity to resolve the mismatch
    	PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
    	
        // Recreation needs all three conditions: the keyguard is not restricting input, the screen
        // is on, and the orientation recorded in the view model differs from the device's.
        return !isActivityPaused() && 
        		pm.isScreenOn() &&
        		!isDisplayedFolioOrientationMatchDeviceOrientation();
    }
    
    private void recreateActivity() {
        // post the recreate() so it gets executed after onConfigurationChanged()
    	_threadUtils.postOnUiThread(new Runnable() {

			@Override
			public void run() {
				recreate();
			}
    	}, 1, false);
    }
    
    /**
     * Finishes the activity when the folio's volume no longer maps to a storage location, or when
     * that location cannot be written.
     */
    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {
        
        @Override
        public void onDispatch(Void v) {
            Folio folio = _viewModel.getCurrentFolio();
            if (folio != null) {
                StorageLocation currentLocation = _storageUtils.getLocation(folio.getVolumeId());
                if (currentLocation == null || !currentLocation.canWrite()) {
                    DpsLog.e(DpsLogCategory.FOLIO_VIEW, "Storage location removed");
                    FolioActivity.this.finish();
                }
            }
        }
    };
    
    private boolean isActivityPaused() {
        KeyguardManager keyguardManager = (KeyguardManager)MainApplication.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
        // Returns whether the keyguard currently restricts input; shouldRecreate uses this result
        // as its "paused" test.
        return keyguardManager.inKeyguardRestrictedInputMode();
    }
}
