package com.solvilia.dpstips.native_.utils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A dotted version number such as 32.1.0. Parts that one side lacks compare as 0, so 31.3 equals
 * 31.3.0. Serializable because descriptors and the folio and article tables store it as a blob.
 */
public class Version implements Comparable<Version>, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The parts as constructed; toString gives them back in this form.
     */
    private final int[] _parts;

    public Version(int major, int minor)
    {
        this(new int[] { major, minor });
    }

    public Version(int major, int minor, int patch)
    {
        this(new int[] { major, minor, patch });
    }

    private Version(int[] parts)
    {
        for (int part : parts)
        {
            if (part < 0)
            {
                throw new IllegalArgumentException("Version parts cannot be negative");
            }
        }
        _parts = parts;
    }

    /**
     * Reads the form toString writes: numbers separated by dots, any count of them. Blanks
     * around parts are ignored and a part is read up to its first non-digit, so "2.0.1b" reads as
     * 2.0.1. Null, empty or a leading non-number throws IllegalArgumentException.
     */
    public static Version fromString(String versionString)
    {
        if (versionString == null || versionString.trim().isEmpty())
        {
            throw new IllegalArgumentException("Version string cannot be empty");
        }

        String[] pieces = versionString.trim().split("\\.");
        int[] parts = new int[pieces.length];
        for (int i = 0; i < pieces.length; i++)
        {
            String piece = pieces[i].trim();
            int end = 0;
            while (end < piece.length() && Character.isDigit(piece.charAt(end)))
            {
                end++;
            }
            if (end == 0)
            {
                if (i == 0)
                {
                    throw new IllegalArgumentException("Not a version: " + versionString);
                }
                parts[i] = 0;
            }
            else
            {
                try
                {
                    parts[i] = Integer.parseInt(piece.substring(0, end));
                }
                catch (NumberFormatException e)
                {
                    throw new IllegalArgumentException("Not a version: " + versionString, e);
                }
            }
        }

        return new Version(parts);
    }

    public int getMajor()
    {
        return getPart(0);
    }

    public int getMinor()
    {
        return getPart(1);
    }

    public int getPatch()
    {
        return getPart(2);
    }

    private int getPart(int index)
    {
        return index < _parts.length ? _parts[index] : 0;
    }

    @Override
    public int compareTo(Version another)
    {
        int length = Math.max(_parts.length, another._parts.length);
        for (int i = 0; i < length; i++)
        {
            int mine = getPart(i);
            int theirs = another.getPart(i);
            if (mine != theirs)
            {
                return mine < theirs ? -1 : 1;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof Version && compareTo((Version) other) == 0;
    }

    @Override
    public int hashCode()
    {
        // Trailing zero parts are left out so that equal versions hash alike.
        int length = _parts.length;
        while (length > 0 && _parts[length - 1] == 0)
        {
            length--;
        }
        return Arrays.hashCode(Arrays.copyOf(_parts, length));
    }

    /**
     * The parts as constructed, joined by dots: "32.1.0".
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < _parts.length; i++)
        {
            if (i > 0)
            {
                builder.append('.');
            }
            builder.append(_parts[i]);
        }
        return builder.toString();
    }

    /**
     * The display form: trailing zero parts are dropped, but major and minor always stay, so
     * 32.1.0 gives "32.1" and 32.1.2 gives "32.1.2".
     */
    public String toCompactString()
    {
        int length = _parts.length;
        while (length > 2 && _parts[length - 1] == 0)
        {
            length--;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(getMajor()).append('.').append(getMinor());
        for (int i = 2; i < length; i++)
        {
            builder.append('.').append(_parts[i]);
        }
        return builder.toString();
    }
}
