/*
 * Derives table, column and projection names from Java fields for the ORM. Fields of type int,
 * long or String map to a column with the field's name, except that id maps to _id. Fields of
 * other types become foreign-key columns named after the field with _id appended. ArrayList fields
 * get no column at all.
 */
package com.neusoft.neuchild.series.syhb.orm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;

public class NameRule {

    public static final String FIELD_PRIMARY_KEY = "id";

    public static final String COLUMN_PRIMARY_KEY = "_" + FIELD_PRIMARY_KEY;

    private static final String KEY_WORD_AS = " as ";
    private static final String SEPARATOR_BLANK = " ";
    private static final String SEPARATOR_DOT = ".";
    private static final String SEPARATOR_UNDER_LINE = "_";

    /**
     * Holds the class names returned by getName, such as int and java.lang.String. Boxed types
     * like Integer are therefore not counted as base types.
     */
    public static final HashSet<String> sBaseType = new HashSet<String>();

    static {
        sBaseType.add(int.class.getName());
        sBaseType.add(long.class.getName());
        sBaseType.add(String.class.getName());
    }

    public static String createForeignKeyName(String baseName) {
        // For example, book becomes book_id.
        return baseName + SEPARATOR_UNDER_LINE + FIELD_PRIMARY_KEY;
    }

    /**
     * For example, user and book become user_book.
     */
    public static String createRelationTableName(String mainTableName, String subTableName) {
        return mainTableName + SEPARATOR_UNDER_LINE + subTableName;
    }

    public static String createProjectionName(String columnName, String tableName) {
        // For example, name and book give "book.name as name", so a joined query returns the
        // column under its plain name.
        return tableName + SEPARATOR_DOT + columnName + KEY_WORD_AS + columnName;
    }

    public static String createColumnName(Field field) {
        String typeName = field.getType().getName();
        String fieldName = field.getName();
        String columnName = null;
        if (sBaseType.contains(typeName)) {
            // base type
            columnName = fieldName;
            if (FIELD_PRIMARY_KEY.equals(fieldName)) {
                columnName = COLUMN_PRIMARY_KEY;
            }
        } else {
            // ArrayList fields return null, and callers such as OrmCursor skip any field whose
            // column name is null.
            if (ArrayList.class.getName().equals(typeName)) {
                // ArrayList 不支持
            } else {
                // field type is an ORM class, stored as foreign key
                columnName = createForeignKeyName(fieldName);
            }
        }
        return columnName;
    }
}
