/*
 * Holds an on/off mask over the nine WindowLocation slots, indexed by ordinal, together with an
 * optional center slot. The fill methods reset the mask, set it to the enum defaults, copy it from
 * another WindowSize, or copy just one side; the one-side copies also pick the center. The slice
 * methods then narrow the mask around the center and project the enabled slots onto item indices,
 * clamping them to bounds and reporting the lowest and highest index kept. The center must be set
 * before any slice method runs: a null center makes the switch throw NullPointerException.
 */
package com.solvilia.dpstips.native_.folioview.controller;

public class WindowSize
{
    /////////////////////////////////////////////////////////////
    // Private Fields
    /////////////////////////////////////////////////////////////
    private final boolean[] _locations = new boolean[WindowLocation.values().length];
    /**
     * This stays null until setCenterLocation is called, or until a one-side copy finds an enabled
     * slot on that side.
     */
    private WindowLocation _centerLocation;

    /////////////////////////////////////////////////////////////
    // Constructor
    /////////////////////////////////////////////////////////////
    public WindowSize()
    {
        // A new boolean array already holds only false values, so this call leaves the mask as it
        // was; it states the starting rule explicitly.
        setLocationsToDisabled();
    }

    /////////////////////////////////////////////////////////////
    // Public Accessors
    /////////////////////////////////////////////////////////////
    public void setCenterLocation(WindowLocation location)
    {
        _centerLocation = location;
    }

    public WindowLocation getCenterLocation()
    {
        return _centerLocation;
    }

    public void setLocationsToDisabled()
    {
        for ( WindowLocation location : WindowLocation.values())
        {
            _locations[location.ordinal()] = false;
        }
    }

    public void setLocationsToInitialValues()
    {
        for (WindowLocation location : WindowLocation.values())
        {
            // Every constant is currently declared with enabled true, so this turns all nine slots
            // on.
            _locations[location.ordinal()] = location.isEnabled();
        }
    }

    public boolean containsEnabledWindowLocation()
    {
        // Stops at the first slot that is on. An all-off mask returns false.
        boolean containsEnabledWindowLocation = false;
        for (boolean enabled : _locations)
        {
            if (enabled)
            {
                containsEnabledWindowLocation = true;
                break;
            }
        }
        return containsEnabledWindowLocation;
    }

    public boolean containsEnabledRightSideWindowLocation()
    {
        // Only the two horizontal right slots are checked; IN_VIEW and the up and down slots do
        // not count.
        return _locations[WindowLocation.NEAR_RIGHT.ordinal()] || _locations[WindowLocation.FAR_RIGHT.ordinal()];
    }

    public boolean containsEnabledLeftSideWindowLocation()
    {
        return _locations[WindowLocation.NEAR_LEFT.ordinal()] || _locations[WindowLocation.FAR_LEFT.ordinal()];
    }

    public void copyEnabledWindowLocations(WindowSize windowSize)
    {
        for (WindowLocation location : WindowLocation.values())
        {
            // Only the mask is copied; _centerLocation keeps its current value.
            _locations[ location.ordinal() ] = windowSize.get(location);
        }
    }

    // copy right-side locations and track lowest index where enabled = true
    public void copyEnabledRightWindowLocations(WindowSize windowSize)
    {
        // The center is cleared first, so if the source has neither right slot on, the center
        // stays null and a later slice call fails. NEAR_RIGHT (ordinal 1) is visited before
        // FAR_RIGHT (ordinal 5), so the nearer enabled slot becomes the center.
        _centerLocation = null;
        for (WindowLocation location : WindowLocation.values())
        {
            switch (location)
            {
                case NEAR_RIGHT:
                case FAR_RIGHT:
                    final boolean enabled = windowSize.get(location);
                    if (enabled)
                    {
                        if( _centerLocation == null )
                        {
                            _centerLocation = location;
                        }
                    }
                    _locations[location.ordinal()] = enabled;
                    break;

                default:
                    // Every slot that is not on the right is cleared, including IN_VIEW,
                    // regardless of the source.
                    _locations[location.ordinal()] = false;
                    break;
            }
        }
    }

    // copy left-side locations and track lowest index where enabled = true
    public void copyEnabledLeftWindowLocations(WindowSize windowSize)
    {
        // This works like the right-side copy: NEAR_LEFT (ordinal 3) is visited before FAR_LEFT
        // (ordinal 7), so NEAR_LEFT becomes the center when it is on, and the center stays null
        // when neither left slot is on.
        _centerLocation = null;
        for (WindowLocation location : WindowLocation.values())
        {
            switch (location)
            {
                case NEAR_LEFT:
                case FAR_LEFT:
                    final boolean enabled = windowSize.get(location);
                    if (enabled)
                    {
                        if( _centerLocation == null )
                        {
                            _centerLocation = location;
                        }
                    }
                    _locations[location.ordinal()] = enabled;
                    break;

                default:
                    _locations[location.ordinal()] = false;
                    break;
            }
        }
    }

    /**
     * Narrows the mask to the column through the center. A side center keeps only its own slot.
     * IN_VIEW turns on its own slot and the four up and down slots, whatever they held before. A
     * vertical center throws IllegalStateException.
     */
    public void consumeVerticalSlice()
    {
        switch ( _centerLocation )
        {
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT:
                final int ordinal = _centerLocation.ordinal();
                for (int idx = 0; idx < _locations.length; idx++)
                {
                    // The center's slot keeps its current value rather than being forced on, so if
                    // it was off the whole mask ends up off.
                    if (idx != ordinal)
                    {
                        _locations[idx] = false;
                    }
                }
                break;

            case IN_VIEW:
                for (int idx = 0; idx < _locations.length; idx++)
                {
                    final WindowLocation location = WindowLocation.values()[idx];
                    switch (location)
                    {
                        case IN_VIEW:
                        case NEAR_DOWN:
                        case NEAR_UP:
                        case FAR_DOWN:
                        case FAR_UP:
                            // These five slots are forced on, so slots that were disabled earlier
                            // come back.
                            _locations[idx] = true;
                            break;

                        default:
                            _locations[idx] = false;
                            break;
                    }
                }
                break;

            default:
                throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
        }
    }

    /**
     * Keeps only the locations of the vertical slice around _centerLocation whose projected index lies within
     * [lastItemOffset, totalCount] and stores the lowest and highest enabled index in the passed range
     *
     * @param newVerticalVisibleRecordRange - consumer must ensure this array is sized to 2
     * @param firstItemOffset     index of the center location
     * @param lastItemOffset      lowest allowed index
     * @param totalCount          highest allowed index
     */
    public void unconsumeAroundVerticalSlice(int[] newVerticalVisibleRecordRange, int firstItemOffset, int lastItemOffset, int totalCount)
    {
        // A side center keeps only its own slot, and the range becomes
        // firstItemOffset..firstItemOffset if that slot is on, or -1..-1 if it is off. With
        // IN_VIEW as the center, each enabled vertical slot is placed at firstItemOffset plus its
        // distance. Example with firstItemOffset 5, lastItemOffset 0 and totalCount 6: NEAR_DOWN
        // gives 6 and is kept, NEAR_UP gives 4, FAR_DOWN gives 7 and is dropped, FAR_UP gives 3,
        // so the range is 3..6.
        switch (_centerLocation)
        {
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT:
                final int consumedOrdinal = _centerLocation.ordinal();
                for (int idx = 0; idx < _locations.length; idx++)
                {
                    if (idx == consumedOrdinal)
                    {
                        if(_locations[idx] )
                        {
                            newVerticalVisibleRecordRange[0] = firstItemOffset;
                            newVerticalVisibleRecordRange[1] = firstItemOffset;
                        }
                        else
                        {
                            newVerticalVisibleRecordRange[0] = -1;
                            newVerticalVisibleRecordRange[1] = -1;
                        }
                    }
                    else
                    {
                        _locations[idx] = false;
                    }
                }
                break;

            case IN_VIEW:
                // The range starts at the center index, so it always contains firstItemOffset,
                // even when the IN_VIEW slot is off or falls outside the bounds.
                newVerticalVisibleRecordRange[0] = firstItemOffset;
                newVerticalVisibleRecordRange[1] = firstItemOffset;
                for (int idx = 0; idx < _locations.length; idx++)
                {
                    if(_locations[idx])
                    {
                        final WindowLocation windowLocation = WindowLocation.values()[idx];
                        switch (windowLocation)
                        {
                            case IN_VIEW:
                            case NEAR_DOWN:
                            case NEAR_UP:
                            case FAR_DOWN:
                            case FAR_UP:
                                final int projectedLocation = firstItemOffset + windowLocation.getDistanceFromInView();
                                final boolean visibleInSlice = (projectedLocation >= lastItemOffset) && (projectedLocation <= totalCount);
                                _locations[idx] = _locations[idx] && visibleInSlice;
                                if( _locations[idx] )
                                {
                                    // The else-if is enough because the range always satisfies min
                                    // <= max, so a single projection cannot be below the minimum
                                    // and above the maximum at once.
                                    if(projectedLocation < newVerticalVisibleRecordRange[0])
                                    {
                                        newVerticalVisibleRecordRange[0] = projectedLocation;
                                    }
                                    else if (projectedLocation > newVerticalVisibleRecordRange[1] )
                                    {
                                        newVerticalVisibleRecordRange[1] = projectedLocation;
                                    }
                                }
                                break;

                            default:
                                // Enabled right and left slots are cleared here. Disabled slots
                                // are skipped by the outer check and are already false.
                                _locations[idx] = false;
                                break;
                        }
                    }
                }
                break;

            default:
                throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
        }
    }

    /**
     * Projects the enabled horizontal slots relative to the center: firstItemOffset plus the
     * slot's distance minus the center's distance. Example with center NEAR_RIGHT, firstItemOffset
     * 10 and bounds 0..20: FAR_RIGHT gives 11, IN_VIEW 9, NEAR_LEFT 8 and FAR_LEFT 7, so the range
     * is 7..11. Enabled up and down slots are cleared. IN_VIEW and all four side slots are
     * accepted as centers; a vertical center throws.
     */
    public void unconsumeAroundHorizontalSlice(int[] newHorizontalVisibleRecordRange,
                      int firstItemOffset, int lastItemOffset, int totalCount)
    {
        switch( _centerLocation )
        {
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT:
            case IN_VIEW:
                newHorizontalVisibleRecordRange[0] = firstItemOffset;
                newHorizontalVisibleRecordRange[1] = firstItemOffset;
                for (int idx = 0; idx < _locations.length; idx++)
                {
                    if( _locations[idx] )
                    {
                        final WindowLocation windowLocation = WindowLocation.values()[idx];
                        switch (windowLocation)
                        {
                            case NEAR_RIGHT:
                            case FAR_RIGHT:
                            case NEAR_LEFT:
                            case FAR_LEFT:
                            case IN_VIEW:
                                final int projectedLocation = firstItemOffset +
                                    windowLocation.getDistanceFromInView() - _centerLocation.getDistanceFromInView();
                                final boolean visibleInSlice = (projectedLocation >= lastItemOffset) && (projectedLocation <= totalCount);
                                // A slot stays on only if it was on and its projection lies within
                                // lastItemOffset..totalCount inclusive. The range then grows to
                                // include the projection.
                                _locations[idx] = _locations[idx] && visibleInSlice;
                                if( _locations[idx] )
                                {
                                    if(projectedLocation < newHorizontalVisibleRecordRange[0])
                                    {
                                        newHorizontalVisibleRecordRange[0] = projectedLocation;
                                    }
                                    else if (projectedLocation > newHorizontalVisibleRecordRange[1] )
                                    {
                                        newHorizontalVisibleRecordRange[1] = projectedLocation;
                                    }
                                }
                                break;

                            default:
                                _locations[idx] = false;
                                break;
                        }

                    }

                }
                break;

            default:
                throw new IllegalStateException("Unsupported location for horizontal slice " + _centerLocation);
        }
    }

    /**
     * Clears each slot that is on in the argument. Slots that are off there keep their current
     * value, and the center is left unchanged.
     */
    public void disableFrom(WindowSize windowSize)
    {
        for (WindowLocation location : WindowLocation.values())
        {
            // If we're being asked to disable a slot, then disable it
            if (windowSize.get(location))
            {
                _locations[location.ordinal()] = false;
            }
        }
    }

    public boolean get(WindowLocation location)
    {
        // Reads the slot by ordinal; a null location throws NullPointerException.
        return _locations[location.ordinal()];
    }
}
