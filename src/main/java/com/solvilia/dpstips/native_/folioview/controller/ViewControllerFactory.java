/*
 * Creates the controllers for the folio view: folio, article, article content, back stack and HUD.
 * The folio, article and article-content controllers are built only from the caller's arguments.
 * The back stack manager receives the injected SignalFactory and FolioViewUtils, and the HUD
 * controller receives SettingsService. The injected fields are assigned after the constructor
 * returns, so the create methods that use them rely on the instance coming from the injector.
 */
package com.solvilia.dpstips.native_.folioview.controller;

import android.app.Activity;
import android.content.Context;

import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.foliomodel.Dimension;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.vo.ArticleDescriptor;
import com.solvilia.dpstips.native_.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewControllerFactory
{
    @Inject
    SignalFactory _signalFactory;

    @Inject
    FolioViewUtils _folioViewUtils;

    @Inject
    public ViewControllerFactory()
    {
    }

    @Inject
    SettingsService _settingsService;

    /**
     * None of the injected services are passed to the article controller; the caller supplies
     * everything, including the starting content index and the image sizing inputs.
     */
    public ArticleViewController createArticleController(
        Article article, int articleIndex,
        Context context,
        int startingContentIndex, boolean youtubeSupported,
        float density, Dimension standardImageSize)
    {
        return new ArticleViewController(
            article, articleIndex, context,
            startingContentIndex, youtubeSupported, density, standardImageSize);
    }

    public ArticleContentViewController createArticleContentController(
        Article article,
        ArticleDescriptor articleDescriptor,
        Context context,
        int contentIndex,
        boolean youtubeSupported,
        float density,
        Dimension standardImageSize)
    {
        return new ArticleContentViewController(article, articleDescriptor, context, contentIndex,
                                                youtubeSupported, density, standardImageSize);
    }

    public FolioViewController createFolioController(Folio folio, Context context)
    {
        return new FolioViewController(folio, context);
    }

    public FolioBackStackManager createBackStackManager(Folio folio)
    {
        // This is one of the two create methods that read injected fields, so calling it on an
        // instance built with plain new would pass null services.
        return new FolioBackStackManager(folio, _signalFactory, _folioViewUtils);
    }

    public HudViewController createHudViewController(Activity context, Folio folio)
    {
        // The HUD controller is handed SettingsService and is then bound to the folio before it is
        // returned, so callers receive a controller that is already initialized.
        final HudViewController hudViewController = new HudViewController(context, _settingsService);
        hudViewController.initWithFolio(folio);

        return hudViewController;
    }
}
