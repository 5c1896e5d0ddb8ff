package com.solvilia.dpstips.native_.persistence;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceManager 
{
	@Inject
	ApplicationOpenHelper _helper;

	@Inject
	ModelObjectCache _modelObjectCache;

	@Inject
	public PersistenceManager()
	{
	}

	/**
	 * Create this database connections for the class type.
	 * 
	 * @param clazz is a single model to create a database connection for.
	 * @return Dao object for querying the database against the clazz type.
	 * @throws SQLException when there is an exception during the creation of the Dao object.
	 */
	@SuppressWarnings("unchecked")
	public <T,ID> Dao<T, ID> createDao(Class<T> clazz, @SuppressWarnings("unused") Class<ID> theUnusedClazz) throws SQLException
	{
		ConnectionSource connSrc = _helper.getConnectionSource();

		//Create the table on demand before the Dao is used.
		TableUtils.createTableIfNotExists(connSrc, clazz);
		Dao<T, ID> dao = DaoManager.createDao(connSrc, clazz);
		// Attaching the shared cache means objects loaded through this Dao pass through
		// ModelObjectCache.put and receive injection and postConstruct.
		dao.setObjectCache(_modelObjectCache);

		return dao;
	}

	/**
	 * Convenience for models keyed by String; the class argument only fixes the ID type parameter.
	 */
	public <T> Dao<T, String> createDao(Class<T> clazz) throws SQLException
	{
		return createDao(clazz, String.class);
	}
}
