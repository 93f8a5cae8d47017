/*
 * Defines the SQLite schema for saved Wi-Fi credentials: one table keyed by network name, with a
 * password and an insertion timestamp. Moving between schema versions in either direction drops
 * the table and recreates it empty. Stored rows are therefore lost whenever the version number
 * passed to the constructor changes.
 */
package com.valvivo.provisioning.app.e;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CredentialsDbHelper extends SQLiteOpenHelper
{
    public CredentialsDbHelper(Context context)
    {
        super(context, "VALVIVO_ESP_TOUCH_STORAGE.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        String createTableQuery =
            "CREATE TABLE wifiCredentials (" +
                "essid TEXT PRIMARY KEY NOT NULL," +
                "pass TEXT," +
                "date TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP" +
            ")"
        ;

        db.execSQL(createTableQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        String dropTableQuery = "DROP TABLE IF EXISTS wifiCredentials";
        db.execSQL(dropTableQuery);
        onCreate(db);
    }


    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        onUpgrade(db, oldVersion, newVersion);
    }
}
