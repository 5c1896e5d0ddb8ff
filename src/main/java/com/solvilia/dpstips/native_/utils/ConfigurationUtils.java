package com.solvilia.dpstips.native_.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class ConfigurationUtils
{
	/**
	 * Subject of the Android debug signing certificate. Builds signed with it are
	 * treated as "Development Builds".
	 */
	private static final X500Principal DEBUG_DN = new X500Principal(
			"CN=Android Debug,O=Android,C=US"
	);

	/**
	 * Null until the first call. After that the answer is reused for the life of the process,
	 * including a false from a failed lookup.
	 */
	private static Boolean _isDevelopmentBuild = null;

	/**
	 * Checks the app's signing certificates to determine whether this is a "Development Build",
	 * i.e. one without signatures or signed with the Android debug certificate. Caches the result.
	 *
	 * @param context Context used to look up the package's signatures.
	 * @return True if this is a "Development Build", false otherwise
	 */
	public static boolean isDevelopmentBuild(final Context context)
	{
		if( null == _isDevelopmentBuild)
		{
			try
			{
				final PackageInfo packageInfo = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

				// Having no signatures at all counts as a development build.
				if ((null == packageInfo.signatures)
						|| (packageInfo.signatures.length == 0)
						)
				{
					_isDevelopmentBuild = true;
					return _isDevelopmentBuild;
				}

				for (Signature sig : packageInfo.signatures)
				{
					if (sig.hashCode() == 348984625)
					{
						// A known signature that is treated as a development build.
						_isDevelopmentBuild = true;
						return _isDevelopmentBuild;
					}
					try
					{
						final CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

						final X509Certificate cert = (X509Certificate) certFactory.generateCertificate(
								new ByteArrayInputStream(sig.toByteArray())
						);

						// A certificate that cannot be parsed is skipped, not counted as debug.
						// Only an exact subject match with DEBUG_DN counts.
						if (cert.getSubjectX500Principal().equals(DEBUG_DN))
						{
							_isDevelopmentBuild = true;
							return _isDevelopmentBuild;
						}
					}
					catch (CertificateException e)
					{
						// Ignore and move to the next signature
					}
				}

				_isDevelopmentBuild = false;
			}
			catch (PackageManager.NameNotFoundException ex)
			{
				// If the package lookup fails, the build counts as a release build.
				_isDevelopmentBuild = false;
			}
		}

		return _isDevelopmentBuild;
	}
}
