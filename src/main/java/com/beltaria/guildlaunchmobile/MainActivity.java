/*
 * Hosts the app's screens behind a sliding menu. onCreate first records the display size in static
 * fields, which other screens read. It then decides signed-in or guest from the launching Intent
 * and writes that into Application.user and isGuest, and selects row 0. selectItem maps menu rows
 * to content fragments, a help dialog, the settings screen or sign-in/out. The static selectedItem
 * is what the menu adapter is refreshed against after each choice. logOut undoes the saved sign-in
 * and goes back to LoginActivity with automatic sign-in turned off.
 */
package com.beltaria.guildlaunchmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.beltaria.guildlaunchmobile.adapters.MenuListAdapter;
import com.beltaria.guildlaunchmobile.core.Application;
import com.beltaria.guildlaunchmobile.fragments.BroadCastFragment;
import com.beltaria.guildlaunchmobile.fragments.Notification_Fragment;
import com.beltaria.guildlaunchmobile.fragments.PublicChatFragment;
import com.beltaria.guildlaunchmobile.fragments.SettingFragment;
import com.beltaria.guildlaunchmobile.fragments.VoiceChatFragment;

/**
 * The main screen: a sliding menu under the profile header, and the chosen screen in the content
 * frame. Started with action LOG_IN and the USER extra it is signed in, otherwise a guest.
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener {

    /** Screen size in px, and its diagonal in inches, which the other screens size their views by. */
    public static int width;
    public static int height;
    public static double screenInches;
    /**
     * The menu row chosen last, kept static so it is readable outside this activity; it starts at
     * 0 to match the first selectItem call.
     */
    public static int selectedItem = 0;

    private DrawerLayout drawerLayout;
    private View menuDrawer;
    private MenuListAdapter menuListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        // Pixels divided by dots per inch give each side in inches; for example 1080 px and 1920
        // px at 420 dpi give about 2.57 in and 4.57 in, so a diagonal of about 5.24 in.
        screenInches = Math.hypot(width / metrics.xdpi, height / metrics.ydpi);

        // Both the LOG_IN action and the USER extra are required; anything else resets the static
        // user to null and marks a guest, so a guest launch never keeps an earlier user.
        if ("LOG_IN".equals(getIntent().getAction()) && getIntent().hasExtra("USER")) {
            Application.user = getIntent().getParcelableExtra("USER");
            Application.isGuest = false;
        } else {
            Application.user = null;
            Application.isGuest = true;
        }

        setContentView(R.layout.activity_main);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        menuDrawer = findViewById(R.id.menuDrawer);
        ListView listMenu = (ListView) findViewById(R.id.listMenu);
        menuListAdapter = new MenuListAdapter(this);
        listMenu.setAdapter(menuListAdapter);
        listMenu.setOnItemClickListener(this);

        // The screen opens on row 0, the public chat fragment, which also sets selectedItem before
        // the menu is first drawn.
        selectItem(0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks on row 4 do nothing: the selection, the drawer and the content stay as they are.
        if (position != 4) {
            selectItem(position);
        }
    }

    private void selectItem(int position) {
        // The position is stored before the switch, so rows 5 to 7, which put no fragment in the
        // frame, still become the selected row. The adapter is notified so its rows are redrawn.
        selectedItem = position;
        menuListAdapter.notifyDataSetChanged();
        drawerLayout.closeDrawer(menuDrawer);

        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new PublicChatFragment();
                break;
            case 1:
                fragment = new VoiceChatFragment();
                break;
            case 2:
                fragment = new BroadCastFragment();
                break;
            case 3:
                fragment = new Notification_Fragment();
                break;
            case 5:
                // Only a dialog is shown; fragment stays null, so the content frame keeps the
                // current screen.
                new AlertDialog.Builder(this).setView(R.layout.help_dialog)
                        .setNegativeButton("Dismiss", null).show();
                break;
            case 6:
                // A guest gets SettingFragment in the content frame; a signed-in user gets
                // SettingsActivity, which is passed the current User.
                if (Application.isGuest) {
                    fragment = new SettingFragment();
                } else {
                    Intent settingsIntent = new Intent(this, SettingsActivity.class);
                    settingsIntent.putExtra("USER", Application.user);
                    startActivity(settingsIntent);
                }
                break;
            case 7:
                // For a guest this opens LoginActivity with AUTO_GO at its default of true. For a
                // signed-in user it signs out.
                if (Application.isGuest) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    logOut();
                }
                break;
        }
        if (fragment != null) {
            // replace removes whatever fragment the frame held before, so only one screen is ever
            // in content_frame.
            getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
    }

    /** Forgets the saved sign-in and returns to the sign-in form. */
    private void logOut() {
        // clear removes every key, so LoginActivity finds no saved username and cannot sign in
        // automatically.
        getSharedPreferences("login", MODE_PRIVATE).edit().clear().commit();
        Application.user = null;
        Application.isGuest = true;
        Intent loginIntent = new Intent(this, LoginActivity.class);
        // AUTO_GO false keeps the form on screen; finish takes the main screen off the back stack.
        loginIntent.putExtra("AUTO_GO", false);
        startActivity(loginIntent);
        finish();
    }
}
