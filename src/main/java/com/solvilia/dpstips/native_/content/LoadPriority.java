/*
 * Orders content load requests by a three-part key: lifecycle state first, then sub priority, then
 * content type, with TILE_BACKGROUND placed below everything else. Instances are immutable, so one
 * can be kept and reused as a sort key.
 */
package com.solvilia.dpstips.native_.content;

import com.solvilia.dpstips.native_.content.delegates.IContentLifecycle;

public class LoadPriority implements Comparable<LoadPriority> {
    public enum ContentType {
        OVERLAY_VIEWPORT, TILE_VIEWPORT, OVERLAY, TILE_FOREGROUND, OVERLAY_BACKGROUND, TILE_BACKGROUND
    }

    private final ContentType _contentType;
    private final IContentLifecycle.LifecycleState _lifecycleState;
    private final int _subPriority;

    public LoadPriority(ContentType contentType, IContentLifecycle.LifecycleState lifecycleState, int subPriority) {
        _contentType = contentType;
        _lifecycleState = lifecycleState;
        _subPriority = subPriority;
    }

    /**
     * A positive result means this instance ranks higher, and a null argument yields -1. The
     * comparison moves on to the next key only when the previous key ties.
     */
    @Override
    public int compareTo(LoadPriority loadPriority) {
        int result = -1;
        if(null != loadPriority) {
            // TILE_BACKGROUND content always compares below every other content type.
            if(ContentType.TILE_BACKGROUND == _contentType) {
                if(ContentType.TILE_BACKGROUND != loadPriority._contentType) {
                    return result;
                }
            } else if(ContentType.TILE_BACKGROUND == loadPriority._contentType) {
                return +1;
            }

            // A smaller lifecycle ordinal ranks higher. When this instance's ordinal is larger,
            // the initial -1 is returned unchanged.
            if(_lifecycleState.ordinal() <= loadPriority._lifecycleState.ordinal()) {
                if(loadPriority._lifecycleState.ordinal() > _lifecycleState.ordinal()) {
                    result = +1;
                } else {
                    // A larger sub priority ranks higher: 5 against 3 gives +1, while 3 against 5
                    // leaves -1.
                    final int subPriorityResult = _subPriority - loadPriority._subPriority;
                    if(subPriorityResult > 0) {
                        result = +1;
                    } else if(subPriorityResult >= 0) {
                        // On a tie, content type decides, and an earlier enum constant ranks
                        // higher: OVERLAY_VIEWPORT (0) against OVERLAY (2) gives 2 - 0 = 2.
                        result = loadPriority._contentType.ordinal() - _contentType.ordinal();
                    }
                }
            }
        }

        return result;
    }

    public ContentType getContentType() {
        return _contentType;
    }

    public IContentLifecycle.LifecycleState getLifecycleState() {
        return _lifecycleState;
    }

    public int getSubPriority() {
        return _subPriority;
    }

    @Override
    public String toString() {
        return "content type:" + _contentType +
                ", lifecycle state:" + _lifecycleState +
                ", sub priority:" + _subPriority;
    }
}
