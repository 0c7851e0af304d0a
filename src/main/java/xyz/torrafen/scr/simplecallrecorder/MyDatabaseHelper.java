/*
 * Creates and upgrades the SQLite schema for call records and record plans. A new database file
 * runs onCreate with both current table definitions, while an existing file with a lower version
 * runs onUpgrade's steps in order.
 */
package xyz.torrafen.scr.simplecallrecorder;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MyDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, so each new
     * version needs its own step in that loop.
     */
    public static final int DatabaseVersion = 4;
    public static final String CREATE_MYCALLREOCRD = "create table mycallrecord (recordid integer primary key autoincrement, telnumber text, calldate datetime, calldirection text, callstate text, recfilename text, comment text)";
    public static final String CREATE_RECORDPLAN = "create table recordplan (planid integer primary key autoincrement, plandate date, plantime datetime, planspan integer, planlength integer, plancomment text, planstatus integer) ";
    private Context mContext;
    private static final String TAG = "SqliteTest";


    public MyDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(context,name,cursorFactory,version);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG,"my database create");
        db.execSQL(CREATE_MYCALLREOCRD);
        db.execSQL(CREATE_RECORDPLAN);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG,"my database update. oldVersion: "+oldVersion+", newVersion: "+newVersion);
        // apply each version step from oldVersion up to newVersion
        for (; newVersion > oldVersion; oldVersion++) {
            // Starting at version 2 adds the comment column and then, at step 3, creates
            // recordplan. Starting at 3 creates only the table, and step 1 does nothing.
            if (oldVersion == 2) {
                db.execSQL("ALTER TABLE mycallrecord ADD COLUMN comment text");
            }
            if (oldVersion == 3) {
                db.execSQL(CREATE_RECORDPLAN);
            }
        }
    }
}
