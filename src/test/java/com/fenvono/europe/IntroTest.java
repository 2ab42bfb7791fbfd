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
        TextView previous = intro.findViewById(R.id.previous);
        TextView next = intro.findViewById(R.id.next);
        assertEquals(3, pager.getAdapter().getCount());
        assertSlide(intro, 0, "", "Introduction");

        next.performClick();
        assertSlide(intro, 1, "Fenvono Europe", "Great for the journey");
        next.performClick();
        assertSlide(intro, 2, "Introduction", "To the app");

        intro.onBackPressed();
        assertSlide(intro, 1, "Fenvono Europe", "Great for the journey");
        previous.performClick();
        assertSlide(intro, 0, "", "Introduction");
        assertFalse(intro.isFinishing());

        next.performClick();
        next.performClick();
        next.performClick();
        assertEquals(LocationActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());

        // Back on the first slide leaves the intro.
        IntroActivity again = Robolectric.buildActivity(IntroActivity.class).setup().get();
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    private static void assertSlide(IntroActivity intro, int slide, String previous, String next) {
        assertEquals(slide, ((ViewPager) intro.findViewById(R.id.intro_pager)).getCurrentItem());
        assertEquals(previous, ((TextView) intro.findViewById(R.id.previous)).getText().toString());
        assertEquals(next, ((TextView) intro.findViewById(R.id.next)).getText().toString());
    }
}
