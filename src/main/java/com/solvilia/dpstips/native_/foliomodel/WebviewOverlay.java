/*
 * Carries a web view overlay's source Uri and display flags. Every flag defaults to false except
 * userInteractionEnabled, and autoStartDelay starts at zero.
 */
package com.solvilia.dpstips.native_.foliomodel;

import android.net.Uri;

public class WebviewOverlay extends Overlay {
    public Uri uri;
    public boolean hasSoftBottom = false;
    public boolean autoStart = false;
    public int autoStartDelay = 0;
    public boolean useTransparentBackground = false;
    public boolean userInteractionEnabled = true;
    public boolean scaleContentToFit = false;
    public boolean isTrustedContent = false;

    public WebviewOverlay(String id){
        super(id);
    }
}
