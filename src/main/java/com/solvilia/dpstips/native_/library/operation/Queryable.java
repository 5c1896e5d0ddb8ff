/*
 * Looks up an object by id. PersistenceUtils treats null as not found.
 */
package com.solvilia.dpstips.native_.library.operation;

import java.sql.SQLException;

public interface Queryable<T>
{
    T queryForId(String id) throws SQLException;
}
