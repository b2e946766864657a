/*
 * Gson model for one event record: each public string field is filled from the JSON key named in
 * its SerializedName annotation, and Expose marks it for Gson setups that honour only exposed
 * fields.
 */
package com.beltaria.guildlaunchmobile.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Event {

    @SerializedName("details")
    @Expose
    public String details;
    @SerializedName("eventTypeID")
    @Expose
    public String eventTypeID;
    @SerializedName("url")
    @Expose
    public String url;
    @SerializedName("eventID")
    @Expose
    public String eventID;
    @SerializedName("behaviorID")
    @Expose
    public String behaviorID;
    @SerializedName("created_at")
    @Expose
    public String created_at;
    @SerializedName("scheduledTime")
    @Expose
    public String scheduledTime;

}
