package com.beltaria.guildlaunchmobile;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInOpensMainActivityWithTheHandle() throws Exception {
        MainActivity main = Stubs.mainAs("arwen", "evenstar");
        assertEquals("Arwen", ((TextView) main.findViewById(R.id.textUsername)).getText().toString());
    }
}
