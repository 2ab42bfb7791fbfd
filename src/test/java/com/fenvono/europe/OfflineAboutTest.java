/*
 * Covers the offline list of saved items, the about pages and the offline message screen. setUp
 * grants location and calls AppTestSupport.server before each test. The offline test saves a story
 * with its dependents and checks the grouped list. It then opens a saved item offline, and finally
 * selects and deletes one item in edit mode. flat converts a group's first child into a flat list
 * position for clicks.
 */
package com.fenvono.europe;

import static com.fenvono.europe.AppTestSupport.grantLocation;
import static com.fenvono.europe.AppTestSupport.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ActionMode;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fenvono.europe.content.Content;
import com.fenvono.europe.content.ContentManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class OfflineAboutTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        grantLocation();
        AppTestSupport.server();
    }

    @Test
    public void offlineListGroupsSavedItemsOpensThemOfflineAndDeletesTheSelected() throws Exception {
        AppTestSupport.loadContentList(mContext);
        // Saving a story saves its related spot, biography and keyword too.
        new ContentManager().saveContentItemPersistent(mContext, item(Content.TYPE_STORY, 1003));

        Activity offline = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        ExpandableListView list = offline.findViewById(R.id.offline_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Three groups, each holding one child, appear once the saved items load.
        AppTestSupport.waitFor(() -> adapter.getGroupCount() == 3);
        String[][] groups = { { "Stories", "A winter at the front" }, { "Biographies", "Johanna de Vries" },
                { "Places of interest", "Liberation museum" } };
        for (int g = 0; g < groups.length; g++) {
            assertEquals(groups[g][0], ((TextView) adapter.getGroupView(g, true, null, list).findViewById(R.id.offline_section_title)).getText().toString());
            assertEquals(1, adapter.getChildrenCount(g));
            assertEquals(groups[g][1], ((Content) adapter.getChild(g, 0)).getTitle());
        }

        // flat(list, 2) is the museum row; it must open with persistent true, and its detail ends
        // with the notAvailable view hidden and the related list shown.
        list.performItemClick(null, flat(list, 2), 2002);
        Intent intent = shadowOf(offline).peekNextStartedActivity();
        assertTrue(intent.getBooleanExtra("persistent", false));
        Activity detail = AppTestSupport.follow(offline);
        assertTrue(detail instanceof SpotDetailActivity);
        AppTestSupport.waitFor(() -> detail.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(View.GONE, detail.findViewById(R.id.notAvailable).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.poi_related_list).getVisibility());

        shadowOf(offline).clickMenuItem(R.id.action_edit_mode);
        // The action mode is read from the private field mActionMode because the test needs its
        // menu.
        ActionMode mode = ReflectionHelpers.getField(offline, "mActionMode");
        // getChildAt takes a visible index, so the first visible position is subtracted from the
        // flat position.
        View row = list.getChildAt(flat(list, 1) - list.getFirstVisiblePosition());
        list.performItemClick(row, flat(list, 1), 1101);
        assertEquals(offline.getResources().getColor(R.color.liberation_route_list_item_select),
                ((android.graphics.drawable.ColorDrawable) row.getBackground()).getColor());
        // Deleting removes the biography from the adapter at once, but its persistent flag clears
        // later, so the test waits; the spot and the story stay saved.
        mode.getMenu().performIdentifierAction(R.id.action_delete_offline_content, 0);
        assertEquals(0, adapter.getChildrenCount(1));
        AppTestSupport.waitFor(() -> !item(Content.TYPE_BIO, 1101).isPersistent());
        assertTrue(item(Content.TYPE_SPOT, 2002).isPersistent());
        assertTrue(item(Content.TYPE_STORY, 1003).isPersistent());
    }

    @Test
    public void aboutPagesOpenAsHtmlAndIntroOpensTheIntro() {
        Activity about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
        // Pairs each about-page button with the string resource that its detail must load as HTML.
        int[][] pages = { { R.id.page_about, R.string.about_page_content }, { R.id.page_vfonds, R.string.vfonds_page_content },
                { R.id.page_partners, R.string.partners_page_content }, { R.id.page_terms, R.string.disclaimer_page_content },
                { R.id.page_feedback, R.string.feedback_page_content } };
        for (int[] page : pages) {
            about.findViewById(page[0]).performClick();
            // Follows the detail that each button started and checks that its web view loaded
            // exactly that string.
            Activity detail = AppTestSupport.follow(about);
            WebView web = detail.findViewById(R.id.page_content);
            assertEquals(about.getString(page[1]), shadowOf(web).getLastLoadDataWithBaseURL().data);
            assertEquals("text/html", shadowOf(web).getLastLoadDataWithBaseURL().mimeType);
        }
        about.findViewById(R.id.page_intro).performClick();
        assertTrue(AppTestSupport.follow(about) instanceof IntroActivity);
    }

    @Test
    public void offlineMessageScreenIsRegisteredAndShowsItsMessage() throws Exception {
        // getActivityInfo throws NameNotFoundException when the activity is missing from the
        // manifest, and that fails the test.
        mContext.getPackageManager().getActivityInfo(new ComponentName(mContext, OfflineMessageActivity.class), 0);
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the message must appear exactly once and the activity must stay
        // open.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity message = AppTestSupport.start(new Intent(mContext, OfflineMessageActivity.class));
        ArrayList<View> found = new ArrayList<>();
        message.getWindow().getDecorView().findViewsWithText(found, message.getString(R.string.offline_message), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        assertFalse(message.isFinishing());
    }

    /**
     * Packs (group, child 0) into an expandable position and converts it to the flat position used
     * for clicks and child lookups.
     */
    private static int flat(ExpandableListView list, int group) {
        return list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0));
    }
}
