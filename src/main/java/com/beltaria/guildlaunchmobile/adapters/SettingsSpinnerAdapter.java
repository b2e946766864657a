/*
 * Offers five fixed alert-behaviour labels for a spinner, built once in the constructor. Recycled
 * rows reuse a ViewHolder kept in the view tag.
 */
package com.beltaria.guildlaunchmobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beltaria.guildlaunchmobile.R;

import java.util.ArrayList;

// =============================================
// Adapter used to show a settings spinner item
// =============================================

public class SettingsSpinnerAdapter extends BaseAdapter {
    private final LayoutInflater mLayoutInflater;
    private final ArrayList<String> settingsList;

    public SettingsSpinnerAdapter(Context context) {
        mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The order of the labels fixes each entry's position and id.
        settingsList = new ArrayList<String>();
        settingsList.add("OS Alert Loud");
        settingsList.add("OS Alert Quiet");
        settingsList.add("App Alert Loud");
        settingsList.add("App Alert Quiet");
        settingsList.add("Do Nothing");
    }

    @Override
    public int getCount() {
        return settingsList.size();
    }

    @Override
    public Object getItem(int position) {
        return settingsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are one-based, so positions 0 to 4 map to ids 1 to 5; for example, "Do Nothing" at
        // position 4 has id 5.
        return position + 1;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.settings_spinner_item,
                    parent, false);
            holder = new ViewHolder();

            // The holder is tagged before its field is set; it is the same object, so the
            // assignment still holds when the view is recycled.
            if (view != null) {
                view.setTag(holder);

                holder.textSettingsValue = (TextView) view
                        .findViewById(R.id.textSettingsValue);
            }
        } else {
            // A recycled view carries the holder set when it was first inflated.
            holder = (ViewHolder) view.getTag();
        }

        // apply data
        holder.textSettingsValue.setText(settingsList.get(position));

        return view;
    }

    private static class ViewHolder {
        TextView textSettingsValue;
    }
}
