package com.fenvono.europe;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchOpensIntroAndNextLaunchTheNearbyScreen() throws Exception {
        AppTestSupport.server();
        Activity first = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertTrue(AppTestSupport.follow(first) instanceof IntroActivity);

        Activity second = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertTrue(AppTestSupport.follow(second) instanceof LocationActivity);
    }
}
