/*
 * Describes one preview request: a folio, an orientation, and pixel dimensions derived from the
 * requested width and the folio's target dimensions. equals compares folio, orientation and width,
 * and hashCode mixes folio, orientation and dimensions.
 */
package com.solvilia.dpstips.native_.library.preview;

import com.solvilia.dpstips.native_.foliomodel.Dimension;
import com.solvilia.dpstips.native_.foliomodel.TargetDimension;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.Orientation;

public class PreviewDescriptor
{
  public final Folio folio;
  public final Orientation orientation;
  public final Dimension dimensions;
  
  public PreviewDescriptor(Folio folio, Orientation orientation, int width)
  {
    this.folio = folio;
    this.orientation = orientation;
    
    // Divide target number of pixels by our current width to determine an aspect ratio.
    if (width <= 0) {
      throw new IllegalArgumentException("Preview requested for " + folio + " with 0 width.");
    }
    
    TargetDimension targetDimensions = folio.getTargetDimensions();
    if (targetDimensions != null) {
      // The height scales the wide target side by the same factor that maps the narrow side onto
      // the width. With narrowDimension 768, wideDimension 1024 and width 300, the ratio is 2.56
      // and the height is 400.
      double aspectRatio = ((double) targetDimensions.narrowDimension) / ((double) width);
      int height = (int) (((double) targetDimensions.wideDimension) / aspectRatio);
      dimensions = new Dimension(width, height);
    } else {
      // If no dimensions available, default to 16:9 aspect ratio.
      dimensions = new Dimension(width, (int) (width * 1.777));
    }
  }

  @Override
  public boolean equals(Object o) {
    if (o != null) {
      if (o == this) {
        return true;
      }

      if (o instanceof PreviewDescriptor) {
        PreviewDescriptor other = (PreviewDescriptor) o;
        // Height is not compared. It is derived from the folio and the width.
        return other.folio.equals(folio) && other.orientation.equals(orientation) && other.dimensions.width == dimensions.width;
      }
    }

    return false;
  }

  @Override
  public int hashCode() {
    return (((folio.hashCode() << 2) + orientation.hashCode()) << 2) + dimensions.hashCode();
  }
  
  @Override
  public String toString() {
    return folio.getMagazineTitle() + ", " + orientation.toString() + ", " + dimensions.toString();
  }
}
