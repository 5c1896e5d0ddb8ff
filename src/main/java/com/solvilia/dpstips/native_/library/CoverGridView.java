/*
 * Shows library covers as a ListView whose rows come from a CoverAdapter. After injection it reads
 * the banner settings and spacing attributes, then adds header views: an optional entitlement
 * banner followed by a spacer. Each measure pass converts the width to density-independent units
 * and picks a column count from the width and the orientation. A LibraryModel change listener
 * shows or hides the banner when the sign-in state changes.
 */
package com.solvilia.dpstips.native_.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.model.Orientation;
import com.solvilia.dpstips.native_.model.PropertyChange;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.utils.AssetUtils;
import com.solvilia.dpstips.native_.utils.DeviceUtils;

import java.util.List;

import javax.inject.Inject;

public class CoverGridView extends ListView {

    private int _verticalSpacing = 0;
    private int _horizontalSpacing = 0;
    private Context _context;
    private AttributeSet _attrs;
    private float _dpiMultiplier;
    private CoverAdapter _adapter;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    LibraryModel _libraryModel;

    @Inject
    SettingsService _settingsService;

    @Inject
    AssetUtils _assetUtils;

    private EntitlementBannerView _entitlementBanner;
    private Boolean _bannerAutoHide;
    private boolean _bannerAvailable = false;

    public CoverGridView(Context context, AttributeSet attrs) {
        // Injection has to run before processAttributes, which uses _settingsService and
        // _assetUtils, and before the listener is added to _libraryModel.
        super(context, attrs);
        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
        _context = context;
        _attrs = attrs;
        processAttributes();
        // Turns pixels into density-independent units. For example, an xdpi of 320 gives 2, so a
        // 1080 px width measures as 540.
        _dpiMultiplier = getResources().getDisplayMetrics().xdpi / 160.0f;
        // _changeHandler is already set here because field initializers run before the constructor
        // body.
        _libraryModel.getChangedSignal().add(_changeHandler);
    }

    /**
     * Follows the same steps as the two-argument constructor, with an explicit default style.
     */
    public CoverGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
        _context = context;
        _attrs = attrs;
        processAttributes();
        _dpiMultiplier = getResources().getDisplayMetrics().xdpi / 160.0f;
        _libraryModel.getChangedSignal().add(_changeHandler);
    }

    private void processAttributes() {
        // getBoolean returns a Boolean that may be null; canShowEntitlementBanner treats null the
        // same as auto-hide being off.
        _bannerAutoHide = _settingsService.getBoolean("AutoHideEntitlementBanner");
        _bannerAvailable = _assetUtils.evaluateBannerAvailability();

        TypedArray a = _context.obtainStyledAttributes(_attrs, R.styleable.CoverGridView);
        _horizontalSpacing = a.getDimensionPixelOffset(R.styleable.CoverGridView_android_horizontalSpacing, 0);
        _verticalSpacing = a.getDimensionPixelOffset(R.styleable.CoverGridView_android_verticalSpacing, 0);

        // The spacing must be read before this call, because the spacer header takes
        // _verticalSpacing as its height. The TypedArray is recycled only after that.
        addHeaders();

        a.recycle();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Any adapter that is not a CoverAdapter is dropped without calling super, so the list
        // keeps its previous adapter.
        if(adapter instanceof CoverAdapter) {
            ((CoverAdapter)adapter).setSpacing(_horizontalSpacing, _verticalSpacing);
            super.setAdapter(adapter);
            _adapter = ((CoverAdapter)adapter);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        float width = getMeasuredWidth() / _dpiMultiplier;
        if(_adapter != null) {
            // For example, at a width of 540 the portrait branch picks 3 columns and the landscape
            // branch picks 4. setNumColumns redraws only when the count actually changes.
            if(_deviceUtils.getCurrentOrientation() == Orientation.PORTRAIT) {
                if(width < 300) {
                    _adapter.setNumColumns(1);
                } else if(width < 512) {
                    _adapter.setNumColumns(2);
                } else if(width < 1024) {
                    _adapter.setNumColumns(3);
                } else {
                    _adapter.setNumColumns(4);
                }
            } else {
                if(width < 400){
                    _adapter.setNumColumns(2);
                } else if(width < 500) {
                    _adapter.setNumColumns(3);
                } else if(width < 700) {
                    _adapter.setNumColumns(4);
                } else if(width < 1024) {
                    _adapter.setNumColumns(5);
                } else {
                    _adapter.setNumColumns(6);
                }
            }
        }
    }

    private void addHeaders()
    {
        // Add Space This pushes grid down
        addEntitlementBanner();
        // The spacer is added after the banner, so it sits between the banner and the first row of
        // covers.
        View space = new View(getContext());
        space.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, _verticalSpacing));
        addHeaderView(space);
    }

    private void addEntitlementBanner() {
        // When the banner is not configured, nothing is inflated and _entitlementBanner stays
        // null.
        if(entitlementBannerConfigured()) {
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = layoutInflater.inflate(R.layout.view_cover_grid, null);
        _entitlementBanner = (EntitlementBannerView)rootView.findViewById(R.id.banner_entitlement);

        // This will prevent a "blink" of the banner
        _entitlementBanner.setVisibility(View.GONE);
        // The banner header is added even when hidden, so the change handler can later toggle its
        // visibility without adding or removing headers.
        addHeaderView(rootView);

        if (canShowEntitlementBanner()== true) {
            _entitlementBanner.setVisibility(View.VISIBLE);
        }
    }
    }

    private boolean canShowEntitlementBanner() {
        // The banner shows when it is configured and the user is either signed out or auto-hide is
        // null or false. For example, a signed-in user with AutoHideEntitlementBanner true gets no
        // banner.
        return ( entitlementBannerConfigured() == true) &&( (!_libraryModel.isSignedIn()
                || _bannerAutoHide == null
                || !_bannerAutoHide)
        );
    }

    private boolean entitlementBannerConfigured() {
        // Both conditions must hold: the banner assets are available, and the content viewer check
        // returns false.
        return ( _bannerAvailable == true && _settingsService.isAdobeContentViewer() == false);
    }

    private boolean isShowingEntitlementBanner() {
        // The configured check comes first, and && short-circuits, so _entitlementBanner is never
        // read when it was not inflated.
        return ( entitlementBannerConfigured() && ( _entitlementBanner.getVisibility() != View.GONE  ) );
    }

    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> lst) {

            for(PropertyChange<LibraryModel> propertyChange : lst) {

                // Only "isSignedIn" changes matter, and only when the wanted visibility differs
                // from the current one.
                if(propertyChange.getPropertyName().equals("isSignedIn") && (canShowEntitlementBanner() != isShowingEntitlementBanner()) ) {
                    // post defers the visibility change to the view's UI thread.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // State is read again when the post runs, so the banner takes the
                            // visibility wanted at that time.
                            if ( !canShowEntitlementBanner() )
                            {
                                _entitlementBanner.setVisibility(View.GONE);
                            }
                            else
                            {
                                _entitlementBanner.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        }
    };
}
