/*
 * Same top-of-scroll paging as the presence chat view, but for the public chat: it works on
 * PublicChatActivity's lastIndex and query, and requests each older index with the public type and
 * an empty guild id.
 */
package com.beltaria.guildlaunchmobile.utill;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.beltaria.guildlaunchmobile.PublicChatActivity;

public class CustomScrollViewPublic extends ScrollView {

    private Context con;
    private ImageView ivDownArrow;
    private LinearLayout llDownArrow;

    public CustomScrollViewPublic(Context context, AttributeSet attrs) {
        super(context, attrs);
        con = context;
    }

    public CustomScrollViewPublic(Context context) {
        super(context);
        con = context;
    }

    public CustomScrollViewPublic(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        con = context;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (this.getScrollY() == 0) {
            int temp;
            // Using this view outside a PublicChatActivity makes this cast throw a
            // ClassCastException.
            PublicChatActivity publicChatActivity = (PublicChatActivity) con;

            // At the top: load up to ten older messages
            if (publicChatActivity.lastIndex != 1) {
                // For example, lastIndex 8 gives -2, which is clamped to 1, so indices 7 down to 1
                // are fetched.
                temp = publicChatActivity.lastIndex - 10;
                if (temp < 1) {
                    temp = 1;
                }
                for (int i = publicChatActivity.lastIndex - 1; i >= temp; i--) {

                    publicChatActivity.query.getData(i, "public","");
                }
                // Storing the lowest fetched index means the next scroll to the top starts below
                // it, and a value of 1 ends paging.
                publicChatActivity.lastIndex = temp;

            }

        } else {
            System.out.println("False");
        }
    }
}
