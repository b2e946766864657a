/*
 * Opens each chat activity with a signed-in but offline user and finds its custom scroll view as
 * the list's parent. It then calls onScrollChanged directly, which the shared utill package
 * allows, and checks the chat's lastIndex.
 */
package com.beltaria.guildlaunchmobile.utill;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.beltaria.guildlaunchmobile.PresenceChatActivity;
import com.beltaria.guildlaunchmobile.PublicChatActivity;
import com.beltaria.guildlaunchmobile.R;
import com.beltaria.guildlaunchmobile.core.Application;
import com.beltaria.guildlaunchmobile.models.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: scrolled to the top, the chats' scroll views step lastIndex back by ten, never below 1. */
@RunWith(RobolectricTestRunner.class)
public class ScrollPagingTest {

    /**
     * The chats read Application.user's id and first guild, so both must be set before any
     * activity is built; a null active network makes the connectivity service report no
     * connection.
     */
    @Before
    public void offlineUser() {
        Application.user = new User();
        Application.user.id = "101";
        Application.user.guilds.add(new User.Guild());
        Application.user.guilds.get(0).guild_id = "7";
        Application.isGuest = false;
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    @Test
    public void customScrollViewPublicStepsBackInItsChat() {
        PublicChatActivity chat = Robolectric.buildActivity(PublicChatActivity.class).setup().get();
        // This depends on the layout nesting listView directly inside the custom scroll view.
        CustomScrollViewPublic scroll = (CustomScrollViewPublic) chat.findViewById(R.id.listView).getParent();
        chat.lastIndex = 25;
        // The arguments are (l, t, oldl, oldt), so a move from 40 to 0 reaches the top, and 25
        // minus 10 gives 15.
        scroll.onScrollChanged(0, 0, 0, 40);
        assertEquals(15, chat.lastIndex);
        chat.lastIndex = 8;
        scroll.onScrollChanged(0, 0, 0, 40);
        // 8 minus 10 would be -2, so the floor of 1 applies.
        assertEquals(1, chat.lastIndex);
    }

    @Test
    public void customScrollViewStepsBackInItsChat() {
        PresenceChatActivity chat = Robolectric.buildActivity(PresenceChatActivity.class,
                new Intent().putExtra("POSITION", 0)).setup().get();
        CustomScrollView scroll = (CustomScrollView) chat.findViewById(R.id.listView).getParent();
        chat.lastIndex = 12;
        scroll.onScrollChanged(0, 0, 0, 40);
        assertEquals(2, chat.lastIndex);
        // From 2, another step would give -8, which is held at 1.
        scroll.onScrollChanged(0, 0, 0, 40);
        assertEquals(1, chat.lastIndex);
    }
}
