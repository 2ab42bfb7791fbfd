/*
 * Drives the intro screen through Robolectric and checks its three-slide pager. Each Next click
 * moves forward one slide, each Back press moves back one, and the previous and next labels change
 * with the slide. Back on the first slide finishes the activity without starting another one. Next
 * on the last slide starts the location screen and finishes the intro.
 */
package com.fenvono.europe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    @Test
    public void nextAndBackWalkTheThreeSlidesAndLastNextOpensNearby() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ViewPager pager = intro.findViewById(R.id.intro_pager);
        TextView next = intro.findViewById(R.id.next);
        assertEquals(3, pager.getAdapter().getCount());
        // On slide 0 the previous label is empty, so the expected text is the empty string.
        assertSlide(intro, 0, "", "Introduction");

        next.performClick();
        assertSlide(intro, 1, "Fenvono Europe", "Great for the journey");
        next.performClick();
        assertSlide(intro, 2, "Introduction", "To the app");

        intro.onBackPressed();
        assertSlide(intro, 1, "Fenvono Europe", "Great for the journey");
        intro.onBackPressed();
        assertSlide(intro, 0, "", "Introduction");
        // Only the third Back press, made from slide 0, finishes the activity, and the null check
        // shows that leaving this way starts no other screen.
        assertFalse(intro.isFinishing());
        intro.onBackPressed();
        assertTrue(intro.isFinishing());
        assertNull(shadowOf(intro).getNextStartedActivity());

        // A fresh activity is built because the first one is already finishing; its three clicks
        // go from slide 0 to 1, then 1 to 2, and the third one leaves the last slide.
        IntroActivity again = Robolectric.buildActivity(IntroActivity.class).setup().get();
        TextView againNext = again.findViewById(R.id.next);
        againNext.performClick();
        againNext.performClick();
        againNext.performClick();
        assertEquals(LocationActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    /**
     * Reads the pager and both labels afresh from the activity, so the page index and the two
     * label texts are checked together for one moment.
     */
    private static void assertSlide(IntroActivity intro, int slide, String previous, String next) {
        assertEquals(slide, ((ViewPager) intro.findViewById(R.id.intro_pager)).getCurrentItem());
        assertEquals(previous, ((TextView) intro.findViewById(R.id.previous)).getText().toString());
        assertEquals(next, ((TextView) intro.findViewById(R.id.next)).getText().toString());
    }
}
