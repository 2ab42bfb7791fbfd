/*
 * Drives LoadingActivity through start-up: which screen follows a first launch and a later one,
 * what happens when the content download fails with and without a cached list, and how a change of
 * default locale changes the loaded titles. AppTestSupport.follow gives the activity that a
 * loading screen leads to. serverDown points the content URL at a local address where the download
 * fails, and errorDialog waits for a fresh alert. Tests that change the URL or the locale put them
 * back in finally blocks.
 */
package com.fenvono.europe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.fenvono.europe.content.Content;
import com.fenvono.europe.content.ContentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchOpensIntroAndNextLaunchTheNearbyScreen() throws Exception {
        AppTestSupport.server();
        Activity first = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // The two launches differ only in order, so the second one reaching the nearby screen
        // rests on what the first one stored.
        assertTrue(AppTestSupport.follow(first) instanceof IntroActivity);

        Activity second = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertTrue(AppTestSupport.follow(second) instanceof LocationActivity);
    }

    @Test
    public void failedDownloadWithoutListOffersRetryAndClose() throws Exception {
        try {
            serverDown();
            Activity closed = Robolectric.buildActivity(LoadingActivity.class).setup().get();
            // With no list yet, the failure shows the download error, and the negative button
            // finishes the activity.
            AlertDialog dialog = errorDialog(null);
            assertEquals(closed.getString(R.string.error_downloading), shadowOf(dialog).getMessage().toString());
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            AppTestSupport.waitFor(closed::isFinishing);

            Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
            // Passing the old dialog makes errorDialog wait for a new one, since ShadowAlertDialog
            // keeps returning the latest dialog shown.
            dialog = errorDialog(dialog);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Retry tries again: still down, the dialog comes back; then with the server up it goes on.
            dialog = errorDialog(dialog);
            AppTestSupport.server();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The successful retry goes on to the intro, as a first launch does, and leaves the
            // list that the cached case below relies on.
            assertTrue(AppTestSupport.follow(loading) instanceof IntroActivity);

            // With a list cached, a failed download goes on without asking.
            serverDown();
            Activity cached = Robolectric.buildActivity(LoadingActivity.class).setup().get();
            assertTrue(AppTestSupport.follow(cached) instanceof LocationActivity);
        } finally {
            // Runs even when an assertion fails, so later tests do not start with the failing URL.
            AppTestSupport.server();
        }
    }

    @Test
    public void changedDeviceLanguageFlushesTheCacheAndLoadsThatLanguage() throws Exception {
        AppTestSupport.server();
        Locale before = Locale.getDefault();
        try {
            AppTestSupport.follow(Robolectric.buildActivity(LoadingActivity.class).setup().get());
            assertTrue(nearbyTitles().contains("Waal road bridge"));

            // Only the default locale changes between the two loads, so the Dutch title appearing
            // and the English one disappearing show that the cache was replaced.
            Locale.setDefault(new Locale("nl"));
            AppTestSupport.follow(Robolectric.buildActivity(LoadingActivity.class).setup().get());
            List<String> titles = nearbyTitles();
            assertTrue(titles.contains("Waalbrug"));
            assertFalse(titles.contains("Waal road bridge"));
        } finally {
            // Other tests in the same JVM would otherwise run with Dutch as the default.
            Locale.setDefault(before);
        }
    }

    private static void serverDown() {
        System.setProperty("europe.content.url", "http://127.0.0.1:1/api/outputapi/");
    }

    private static AlertDialog errorDialog(AlertDialog previous) {
        // Polls until an alert exists that is not the one passed in; null accepts any alert.
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> nearbyTitles() {
        List<String> titles = new ArrayList<>();
        // Titles near one fixed point, read from what the loading stored.
        for (Content item : new ContentManager().getNearbyContent(
                RuntimeEnvironment.getApplication(), 51.8426, 5.8528)) {
            titles.add(item.getTitle());
        }
        return titles;
    }
}
