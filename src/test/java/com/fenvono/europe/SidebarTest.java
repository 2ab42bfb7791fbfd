/*
 * Opens the nearby screen and clicks each sidebar button in turn. For each click it checks that
 * the click asks to start the matching screen, and that this screen can be started from the
 * intent. The content list is loaded first. The two arrays are parallel: button i pairs with
 * screen i, including the nearby screen's own button.
 */
package com.fenvono.europe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SidebarTest {

    @Test
    public void eachSidebarButtonStartsItsScreen() throws Exception {
        AppTestSupport.loadContentList(RuntimeEnvironment.getApplication());
        Activity nearby = Robolectric.buildActivity(LocationActivity.class).setup().get();
        int[] buttons = {R.id.sidebar_search, R.id.sidebar_user_location, R.id.sidebar_story, R.id.sidebar_spot,
                R.id.sidebar_point_of_interest, R.id.sidebar_biography, R.id.sidebar_available_offline,
                R.id.sidebar_about_app};
        Class<?>[] screens = {SearchActivity.class, LocationActivity.class, StoryActivity.class, SpotActivity.class,
                PointsOfInterestActivity.class, BiographyActivity.class, OfflineActivity.class, AboutAppActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            nearby.findViewById(buttons[i]).performClick();
            // getNextStartedActivity takes the intent off Robolectric's queue, so each click is
            // checked on its own.
            Intent intent = shadowOf(nearby).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals(screens[i], AppTestSupport.start(intent).getClass());
        }
    }
}
