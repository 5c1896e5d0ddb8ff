/*
 * Shows the library as a grid of covers and keeps it in sync with the library model. onCreate
 * subscribes signal handlers and onDestroy removes them; resume, network reconnection and finished
 * sign-in or subscribe operations all lead into updateLibrary. When the model starts a library
 * update, sign-out or subscribe operation, the change handler shows the progress bar and hooks
 * that operation's done signal, which hides the bar again and refreshes the info view. Handlers
 * route view work through runOnUiThread, and once the options menu exists they invalidate it
 * whenever sign-in or subscription state changes.
 */
package com.solvilia.dpstips.native_;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.SearchView;

import com.adobe.widget.ProgressBar;
import com.solvilia.dpstips.native_.analytics.TrackerServiceUtils;
import com.solvilia.dpstips.native_.auth.AuthenticationProvider;
import com.solvilia.dpstips.native_.auth.ISignInHandler;
import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.parser.OverlayType;
import com.solvilia.dpstips.native_.image.BitmapFactory;
import com.solvilia.dpstips.native_.library.CoverAdapter;
import com.solvilia.dpstips.native_.library.CoverGridView;
import com.solvilia.dpstips.native_.library.LibraryInfoView;
import com.solvilia.dpstips.native_.library.PreviewCachingStrategy;
import com.solvilia.dpstips.native_.library.PreviewCachingStrategyFactory;
import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.library.model.LibraryViewModel;
import com.solvilia.dpstips.native_.library.operation.LibraryUpdate;
import com.solvilia.dpstips.native_.library.operation.Operation;
import com.solvilia.dpstips.native_.library.operation.OperationState;
import com.solvilia.dpstips.native_.library.operation.SignIn;
import com.solvilia.dpstips.native_.library.operation.SignOut;
import com.solvilia.dpstips.native_.library.operation.Subscribe;
import com.solvilia.dpstips.native_.library.operation.exceptions.DistributionException;
import com.solvilia.dpstips.native_.library.operation.exceptions.PurchasingException;
import com.solvilia.dpstips.native_.library.preview.FolioPreviewProvider;
import com.solvilia.dpstips.native_.library.settings.SettingsActivity;
import com.solvilia.dpstips.native_.model.PropertyChange;
import com.solvilia.dpstips.native_.placeholder.SdcardBrowserActivity;
import com.solvilia.dpstips.native_.purchasing.PurchasingService;
import com.solvilia.dpstips.native_.purchasing.PurchasingServiceFactory;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.utils.AlertUtils;
import com.solvilia.dpstips.native_.utils.DeviceUtils;
import com.solvilia.dpstips.native_.utils.ExternalIntentHandler;
import com.solvilia.dpstips.native_.utils.NetworkUtils;
import com.solvilia.dpstips.native_.utils.PdfUtils;
import com.solvilia.dpstips.native_.utils.PreferencesService;
import com.solvilia.dpstips.native_.utils.UriUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;
import com.google.common.base.Strings;

import java.util.List;

import javax.inject.Inject;

/**
 * Fragment that renders the default Library view.
 *
 */
public class NativeLibraryFragment extends Fragment implements ISignInHandler {

    // Injected Dependencies
    @Inject PreviewCachingStrategyFactory _cachingStrategyFactory;
    @Inject LibraryModel _libraryModel;
    @Inject LibraryViewModel _libraryViewModel;
    @Inject ExternalIntentHandler _externalIntentHandler;
    @Inject DeviceUtils _deviceUtils;
    @Inject SettingsService _settingsService;
    @Inject PurchasingServiceFactory _purchasingServiceFactory;
    @Inject FolioPreviewProvider _previewProvider;
    @Inject AuthenticationProvider _authenticationProvider;
    @Inject BackgroundExecutor _executor;
    @Inject NetworkUtils _networkUtils;
    @Inject BitmapFactory _bitmapFactory;
    @Inject ThreadUtils _threadUtils;
    @Inject PreferencesService _preferencesService;
    @Inject TrackerServiceUtils _trackerServiceUtils;
    @Inject AlertUtils _alertUtils;

    private ProgressBar _progressBar;
    private LibraryInfoView _libraryInfoView;
    private CoverGridView _gridView;
    /**
     * Created in onStart and set back to null in onStop, so it is non-null only while the fragment
     * is started.
     */
    private PreviewCachingStrategy _cachingStrategy = null;
    /**
     * Set on every onStart and cleared only when a LibraryUpdate completes. While it is true,
     * regaining a network connection triggers another update.
     */
    private boolean _libraryUpdateNeeded = true;
    /**
     * Stays false until onCreateOptionsMenu has run; before that, menu invalidation requests are
     * skipped.
     */
    private boolean _optionsMenuCreated = false;
    private MenuItem _searchItem;
    private SearchView _searchView;
    /**
     * Non-null while the metered-network dialog is showing. Each of its buttons resets it to null,
     * which allows updateLibrary to post the dialog again.
     */
    private AlertDialog _meteredAlertDialog = null;
    /**
     * Final and false from the constructor on, which makes onCreateOptionsMenu remove the search
     * item.
     */
    private final boolean _folioFilterOn;

    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _libraryChangeHandler =
            new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
                @Override
                public void onDispatch(List<PropertyChange<LibraryModel>> values) {
                    // One dispatch can carry several property changes, so each one is matched by
                    // name.
                    for (PropertyChange<LibraryModel> value : values) {
                        if (value.getPropertyName().equals("currentStateChangingOperation")) {
                            // Reads the model's current operation rather than the change value.
                            // When it is null, every instanceof test fails and nothing is hooked.
                            final Operation _operation = _libraryModel.getCurrentStateChangingOperation();
                            if ((_operation instanceof LibraryUpdate) || (_operation instanceof SignOut) ||
                                    (_operation instanceof Subscribe)) {
                                // The done handler hides the progress bar again, so the bar stays
                                // visible only while one of these three operation types runs.
                                _operation.getWorkDoneSignal().addOnce(_libraryOperationDoneHandler);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        _progressBar.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                            // Subscribe operations get a second done handler, which turns a
                            // PurchasingException into an alert.
                            if (_operation instanceof Subscribe) {
                                ((Subscribe)_operation).getWorkDoneSignal().addOnce(_subscribeExceptionHandler);
                            }
                        }
                        // Subscription state decides whether the subscribe item is visible, so the
                        // menu is refreshed.
                        if (value.getPropertyName().equals("isCurrentlySubscribed")) {
                            workaroundMenuPrerendering();
                        }
                    }
                }
            };

    private final Signal.Handler<Operation<Void>> _subscribeExceptionHandler =
            new Signal.Handler<Operation<Void>>() {
                @Override
                public void onDispatch(Operation<Void> value) {
                    Throwable throwable = value.getThrowable();
                    if (throwable instanceof PurchasingException) {
                        // alert ignores message id 0, so an exception carrying that id shows
                        // nothing.
                        alert(((PurchasingException)throwable).getAlertMessageId());
                    }
                }
            };

    private final Signal.Handler<NetworkInfo> _networkChangeHandler =
            new Signal.Handler<NetworkInfo>() {
                @Override
                public void onDispatch(NetworkInfo info) {
                    // Updates only if an update is still owed, the info is non-null and connected,
                    // and the model has no state-changing operation running.
                    if (_libraryUpdateNeeded && info != null && info.isConnected()
                            && _libraryModel.getCurrentStateChangingOperation() == null) {
                        updateLibrary();
                    }
                }
            };

    private final Signal.Handler<Operation<Void>> _libraryOperationDoneHandler = 
            new Signal.Handler<Operation<Void>>() {
                @Override
                public void onDispatch(Operation<Void> value) {
                    // If this was a library update, set the flag to false.
                    if (value instanceof LibraryUpdate) {
                        // Only a completed update clears the flag. A failed one leaves it set, so
                        // the next reconnection retries.
                        if (value.getState() == OperationState.COMPLETED) {
                            _libraryUpdateNeeded = false;
                        } else {
                            Throwable e = value.getThrowable();
                            if (e instanceof DistributionException) {
                                // A distribution error with code INVALID_TICKET signs the user out
                                // through the model. Other failures only fall through to hiding
                                // the progress bar.
                                if (((DistributionException) e).getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
                                    _libraryModel.signOut();
                                }
                            }
                        }
                    }

                    // This runs for every finished operation, successful or not, which is what
                    // hides the progress bar shown by the change handler.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _progressBar.setVisibility(View.INVISIBLE);
                            setupLibraryInfoView();
                        }
                    });
                }
    };

    public NativeLibraryFragment()
    {
        super();
        // Injecting in the constructor sets the dependencies before onCreate registers handlers on
        // them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // A retained instance keeps its handlers and flags across activity re-creation. The
        // platform then skips onCreate and onDestroy for that re-creation, so signal registration
        // stays balanced.
        setRetainInstance(true);
        _folioFilterOn = false;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setHasOptionsMenu(true);
        // Both this handler and _subscribedChangeHandler listen on the same changed signal, and
        // onDestroy must remove each of them by the same instance.
        _libraryModel.getChangedSignal().add(_libraryChangeHandler);
        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
        _authenticationProvider.getAuthenticationChangedSignal().add(_authChangeHandler);
        _libraryModel.getChangedSignal().add(_subscribedChangeHandler);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        _libraryModel.getChangedSignal().remove(_libraryChangeHandler);
        _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);

        _authenticationProvider.getAuthenticationChangedSignal().remove(_authChangeHandler);

        // Workaround for setting menu flag to invisible
        _libraryModel.getChangedSignal().remove(_subscribedChangeHandler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_library, container, false);

        _progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        _progressBar.setIndeterminate(true);

        _gridView = (CoverGridView)view.findViewById(R.id.coverGridView);

        // The info view is created only in this branch. setupLibraryInfoView checks the same
        // setting before using it, so it stays null when the setting is off.
        if (_settingsService.isAdobeContentViewer()) {
            // Using Adobe Static Text
            FrameLayout fragmentRoot = (FrameLayout)view.findViewById(R.id.frameLayout_root);
            inflater.inflate(R.layout.view_library_static_info, fragmentRoot);
            _libraryInfoView = (LibraryInfoView) view.findViewById(R.id.library_static_info_view);
            _libraryInfoView.setOnLinkClickListener(_onLinkClickListener);
            setupLibraryInfoView();
        }
        
        // The adapter is built from the list of displayable folios available now. The view model
        // is then asked to recompute that list asynchronously.
        CoverAdapter adapter = new CoverAdapter(getActivity(),
                                _libraryViewModel,
                                _previewProvider,
                                _libraryViewModel.getDisplayableFolios());
        _libraryViewModel.updateDisplayableFoliosAsync();
        _gridView.setAdapter(adapter);
        
        return view;
    }     

    @Override
    public void onStart() {
        super.onStart();
        // Each start marks an update as owed, so a reconnection after returning to the foreground
        // triggers one even if an earlier update completed.
        _libraryUpdateNeeded = true;

        // The strategy observes both adapter data changes and grid scrolling, and onStop detaches
        // it from both before dropping it.
        _cachingStrategy = _cachingStrategyFactory.create(_gridView);
        _gridView.getAdapter().registerDataSetObserver(_cachingStrategy);
        _gridView.setOnScrollListener(_cachingStrategy);
    }

    @Override
    public void onResume() {
        super.onResume();

        Boolean enableUsageTracking =
                _settingsService.getBoolean("Analytics/ShowOptInDialog");
        // The opt-in prompt appears only when the setting is explicitly true and the tracking
        // preference has no stored value, that is, it is null.
        if (enableUsageTracking != null && enableUsageTracking &&
                _preferencesService.getBoolean(R.string.pref_key_enable_usage_tracking) == null) {
            _trackerServiceUtils.showEnableUsageTrackerPrompt(getActivity());
        }

        // Every resume tries an update, which updateLibrary may replace with the metered-network
        // dialog.
        updateLibrary();
    }

    @Override
    public void onStop() {
        super.onStop();

        _gridView.getAdapter().unregisterDataSetObserver(_cachingStrategy);
        _gridView.setOnScrollListener(null);
        _cachingStrategy = null;

        // Preview caching and bitmap resources are freed while the fragment is stopped.
        _previewProvider.stopCachingAndClearMemoryCache();
        _bitmapFactory.releaseResources(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_library, menu);

        // Remove the sign in menu item when an Account ID is set but no Integrator ID.
        if (Strings.isNullOrEmpty(_settingsService.getString("IntegratorId"))
            && !Strings.isNullOrEmpty(_settingsService.getString("AccountId"))) {
            menu.removeItem(R.id.menu_sign_in);
        }

        // Hide the Subscribe menu item if no default subscription is set.
        if (Strings.isNullOrEmpty(_settingsService.getString("Marketplace/Amazon/DefaultSubscription"))) {
            menu.removeItem(R.id.menu_subscribe);
        }

        // Hide the privacy menu item if not set or if it doesn't point to a valid web URI.
        String privacyUrl = _settingsService.getString("PrivacyPolicyUrl");
        // A missing or malformed URL fails isUriValid, and a file URI passes isFileUriValid; both
        // remove the item, so it stays only for a valid non-file URI.
        if (!UriUtils.isUriValid(privacyUrl) || UriUtils.isFileUriValid(privacyUrl)) {
            menu.removeItem(R.id.menu_privacy);
        }

        menu.removeItem(R.id.menu_sdcard_browser);
        menu.removeItem(R.id.menu_refresh_library);
        menu.removeItem(R.id.menu_engrave_rendered_duration);
        menu.removeItem(R.id.menu_use_mupdf_body);

        if (_folioFilterOn) {
            _searchItem = menu.findItem(R.id.menu_search);
            setupSearchView();
        } else {
            // remove 'Search library' when the feature is turned off
            menu.removeItem(R.id.menu_search);
        }

        // From here on, authentication and subscription changes can invalidate the menu.
        _optionsMenuCreated = true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // findItem returns null for items that onCreateOptionsMenu removed, hence the null checks.
        MenuItem signInMenuItem = menu.findItem(R.id.menu_sign_in);
        if (signInMenuItem != null) {
            if (_libraryModel.isSignedIn()) {
                signInMenuItem.setTitle(getResources().getString(R.string.action_sign_out));
            } else {
                signInMenuItem.setTitle(getResources().getString(R.string.action_sign_in));
            }
        }

        MenuItem subscribeMenuItem = menu.findItem(R.id.menu_subscribe);
        if (subscribeMenuItem != null) {
            if (_libraryModel.isCurrentlySubscribed()) {
                subscribeMenuItem.setVisible(false);
            } else {
                subscribeMenuItem.setVisible(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // One item toggles between sign-in and sign-out, and onPrepareOptionsMenu keeps its title
        // in step with the model.
        if (id == R.id.menu_sign_in) {
            if (_libraryModel.isSignedIn()) {
                _libraryModel.signOut();
            } else {
                showAuthentication();
            }
        } else if (id == R.id.menu_subscribe) {
            showSubscription();
        } else if (id == R.id.menu_privacy) {
            Uri uri = Uri.parse(_settingsService.getString("PrivacyPolicyUrl"));
            _externalIntentHandler.handleUriWithAnalytics(uri, null, OverlayType.APPLICATION);
        } else if (id == R.id.menu_help) {
            showAboutDialog();
        } else if (id == R.id.menu_refresh_library) {
            updateLibrary();
        } else if (id == R.id.menu_sdcard_browser) {
            Intent browserIntent = new Intent(getActivity(), SdcardBrowserActivity.class);
            startActivityForResult(browserIntent, 0);
        } else if (id == R.id.menu_engrave_rendered_duration) {
            PdfUtils.engraveRenderedDuration = !PdfUtils.engraveRenderedDuration;
        } else if (id == R.id.menu_use_mupdf_body) {
            PdfUtils.enableMuPDF = !PdfUtils.enableMuPDF;
        } else if (id == R.id.menu_settings) {
            Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(settingsIntent, 0);
        }

        return super.onOptionsItemSelected(item);
    }

    /*
     * Methods
     */

    public void showAuthentication() {
        // With any other host activity this does nothing.
        if (getActivity() instanceof LibraryActivity) {
            ((LibraryActivity)getActivity()).showAuthentication();
        }
    }

    public void showSubscription() {

        // Requires a LibraryActivity host. The activity is taken on the calling thread and
        // captured for the background task.
        final LibraryActivity activity = (LibraryActivity)getActivity();

        // purchase returns its response directly, so the whole flow runs on the background
        // executor, off the calling thread.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String subscription = _settingsService.getString("Marketplace/Amazon/DefaultSubscription");

                    final PurchasingService purchasingService =
                            _purchasingServiceFactory.getPurchasingService();
                    PurchasingService.PurchaseResponse response = purchasingService.purchase(activity, subscription, "");
                    // An ERROR response means the dialog was cancelled or failed and is only
                    // logged. Any other response goes on to the model's subscribe operation.
                    if (response.response == PurchasingService.Response.ERROR) {
                        DpsLog.i(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
                    }
                    else {
                        subscribe(subscription, response);
                    }
                }
                catch (Exception e) {
                    // Any exception in the purchase flow is logged and dropped, and the user sees
                    // no alert from this path.
                    DpsLog.i(DpsLogCategory.PURCHASING, e, "[%s] Something went wrong while purchasing a subscription %s",
                            _settingsService.getString("Marketplace/Amazon/DefaultSubscription"));
                }
            }
        });
    }

    private Subscribe subscribe(String productId, PurchasingService.PurchaseResponse responseObject) {
        // A null result means the model did not start the operation, per the comment below.
        Subscribe op = _libraryModel.subscribe(productId, responseObject);
        if (op != null) {
            // When the operation is removed, a completed state triggers a library update through
            // _subscribeFinishedHandler.
            op.getRemovedSignal().addOnce(_subscribeFinishedHandler);
        } else {
            // We can only subscribe if there isn't currently a state changing operation active.
            // Therefore, if an operation is currently active, we add an observer that
            // kicks off the subscription as soon as the operation completes.
            final String productId_ = productId;
            final PurchasingService.PurchaseResponse responseObject_ = responseObject;

            Operation current = _libraryModel.getCurrentStateChangingOperation();
            // If the blocking operation ended between the two model calls, there is nothing to
            // wait for, so the subscription is retried at once.
            if (current == null) {
                return subscribe(productId_, responseObject_);
            }
            // A raw Handler is used because the current operation's result type is not known here.
            // The result of the retried subscribe is discarded.
            current.getRemovedSignal().addOnce(new Signal.Handler() {
                @Override
                public void onDispatch(Object value) {
                    subscribe(productId_, responseObject_);
                }
            });
            // The deferred case returns null to the caller.
            op = null;
        }

        return op;
    }

    private void showAboutDialog() {
        // The message is the help text and a blank line, then the marketing version if any. Next
        // comes the client version in parentheses, or "(v" plus the compact viewer version when
        // that is empty. With the content-viewer setting on, the info text follows after another
        // blank line.
        String message = getResources().getString(R.string.app_help) + "\n\n";

        // Display the marketing version number, if it exists
        String marketingVersion = _deviceUtils.getMarketingVersion();
        if (!Strings.isNullOrEmpty(marketingVersion)) {
            message += marketingVersion;
        }

        // Display the client version - if it isn't present, display the application version instead
        String appVersion = _deviceUtils.getClientVersion();
        if (!appVersion.isEmpty()) {
            message += "\n(" + appVersion + ")";
        } else {
            message += "\n(v" + MainApplication.VIEWER_VERSION.toCompactString() + ")";
        }

        // If we are displaying this on the Adobe Content Viewer, add the library info text at the end
        if (_settingsService.isAdobeContentViewer()) {
            message += "\n\n";
            message += getResources().getString(R.string.app_info_content);
        }
        
        // Display the dialog
        Activity context = MainApplication.getCurrentActivity();
        // The dialog is anchored on the application's current activity rather than getActivity,
        // and the method only logs when there is none.
        if (context != null) {
            new AlertDialog.Builder(context).setMessage(message)
                    .setPositiveButton(R.string.ok, null).show();
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show about dialog because the currentActivity is null");
        }
    }

    private void alert(final int messageId) {

        // The activity is captured on the calling thread, before the post.
        final Activity activity = getActivity();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (messageId != 0) {
                    new AlertDialog.Builder(activity)
                    .setMessage(messageId)
                    .setPositiveButton(R.string.ok, null).show();
                }
            }
        });
    }

    private void workaroundMenuPrerendering() {
        // Invalidation makes onPrepareOptionsMenu run again, so the sign-in title and the
        // subscribe item's visibility follow the new state. Before the menu exists there is
        // nothing to refresh.
        if (_optionsMenuCreated) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The fragment may be detached by the time the posted task runs, leaving
                    // getActivity null.
                    if (getActivity() != null) {
                        getActivity().invalidateOptionsMenu();
                    }
                }
            });
        }
    }

    private void setupLibraryInfoView() {
        // Without this setting _libraryInfoView is never created, so the check also keeps it from
        // being used.
        if (_settingsService.isAdobeContentViewer()) {
            // The view shows only for a signed-out user with an empty library. For example, an
            // authenticated user with zero folios hides it, and so does a signed-out user with one
            // folio.
            if (_authenticationProvider.isAuthenticated() || !_libraryModel.getFolios().isEmpty()) {
                _libraryInfoView.setVisibility(View.INVISIBLE);
                return;
            }
            _libraryInfoView.setVisibility(View.VISIBLE);
        }
    }

    private void runOnUiThread(final Runnable runnable) {
        _threadUtils.runOnUiThread(runnable);
    }

    /******************************************************************************************
     *    Class / Signal Handlers
     ******************************************************************************************/

    private Signal.Handler<Boolean> _authChangeHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(Boolean value) {
            // An authentication change can flip the sign-in title and whether the info view should
            // show, so both are refreshed.
            workaroundMenuPrerendering();
            
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setupLibraryInfoView();
                }
            });
        }
    };

    private Signal.Handler<List<PropertyChange<LibraryModel>>> _subscribedChangeHandler =
            new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> values) {
            for (PropertyChange<LibraryModel> value : values) {
                // _libraryChangeHandler reacts to the same property, so a single subscription
                // change can invalidate the menu twice.
                if (value.getPropertyName().equals("isCurrentlySubscribed")) {
                    workaroundMenuPrerendering();
                }
            }
        }
    };

    private Signal.Handler<Operation<Void>> _signInFinishedHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> value) {
            // Only a completed sign-in triggers an update; in any other state the library is left
            // as it is.
            if (OperationState.COMPLETED.equals(value.getState())) {
                updateLibrary();
            }
        }
    };

    private Signal.Handler<Operation<Void>> _subscribeFinishedHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> value) {
            if (OperationState.COMPLETED.equals(value.getState())) {
                updateLibrary();
            }
        }
    };

    private LibraryInfoView.OnLinkClickListener _onLinkClickListener = new LibraryInfoView.OnLinkClickListener() {

        @Override
        public void onClick(String linkText) {
            // The link text acv:signIn is handled as a command, not a URL. Any other text is
            // parsed as a URI and opened with ACTION_VIEW.
            if (linkText.equals("acv:signIn")) {
                showAuthentication();
            } else {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkText));
                startActivity(intent);
            }
        }
    };

    private void updateLibrary() {
        Boolean downloadOnMetered = _preferencesService.getBoolean(R.string.pref_key_library_sync_over_metered_networks);
        // An unset preference counts as not allowed, so the user is asked.
        if (downloadOnMetered == null) {
            downloadOnMetered = false;
        }

        // For example, zero folios on a metered network with the preference unset shows the
        // dialog. With one folio, or on an unmetered network, the update starts directly.
        if (_libraryModel.getFolios().size() == 0 && _networkUtils.isNetworkMetered()
                && !downloadOnMetered) {

            // Since we could potentially post this dialog to be shown multiple times, make sure
            // to only show it once until the dialog has been dismissed.
            if (_meteredAlertDialog == null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The check is repeated on the UI thread because several posts can be
                        // queued before the first one shows its dialog.
                        if (_meteredAlertDialog != null) {
                            return;
                        }
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.library_model_metered_alert_dialog_title);
                        builder.setMessage(R.string.library_model_metered_alert_dialog_message);
                        // The dialog cannot be cancelled, so only the three buttons close it, and
                        // each of them resets _meteredAlertDialog.
                        builder.setCancelable(false);

                        builder.setPositiveButton(R.string.apply,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Continue the sync, but don't save this state
                                        _libraryModel.update();
                                        _meteredAlertDialog = null;
                                        dialog.dismiss();
                                    }
                                });
                        builder.setNeutralButton(R.string.always,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Update the metered preference as Enabled,
                                        // and continue the sync
                                        _preferencesService.setBoolean(R.string.pref_key_library_sync_over_metered_networks,
                                                true);
                                        _libraryModel.update();
                                        _meteredAlertDialog = null;
                                        dialog.dismiss();
                                    }
                                });

                        builder.setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancel skips the update and leaves _libraryUpdateNeeded
                                        // unchanged, so a later resume or reconnection asks again.
                                        _meteredAlertDialog = null;
                                        dialog.dismiss();
                                    }
                                });

                        _meteredAlertDialog = builder.show();
                    }
                });
            }
        } else {
            _libraryModel.update();
        }
    }

    private void setupSearchView() {
        _searchView = (SearchView) _searchItem.getActionView();
        // The action view may be null, in which case no listeners are attached.
        if (_searchView != null) {
            _searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Losing focus with an empty query collapses the search item and clears its
                    // text.
                    if (!hasFocus) {
                        if (_searchView.getQuery() == null
                                || _searchView.getQuery().length() == 0) {
                            _searchItem.collapseActionView();
                            _searchView.setQuery("", false);
                        }
                    }
                }
            });

            _searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    informAdapterToProcessFilter(query);
                    InputMethodManager imm = (InputMethodManager)MainApplication.getAppContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // A submit also hides the soft keyboard; typing already filters live through
                    // onQueryTextChange.
                    imm.hideSoftInputFromWindow(_searchView.getWindowToken(), 0);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    informAdapterToProcessFilter(newText);
                    return true;
                }
            });
        }
    }

    private void informAdapterToProcessFilter(String query) {
        // The view model receives the same constraint that the adapter's filter gets.
        _libraryViewModel.setFilterConstraint(query);
        ListAdapter listAdapter = _gridView.getAdapter();
        // The grid's adapter is unwrapped if it was wrapped for headers. Filtering then applies
        // only when the result is a CoverAdapter.
        if (listAdapter instanceof HeaderViewListAdapter) {
            listAdapter = ((HeaderViewListAdapter) listAdapter).getWrappedAdapter();
        }
        if (listAdapter instanceof CoverAdapter) {
            ((CoverAdapter) listAdapter).getFilter().filter(query);
        }
    }

    @Override
    public SignIn signIn(String userName, String password) {
        // Implements ISignInHandler. The model may return null, in which case no finished handler
        // is attached; a completed sign-in triggers updateLibrary.
        SignIn op = _libraryModel.signIn(userName, password);

        if (op != null) {
            op.getRemovedSignal().addOnce(_signInFinishedHandler);
        }

        return op;
    }
}
