/*
 * Reads and writes Wi-Fi credential rows through one shared, writable SQLite connection.
 * getInstance creates the object and opens the database on first use; later calls ignore their
 * Context. getSavedCredentials walks a query ordered by the date column and folds the rows into an
 * insertion-ordered map. insertCredentials replaces any row that has the same essid.
 */
package com.valvivo.provisioning.app.e;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valvivo.provisioning.app.c.FileLogger;

import java.util.LinkedHashMap;

public class CredentialsStore
{
    private static CredentialsStore instance;

    private CredentialsDbHelper helper;
    private SQLiteDatabase database;

    public static CredentialsStore getInstance(Context context)
    {
        if(CredentialsStore.instance == null)
        {
            CredentialsStore.instance = new CredentialsStore(context);
        }

        return CredentialsStore.instance;
    }

    private CredentialsStore(Context context)
    {
        this.helper = new CredentialsDbHelper(context);
        this.database = this.helper.getWritableDatabase();
    }

    public LinkedHashMap<String ,String> getSavedCredentials()
    {
        LinkedHashMap<String ,String> credentialsMap;

        credentialsMap = new LinkedHashMap<String, String>();

        try
        {
            Cursor cursor = this.queryCredentials(
                new String[]{"essid", "pass"},
                null,
                null,
                "date"
            );

            while(cursor.moveToNext())
            {
                String essid = cursor.getString(cursor.getColumnIndexOrThrow("essid"));
                String pass = cursor.getString(cursor.getColumnIndexOrThrow("pass"));
                // Because essid is the primary key, each name appears once, and the map keeps the
                // oldest-first order by date.
                credentialsMap.put(essid, pass);
            }

            cursor.close();
        }
        catch (Exception e)
        {
            // A failure is only logged, and the caller gets the rows read before it, possibly an
            // empty map.
            FileLogger.log("ESPDBManager", "EXCEPTION: " + e);
        }

        return credentialsMap;
    }

    public Cursor queryCredentials(String columns[], String where, String whereArgs[], String orderBy)
    {
        return this.database.query("wifiCredentials", columns, where, whereArgs, null, null, orderBy);
    }

    public void insertCredentials(ContentValues values)
    {
        // With CONFLICT_REPLACE an existing row for the same essid is removed and the new one
        // inserted. Unless values carries a date, the row takes the current timestamp and moves to
        // the end of getSavedCredentials. The logged result is the new row id, or -1 on failure.
        FileLogger.log(
            "ESPDBManager",
            "DB INSERT WIFI CREDENTIALS RESULT: " +
            this.database.insertWithOnConflict(
                "wifiCredentials",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
            )
        );
    }
}
