package com.solvilia.dpstips.native_.persistence;

/**
 * Persistable is a marker interface for classes that are persisted in the ORMLite database.
 */
public interface Persistable 
{
	void persist() throws java.sql.SQLException;
	void unpersist() throws java.sql.SQLException;
}
