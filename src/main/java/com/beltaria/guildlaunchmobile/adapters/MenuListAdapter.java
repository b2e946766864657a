/*
 * Builds the rows of a fixed eight-entry side menu, pairing each label with a normal and a
 * highlighted icon at the same index. Sizes and margins are percentages of MainActivity.width and
 * height, and text size scales with MainActivity.screenInches, so those values must be set before
 * the list is drawn. The row at MainActivity.selectedItem is highlighted. The last entry reads
 * LogOut unless Application.isGuest is set.
 */
package com.beltaria.guildlaunchmobile.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltaria.guildlaunchmobile.MainActivity;
import com.beltaria.guildlaunchmobile.R;
import com.beltaria.guildlaunchmobile.core.Application;

public class MenuListAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Index 4 is a blank spacer row. The three arrays must keep the same length and order, because
     * getView indexes all of them by position while getCount uses only this one.
     */
    private String[] menuItemName = {"Text Chat", "Voice Chat","Broadcasts", "Notifications"," ", "Help", "Settings", "Login"};
    private int[] ListViewImage = {R.drawable.chat, R.drawable.voice_chat, R.drawable.broadcasts, R.drawable.notifications, R.drawable.ic_launcher, R.drawable.help, R.drawable.settings, R.drawable.login};
    private int[] ListViewImageHober = {R.drawable.chat_hover, R.drawable.voice_chat_hover, R.drawable.broadcasts_hover, R.drawable.notifications_hover, R.drawable.ic_launcher, R.drawable.help_hover, R.drawable.settings_hover, R.drawable.login_hover};
    private LinearLayout LmenuList;

    public MenuListAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return menuItemName.length;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        // A new row is inflated on every call; the passed rowView is not reused.
        rowView = activity.getLayoutInflater().inflate(R.layout.menu_sliding, null, true);

        View divider = rowView.findViewById(R.id.divider);

        TextView tvName = (TextView) rowView.findViewById(R.id.tvName);
        LinearLayout.LayoutParams tvlayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The left margin is 4% of screen width; for example, 1080 pixels gives 43 after integer
        // division.
        tvlayoutParams.setMargins(MainActivity.width * 4 / 100, 0, 0, 0);
        tvName.setLayoutParams(tvlayoutParams);
        tvName.setTextSize((float) (MainActivity.screenInches * 5.0));
        if(position == 7 && !Application.isGuest) {
            tvName.setText("LogOut");
        } else {
            tvName.setText(menuItemName[position]);
        }
        ImageView ivImage = (ImageView) rowView.findViewById(R.id.ivIcon);
        ivImage.setImageResource(ListViewImage[position]);

        LmenuList = (LinearLayout) rowView.findViewById(R.id.LmenuList);
        // The Help, Settings and Login rows get the divider colour as their background.
        if (position == 7 || position == 6||position == 5) {
            LmenuList.setBackgroundResource(R.color.divider);
        }

        // The icon box is 6% of width by 8% of height, so a 1080 by 1920 screen gives 64 by 153
        // pixels.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(MainActivity.width * 6 / 100, MainActivity.height * 8 / 100);
        layoutParams.setMargins(MainActivity.width * 4 / 100, 0, MainActivity.width * 2 / 100, 0);
        ivImage.setLayoutParams(layoutParams);
        // The spacer hides its icon but keeps its space. The margin change alters the params
        // object already set on the icon, pushing it down by 9% of height.
        if (position == 4) {
            ivImage.setVisibility(View.INVISIBLE);
            layoutParams.setMargins(MainActivity.width * 3 / 100, MainActivity.height * 9 / 100, MainActivity.width * 2 / 100, 0);
        }

        if (position == 7) {

            // The login row uses a wider 8% icon box with a smaller left margin.
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(MainActivity.width * 8 / 100, MainActivity.height * 8 / 100);
            layoutParam.setMargins(MainActivity.width * 3 / 100, 0, MainActivity.width * 2 / 100, 0);
            ivImage.setLayoutParams(layoutParam);

        }



        if (MainActivity.selectedItem == position) {

            highliteItem(tvName, ivImage, position);
        }

        // Rows 4 and 7 get a blue rule 1% of screen height tall, and row 4's rule sits a further
        // 4% lower. Other rows use the plain divider colour.
        if(position == 7 || position == 4){

            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,MainActivity.height*1/100);


            divider.setLayoutParams(layoutParams1);
            divider.setBackgroundResource(R.drawable.blue_line);
            if(position == 4){
                layoutParams1.setMargins(0,MainActivity.height*4/100,0,0);

            }

        }
        else{
            divider.setBackgroundResource(R.color.dividerColor);
        }

        return rowView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    /**
     * Sets orange text and the hover variant of the row's icon.
     */
    private void highliteItem(TextView tvName, ImageView ivImage, int position) {
        tvName.setTextColor(Color.parseColor("#ffa500"));
        ivImage.setImageResource(ListViewImageHober[position]);
    }
}
