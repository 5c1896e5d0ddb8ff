package com.solvilia.dpstips.native_.persistence;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.entitlement.EntitlementService;
import com.solvilia.dpstips.native_.utils.FileUtils;
import com.solvilia.dpstips.native_.utils.SharedPreferencesFactory;
import com.solvilia.dpstips.native_.utils.Version;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton that runs the viewer upgrade steps, tracked in "UpgradePrefs", and the schema steps
 * for the local database.
 */
@Singleton
public class UpgradeHelper {
	@Inject SharedPreferencesFactory	_sharedPreferencesFactory;
	@Inject EntitlementService			_entitlementService;
	@Inject FileUtils					_fileUtils;
	@Inject BackgroundExecutor			_backgroundExecutor;

	/**
	 * Runs on the background executor. The done flag is written only after the loop, so if a
	 * delete throws, the flag stays unset and the cleanup is scheduled again on the next launch.
	 */
	protected Runnable _cleanUpLegacyFolios = new Runnable() {
		@Override
		public void run() {
			SharedPreferences upgradePreferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", 0);
			File externalFolder = MainApplication.getAppContext().getExternalFilesDir(null);
			String[] legacySuffixes = { ".library", ".previews", ".temp" };
			for (String suffix : legacySuffixes) {
				File legacyObject = _fileUtils.createFile(externalFolder, suffix);
				// A plain file with one of these names is left in place; only directories are
				// deleted.
				if (legacyObject.exists()) {
					// only legacy directories are removed
					if (legacyObject.isDirectory()) {
						_fileUtils.recursiveDelete(legacyObject, null);
					}
				}
			}

			// The flag is set even when none of the legacy objects existed, so the scan happens
			// once rather than on every launch.
			SharedPreferences.Editor upgradePrefsEditor = upgradePreferences.edit();
			upgradePrefsEditor.putBoolean("cleanUpLegacyFoliosDone", true);
			upgradePrefsEditor.apply();
		}
	};

	/**
	 * Performs all upgrade-related logic required by the newly-upgraded viewer.
	 *
	 */
	public void upgradeViewer() {
		Version version = MainApplication.VIEWER_VERSION;				// the current version we're upgrading to
		// Falls back to 0.0.0 when no version was ever stored.
		Version oldVersion = getOldVersion();							// the old SharedPreferences VIEWER_VERSION

		// Runs on every call, whether or not the versions differ; it is gated only by its own done
		// flag.
		cleanUpLegacyViewerFoliosIfNeeded();

		// When the stored and running versions are equal, nothing beyond the cleanup happens.
		if (!oldVersion.equals(version)) {
			// notice that the two versions don't match
			if (oldVersion.equals(new Version(0, 0, 0)) && !oldPreferencesFound()) {
				// if:
				//     this is the first time the user has installed the app (the old version equals 0, and no old entitlement ticket exists)
				//
				// we don't need to do anything; just set the new VIEWER_VERSION and return
				setCurrentVersion();
			}
			else {
				// else:
				//     the user is upgrading
				//
				// coming from a version before 31.3, re-register with Entitlement
				// coming from a version before 31.4, re-authenticate
				if (oldVersion.compareTo(new Version(31, 3)) < 0) {
					// The two checks are independent. An old version below 31.3 also passes the
					// 31.4 check, so both are queued; from 31.3.x only authentication is queued.
					_entitlementService.queueReregisterDevice();
				}
				if (oldVersion.compareTo(new Version(31, 4)) < 0) {
					_entitlementService.queueAuthenticate();
				}
				// The version is stored after the work is queued, so the same upgrade is not
				// queued again on later launches.
				setCurrentVersion(); // update the VIEWER_VERSION
			}
		}
	}

	/**
	 * Helper for upgrading the database, for instance when a new column is added.
	 *
	 * @param sqliteDatabase the database to upgrade
	 * @param oldVersion the database version being upgraded from
	 * @param newVersion the database version being upgraded to
	 */
	public void upgradeDatabase(SQLiteDatabase sqliteDatabase, int oldVersion, int newVersion) {
		// The steps are cumulative: every block whose threshold is above oldVersion runs, in
		// order. Upgrading from 1 runs all five. Each step is skipped when its table is absent,
		// and no table is created for it.
		if (oldVersion < 2) {
			if (tableExists(sqliteDatabase, "article")) {
				// The primary key is changed by recreating the table instead of altering it.
				// Do the CREATE TABLE, INSERT INTO, DROP TABLE, ALTER TABLE chain
				sqliteDatabase.execSQL("CREATE TABLE `article_temp` (`articleScrollPosition` BLOB , `orientations` VARCHAR , `title` VARCHAR , `description` TEXT , `author` VARCHAR , `kicker` VARCHAR , `hasPhoto` SMALLINT , `hasVideo` SMALLINT , `hasAudio` SMALLINT , `hasSlideshow` SMALLINT , `isAdvertisement` SMALLINT , `hideFromToc` SMALLINT , `portraitPages` INTEGER , `landscapePages` INTEGER , `portraitSmoothScrolling` SMALLINT , `landscapeSmoothScrolling` SMALLINT , `targetDimensions` BLOB , `formatVersion` BLOB , `targetViewerVersion` BLOB , `portraitThumbnail` VARCHAR , `landscapeThumbnail` VARCHAR , `tocThumbnail` VARCHAR , `lastUpdated` VARCHAR , `alwaysDisplayOverlays` SMALLINT , `enableZooming` SMALLINT , `collectionData` TEXT , `index` INTEGER , `id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
				// SELECT * copies by column position, so the column list of the temp table must
				// match the count and order of the existing columns.
				sqliteDatabase.execSQL("INSERT INTO `article_temp` SELECT * FROM `article`;");
				// The old table is dropped first so that its name is free for the rename.
				sqliteDatabase.execSQL("DROP TABLE `article`;");
				sqliteDatabase.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;"); // do an ALTER TABLE to set the new name
			}
			if (tableExists(sqliteDatabase, "otherfoliopart")) {
				// same as above
				sqliteDatabase.execSQL("CREATE TABLE `otherfoliopart_temp` (`id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
				// The same positional rule applies to this table's column list.
				sqliteDatabase.execSQL("INSERT INTO `otherfoliopart_temp` SELECT * FROM `otherfoliopart`;");
				sqliteDatabase.execSQL("DROP TABLE `otherfoliopart`;");
				sqliteDatabase.execSQL("ALTER TABLE `otherfoliopart_temp` RENAME TO `otherfoliopart`;");
			}

			// the old partdownload table is dropped
			sqliteDatabase.execSQL("DROP TABLE IF EXISTS `partdownload`;");
		}
		if (oldVersion < 3) {
			// check for existence of table 'folio' first
			if (tableExists(sqliteDatabase, "folio")) {
				// ADD COLUMN leaves the new column NULL in every existing row.
				sqliteDatabase.execSQL("ALTER TABLE `folio` ADD COLUMN `isInstantViewable` SMALLINT;");
				sqliteDatabase.execSQL("ALTER TABLE `folio` ADD COLUMN `storeDescription` TEXT;");
			}
		}
		if (oldVersion < 4) {
			if (tableExists(sqliteDatabase, "article")) {
				sqliteDatabase.execSQL("ALTER TABLE `article` ADD COLUMN `isTrustedContent` SMALLINT;");
			}

			if (tableExists(sqliteDatabase, "folio")) {
				sqliteDatabase.execSQL("ALTER TABLE `folio` ADD `downloadEntitlementType` VARCHAR;");
				// A row with isFree 1 gets 'free', and a row with isFree 0 copies entitlementType.
				// Any other isFree value gives NULL. Rows with installedVersion -1 or NULL are not
				// touched.
				sqliteDatabase.execSQL("UPDATE `folio` SET `downloadEntitlementType` = CASE `isFree` WHEN 1 THEN 'free' WHEN 0 THEN `entitlementType` END WHERE `installedVersion` > -1;");
			}
		}
		if (oldVersion < 5) {
			if (tableExists(sqliteDatabase, "folio")) {
				sqliteDatabase.execSQL("ALTER TABLE `folio` ADD `priceAmountMicros` VARCHAR;");
				sqliteDatabase.execSQL("ALTER TABLE `folio` ADD `priceCurrencyCode` VARCHAR;");
			}
		}
		if (oldVersion < 6) {
			if (tableExists(sqliteDatabase, "folio")) {
				// Add shouldPersist and default all existing rows to TRUE.
				sqliteDatabase.execSQL("ALTER TABLE `folio` ADD `shouldPersist` SMALLINT;");
				// Only rows that already exist get 1; the column has no default for rows inserted
				// later.
				sqliteDatabase.execSQL("UPDATE `folio` SET `shouldPersist` = 1");
				// Same for volumeId; any existing downloaded folio is on the internal volume
				sqliteDatabase.execSQL("ALTER TABLE `folio` ADD `volumeId` VARCHAR;");
				// Folios with installedVersion -1 lose their localRoot and keep a NULL volumeId.
				// Installed folios get 'internal'.
				sqliteDatabase.execSQL("UPDATE `folio` SET `localRoot` = NULL WHERE `installedVersion` == -1;");
				sqliteDatabase.execSQL("UPDATE `folio` SET `volumeId` = 'internal' WHERE `installedVersion` > -1;");
			}
			if (tableExists(sqliteDatabase, "article")) {
				// For article, section and otherfoliopart, volumeId is added but left NULL in
				// every row.
				sqliteDatabase.execSQL("ALTER TABLE `article` ADD `shouldPersist` SMALLINT;");
				sqliteDatabase.execSQL("UPDATE `article` SET `shouldPersist` = 1");
				sqliteDatabase.execSQL("ALTER TABLE `article` ADD `volumeId` VARCHAR;");
			}
			if (tableExists(sqliteDatabase, "section")) {
				sqliteDatabase.execSQL("ALTER TABLE `section` ADD `shouldPersist` SMALLINT;");
				sqliteDatabase.execSQL("UPDATE `section` SET `shouldPersist` = 1");
				sqliteDatabase.execSQL("ALTER TABLE `section` ADD `volumeId` VARCHAR;");
			}
			if (tableExists(sqliteDatabase, "otherfoliopart")) {
				sqliteDatabase.execSQL("ALTER TABLE `otherfoliopart` ADD `shouldPersist` SMALLINT;");
				sqliteDatabase.execSQL("UPDATE `otherfoliopart` SET `shouldPersist` = 1");
				sqliteDatabase.execSQL("ALTER TABLE `otherfoliopart` ADD `volumeId` VARCHAR;");
			}
		}
	}

	/**
	 * Checks to see whether the user's old entitlement information is stored in
	 * the preferences file by looking for the old entitlement ticket.
	 *
	 * @return true if found, false otherwise (false = new install)
	 */
	private boolean oldPreferencesFound() {
		SharedPreferences entitlementPreferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", 0);
		// Only presence matters: any stored string, including an empty one, counts as found.
		String oldTicket = entitlementPreferences.getString("entitlementTicket", null);
		if (oldTicket != null) {
			return true;
		}
		return false;
	}

	/**
	 * Retrieves the saved old version from preferences.
	 *
	 * @return Version representing the previous version stored in preferences
	 */
	private Version getOldVersion() {
		SharedPreferences upgradePreferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", 0);
		// A missing key gives "0.0.0". upgradeViewer treats that as a fresh install unless an old
		// ticket exists.
		String returnString = upgradePreferences.getString("oldViewerVersion", "0.0.0");
		return Version.fromString(returnString);
	}

	/**
	 * Sets the "oldVersion" value in preferences to the running version.
	 *
	 */
	private void setCurrentVersion() {
		SharedPreferences upgradePreferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", 0);
		SharedPreferences.Editor editor = upgradePreferences.edit();
		// apply() writes asynchronously, but the value is visible at once through the same
		// preferences.
		editor.putString("oldViewerVersion", MainApplication.VIEWER_VERSION.toString());
		editor.apply();
	}

	/**
	 * Helper API to check for the existence of a table in the database.
	 *
	 * @param sqliteDatabase
	 * @param tableName
	 * @return true if an entry with that name exists in sqlite_master
	 */
	private boolean tableExists(SQLiteDatabase sqliteDatabase, String tableName) {
		Cursor cursor = sqliteDatabase.rawQuery("SELECT `name` FROM `sqlite_master` WHERE `name` = ?;", new String[] { tableName });
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.close();
				return true;
			}
			cursor.close();
		}
		return false;
	}

	protected void cleanUpLegacyViewerFoliosIfNeeded() {
		SharedPreferences upgradePreferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", 0);
		// Defaults to false, so the first launch schedules the cleanup.
		boolean alreadyCleaned = upgradePreferences.getBoolean("cleanUpLegacyFoliosDone", false);
		if (!alreadyCleaned) {
			_backgroundExecutor.execute(_cleanUpLegacyFolios);
		}
	};

}
