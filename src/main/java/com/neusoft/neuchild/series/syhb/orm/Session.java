/*
 * Maps plain objects to rows served by OrmProvider by reflection: a class's simple name is its
 * table and its declared int field "id" is the row id, with -1 meaning the object has not been
 * stored yet. Each prepare method returns a small inner helper that holds the target object or
 * class, and the actual ContentResolver call happens only when that helper's save, delete or load
 * runs. The helpers read the enclosing Session's context at that moment, so they must be used
 * before destroy clears it. URIs are built by the createUri overloads to match the provider's
 * table, row and main/sub/id patterns, and reflection errors are logged and turned into a null,
 * false or zero result.
 */
package com.neusoft.neuchild.series.syhb.orm;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.neusoft.neuchild.series.syhb.common.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class Session {
    private static final String TAG = "Session";

    private Context mContext = null;

    public Session(Context context) {
        mContext = context;
    }

    private static final String URI_PREFIX = "content://" + OrmConfig.AUTHORITIES;

    /**
     * Returns a loader for the single row whose _id equals obj's id field, or null when the field
     * is missing or not readable as int.
     */
    public OrmLoader prepareLoad(Object obj) {
        Class clazz = obj.getClass();
        OrmLoader loader = null;
        try {
            Field field = clazz.getDeclaredField("id");
            field.setAccessible(true);
            String tableName = clazz.getSimpleName();
            int id = field.getInt(obj);
            Uri uri = createUri(tableName, id);
            loader = new OrmLoader(uri, clazz);
        } catch (NoSuchFieldException e) {
            Logger.e(TAG, "Obj has no id field.");
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "Can not get id.");
        } catch (IllegalAccessException e) {
            Logger.e(TAG, "Can not get id with secure problem.");
        }
        return loader;
    }

    /**
     * Loads objects of the relation class linked to obj through the relation table; rows are built
     * as relation instances because the provider's join returns sub-table rows.
     */
    public OrmLoader prepareLoad(Object obj, Class relation) {
        Class clazz = obj.getClass();
        OrmLoader loader = null;
        try {
            String mainTableName = clazz.getSimpleName();
            String relationTableName = relation.getSimpleName();
            Field field = clazz.getDeclaredField("id");
            field.setAccessible(true);
            int id = field.getInt(obj);
            Uri uri = createUri(mainTableName, relationTableName, id);
            loader = new OrmLoader(uri, relation);
        } catch (NoSuchFieldException e) {
            Logger.e(TAG, "Obj has no id field.");
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "Can not get id.");
        } catch (IllegalAccessException e) {
            Logger.e(TAG, "Can not get id with secure problem.");
        }
        return loader;
    }

    /**
     * Loads every row of the class's table, narrowed later by setSelection if given.
     */
    public OrmLoader prepareLoad(Class clazz) {
        String tableName = clazz.getSimpleName();
        Uri uri = createUri(tableName);
        return new OrmLoader(uri, clazz);
    }

    /**
     * Only support one item save.
     */
    public OrmMainObjSaver prepareSave(Object obj) {
        return new OrmMainObjSaver(obj);
    }

    public OrmRelationTableSaver prepareSave(Object mainObj, ArrayList subList, Class subClass) {
        return new OrmRelationTableSaver(mainObj, subList, subClass);
    }

    public OrmMainTableDeleter prepareDelete(Class ormClass) {
        return new OrmMainTableDeleter(ormClass);
    }

    public OrmMainObjDeleter prepareDelete(Object ormObj) {
        return new OrmMainObjDeleter(ormObj);
    }

    public OrmRelationTableDeleter prepareDelete(Object mainObj, Class subClass) {
        return new OrmRelationTableDeleter(mainObj, subClass);
    }

    /**
     * After this the helpers created by this session have no context to resolve with, so they must
     * not be used.
     */
    public void destroy() {
        mContext = null;
    }

    public class OrmMainObjDeleter {
        private Object mMainObj = null;

        public OrmMainObjDeleter(Object mainObj) {
            mMainObj = mainObj;
        }

        /**
         * Returns true only when at least one row was removed; an object whose id is -1 is never
         * sent to the provider.
         */
        public boolean delete() {
            Class mainClass = mMainObj.getClass();
            String tableName = mainClass.getSimpleName();
            ContentResolver resolver = mContext.getContentResolver();
            int count = 0;
            boolean result = false;
            try {
                Field idField = mainClass.getDeclaredField("id");
                idField.setAccessible(true);
                int id = idField.getInt(mMainObj);
                if (id != -1) {
                    Uri uri = createUri(tableName, id);
                    count = resolver.delete(uri, null, null);
                    if (count > 0) {
                        result = true;
                    }
                }
            } catch (NoSuchFieldException e) {
                Logger.d(TAG, "Can not delete " + e);
            } catch (IllegalArgumentException e) {
                Logger.d(TAG, "Can not delete " + e);
            } catch (IllegalAccessException e) {
                Logger.d(TAG, "Can not delete " + e);
            }
            return result;
        }
    }

    public class OrmMainTableDeleter {
        private Class mMainClass = null;

        public OrmMainTableDeleter(Class mainClass) {
            mMainClass = mainClass;
        }

        /**
         * Deletes every row of the class's table and returns how many were removed.
         */
        public int delete() {
            ContentResolver resolver = mContext.getContentResolver();
            String tableName = mMainClass.getSimpleName();
            Uri uri = createUri(tableName);
            return resolver.delete(uri, null, null);
        }
    }

    public class OrmMainObjSaver {
        private Object mMainObj = null;

        public OrmMainObjSaver(Object mainObj) {
            mMainObj = mainObj;
        }

        /**
         * Tries an update first when the id is set; if that changed no rows, or the id was -1, it
         * inserts instead and writes the new id back into the object. Example: id 12 with no row
         * 12 gives an update count of 0, then an insert that keeps _id 12; id -1 drops _id, the
         * provider returns .../Table/7 and the field becomes 7. Returns the same object on
         * success, null on a reflection error.
         */
        public Object save() {
            Class mainClass = mMainObj.getClass();
            String tableName = mainClass.getSimpleName();
            ContentResolver resolver = mContext.getContentResolver();
            int count = 0;
            Object result = null;
            try {
                Field idField = mainClass.getDeclaredField("id");
                idField.setAccessible(true);
                int id = idField.getInt(mMainObj);
                if (id != -1) {
                    Uri uri = createUri(tableName, id);
                    ContentValues values = createContentValues(mMainObj);
                    count = resolver.update(uri, values, null, null);
                    if (count > 0) {
                        result = mMainObj;
                    }
                }
                if (count == 0) {
                    // not exist in db, insert and update id field.
                    Uri uri = createUri(tableName);
                    ContentValues values = createContentValues(mMainObj);
                    // Reads the column named _id, which is where the id field's value ends up in
                    // these values.
                    Integer integerId = values.getAsInteger("_id");
                    if (integerId.equals(-1)) { // auto increment id
                        values.remove("_id");
                    }
                    Uri resultUri = resolver.insert(uri, values);
                    int resultId = (int) ContentUris.parseId(resultUri);
                    idField.set(mMainObj, resultId);
                    result = mMainObj;
                }
            } catch (NoSuchFieldException e) {
                Logger.d(TAG, "Can not save " + e);
            } catch (IllegalArgumentException e) {
                Logger.d(TAG, "Can not save " + e);
            } catch (IllegalAccessException e) {
                Logger.d(TAG, "Can not save " + e);
            }
            return result;
        }

        /**
         * Fields for which NameRule gives no column name are skipped. Types listed in
         * NameRule.sBaseType are stored as their toString text, or null. Any other type is treated
         * as a reference to another mapped object and stored as that object's id, -1 when the
         * reference is null. Any reflection failure makes the whole result null.
         */
        private ContentValues createContentValues(Object obj) {
            ContentValues values = new ContentValues();
            try {
                Class objClass = obj.getClass();
                Field[] fields = objClass.getDeclaredFields();
                for (int i = 0; i < fields.length; i++) {
                    Field tempField = fields[i];
                    String columnName = NameRule.createColumnName(tempField);
                    if (columnName != null) {
                        Class<?> fieldType = tempField.getType();
                        tempField.setAccessible(true);
                        Object value = tempField.get(obj);
                        if (NameRule.sBaseType.contains(fieldType.getName())) {
                            values.put(columnName, value == null ? null : value.toString());
                        } else { // foreign key
                            int id = -1;
                            if (value != null) {
                                Field idField = fieldType.getDeclaredField("id");
                                idField.setAccessible(true);
                                id = idField.getInt(value);
                            }
                            values.put(columnName, id);
                        }
                    }
                }// end for
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "Can not create content values " + e);
                values = null;
            } catch (IllegalAccessException e) {
                Logger.e(TAG, "Can not create content values " + e);
                values = null;
            } catch (NoSuchFieldException e) {
                Logger.e(TAG, "Can not create content values " + e);
                values = null;
            }
            return values;
        }
    }

    public class OrmRelationTableSaver {
        private Object mMainObj = null;

        private ArrayList mItemList = null;

        private Class mSubClass;

        public OrmRelationTableSaver(Object mainObj, ArrayList itemList, Class subClass) {
            mMainObj = mainObj;
            mItemList = itemList;
            mSubClass = subClass;
        }

        /**
         * Replaces the main object's links to items of the sub class: it deletes all existing
         * relation rows for the main id, then inserts one row per list item, with the main key
         * added by the provider from the URI. The count is the number of rows inserted, so a null
         * list or a main id of -1 gives 0 and nothing is touched.
         */
        public int save() {
            int count = 0;
            if (mItemList != null) {
                try {
                    ContentResolver resolver = mContext.getContentResolver();
                    Class mainClass = mMainObj.getClass();
                    Field mainIdField = mainClass.getDeclaredField("id");
                    mainIdField.setAccessible(true);
                    int mainId = mainIdField.getInt(mMainObj);
                    String mainTableName = mainClass.getSimpleName();
                    Class subClass = mSubClass;
                    Field subIdField = subClass.getDeclaredField("id");
                    subIdField.setAccessible(true);
                    String subTableName = subClass.getSimpleName();
                    if (mainId != -1) {
                        Uri deleteUri = createUri(mainTableName, subTableName, mainId);
                        resolver.delete(deleteUri, null, null);// delete old records.
                        Uri uri = createUri(mainTableName, subTableName, mainId);
                        final String subFieldForeignKeyName = NameRule.createForeignKeyName(subTableName);
                        for (int i = 0; i < mItemList.size(); i++) {
                            ContentValues values = new ContentValues();
                            final Object subItem = mItemList.get(i);
                            int subId = subIdField.getInt(subItem);
                            // An item with id -1 still gets a link row, but without the sub-side
                            // key.
                            if (subId != -1) {
                                values.put(subFieldForeignKeyName, subId);
                            }
                            Uri resultUri = resolver.insert(uri, values);
                            if (resultUri != null) {
                                count++;
                            }
                        }// end for
                    }
                } catch (NoSuchFieldException e) {
                    Logger.d(TAG, "Can not save object " + e);
                } catch (IllegalArgumentException e) {
                    Logger.d(TAG, "Can not save object " + e);
                } catch (IllegalAccessException e) {
                    Logger.d(TAG, "Can not save object " + e);
                }
            }
            return count;
        }
    }

    public class OrmRelationTableDeleter {
        private Object mMainObj = null;

        private Class mSubClass = null;

        public OrmRelationTableDeleter(Object mainObj, Class subClass) {
            mMainObj = mainObj;
            mSubClass = subClass;
        }

        /**
         * Removes only the relation rows for the main object, not the sub objects' own rows;
         * returns the count, 0 when the id is -1 or reflection fails.
         */
        public int delete() {
            Class clazz = mMainObj.getClass();
            String mainTableName = clazz.getSimpleName();
            String subTableName = mSubClass.getSimpleName();
            ContentResolver resolver = mContext.getContentResolver();
            int count = 0;
            try {
                Field idField = clazz.getDeclaredField("id");
                idField.setAccessible(true);
                int id = idField.getInt(mMainObj);
                if (id != -1) {
                    Uri uri = createUri(mainTableName, subTableName, id);
                    count = resolver.delete(uri, null, null);
                }
            } catch (NoSuchFieldException e) {
                Logger.d(TAG, "Can not delete " + e);
            } catch (IllegalArgumentException e) {
                Logger.d(TAG, "Can not delete " + e);
            } catch (IllegalAccessException e) {
                Logger.d(TAG, "Can not delete " + e);
            }
            return count;
        }
    }

    /**
     * Holds the URI and class to load along with optional selection and order, which setSelection
     * and setOrder set fluently before load or loadFirst runs the query.
     */
    public class OrmLoader {
        private Uri mMainUri = null;

        private Class mMainClass = null;

        public HashMap<String, Uri> mColumnUriMap = new HashMap<String, Uri>();

        private String mSelection = null;

        private String[] mSelectionArgs = null;

        private String mOrder = null;

        public OrmLoader(Uri mainUri, Class mainClass) {
            mMainUri = mainUri;
            mMainClass = mainClass;
        }

        public ArrayList load() {
            return loadMainObject();
        }

        /**
         * Runs the full query and keeps the first object, or null when nothing matched.
         */
        public Object loadFirst() {
            Object obj = null;
            ArrayList resultList = loadMainObject();
            if (resultList.size() > 0) {
                obj = resultList.get(0);
            }
            return obj;
        }

        public OrmLoader setSelection(String select, String[] selectArg) {
            mSelection = select;
            mSelectionArgs = selectArg;
            return this;
        }

        public OrmLoader setOrder(String order) {
            mOrder = order;
            return this;
        }

        /**
         * Queries with a projection derived from the class's fields and lets OrmCursor build one
         * object of mMainClass per row, in cursor order.
         */
        private ArrayList loadMainObject() {
            ArrayList resultList = new ArrayList();
            ContentResolver resolver = mContext.getContentResolver();
            String[] mainProjection = createProjection(mMainClass);
            OrmCursor cursor = new OrmCursor(resolver.query(mMainUri, mainProjection, mSelection, mSelectionArgs, mOrder));
            while (cursor != null && (!cursor.isClosed()) && cursor.moveToNext()) {
                Object mainObj = cursor.getOrmObject(mMainClass);
                resultList.add(mainObj);
            }
            cursor.close();
            return resultList;
        }

        /**
         * Each mapped field's column is passed to NameRule together with the class's table name;
         * in a relation query the FROM clause holds both the sub table and the relation table.
         */
        private String[] createProjection(Class ormClass) {
            ArrayList<String> projectionList = new ArrayList<String>();
            String tableName = ormClass.getSimpleName();
            Field[] fields = ormClass.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                String columnName = NameRule.createColumnName(fields[i]);
                if (columnName != null) {
                    String projectionName = NameRule.createProjectionName(columnName, tableName);
                    projectionList.add(projectionName);
                }
            }
            String[] projection = new String[projectionList.size()];
            projectionList.toArray(projection);
            return projection;
        }
    }

    private Uri createUri(String mainTableName) {
        Uri uri = Uri.parse(URI_PREFIX);
        uri = Uri.withAppendedPath(uri, mainTableName);
        return uri;
    }

    private Uri createUri(String mainTableName, int id) {
        Uri uri = Uri.parse(URI_PREFIX);
        uri = Uri.withAppendedPath(uri, mainTableName);
        uri = ContentUris.withAppendedId(uri, id);
        return uri;
    }

    private Uri createUri(String mainTableName, String subTableName, int mainId) {
        Uri uri = Uri.parse(URI_PREFIX);
        uri = Uri.withAppendedPath(uri, mainTableName);
        uri = Uri.withAppendedPath(uri, subTableName);
        uri = ContentUris.withAppendedId(uri, mainId);
        return uri;
    }
}
