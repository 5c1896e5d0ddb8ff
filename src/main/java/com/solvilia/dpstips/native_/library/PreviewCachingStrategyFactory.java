/*
 * Builds each PreviewCachingStrategy for a given CoverGridView, handing it the
 * FolioPreviewProvider that member injection placed in the field.
 */
package com.solvilia.dpstips.native_.library;

import com.solvilia.dpstips.native_.library.preview.FolioPreviewProvider;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreviewCachingStrategyFactory {
    @Inject FolioPreviewProvider _folioPreviewProvider;

    @Inject
    public PreviewCachingStrategyFactory() {}

    public PreviewCachingStrategy create(CoverGridView view) {
        // The field is filled only by member injection after construction, so a call made before
        // injection passes null.
        return new PreviewCachingStrategy(view, _folioPreviewProvider);
    }
}
