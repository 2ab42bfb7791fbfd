package com.fenvono.europe;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fenvono.europe.cache.CacheFileManager;
import com.fenvono.europe.cache.CacheManager;
import com.fenvono.europe.content.Content;
import com.fenvono.europe.content.ContentManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import contentserver.ContentServer;

/**
 * Starts the content-server replacement once per JVM, points the app's settings at it and
 * drives the main looper until what the app does in the background has arrived.
 */
public final class AppTestSupport {

    private static ContentServer sServer;

    private AppTestSupport() {
    }

    public static synchronized ContentServer server() throws IOException {
        if (sServer == null) {
            sServer = new ContentServer(new File("stubs/data"));
            sServer.start();
        }
        System.setProperty("europe.content.url", sServer.getBaseUrl());
        System.setProperty("europe.staticmap.url", sServer.getStaticMapUrl());
        CacheFileManager.flushMemoryCache();
        return sServer;
    }

    /** Downloads the content list through the app's own ContentManager, as LoadingActivity does. */
    public static void loadContentList(Context context) throws Exception {
        server();
        new ContentManager().updateContentList(context);
    }

    /** Grants the location permissions that the screens ask for once the location client connects. */
    public static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The cached header of an item of the content list. */
    public static Content item(int type, long id) {
        for (Content content : new CacheManager().getContentByType(RuntimeEnvironment.getApplication(), type)) {
            if (content.getId() == id) {
                return content;
            }
        }
        throw new AssertionError("no item " + id);
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Idles the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another screen and starts that one as the app asked. */
    public static Activity follow(Activity from) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return start(intent);
    }

    /** Starts a screen that loads its item in the background and waits until it has loaded. */
    public static Activity startLoaded(Intent intent) {
        Activity activity = start(intent);
        waitFor(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        return activity;
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
