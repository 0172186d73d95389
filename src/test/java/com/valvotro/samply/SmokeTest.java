package com.valvotro.samply;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void opens() {
        AccessActivity a = Robolectric.buildActivity(AccessActivity.class).setup().get();
        assertNotNull(a.findViewById(R.id.login));
    }
}
