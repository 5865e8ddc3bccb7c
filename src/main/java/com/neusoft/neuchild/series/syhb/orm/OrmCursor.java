/*
 * Wraps a Cursor and turns its current row into an instance of a given ORM class through
 * reflection. For each declared field, NameRule gives the column name. Int, long and String fields
 * are read through the Cursor getter found by name in sGetterMap. Any other field type gets a new
 * instance whose id field holds the stored foreign key. A reflection failure makes the whole
 * result null.
 */
package com.neusoft.neuchild.series.syhb.orm;

import android.database.Cursor;

import com.neusoft.neuchild.series.syhb.common.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class OrmCursor extends CursorWrapper {

    private static final String TAG = "OrmCursor";

    /**
     * Its keys match NameRule.sBaseType, so every base-type column has a getter to read it with.
     */
    private static final HashMap<String, String> sGetterMap = new HashMap<String, String>();
    static {
        sGetterMap.put(int.class.getName(), "getInt");
        sGetterMap.put(String.class.getName(), "getString");
        sGetterMap.put(long.class.getName(), "getLong");
    }

    public OrmCursor(Cursor cursor) {
        super(cursor);
    }

    public Object getOrmObject(Class ormClass) {
        // getDeclaredFields leaves out inherited fields, so fields declared in a superclass are
        // never filled.
        Field[] fields = ormClass.getDeclaredFields();
        Object ormObj = null;
        try {
            // The ORM class needs a no-argument constructor that can be called here, or the method
            // returns null.
            ormObj = ormClass.newInstance();
            for (int i = 0; i < fields.length; ++i) {
                Field field = fields[i];
                field.setAccessible(true);
                Class<?> t = field.getType();
                String column_name = NameRule.createColumnName(field);
                if (column_name == null) {
                    // unknown type, not support
                    continue;
                }
                String key = column_name;
                String method_name = sGetterMap.get(t.getName());
                if (method_name != null) {
                    // get value by getter
                    Method getter = Cursor.class.getDeclaredMethod(method_name, new Class[] {
                        int.class
                    });
                    // The getter is called on the wrapped cursor with the index of the column
                    // named by NameRule.
                    Object value = getter.invoke(mCursor, mCursor.getColumnIndex(key));
                    field.set(ormObj, value);
                } else {
                    // get foreign key
                    int foreign_key = mCursor.getInt(mCursor.getColumnIndex(key));
                    // A stored value of -1 means no related row, and the field keeps its default.
                    // For example, a stored 7 yields a new related object whose id is 7 and whose
                    // other fields are unset.
                    if (foreign_key != -1) {
                        Object subOrmObj = t.newInstance();
                        // The related class must declare a field named id that can hold an int.
                        // Otherwise the reflection exception makes the method return null.
                        Field primaryKeyField = t.getDeclaredField(NameRule.FIELD_PRIMARY_KEY);
                        primaryKeyField.setAccessible(true);
                        primaryKeyField.set(subOrmObj, foreign_key);
                        field.set(ormObj, subOrmObj);
                    }
                }
            }
        } catch (InstantiationException e) {
            Logger.e(TAG, "Can not create orm object with InstantiationException.");
            ormObj = null;
        } catch (IllegalAccessException e) {
            Logger.e(TAG, "Can not create orm object with IllegalAccessException.");
            ormObj = null;
        } catch (NoSuchMethodException e) {
            Logger.e(TAG, "" + e.getMessage());
            ormObj = null;
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "" + e.getMessage());
            ormObj = null;
        } catch (InvocationTargetException e) {
            Logger.e(TAG, "" + e.getMessage());
            ormObj = null;
        } catch (NoSuchFieldException e) {
            Logger.e(TAG, "" + e.getMessage());
            ormObj = null;
        }
        // Returns either a fully filled object or null, never one that was only partly built.
        return ormObj;
    }
}
