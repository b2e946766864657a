/*
 * Stores and reads message rows in tables of a local SQLite database, with the table name chosen
 * by each call. Each row holds a sender id and name, message text, creation time, image and guild
 * id. The shared handle in db is the only state, so after construction the methods can be called
 * in any order. Rows in the "presence" table also carry a group_id, which is written on insert and
 * added to the lookup filter on read.
 */
package com.beltaria.guildlaunchmobile.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Wraps the "PR8.sqlite" database opened through ExternalDbOpenHelper. Every public method calls
 * openDatabase() first, which opens one writable handle and keeps it while it is open.
 */
public class MyQuery {

    /**
     * Shared by all methods; a new one is opened only when this is null or has been closed.
     */
    private SQLiteDatabase db;
    private Context context;

    public MyQuery(Context context) {

        this.context = context;

        openDatabase();
    }


    private void openDatabase() {

        // Without this reuse check every call would build a new helper and open another handle.
        if (db != null && db.isOpen()) {
            return;
        }
        ExternalDbOpenHelper myDb = new ExternalDbOpenHelper(context, "PR8.sqlite");
        db = myDb.getWritableDatabase();
    }

    private void closeDatabase() {
        db.close();
    }


    /**
     * Writes one row into tabeName and sets group_id only for "presence", so rows in other tables
     * get no value for that column. The result of insert is not read, so callers cannot tell
     * whether the row was stored.
     */
    public void insertIntoDB(String senderId, String senderName, String Message,String createdTime,String guildId, String tabeName, String image, String group_id) {
        openDatabase();
        ContentValues cv = new ContentValues();
        cv.put("senderId", senderId);
        cv.put("senderName", senderName);
        cv.put("Message", Message);
        cv.put("createdTime", createdTime);
        cv.put("image", image);
        cv.put("guildId", guildId);

        // A null tabeName throws here, before anything is written.
        if (tabeName.equals("presence"))
            cv.put("group_id", group_id);

        db.insert(tabeName, null, cv);

    }





    /**
     * Returns {Message, guildId, senderName, createdTime, image} for the row with this id. When no
     * row matches, the array keeps its five empty strings, so an unknown id gives {"", "", "", "",
     * ""}. For "presence" the row must also match group_id.
     */
    public String[] getData(int id, String tableName,String group_id) {

        openDatabase();
        String[] result = {"", "", "", "", ""};
        if (db.isOpen()) {
            Cursor getMsg;
            if(tableName.equals("presence"))
                getMsg = db.rawQuery("select Message, guildId,senderName,createdTime,image from " + tableName + " where id = " + id+ " and group_id = ?", new String[]{String.valueOf(group_id)});
            else
                getMsg = db.rawQuery("select Message, guildId, senderName,createdTime,image from " + tableName + " where id = " + id, null);

            if (getMsg.getCount() > 0) {
                // If several rows share the id, only the first one the cursor returns is read.
                getMsg.moveToFirst();
                String msg = getMsg.getString(getMsg.getColumnIndex("Message"));
                String guildId = getMsg.getString(getMsg.getColumnIndex("guildId"));
                String senderName =getMsg.getString(getMsg.getColumnIndex("senderName"));
                String createdTime = getMsg.getString(getMsg.getColumnIndex("createdTime"));
                String image = getMsg.getString(getMsg.getColumnIndex("image"));

                result[0] = msg;
                result[1] = guildId;

                result[2] = senderName;
                result[3] = createdTime;
                result[4] = image;


            }

            getMsg.close();
        }
        return result;
    }





    public int getLastId(String tableName) {

        openDatabase();
        // Stays -1 only when the handle is still not open after openDatabase; otherwise it is
        // whatever the single MAX(id) cell reads as.
        int id = -1;
        if (db.isOpen()) {
            Cursor cursor = db.rawQuery("select MAX(id) from " + tableName, null);
            cursor.moveToFirst();

            id = cursor.getInt(0);

            cursor.close();
        }

        return id;
    }

    /**
     * Counts by fetching every row and taking the cursor's count, so the cost grows with table
     * size; an empty table gives 0.
     */
    public int databaseRowCount(String tableName) {
        openDatabase();

        int count = 0;

        Cursor cursor = db.rawQuery("select * from " + tableName, null);
        count = cursor.getCount();

        cursor.close();
        return count;
    }


}
