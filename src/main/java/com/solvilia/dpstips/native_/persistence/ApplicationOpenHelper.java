package com.solvilia.dpstips.native_.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.persistence.datatypes.FolioPartType;
import com.solvilia.dpstips.native_.persistence.datatypes.OperationType;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.support.ConnectionSource;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Opens an SQLite database and in charge of configuring it.  Handles configuration
 * of DAOs.
 *
 */
@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper
{
	/**
	 *	Name of the SQLite database file.
	 */
	private static final String DATABASE_NAME = "com.solvilia.dpstips.native.db";

	/**
	 * This is the version number of the database.  Any time a change has been made to the 
	 * schema of the database, it should be bumped so the system updates its cached copy.
	 */
	private static final int DATABASE_VERSION = 6;

	/**
	 * Static, so the single-instance check spans the whole process rather than one object graph.
	 */
	private static final AtomicInteger _instanceCount = new AtomicInteger(0);

	@Inject
	UpgradeHelper _upgradeHelper;

	/**
	 * Passes the database name, version and ORMLite config resource on to the parent class.
	 * Only one instance may exist.
	 * 
	 * @param context
	 * the context the database is opened in.
	 */
	@Inject
	public ApplicationOpenHelper(Context context)
	{
		//R.raw.ormlite_config is the raw resource id of the ORMLite config file.
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);

		// The parent constructor has already run by now. A second construction takes the count to
		// 2 and puts it back to 1 before throwing, so the count still matches the one instance
		// that succeeded.
		if(_instanceCount.incrementAndGet() != 1)
		{
			_instanceCount.decrementAndGet();
			throw new IllegalStateException("Only one instance of ApplicationOpenHelper should exist. Use Dagger Injection!");
		}

		//Used to support custom object persistence as the need arises.
		DataPersisterManager.registerDataPersisters(FolioPartType.getSingleton());
		DataPersisterManager.registerDataPersisters(OperationType.getSingleton());
	}

	/**
	 * Empty because tables are created on demand by PersistenceManager.createDao through
	 * createTableIfNotExists.
	 */
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource)
	{
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
	{
		// Relies on _upgradeHelper being field-injected; the inject adapter does that right after
		// construction, before any database is opened.
		_upgradeHelper.upgradeDatabase(database, oldVersion, newVersion);
	}
}
