package com.solvilia.dpstips.native_.foliomodel;

import java.io.Serializable;

/**
 * A width and height in pixels. Unlike TargetDimension it keeps the order it was given.
 */
public class Dimension implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final int width;
    public final int height;

    public Dimension(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    /**
     * True when there is no area: either side is 0 or less.
     */
    public boolean isNull()
    {
        return width <= 0 || height <= 0;
    }

    @Override
    public boolean equals(Object other)
    {
        if (other == this)
        {
            return true;
        }
        if (!(other instanceof Dimension))
        {
            return false;
        }
        Dimension dimension = (Dimension) other;
        return width == dimension.width && height == dimension.height;
    }

    @Override
    public int hashCode()
    {
        return width * 31 + height;
    }

    @Override
    public String toString()
    {
        return width + "x" + height;
    }
}
