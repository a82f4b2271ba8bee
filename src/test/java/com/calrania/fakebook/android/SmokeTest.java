package com.calrania.fakebook.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        Fakebook f = Robolectric.buildActivity(Fakebook.class).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("started " + f.getSupportActionBar().getNavigationItemCount());
    }
}
