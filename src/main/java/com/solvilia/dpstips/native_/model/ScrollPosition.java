package com.solvilia.dpstips.native_.model;

import java.io.Serializable;

/**
 * Where a folio or an article is scrolled to: the pixel offset along the scroll direction, the
 * first and last visible indices and the focused one. A value type, stored as a blob. The options
 * tell listeners how to react to this position and are not stored.
 */
public class ScrollPosition implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum ScrollPositionOptions
    {
        NONE,
        FORCE_LIFECYCLE_UPDATE,
        FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE
    }

    /**
     * The start of a folio or article. Shared, so its options cannot be changed.
     */
    public static final ScrollPosition BEGINNING = new ScrollPosition(0, 0, 0, 0);

    private final int _pixelOffset;
    private final int _firstIndex;
    private final int _lastIndex;
    private final int _focusIndex;

    /**
     * Not stored, so a position read back from the database has NONE.
     */
    private transient ScrollPositionOptions _options = ScrollPositionOptions.NONE;

    public ScrollPosition(int pixelOffset, int firstIndex, int lastIndex, int focusIndex)
    {
        _pixelOffset = pixelOffset;
        _firstIndex = firstIndex;
        _lastIndex = lastIndex;
        _focusIndex = focusIndex;
    }

    public int getPixelOffset()
    {
        return _pixelOffset;
    }

    public int getFirstIndex()
    {
        return _firstIndex;
    }

    public int getLastIndex()
    {
        return _lastIndex;
    }

    public int getFocusIndex()
    {
        return _focusIndex;
    }

    public ScrollPositionOptions getOptions()
    {
        return _options == null ? ScrollPositionOptions.NONE : _options;
    }

    public void setOptions(ScrollPositionOptions options)
    {
        if (this == BEGINNING)
        {
            throw new UnsupportedOperationException("The options of ScrollPosition.BEGINNING cannot be changed");
        }
        _options = options == null ? ScrollPositionOptions.NONE : options;
    }

    /**
     * True when both positions show the same range of indices, whatever their offsets.
     */
    public boolean equalsIntervalIndexWindow(ScrollPosition other)
    {
        return other != null && _firstIndex == other._firstIndex && _lastIndex == other._lastIndex;
    }

    /**
     * Compares the four numbers; the options are left out.
     */
    @Override
    public boolean equals(Object other)
    {
        if (other == this)
        {
            return true;
        }
        if (!(other instanceof ScrollPosition))
        {
            return false;
        }
        ScrollPosition position = (ScrollPosition) other;
        return _pixelOffset == position._pixelOffset
                && _firstIndex == position._firstIndex
                && _lastIndex == position._lastIndex
                && _focusIndex == position._focusIndex;
    }

    @Override
    public int hashCode()
    {
        int result = _pixelOffset;
        result = 31 * result + _firstIndex;
        result = 31 * result + _lastIndex;
        result = 31 * result + _focusIndex;
        return result;
    }

    @Override
    public String toString()
    {
        return "[ScrollPosition offset=" + _pixelOffset + " first=" + _firstIndex + " last=" + _lastIndex
                + " focus=" + _focusIndex + " options=" + getOptions() + "]";
    }
}
