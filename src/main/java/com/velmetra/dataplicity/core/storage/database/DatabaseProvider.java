/*
 * Process-wide singleton holding one SQLiteOpenHelper built from the name, version and schema
 * populator of the first call. get() returns the helper's writable database, which
 * SQLiteOpenHelper opens on first use.
 */
package com.velmetra.dataplicity.core.storage.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseProvider {
    private static DatabaseProvider _instance;
    
    SQLiteOpenHelper helper;
    
    public static DatabaseProvider getInstance(Context context, String dbName,
                                               int dbVersion,
                                               DatabaseSchemaPopulator schemaPopulator) {
        // Only the first call's arguments take effect; a later call asking for version 3 still
        // returns the instance built with version 2.
        if (_instance == null)
            _instance = new DatabaseProvider(context, dbName, dbVersion, schemaPopulator);
        return _instance;
    }
    
    private DatabaseProvider(Context context, String dbName, int dbVersion,
                             DatabaseSchemaPopulator schemaPopulator) {
        helper = new DatabaseOpenHelper(context, dbName, dbVersion, schemaPopulator);
    }

    public SQLiteDatabase get() {
        return helper.getWritableDatabase();
    }
}
