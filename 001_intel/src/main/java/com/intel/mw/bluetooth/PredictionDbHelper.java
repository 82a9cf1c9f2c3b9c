/*
 * Opens the predictor database at version 1 through SQLiteOpenHelper and builds the present and
 * absent tables the first time it is opened; AbsentDbAdapter makes one of these in open() and
 * takes a writable database from it.
 */
package com.intel.mw.bluetooth;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the STC Predictor database and creates the present and absent tables in it.
 */
public class PredictionDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "stcpredictor.db";
    private static final int DATABASE_VERSION = 1;

    public PredictionDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        PresentTable.onCreate(database);
        AbsentTable.onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        PresentTable.onUpgrade(database, oldVersion, newVersion);
        // Any version change drops the absent table with all its rows and builds it again, and IF
        // EXISTS keeps this step from failing when the table was never made.
        database.execSQL("DROP TABLE IF EXISTS " + AbsentTable.tableName);
        AbsentTable.onCreate(database);
    }
}
