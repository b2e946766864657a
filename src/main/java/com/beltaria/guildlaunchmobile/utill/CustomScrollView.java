/*
 * A ScrollView for the presence chat that loads older messages when the user scrolls to the very
 * top. It reads and writes the hosting PresenceChatActivity's lastIndex and asks that activity's
 * query object for each older index, with the presence type and the activity's guild id. It then
 * moves lastIndex down, so the next visit to the top continues from there.
 */
package com.beltaria.guildlaunchmobile.utill;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.beltaria.guildlaunchmobile.PresenceChatActivity;

public class CustomScrollView extends ScrollView {

    private Context con;
    private ImageView ivDownArrow;
    private LinearLayout llDownArrow;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        con = context;
    }

    public CustomScrollView(Context context) {
        super(context);
        con = context;
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        con = context;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (this.getScrollY() == 0) {
            int temp;
                // The view must be created with a PresenceChatActivity as its context; any other
                // context makes this cast throw.
                PresenceChatActivity presenceChatActivity = (PresenceChatActivity) con;

                // At the top: load up to ten older messages
                if (presenceChatActivity.lastIndex != 1) {
                    // For example, lastIndex 25 gives temp 15, so indices 24 down to 15 are
                    // fetched; lastIndex 5 is clamped to 1.
                    temp = presenceChatActivity.lastIndex - 10;
                    if (temp < 1) {
                        temp = 1;
                    }
                    for (int i = presenceChatActivity.lastIndex - 1; i >= temp; i--) {

                    presenceChatActivity.query.getData(i, "presence",presenceChatActivity.guildid);
                    }
                    // Lowering lastIndex keeps repeated top scroll events from fetching the same
                    // indices again, and once it reaches 1 the check above stops further loading.
                    presenceChatActivity.lastIndex = temp;

                }
        } else {
            System.out.println("False");
        }
    }
}
