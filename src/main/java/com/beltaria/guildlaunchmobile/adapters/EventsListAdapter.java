/*
 * Shows events in the reverse of the order the caller supplied, each row with an icon, a formatted
 * date and the event details. The constructor reverses the caller's list in place and keeps it, so
 * the caller's own list is reordered, and later reads and removals all use that order. getView
 * parses the event type id to pick which timestamp to format and which icon to show. Recycled rows
 * reuse a ViewHolder kept in the view tag.
 */
package com.beltaria.guildlaunchmobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltaria.guildlaunchmobile.R;
import com.beltaria.guildlaunchmobile.core.Application;
import com.beltaria.guildlaunchmobile.models.Event;

import java.util.ArrayList;
import java.util.Collections;

public class EventsListAdapter extends BaseAdapter {
    // event types
    private static final int EVENT_TYPE_FORUM = 9;
    private static final int EVENT_TYPE_CALENDAR = 10;
    /**
     * These ids are compared with the integer parsed from Event.eventTypeID in getView.
     */
    private static final int EVENT_TYPE_PRIVATE =3;

    private final LayoutInflater mLayoutInflater;
    private final ArrayList<Event> eventArrayList;
    private final Context mContext;

    public EventsListAdapter(Context context, ArrayList<Event> data) {
        this.mContext = context;
        mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.eventArrayList = data;

        // Reverses the list passed in, not a copy, so the caller sees the new order too.
        Collections.reverse(eventArrayList);
    }

    /**
     * Position is the displayed, reversed position; observers are not notified, so the list view
     * changes only after notifyDataSetChanged is called.
     */
    public void remove(int position) {
        eventArrayList.remove(position);
    }

    @Override
    public int getCount() {
        return eventArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return eventArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.fragment_events_list_item,
                    parent, false);
            holder = new ViewHolder();

            if (view != null) {
                view.setTag(holder);

                holder.imageEventIcon = (ImageView) view
                        .findViewById(R.id.imageEventIcon);
                holder.textEventDate = (TextView) view
                        .findViewById(R.id.textEventDate);
                holder.textEventDescription = (TextView) view
                        .findViewById(R.id.textEventDescription);
            }
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // apply data
        Event event = eventArrayList.get(position);

        // Integer.parseInt throws NumberFormatException if the string is not a plain integer.
        int event_type = Integer.parseInt(event.eventTypeID);

        switch(event_type)
        {
            // Calendar events show their scheduled time, while other types show their creation
            // time. Both are read as yyyy-MM-dd HH:mm and rewritten as weekday, month, day and
            // 12-hour time, so 13:05 becomes 01:05 PM because KK counts hours 0 to 11.
            case EVENT_TYPE_CALENDAR:
                String format = new String("EEE, MMM dd KK:mm a");
                String dateRet = Application.formatDateFromString("yyyy-MM-dd HH:mm",
                format,  event.scheduledTime);
                holder.textEventDate.setText(dateRet);

                holder.imageEventIcon.setImageDrawable(mContext
                        .getResources().getDrawable(R.drawable.calendarllisticon));
                break;
            case EVENT_TYPE_PRIVATE:
                format = new String("EEE, MMM dd KK:mm a");
                dateRet = Application.formatDateFromString("yyyy-MM-dd HH:mm",
                        format,  event.created_at);
                holder.textEventDate.setText(dateRet);
                holder.imageEventIcon.setImageDrawable(mContext
                        .getResources().getDrawable(R.drawable.privatemessagelisticon));
                break;
            // Every other type, forum included, gets the generic notification icon.
            default:
                format = new String("EEE, MMM dd KK:mm a");
                dateRet = Application.formatDateFromString("yyyy-MM-dd HH:mm",
                        format,  event.created_at);
                holder.textEventDate.setText(dateRet);
                holder.imageEventIcon.setImageDrawable(mContext
                        .getResources().getDrawable(R.drawable.notifications_no_text));
                break;
        }


        // apply data
        holder.textEventDescription.setText(eventArrayList.get(position).details);

        return view;
    }

    private static class ViewHolder {
        ImageView imageEventIcon;
        TextView textEventDate;
        TextView textEventDescription;
    }
}
