/*
 * Callback interface for building a database schema and applying per-version updates; either step
 * may throw SQLException or IOException.
 */
package com.velmetra.dataplicity.core.storage.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;

public interface DatabaseSchemaPopulator {
    void populate(SQLiteDatabase db) throws SQLException, IOException;
    void update(SQLiteDatabase db, int version) throws SQLException, IOException;
}
