/*
 * Builds the database schema through the populator: a new database is populated once, and an
 * upgrade calls update for every version above the old one, up to the new one, in ascending order.
 * An IOException from the populator becomes an SQLException, so opening the database fails.
 */
package com.velmetra.dataplicity.core.storage.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * Open helper that leaves the schema to the populator: populate on creation, then update once for
 * every version step on upgrade.
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {
    private final DatabaseSchemaPopulator populator;

    public DatabaseOpenHelper(Context context, String dbName, int dbVersion, DatabaseSchemaPopulator populator) {
        super(context, dbName, null, dbVersion);
        this.populator = populator;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            populator.populate(db);
        } catch (IOException e) {
            // IOException is checked and can't leave onCreate, so it is rethrown unchecked; the
            // open then fails rather than returning a partly built schema.
            throw new SQLException("populating the schema failed", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Going from version 2 to 5 calls update with 3, 4 and then 5, so each step can assume
            // the previous one has run.
            for (int version = oldVersion + 1; version <= newVersion; version++) {
                populator.update(db, version);
            }
        } catch (IOException e) {
            throw new SQLException("updating the schema failed", e);
        }
    }
}
