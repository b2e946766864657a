/*
 * The signed-in user, filled by Gson from the sign-in answer and passed between activities as a
 * Parcel. writeToParcel and the Parcel constructor must keep the same order: id, api_Token,
 * iconURL, info.handle, the guild count, then one id and name pair per guild. For example, two
 * guilds write the int 2 followed by four strings.
 */
package com.beltaria.guildlaunchmobile.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The signed-in user as the portal's sign-in answers it.
 */
public class User implements Parcelable {

    public String id;
    public String api_Token;
    public String iconURL;
    /**
     * Both are created up front so the Parcel constructor can fill them directly, and so a freshly
     * built User has an empty guild list, never a null one.
     */
    public Info info = new Info();
    public ArrayList<Guild> guilds = new ArrayList<Guild>();

    public static class Info {
        public String handle;
    }

    public static class Guild {
        public String guild_id;
        public String guild_name;
    }

    public User() {
    }

    private User(Parcel in) {
        id = in.readString();
        api_Token = in.readString();
        iconURL = in.readString();
        info.handle = in.readString();
        // The count written by writeToParcel says how many id and name pairs follow, so reading
        // stops exactly where writing did.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            Guild guild = new Guild();
            guild.guild_id = in.readString();
            guild.guild_name = in.readString();
            guilds.add(guild);
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(api_Token);
        out.writeString(iconURL);
        out.writeString(info.handle);
        out.writeInt(guilds.size());
        for (Guild guild : guilds) {
            out.writeString(guild.guild_id);
            out.writeString(guild.guild_name);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
