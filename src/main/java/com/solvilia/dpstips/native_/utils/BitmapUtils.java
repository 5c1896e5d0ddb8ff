/*
 * Gives decode options that reuse an existing bitmap's memory, and estimates a bitmap's size in
 * bytes as width times height times the bytes per pixel of its config.
 */
package com.solvilia.dpstips.native_.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapUtils
{
	@Inject
	public BitmapUtils()
	{}

	public BitmapFactory.Options createOptionsToRecycle(final Bitmap inBitmap, final int sampleSize)
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();

		// Setup options to recycle bitmap data
		options.inBitmap = inBitmap;
		options.inSampleSize = sampleSize;
		// BitmapFactory only reuses inBitmap when the decoded result is mutable, so this flag goes
		// with the reuse.
		options.inMutable = true;

		return options;
	}

	public int getEstimatedBitmapSizeInBytes(final int width, final int height)
	{
		return getEstimatedBitmapSizeInBytes(width, height, Bitmap.Config.ARGB_8888);
	}

	public int getEstimatedBitmapSizeInBytes(final int width, final int height, final Bitmap.Config config)
	{
		// Example: a 100 by 50 bitmap in ARGB_8888 gives 100 * 50 * 4 = 20000 bytes.
		return width * height * getBytesPerPixel(config);
	}

	public int getBytesPerPixel(final Bitmap.Config config)
	{
		switch (config)
		{
			case ALPHA_8:
				return 1; // 1 byte for alpha channel

			case RGB_565:
				return 2; // short per pixel
			case ARGB_4444:
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
					return 4; // 4 bytes for ARGB
				}
				else
				{
					return 2; // short per pixel
				}
			}
			case ARGB_8888:
				return 4; // 4 bytes for ARGB

			default:
				// Any config not listed above, including null handling by the switch, ends in an
				// exception rather than a size.
				throw new IllegalArgumentException("Unsupported config: " + config);
		}
	}
}
