/*
 * Builds the reader's views for a given context. The two-dimensional scroll view and the drawer
 * layout are inflated from XML layouts, while the article view is constructed directly. Before
 * returning the drawer, createFolioView links the table-of-contents list inside it back to the
 * drawer.
 */
package com.solvilia.dpstips.native_.utils.factories;

import android.content.Context;
import android.view.LayoutInflater;

import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.folioview.toc.TocListView;
import com.solvilia.dpstips.native_.folioview.view.ArticleView;
import com.solvilia.dpstips.native_.folioview.view.FolioDrawerLayout;
import com.solvilia.dpstips.native_.folioview.view.ScrollView2D;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewFactory {

    @Inject
    public ViewFactory() {}

    public ScrollView2D createScrollView(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root, the layout's own root layout params are not applied, so the caller
        // must set them when adding the view.
        ScrollView2D v = (ScrollView2D) inflater.inflate(R.layout.view_scroll_view_2d, null);
        return v;
    }

    public ArticleView createArticleView(Context context) {
        return new ArticleView(context);
    }

    public FolioDrawerLayout createFolioView(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FolioDrawerLayout folioDrawerLayout = (FolioDrawerLayout) layoutInflater
                .inflate(R.layout.folio_drawer_layout, null);

        // folio_drawer_layout must hold a TocListView with id toc_list; otherwise the cast fails,
        // or setDrawerLayout is called on null.
        TocListView contents = (TocListView) folioDrawerLayout
                .findViewById(R.id.toc_list);
        contents.setDrawerLayout(folioDrawerLayout);
        return folioDrawerLayout;
    }
}
