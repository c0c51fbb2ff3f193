/*
 * Drives the help screens end to end under Robolectric: each test resets the app, starts an
 * engine, logs in, opens help from the tab screen's menu and then clicks list items. setUp leaves
 * the HelpActivity and its ListView in fields that openTopic and the tests share, and tearDown
 * closes the engine that setUp started. Topic pages are matched against the PAGES table by the
 * layout id the click puts in the intent. collectText flattens a page's text views so that its
 * length, its uniqueness and any leftover placeholders can be asserted. The video topic is checked
 * twice, once with the default network active and once with it switched off.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixtero.rhapsody.rhapsodymonitoring.AppTestSupport;
import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.help.HelpActivity;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.help.HelpContentActivity;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.help.HelpVideoActivity;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.tabs.TabActivity;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Help, from the tab screen's menu: its topics, their pages and the demo video.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpTest {

    /** The page of each topic, in the list's order; the video (position 1) has none. */
    private static final int[] PAGES = {R.layout.activity_about, 0, R.layout.activity_dashboard_help, R.layout.activity_rhap_menu_help,
        R.layout.activity_tab_bar_help, R.layout.activity_alert_help, R.layout.activity_read_alerts_help,
        R.layout.activity_change_component_state_help, R.layout.activity_open_alert_in_mc_help, R.layout.activity_error_queue_help,
        R.layout.activity_modify_settings_help, R.layout.activity_delete_installed_cetificate_help,
        R.layout.activity_switch_servers_help, R.layout.activity_security_reminder};

    /**
     * Started anew for every test and closed in tearDown, so no server outlives its test.
     */
    private AppTestSupport.Engine engine;
    private HelpActivity help;
    private ListView topics;

    @Before
    public void setUp() throws Exception {
        // Clears the app's state first, so no login or setting carries over from the previous
        // test.
        AppTestSupport.resetApp();
        engine = AppTestSupport.Engine.start("selfsigned");
        ActivityController<LoginActivity> login = AppTestSupport.launchWithEngine(engine);
        // Help is only reachable from the tab screen's menu, so the test must log in first; get()
        // returns the started TabActivity.
        TabActivity tabs = AppTestSupport.logIn(login, "admin", "password").get();
        shadowOf(tabs).clickMenuItem(R.id.menu_help);
        // Every topic click later starts its page from this activity, which is why openTopic looks
        // for started activities on help.
        help = AppTestSupport.startedActivity(tabs, HelpActivity.class).get();
        topics = (ListView) help.findViewById(R.id.help_list);
    }

    @After
    public void tearDown() throws Exception {
        engine.close();
    }

    /**
     * Clicks the list item at position and returns the HelpContentActivity that help started.
     * Position 1 starts HelpVideoActivity instead, so callers never pass it here.
     */
    private HelpContentActivity openTopic(int position) {
        shadowOf(topics).performItemClick(position);
        return AppTestSupport.startedActivity(help, HelpContentActivity.class).get();
    }

    /**
     * Depth-first walk that appends each TextView's text followed by a newline. A TextView is
     * never descended into, and views that are neither TextView nor ViewGroup add nothing. Buttons
     * count as text because they extend TextView.
     */
    private static void collectText(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    @Test
    public void listsTheFourteenTopics() throws Exception {
        AppTestSupport.screenshot(help.getWindow().getDecorView(), new File("target/screenshots/help.png"));
        // Fourteen equals PAGES.length, so the page loop below covers every item in the list.
        assertEquals(14, topics.getCount());
        assertEquals(help.getString(R.string.help_about), topics.getItemAtPosition(0));
        assertEquals(help.getString(R.string.help_security_reminder), topics.getItemAtPosition(13));
    }

    @Test
    public void eachTopicOpensItsOwnPageWithItsTitleAndAShortText() throws Exception {
        Set<String> texts = new HashSet<String>();
        for (int position = 0; position < PAGES.length; position++) {
            // Position 1 is the video topic, which has no HelpContentActivity page.
            if (position == 1) {
                continue;
            }
            HelpContentActivity page = openTopic(position);
            // The extra carries the layout id. 0 is only the getIntExtra default, so a missing
            // extra fails against every real layout.
            assertEquals(PAGES[position], page.getIntent().getIntExtra(HelpContentActivity.HELP_CONTENT, 0));
            assertEquals(topics.getItemAtPosition(position), page.getTitle().toString());
            StringBuilder text = new StringBuilder();
            collectText(page.findViewById(android.R.id.content), text);
            // The length includes the newlines that collectText adds: a page of a single
            // 50-character line gives 51 and fails. texts.add returns false on a repeat, so two
            // topics showing the same text also fail.
            assertTrue(page.getTitle() + ": " + text, text.length() > 80 && text.length() < 1500 && texts.add(text.toString()));
            assertFalse(text.toString(), text.toString().matches("(?s).*(%\\d\\$s|@string|TODO).*"));
            // Takes screenshots only at positions 0, 5 and 10, since 13 is not a multiple of 5.
            if (position % 5 == 0) {
                AppTestSupport.screenshot(page.getWindow().getDecorView(), new File("target/screenshots/help-" + position + ".png"));
            }
        }
    }

    @Test
    public void theMenuTopicsTextHasAWorkingLink() throws Exception {
        // Position 3 maps to R.layout.activity_rhap_menu_help in PAGES.
        HelpContentActivity page = openTopic(3);
        AppTestSupport.screenshot(page.getWindow().getDecorView(), new File("target/screenshots/help-menu.png"));
        TextView text = (TextView) page.findViewById(R.id.rhap_menu_help_text);
        // LinkMovementMethod is what routes taps on the text to its URLSpan, so without it the
        // link could not be followed.
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        URLSpan[] links = text.getUrls();
        assertEquals(1, links.length);
        // Calling onClick directly plays the tap: URLSpan starts an ACTION_VIEW intent for its
        // URL, and the activity's shadow records it.
        links[0].onClick(text);
        Intent browse = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(links[0].getURL(), browse.getDataString());
    }

    @Test
    public void theVideoTopicGivesTheVideoItsAddressWhenANetworkIsThere() throws Exception {
        // The default network is active here, so the click goes straight to the video activity.
        shadowOf(topics).performItemClick(1);
        HelpVideoActivity video = AppTestSupport.startedActivity(help, HelpVideoActivity.class).get();
        AppTestSupport.screenshot(video.getWindow().getDecorView(), new File("target/screenshots/help-video.png"));
        // Reads the path handed to the VideoView from its shadow; nothing is actually played.
        String address = shadowOf((VideoView) video.findViewById(R.id.videoView)).getVideoPath();
        assertTrue(address, address.startsWith("http") && address.endsWith(".mp4"));
    }

    @Test
    public void theVideoTopicTellsThatThereIsNoNetwork() throws Exception {
        // Turns the default network off before the click, so the no-network branch is taken.
        shadowOf((ConnectivityManager) help.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        shadowOf(topics).performItemClick(1);
        AppTestSupport.waitForDialog(help, "NoInternet");
        assertEquals(help.getString(R.string.exception_no_network_message_while_playing_video),
                shadowOf((android.app.AlertDialog) AppTestSupport.shownDialog()).getMessage().toString());
        // No video activity may start while the network is missing.
        assertNull(shadowOf(help).getNextStartedActivity());
        // The neutral button dismisses the message, after which no dialog is showing.
        AppTestSupport.clickDialogButton(android.app.AlertDialog.BUTTON_NEUTRAL);
        assertNull(AppTestSupport.shownDialog());
    }
}
