/*
 * Opens a process-wide SQLite database that holds one table, images, where each row records a
 * cached thumbnail's name and path. getInstance creates the single helper on first use. Afterwards
 * every caller shares that one helper and therefore one connection.
 */
package de.bravovia.wkar.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Singleton helper for the database that holds the "images" table of cached thumbnails.
 */
public class SQLiteHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "images.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String CREATE_IMAGES = "create table images ("
            + "_id integer primary key autoincrement, imgname text not null, imgpath text);";

    /**
     * Holds the one helper for the whole process and is filled lazily by getInstance.
     */
    private static SQLiteHelper instance = null;

    /**
     * The method is synchronized, so two threads cannot create two helpers. The application
     * context is used so the helper never keeps an activity alive.
     */
    public static synchronized SQLiteHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SQLiteHelper(context.getApplicationContext());
        }
        return instance;
    }

    private SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_IMAGES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table together with every cached-image row and then recreates it
        // empty.
        db.execSQL("drop table if exists images");
        onCreate(db);
    }
}
