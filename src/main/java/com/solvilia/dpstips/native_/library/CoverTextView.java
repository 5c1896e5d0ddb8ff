/*
 * Text view that loads its typeface from an asset font named by a styled attribute and keeps three
 * text colors read from attributes, switched with setDefaultColor, setHighlightColor and
 * setDarkColor. Both constructors run the same attribute processing, which leaves the text in the
 * default color.
 */
package com.solvilia.dpstips.native_.library;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.solvilia.dpstips.native_.R;

public class CoverTextView extends TextView
{

    // --- VARIABLES -----------------------------------

    private int _defaultColor;
    private int _highlightColor;
    private int _darkColor;

    // --- CONSTRUCTORS --------------------------------

    public CoverTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        processAttributes(context, attrs);
    }

    public CoverTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        processAttributes(context, attrs);
    }

    // --- METHODS -------------------------------------

    private void processAttributes(Context context, AttributeSet attrs)
    {
        // Default values, will be applied if the set attribute can't be resolved
        final String defaultFontFamily = "Roboto-Regular";

        Resources resources = context.getResources();

        // Set up the font
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CoverTextView);
        // With no fontFamily attribute the name falls back to Roboto-Regular, which is loaded from
        // fonts/Roboto-Regular.ttf in the assets.
        String fontFamilyName = typedArray.getString(R.styleable.CoverTextView_fontFamily);
        if (fontFamilyName == null)
        {
            fontFamilyName = defaultFontFamily;
        }

        AssetManager assetManager = context.getAssets();
        Typeface typeface = Typeface.createFromAsset(assetManager, "fonts/" + fontFamilyName + ".ttf");

        if (typeface != null)
        {
            setTypeface(typeface);
        }

        // Default text color
        int defaultTextColor = typedArray.getResourceId(R.styleable.CoverTextView_default_color, R.color.gray);
        // getResourceId only yields a resource reference. An attribute holding a literal color is
        // not one, so it falls back to the default resource, here R.color.gray.
        _defaultColor = resources.getColor(defaultTextColor);

        // Highlighted text color
        int defaultHighlightColor = typedArray.getResourceId(R.styleable.CoverTextView_highlight_color, android.R.color.holo_blue_bright);
        _highlightColor = resources.getColor(defaultHighlightColor);

        // Dark text color
        int defaultDarkColor = typedArray.getResourceId(R.styleable.CoverTextView_dark_color, R.color.darkgray);
        _darkColor = resources.getColor(defaultDarkColor);

        // Set to default
        setDefaultColor();

        // Recycled only after all attribute reads, since the typed array can't be used afterwards.
        typedArray.recycle();
    }

    /**
     * Each setter applies a color resolved once at construction, so later resource changes are not
     * picked up.
     */
    public void setDefaultColor()
    {
        setTextColor(_defaultColor);
    }

    public void setHighlightColor()
    {
        setTextColor(_highlightColor);
    }

    public void setDarkColor()
    {
        setTextColor(_darkColor);
    }
}
