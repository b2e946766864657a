/*
 * Creates the chat history database under the name the caller passes. Both tables share the same
 * message columns, and presence adds group_id. Version 1 means onCreate runs once, when that file
 * is first opened.
 */
package com.beltaria.guildlaunchmobile.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The chat history database: the open channel's messages in "public", the guild channels' in
 * "presence".
 */
public class ExternalDbOpenHelper extends SQLiteOpenHelper {

    /**
     * The id column autoincrements, so rows keep their insertion order.
     */
    private static final String COLUMNS = "id INTEGER PRIMARY KEY AUTOINCREMENT, senderId TEXT, senderName TEXT, "
            + "Message TEXT, createdTime TEXT, image TEXT, guildId TEXT";

    public ExternalDbOpenHelper(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE public (" + COLUMNS + ")");
        db.execSQL("CREATE TABLE presence (" + COLUMNS + ", group_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
