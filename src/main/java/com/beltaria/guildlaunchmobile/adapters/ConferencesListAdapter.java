/*
 * Supplies rows for a list of conferences, each showing a name and a participant count phrase. The
 * caller's list is kept by reference and read on every call, so changes to it appear once the list
 * is refreshed. Recycled rows reuse a ViewHolder stored as the view's tag, which avoids repeated
 * findViewById lookups.
 */
package com.beltaria.guildlaunchmobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beltaria.guildlaunchmobile.R;
import com.beltaria.guildlaunchmobile.models.Conference;

import java.util.ArrayList;

// =============================================
// Adapter used to show a conferences list
// =============================================

public class ConferencesListAdapter extends BaseAdapter {
    /**
     * Null when the adapter was built with a null context; getView then fills nothing.
     */
    private LayoutInflater mLayoutInflater;
    private final ArrayList<Conference> conferenceArrayList;

    public ConferencesListAdapter(Context context, ArrayList<Conference> data) {
        if (context != null)
            mLayoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.conferenceArrayList = data;
    }

    @Override
    public int getCount() {
        return conferenceArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return conferenceArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Without an inflater no row is built or filled, and the passed view, which may be null,
        // is returned unchanged.
        if (mLayoutInflater != null) {
            ViewHolder holder;

            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.fragment_call_list_item,
                        parent, false);

                holder = new ViewHolder();

                if (view != null) {
                    // The holder is tagged before its fields are set; it is the same object, so
                    // the later assignments still hold when the view is recycled.
                    view.setTag(holder);

                    holder.textCallName = (TextView) view
                            .findViewById(R.id.textCallName);
                    holder.textCallUserCount = (TextView) view
                            .findViewById(R.id.textCallUserCount);

                }
            } else {
                // A recycled view carries the holder set when it was first inflated.
                holder = (ViewHolder) view.getTag();
            }

            // apply data
            Conference conference = conferenceArrayList.get(position);

            holder.textCallName.setText(conference.name);

            // More than one uses the plural, exactly one the singular, and zero or less the fixed
            // text; for example 3 gives "3 Users in Call" and 1 gives "1 User in Call".
            if (conference.participantsCount > 0) {
                if (conference.participantsCount > 1) {
                    holder.textCallUserCount.setText(Integer
                            .toString(conference.participantsCount)
                            + " Users in Call");
                } else {
                    holder.textCallUserCount.setText(Integer
                            .toString(conference.participantsCount)
                            + " User in Call");
                }
            } else {
                holder.textCallUserCount.setText("No Users in Call");
            }
        }

        return view;
    }

    private static class ViewHolder {
        TextView textCallName;
        TextView textCallUserCount;
    }
}
