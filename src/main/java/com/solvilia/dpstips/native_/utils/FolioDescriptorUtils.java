package com.solvilia.dpstips.native_.utils;

import com.solvilia.dpstips.native_.foliomodel.SupportedOrientations;
import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.vo.ArticleDescriptor;
import com.solvilia.dpstips.native_.model.vo.FolioDescriptor;
import com.google.common.base.Strings;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility class for FolioDescriptor to evaluate such things as supported orientations.
 */
@Singleton
public class FolioDescriptorUtils
{
    @Inject
    LibraryModel _libraryModel;

    /**
     * Used by injection.
     */
    @Inject
    public FolioDescriptorUtils()
    {
    }

    /**
     * Evaluates the supported orientations of the descriptor. If no article descriptors
     * are available, 'null' is returned.
     *
     * @param descriptor the descriptor that contains the folio data.
     * @return the most restrictive orientation acceptable to all articles contained in the folio.
     *         null if none are provided.
     */
    public SupportedOrientations evaluateSupportedOrientations(FolioDescriptor descriptor)
    {
        SupportedOrientations supportedOrientations = null;
        // An empty article list returns null. A null descriptor throws NullPointerException here.
        if (!descriptor.articleDescriptors.isEmpty())
        {
            // Set a default in case all of the article descriptors do not contain a value
            // (non-priority case).
            supportedOrientations = descriptor.articleDescriptors.get(0).orientations;

            // The first article is combined with its own orientations as well. Articles without
            // orientations are skipped rather than narrowing the result.
            for (ArticleDescriptor article : descriptor.articleDescriptors)
            {
                if (article.orientations != null)
                {
                    supportedOrientations =
                            SupportedOrientations.lowestCommonSupportedOrientation(
                                    supportedOrientations,
                                    article.orientations);
                    if (supportedOrientations == SupportedOrientations.NONE)
                    {
                        // No sense in continuing since we can no longer produce a realistic
                        // orientation to lock the content.
                        break;
                    }
                }
            }
        }

        return supportedOrientations;
    }

    public boolean isViewable(FolioDescriptor folioDescriptor)
    {
        // Folios missing from the library model count as not viewable.
        final Folio folio = _libraryModel.getFolios().get(folioDescriptor.id);
        return folio == null ? false : folio.isViewable();
    }


    public boolean isStage(FolioDescriptor folioDescriptor)
    {
        // Null and empty subpaths both mean the folio is not a stage.
        return !Strings.isNullOrEmpty(folioDescriptor.subpath);
    }
}
