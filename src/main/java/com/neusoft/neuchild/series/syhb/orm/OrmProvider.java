/*
 * Serves one SQLite database through content URIs whose first path segment names a table, in three
 * shapes: a whole table, one row of it by _id, or the rows of a relation table that link one main
 * row to rows of a second table. Each of delete, insert, query and update matches the URI, turns
 * it into a table name and a where clause built from the URI alone, and runs it on the database
 * owned by the nested helper. Observers of the URI are notified only when a delete, insert or
 * update actually changed rows. The helper builds the schema from TableBuilder the first time the
 * database is created.
 */
package com.neusoft.neuchild.series.syhb.orm;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.neusoft.neuchild.series.syhb.common.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class OrmProvider extends ContentProvider {
    private static final String TAG = "OrmProvider";

    private static final boolean LOGD = true;

    private SQLiteOpenHelper mOpenHelper;

    private static final int TABLE = 0;

    private static final int TABLE_ID = 1;

    private static final int MAIN_SUB = 2;

    /**
     * The three patterns differ in segment count, so any URI matches at most one of them: "*" is
     * one segment of any text and "#" a numeric one.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(OrmConfig.AUTHORITIES, "*", TABLE);
        sURIMatcher.addURI(OrmConfig.AUTHORITIES, "*/#", TABLE_ID);
        sURIMatcher.addURI(OrmConfig.AUTHORITIES, "*/*/#", MAIN_SUB);
    }

    private static String getMainTableName(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    /**
     * Second segment, "Page" in the same example; only valid for MAIN_SUB URIs.
     */
    private static String getSubTableName(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    /**
     * Reads the last segment as a long, so it gives the row id for TABLE_ID and the main row id
     * for MAIN_SUB (5 above); a URI matched as TABLE never reaches this.
     */
    private static long getMainId(Uri uri) {
        return ContentUris.parseId(uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = null;
        String where = null;
        int count = 0;
        int match = sURIMatcher.match(uri);
        String mainTableName = getMainTableName(uri);
        switch (match) {
            case TABLE:
                table = mainTableName;
                break;
            case TABLE_ID:
                long id = getMainId(uri);
                table = mainTableName;
                where = "_id=" + id;
                break;
            // Removes only the link rows in the relation table whose main foreign key equals the
            // id, e.g. Book/Page/5 clears the pages linked to book 5 but leaves the Page table
            // untouched.
            case MAIN_SUB:
                long mainId = getMainId(uri);
                String relationTableName = getSubTableName(uri);
                table = NameRule.createRelationTableName(mainTableName, relationTableName);
                String mainForeignKeyName = NameRule.createForeignKeyName(mainTableName);
                where = mainForeignKeyName + "=" + mainId;
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        count = db.delete(table, where, null);
        if (count > 0) {
            sendNotify(uri);
        }
        return count;
    }

    private void sendNotify(Uri uri) {
        ContentResolver resolver = getContext().getContentResolver();
        resolver.notifyChange(uri, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = null;
        long rowId = 0;
        int match = sURIMatcher.match(uri);
        switch (match) {
            case TABLE: {
                table = getMainTableName(uri);
                break;
            }
            case MAIN_SUB: {
                String mainTableName = getMainTableName(uri);
                String relationTableName = getSubTableName(uri);
                table = NameRule.createRelationTableName(mainTableName, relationTableName);
                String mainForeignKeyName = NameRule.createForeignKeyName(mainTableName);
                long id = getMainId(uri);
                // The main id from the URI is written into the caller's values, so a caller only
                // supplies the sub-side key.
                values.put(mainForeignKeyName, id);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        rowId = db.insert(table, null, values);
        Uri result = null;
        // SQLiteDatabase.insert returns -1 on failure, in which case null is returned and nothing
        // is notified; for MAIN_SUB the returned URI has the new row id appended after the main
        // id.
        if (rowId > 0) {
            result = ContentUris.withAppendedId(uri, rowId);
            sendNotify(result);
        }
        return result;
    }

    /**
     * Copy database from asset directory to application directory
     */
    public void copyFile(String databaseFileName) {
        InputStream is = null;
        FileOutputStream os = null;
        try {
            File targetFile = getContext().getDatabasePath(databaseFileName);
            File targetDir = new File(targetFile.getParent());
            // copy database to application database directory
            if (!targetDir.exists()) {
                targetDir.mkdir();
            }
            if (targetFile.exists()) {
                return;
            }
            is = getContext().getResources().getAssets().open(databaseFileName);
            os = new FileOutputStream(targetFile);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens, and if needed creates, the database lazily on the first
        // getReadableDatabase or getWritableDatabase call.
        mOpenHelper = new DatabaseHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int match = sURIMatcher.match(uri);
        switch (match) {
            case TABLE: {
                String mainTableName = getMainTableName(uri);
                qb.setTables(mainTableName);
                break;
            }
            case TABLE_ID: {
                String mainTableName = getMainTableName(uri);
                long id = getMainId(uri);
                qb.setTables(mainTableName);
                qb.appendWhere("_id=" + id);
                break;
            }
            // Joins the sub table with the relation table: FROM Page,relation WHERE relation.<main
            // key>=5 AND relation.<sub key>=Page._id, so the rows returned are the Page rows
            // linked to main row 5; caller selection is ANDed on top by the builder.
            case MAIN_SUB: {
                String mainTableName = getMainTableName(uri);
                String relationTableName = getSubTableName(uri);
                String tables = NameRule.createRelationTableName(mainTableName, relationTableName);
                String fromArg = relationTableName + "," + tables;
                String mainForeignKeyName = tables + "." + NameRule.createForeignKeyName(mainTableName);
                String relationForeignKeyName = tables + "." + NameRule.createForeignKeyName(relationTableName);
                String relationIdName = relationTableName + "._id";
                long mainId = getMainId(uri);
                qb.setTables(fromArg);
                String whereMainForeignKey = mainForeignKeyName + "=" + mainId;
                String whereRelationForeignKey = relationForeignKeyName + "=" + relationIdName;
                qb.appendWhere(whereMainForeignKey);
                qb.appendWhere(" AND " + whereRelationForeignKey);
                break;
            }
        }// end switch
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // Make the query.
        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        int match = sURIMatcher.match(uri);
        switch (match) {
            case TABLE_ID: {
                long id = getMainId(uri);
                String tableName = getMainTableName(uri);
                selection = "_id=" + id;
                count = db.update(tableName, values, selection, null);
                if (count > 0) {
                    sendNotify(uri);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return count;
    }

    /**
     * Binds the provider to the database name and version in OrmConfig.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, OrmConfig.DATABASE_NAME, null, OrmConfig.DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.d(TAG, "creating new launcher database");
            TableBuilder tableBuilder = new TableBuilder();
            ArrayList<String> schemaStringList = tableBuilder.createSchemas();
            for (int i = 0; i < schemaStringList.size(); i++) {
                String schemaString = schemaStringList.get(i);
                db.execSQL(schemaString);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.d(TAG, "Upgrade new launcher database");
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
        }
    }
}
