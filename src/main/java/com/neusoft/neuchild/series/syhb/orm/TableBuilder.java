/*
 * Generates SQL table definitions from the ORM classes listed in OrmConfig.sOrmClassList, using
 * reflection over each class's declared fields. Each class gets one table named after its simple
 * class name, starting with NameRule.COLUMN_PRIMARY_KEY as the integer primary key. Fields that
 * NameRule gives no column name but that have a single class type argument produce a separate link
 * table. That link table holds one foreign key to each side.
 */
package com.neusoft.neuchild.series.syhb.orm;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Builds the CREATE TABLE statements for the classes of OrmConfig.sOrmClassList: a column per
 * field as NameRule names it, and a relation table for each ArrayList of ORM objects.
 */
public class TableBuilder {

    /**
     * Link-table statements are added to the list as their fields are met, so they come before
     * their owning class's own CREATE TABLE statement.
     */
    public ArrayList<String> createSchemas() {
        ArrayList<String> schemas = new ArrayList<String>();
        for (Class ormClass : OrmConfig.sOrmClassList) {
            String tableName = ormClass.getSimpleName();
            StringBuilder sql = new StringBuilder("CREATE TABLE " + tableName + " ("
                    + NameRule.COLUMN_PRIMARY_KEY + " INTEGER PRIMARY KEY");
            for (Field field : ormClass.getDeclaredFields()) {
                String columnName = NameRule.createColumnName(field);
                // A null column name marks a field with no column of its own. Only such fields are
                // checked for a list item type.
                if (columnName == null) {
                    String subTableName = getListItemTableName(field);
                    if (subTableName != null) {
                        schemas.add(createRelationSchema(tableName, subTableName));
                    }
                } else if (!NameRule.COLUMN_PRIMARY_KEY.equals(columnName)) {
                    // Only String maps to TEXT. Every other field type, whether int, long, boolean
                    // or an object, is declared INTEGER.
                    String type = String.class.equals(field.getType()) ? " TEXT" : " INTEGER";
                    sql.append(", ").append(columnName).append(type);
                }
            }
            schemas.add(sql.append(")").toString());
        }
        return schemas;
    }

    /**
     * Returns the simple name of the one class type argument, for example "Bookmark" for
     * ArrayList<Bookmark>. It returns null for raw types, wildcards, type variables and types with
     * two or more arguments, and those fields get no table at all.
     */
    private static String getListItemTableName(Field field) {
        Type type = field.getGenericType();
        if (type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            if (arguments.length == 1 && arguments[0] instanceof Class) {
                return ((Class) arguments[0]).getSimpleName();
            }
        }
        return null;
    }

    /**
     * The table name and both foreign key names come from NameRule, so the code that reads and
     * writes these links must use the same NameRule calls.
     */
    private static String createRelationSchema(String mainTableName, String subTableName) {
        return "CREATE TABLE " + NameRule.createRelationTableName(mainTableName, subTableName) + " ("
                + NameRule.COLUMN_PRIMARY_KEY + " INTEGER PRIMARY KEY, "
                + NameRule.createForeignKeyName(mainTableName) + " INTEGER, "
                + NameRule.createForeignKeyName(subTableName) + " INTEGER)";
    }
}
