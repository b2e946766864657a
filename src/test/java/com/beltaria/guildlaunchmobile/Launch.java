/*
 * Prints the text the launcher screen shows, then optionally signs in and prints the main screen
 * as well. print walks the window's view tree depth first and writes one line for each visible
 * TextView, a class that also covers EditText and Button. Sign-in goes through Stubs.signIn, and
 * the main screen is built from the intent that the form starts.
 */
package com.beltaria.guildlaunchmobile;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: opens the launcher (LoginActivity) and prints what its screen shows;
 * with -Dlaunch.user and -Dlaunch.password it signs in and prints the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        print(login);
        String user = System.getProperty("launch.user");
        if (user != null) {
            // The password defaults to empty. The form rejects that with an error dialog, so
            // signIn returns null and only the launcher is printed.
            Intent main = Stubs.signIn(login, user, System.getProperty("launch.password", ""));
            if (main != null) {
                print(Robolectric.buildActivity(MainActivity.class, main).setup().get());
            }
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    /**
     * A view that is not VISIBLE ends the walk for its whole subtree, whether it is INVISIBLE or
     * GONE. A field with empty text prints its hint in brackets, for example "EditText: [hint]".
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
