/*
 * A conference as Gson reads it from JSON: each field maps to the key of the same name, and
 * participantsCount is 0 when the key is absent.
 */
package com.beltaria.guildlaunchmobile.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Conference {

    @SerializedName("id")
    @Expose
    public String id;
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("fullDialString")
    @Expose
    public String fullDialString;
    @SerializedName("participantsCount")
    @Expose
    public int participantsCount;

}
