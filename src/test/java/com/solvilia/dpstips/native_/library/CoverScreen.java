/*
 * Sets up the device through Start, builds and starts LibraryActivity, and waits until a visible
 * cover for the product appears. The covers are then found with a depth-first search of the
 * window's view tree. A view is taken as the cover of a product by reading CoverView's private
 * _folio field and comparing that folio's product id, and the action and archive buttons are
 * looked up inside that cover.
 */
package com.solvilia.dpstips.native_.library;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.solvilia.dpstips.native_.LibraryActivity;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.stubs.start.Start;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test support: the library screen as Start shows it (device with network and space, LibraryActivity after the first
 * sync), and its covers.
 */
public final class CoverScreen
{
    /**
     * Public so tests can drive the activity's lifecycle beyond setup.
     */
    public final ActivityController<LibraryActivity> controller;

    private CoverScreen(ActivityController<LibraryActivity> controller)
    {
        this.controller = controller;
    }

    public static CoverScreen open(String productId) throws Exception
    {
        // The device must be set up before the activity starts, so the first sync sees network and
        // space.
        Start.device();
        CoverScreen screen = new CoverScreen(Robolectric.buildActivity(LibraryActivity.class).setup());
        // If the wait ends without a cover, the check below fails with the product id named.
        Start.idleUntil(() -> screen.cover(productId) != null, 30000);
        if (screen.cover(productId) == null)
        {
            throw new AssertionError("no cover for " + productId);
        }
        return screen;
    }

    public LibraryActivity activity()
    {
        return controller.get();
    }

    /** The cover showing the folio with this product id, or null. */
    public CoverView cover(String productId)
    {
        return find(controller.get().getWindow().getDecorView(), productId);
    }

    public Folio folio(String productId)
    {
        CoverView cover = cover(productId);
        return cover == null ? null : folioOf(cover);
    }

    public Button actionButton(String productId)
    {
        // Throws a NullPointerException when no visible cover shows this product.
        return (Button) cover(productId).findViewById(R.id.cover_action_button);
    }

    public Button archiveButton(String productId)
    {
        return (Button) cover(productId).findViewById(R.id.cover_archive_button);
    }

    /**
     * Depth-first over the tree, returning the first match; children are searched even when their
     * parent is not visible.
     */
    private static CoverView find(View view, String productId)
    {
        // Covers that are not VISIBLE are passed over, and so is a cover whose folio is null.
        if (view instanceof CoverView && view.getVisibility() == View.VISIBLE)
        {
            Folio folio = folioOf((CoverView) view);
            if (folio != null && productId.equals(folio.getProductId()))
            {
                return (CoverView) view;
            }
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                CoverView found = find(((ViewGroup) view).getChildAt(i), productId);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A missing _folio field ends the test with an AssertionError rather than a checked exception.
     */
    private static Folio folioOf(CoverView cover)
    {
        try
        {
            Field field = CoverView.class.getDeclaredField("_folio");
            field.setAccessible(true);
            return (Folio) field.get(cover);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }
}
