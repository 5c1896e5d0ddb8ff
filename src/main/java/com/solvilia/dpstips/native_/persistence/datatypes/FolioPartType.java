/*
 * Stores a FolioPart reference in an OrmLite string column as the part's local storage id, and
 * rebuilds the part from that id on load. Saving runs through javaToSqlArg (part to id). Loading
 * runs resultToSqlArg (the raw column string) and then sqlArgToJava, which looks the id up through
 * Article's DAO first and OtherFolioPart's DAO second. A missing part fails the load. Default
 * values are rejected, and the type cannot back an id column.
 */
package com.solvilia.dpstips.native_.persistence.datatypes;

import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.FolioPart;
import com.solvilia.dpstips.native_.model.OtherFolioPart;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.reflect.Field;
import java.sql.SQLException;

public class FolioPartType
    extends BaseDataType
{
    // The currently registered classes which may be referenced in a persist from this data type
    private static final String[] _associatedClassNames =
        {
            "com.solvilia.dpstips.native_.model.FolioPart"
        };
    /**
     * Shared instance handed out by getSingleton, the static accessor OrmLite calls to obtain a
     * custom persister.
     */
    private static final FolioPartType _singleton = new FolioPartType();

    private FolioPartType()
    {
        // The empty class list means no Java type maps to this persister by default, so a field
        // has to name it explicitly.
        super(SqlType.STRING, new Class[0]);
    }

    /**
     * Lets a subclass pick a different SqlType or set of default classes.
     */
    protected FolioPartType(SqlType sqlType,
                            Class<?>[] classes)
    {
        super(sqlType, classes);
    }


    public static FolioPartType getSingleton()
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
        // Resolve which folio part this data is serialized to
        String id = (String)sqlArg;
        // Article is probed first, so an id present in both tables resolves to the Article row.
        FolioPart part = (FolioPart)Article.getDao().queryForId(id);
        if (part == null)
        {
            part = (FolioPart)OtherFolioPart.getDao().queryForId(id);
            if (part == null)
            {
                // Unlike OperationType, an unresolved id aborts the row load instead of yielding
                // null.
                throw new SQLException("Could not find FolioPart for id: " + id);
            }
        }
        return part;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType,
                               Object obj)
        throws SQLException
    {
        try
        {
            // Serialize the object to a regular id lookup for the part
            FolioPart part = (FolioPart)obj;
            // A null field is stored as SQL NULL, and any other part is stored as the id that
            // sqlArgToJava later looks up.
            return ((part == null)
                    ? null
                    : part.getLocalStorageId());
        }
        catch (Exception ex)
        {
            // A non-FolioPart value fails the cast and is rethrown here as an SQLException.
            throw SqlExceptionUtil.create("Could not serialize FolioPart: " + obj, ex);
        }
    }

    @Override
    public Object parseDefaultString(FieldType fieldType,
                                     String defaultStr)
        throws SQLException
    {
        throw new SQLException("Default values for FolioPart types are not supported");
    }

    @Override
    public Object resultToSqlArg(FieldType fieldType,
                                 DatabaseResults databaseResults,
                                 int columnPos)
        throws SQLException
    {
        return databaseResults.getString(columnPos);
    }

    @Override
    public boolean isValidForField(Field field)
    {
        // Accepts fields declared as FolioPart or any subtype.
        return FolioPart.class.isAssignableFrom(field.getType());
    }

    @Override
    public boolean isComparable()
    {
        return true;
    }

    @Override
    public boolean isAppropriateId()
    {
        // Not usable as an id column.
        return false;
    }

    @Override
    public Class<?> getPrimaryClass()
    {
        return FolioPart.class;
    }

}
