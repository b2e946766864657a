/*
 * Carries one presence chat message as five plain strings: the message text, guild id, sender
 * name, creation time and image value. Each field is read and written through its own getter and
 * setter pair, and no value is checked or converted on the way in or out.
 */
package com.beltaria.guildlaunchmobile.geterseter;

public class Presence_geterseter {
    private String arr_Message, arr_guildId, arr_senderName, arr_createdTime, arr_image;

    /**
     * Every field starts as an empty string, so a getter can return null only after its setter was
     * given null.
     */
    public Presence_geterseter() {
        arr_Message = "";
        arr_guildId = "";
        arr_senderName = "";
        arr_createdTime = "";
        arr_image = "";
    }

    public String getArr_Message() {
        return arr_Message;
    }

    public void setArr_Message(String arr_Message) {
        this.arr_Message = arr_Message;
    }

    public String getArr_guildId() {
        return arr_guildId;
    }

    public void setArr_guildId(String arr_guildId) {
        this.arr_guildId = arr_guildId;
    }

    public String getArr_senderName() {
        return arr_senderName;
    }

    public void setArr_senderName(String arr_senderName) {
        this.arr_senderName = arr_senderName;
    }

    public String getArr_createdTime() {
        return arr_createdTime;
    }

    public void setArr_createdTime(String arr_createdTime) {
        this.arr_createdTime = arr_createdTime;
    }

    public String getArr_image() {
        return arr_image;
    }

    public void setArr_image(String arr_image) {
        this.arr_image = arr_image;
    }
}
