/*
 * Persists a reference to an Operation as its id in a string column and rebuilds it on load.
 * Loading probes four DAOs in a fixed order: SectionDownload, SectionUpdate, FolioDownload, then
 * FolioUpdate. The first DAO that holds the id supplies the object, and if none does the field is
 * set to null instead of the load failing. Saving stores the id only for operations that also
 * implement Persistable; null and any other Operation are stored as SQL NULL. Default values are
 * rejected, and the type is neither comparable nor allowed as an id.
 */
package com.solvilia.dpstips.native_.persistence.datatypes;

import com.solvilia.dpstips.native_.library.operation.FolioDownload;
import com.solvilia.dpstips.native_.library.operation.FolioUpdate;
import com.solvilia.dpstips.native_.library.operation.Operation;
import com.solvilia.dpstips.native_.library.operation.SectionDownload;
import com.solvilia.dpstips.native_.library.operation.SectionUpdate;
import com.solvilia.dpstips.native_.persistence.Persistable;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.reflect.Field;
import java.sql.SQLException;

public class OperationType
    extends BaseDataType
{
    // The currently registered classes which may be referenced in a persist from this data type
    private static final String[] _associatedClassNames =
        {
            "com.solvilia.dpstips.native_.library.operation.Operation"
        };
    /**
     * Shared instance returned through getSingleton, which is how OrmLite obtains this persister.
     */
    private static final OperationType _singleton = new OperationType();

    private OperationType()
    {
        // Maps to a string column, and the empty class list means fields must opt in to this
        // persister explicitly.
        super(SqlType.STRING, new Class[0]);
    }

    /**
     * Lets a subclass choose its own SqlType and default classes.
     */
    protected OperationType(SqlType sqlType,
                            Class<?>[] classes)
    {
        super(sqlType, classes);
    }


    public static OperationType getSingleton()
    {
        return _singleton;
    }

    @Override
    public String[] getAssociatedClassNames()
    {
        return _associatedClassNames;
    }


    @Override
    public Object sqlArgToJava(FieldType fieldType,
                               Object sqlArg,
                               int columnPos)
        throws SQLException
    {
        // Resolve what operation class this is. Worst case will be a null
        String id = (String)sqlArg;
        // The probe order decides the result: an id present in more than one operation table
        // resolves to the earliest DAO in this chain.
        Operation operation = (Operation)SectionDownload.getDao().queryForId(id);

        // If no luck, keep trying
        if (operation == null)
        {
            operation = (Operation)SectionUpdate.getDao().queryForId(id);

            // If still no luck, keep trying
            if (operation == null)
            {
                operation = (Operation)FolioDownload.getDao().queryForId(id);

                // If yet still no luck, keep trying
                if (operation == null)
                {
                    operation = (Operation)FolioUpdate.getDao().queryForId(id);

                    // If this also fails, a null is ok for the application to manage
                    if (operation == null)
                    {
                        operation = null;
                    }
                }

            }
        }

        // May be null when no operation table contains the id, so callers of the loaded field must
        // handle a missing operation.
        return operation;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType,
                               Object obj)
        throws SQLException
    {
        try
        {
            // Serialize the object to a regular id lookup for the operation
            Operation operation = (Operation)obj;
            // A null obj fails the instanceof test as well, so both null and non-Persistable
            // operations are written as SQL NULL.
            return ((operation instanceof Persistable)
                    ? operation.getId()
                    : null);
        }
        catch (Exception ex)
        {
            // Anything that is not an Operation fails the cast and is wrapped into an
            // SQLException.
            throw SqlExceptionUtil.create("Could not serialize Operation: " + obj, ex);
        }
    }

    @Override
    public Object parseDefaultString(FieldType fieldType,
                                     String defaultStr)
        throws SQLException
    {
        throw new SQLException("Default values for Operation types are not supported");
    }

    @Override
    public Object resultToSqlArg(FieldType fieldType,
                                 DatabaseResults databaseResults,
                                 int columnPos)
        throws SQLException
    {
        // Hands the raw id string to sqlArgToJava.
        return databaseResults.getString(columnPos);
    }

    @Override
    public boolean isValidForField(Field field)
    {
        // Valid on fields declared as Operation or any subtype.
        return Operation.class.isAssignableFrom(field.getType());
    }

    @Override
    public boolean isComparable()
    {
        // Unlike FolioPartType, this type reports itself as not comparable.
        return false;
    }

    @Override
    public boolean isAppropriateId()
    {
        // Cannot serve as an id column.
        return false;
    }

    @Override
    public Class<?> getPrimaryClass()
    {
        return Operation.class;
    }

}
