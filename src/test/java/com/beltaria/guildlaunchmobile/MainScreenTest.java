/*
 * Checks the main menu: each row opens its screen and gets the highlight, the help and settings
 * rows work, and LogOut signs the user out. choose clicks a row, lets the main looper and the
 * fragment manager finish their work, and asserts the row's highlight colour before returning the
 * fragment in content_frame. The rows that open a dialog or an activity still pass through that
 * colour check.
 */
package com.beltaria.guildlaunchmobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltaria.guildlaunchmobile.fragments.BroadCastFragment;
import com.beltaria.guildlaunchmobile.fragments.Notification_Fragment;
import com.beltaria.guildlaunchmobile.fragments.PublicChatFragment;
import com.beltaria.guildlaunchmobile.fragments.SettingFragment;
import com.beltaria.guildlaunchmobile.fragments.VoiceChatFragment;
import com.beltaria.guildlaunchmobile.models.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the menu rows, their highlight, help, settings and LogOut. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Returns Object because for help, settings and LogOut the content frame may still hold the
     * earlier fragment. Idling the looper runs work the click posted before the pending
     * transactions are executed.
     */
    private static Object choose(MainActivity main, int row) {
        ListView menu = (ListView) main.findViewById(R.id.listMenu);
        menu.performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
        main.getFragmentManager().executePendingTransactions();
        // The row is inflated again with a null convertView, so its colour reflects the adapter's
        // current selection and not a recycled view.
        TextView name = (TextView) menu.getAdapter().getView(row, null, menu).findViewById(R.id.tvName);
        assertEquals(Color.parseColor("#ffa500"), name.getCurrentTextColor());
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Visits voice chat, broadcasts and notifications, then returns to chat, whose icon must
     * switch to the hover drawable. Row 5 must show the help dialog. Row 6 must start
     * SettingsActivity with the signed-in user, whose id is "101".
     */
    @Test
    public void eachRowOpensItsScreenHighlighted() throws Exception {
        final MainActivity main = Stubs.mainAs("arwen", "evenstar");
        assertTrue(choose(main, 1) instanceof VoiceChatFragment);
        assertTrue(choose(main, 2) instanceof BroadCastFragment);
        assertTrue(choose(main, 3) instanceof Notification_Fragment);
        Stubs.await(() -> main.findViewById(R.id.listEvents).getVisibility() == android.view.View.VISIBLE);
        assertTrue(choose(main, 0) instanceof PublicChatFragment);
        ListView menu = (ListView) main.findViewById(R.id.listMenu);
        ImageView icon = (ImageView) menu.getAdapter().getView(0, null, menu).findViewById(R.id.ivIcon);
        assertEquals(R.drawable.chat_hover, shadowOf(icon.getDrawable()).getCreatedFromResId());

        choose(main, 5);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        choose(main, 6);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("101", ((User) settings.getParcelableExtra("USER")).id);
    }

    /**
     * A guest's settings row puts SettingFragment in place, with no new activity. Its Click_layout
     * starts LoginActivity.
     */
    @Test
    public void aGuestGetsSettingFragmentWhoseRowOpensLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(choose(main, 6) instanceof SettingFragment);
        main.findViewById(R.id.Click_layout).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * LogOut starts LoginActivity and finishes the main screen. A LoginActivity opened afterwards
     * must start nothing, which shows the saved sign-in is gone.
     */
    @Test
    public void logOutReturnsToTheFormAndForgetsTheSignIn() throws Exception {
        MainActivity main = Stubs.mainAs("arwen", "evenstar");
        choose(main, 7);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(main.isFinishing());

        Activity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Gives background work time to post its result before idle runs it. Without the wait, the
        // null check could pass before an automatic sign-in had the chance to happen.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(next).getNextStartedActivity());
    }
}
