/*
 * Shows one row per guild with its name, using a text size scaled by MainActivity.screenInches.
 */
package com.beltaria.guildlaunchmobile.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beltaria.guildlaunchmobile.MainActivity;
import com.beltaria.guildlaunchmobile.R;
import com.beltaria.guildlaunchmobile.core.Application;
import com.beltaria.guildlaunchmobile.models.User;

import java.util.ArrayList;

public class SiteChannelAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * The initializer reads Application.user.guilds during construction, so Application.user must
     * be non-null then, even though the constructor argument replaces the value right after.
     */
    private ArrayList<User.Guild> guilds = Application.user.guilds;

    public SiteChannelAdapter(Activity activity, ArrayList<User.Guild> guilds) {
        this.activity = activity;
        this.guilds = guilds;
    }

    @Override
    public int getCount() {
        return guilds.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the guild object.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        // Each call inflates a new row and ignores the passed rowView.
        rowView = activity.getLayoutInflater().inflate(R.layout.adapter_site_channel, null, true);
        // Any exception while filling the row is caught and ignored, and the inflated row is still
        // returned, possibly without its text.
        try {
            TextView tvName = (TextView) rowView.findViewById(R.id.tvGroupName);
            if(position == 0){
                tvName.setText(guilds.get(position).guild_name);
            }else{
                tvName.setText(guilds.get(position).guild_name);
            }
            tvName.setTextSize((float) (MainActivity.screenInches * 5.0));

        }catch(Exception e ){

        }

        return rowView;
    }
}
