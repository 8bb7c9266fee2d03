/*
 * Drives the whole app under Robolectric through AppHarness, with one test per user feature:
 * search suggestions and results, the share popup, incoming view links, settings that survive a
 * restart, clearing the download cache, and exit. Each test gets its own Harness field, which
 * TearDown stops. Most tests start through PlayTest.StartWithStations, so both stations' shows are
 * loaded first. The tests poll with AppHarness.WaitFor, advance time with RunFor, and read state
 * straight from the activity's public fields and views.
 */
package net.alletor.reLiveV1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;

/** J8 search, J9 share, J10 links, J11 settings and J12 exit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeaturesTest
{
    /**
     * JUnit builds a new test instance for each test, so each test gets its own harness.
     */
    AppHarness Harness = new AppHarness();

    @After
    public void TearDown()
    {
        // Runs after every test, whether it passed or failed. The settings and exit tests also
        // call Stop themselves partway through.
        Harness.Stop();
    }

    /**
     * True only when both the info bar's stream name and track name match. The expected strings
     * are the receivers, so null fields give false rather than throwing.
     */
    static boolean Playing(MyMainActivity activity, String streamName, String trackName)
    {
        return streamName.equals(activity.CurrentlyPlayingView.InfoBar.StreamName) && trackName.equals(activity.CurrentlyPlayingView.InfoBar.TrackName);
    }

    /**
     * Collects the third column of every row of the search view's suggestion cursor, from the
     * first row until past the last. A text's index in this list is the position that
     * onSuggestionClick takes.
     */
    static ArrayList<String> SuggestionTexts(MyMainActivity activity)
    {
        ArrayList<String> texts = new ArrayList<String>();
        Cursor cursor = activity.SearchWidgetView.getSuggestionsAdapter().getCursor();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
        {
            texts.add(cursor.getString(2));
        }
        return texts;
    }

    @Test
    public void SearchSuggestsAndFindsAndPlaysHits() throws Exception
    {
        MyMainActivity activity = PlayTest.StartWithStations(Harness);
        assertNotNull(activity.SearchWidgetView);
        assertEquals(activity.getString(R.string.search_hint), activity.SearchWidgetView.getQueryHint().toString());

        // "The Tones" has three tracks: one grouped suggestion, which runs a search.
        activity.SearchWidgetView.setQuery("to", false);
        // With false, setQuery only types the text. The suggestions appear later, hence the poll.
        AppHarness.WaitFor("suggestions", 5, () -> SuggestionTexts(activity).contains("The Tones"));
        activity.SearchWidgetView.onSuggestionClick(SuggestionTexts(activity).indexOf("The Tones"));
        // Gives the click's search time to start before checking that the result popup is up.
        AppHarness.RunFor(100);
        assertTrue(activity.SearchResultPopup.isShowing());
        AppHarness.WaitFor("the artist's tracks", 5, () -> activity.SearchResultPopup.Content.SuggestionResultArray.size() == 3);

        // "Paper Kites" has one track: its suggestion plays it.
        activity.SearchWidgetView.setQuery("pap", false);
        AppHarness.WaitFor("a linked suggestion", 5, () -> SuggestionTexts(activity).contains("Paper Kites - Fold"));
        activity.SearchWidgetView.onSuggestionClick(SuggestionTexts(activity).indexOf("Paper Kites - Fold"));
        AppHarness.WaitFor("Fold playing", 10, () -> Playing(activity, "Indie Hour", "Fold"));

        // Submitting searches every type; a tap on a hit plays there.
        activity.SearchWidgetView.setQuery("morning", true);
        // With true, setQuery submits the query, so the popup lists the single matching hit.
        AppHarness.WaitFor("the search result", 5, () -> activity.SearchResultPopup.Content.SuggestionResultArray.size() == 1);
        MySearchResultViewGroup content = activity.SearchResultPopup.Content;
        // Builds the first row's view from the adapter and clicks it, as a tap on the list would.
        content.SearchResultListAdapter.getView(0, null, content.SearchResultListView).performClick();
        AppHarness.WaitFor("Morning Jazz playing", 10, () -> "Morning Jazz".equals(activity.CurrentlyPlayingView.InfoBar.StreamName));
    }

    @Test
    public void ShareSendsLinksToShowTrackAndMoment() throws Exception
    {
        MyMainActivity activity = PlayTest.StartWithStations(Harness);
        activity.CurrentlyPlayingView.OnStartPlayStream(1, 11, 22);
        AppHarness.WaitFor("High Note", 10, () -> Playing(activity, "Night Grooves", "High Note"));
        ShadowActivity shadow = shadowOf(activity);
        // The share menu item opens a MySharePopup, which is fetched here as the latest popup
        // window.
        shadow.clickMenuItem(MyMainActivity.MENU_SHARE);
        AppHarness.RunFor(100);
        MySharePopup popup = (MySharePopup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());

        ((Button) popup.MyLinearLayout.getChildAt(1)).performClick();
        // The second child button sends the show link as a plain ACTION_SEND intent that is
        // started directly.
        Intent sent = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("http://share.showlink.example/stream-1-B", sent.getStringExtra(Intent.EXTRA_TEXT));
        ((Button) popup.MyLinearLayout.getChildAt(2)).performClick();
        // The third child button starts a wrapper intent whose EXTRA_INTENT carries the send
        // intent with the track link.
        sent = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://share.showlink.example/track-1-B-K", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void LinksPlayThereOrOpenTheStation() throws Exception
    {
        // Starts the stub itself, because this test launches the app with a link instead of going
        // through StartWithStations.
        AppHarness.StartStub();
        MyMainActivity activity = Harness.Start("http://share.showlink.example/track-1-B-K");
        AppHarness.WaitFor("the linked track", 20, () -> Playing(activity, "Night Grooves", "High Note"));

        // A station link delivered as a new intent to the running activity opens the stream picker
        // for station 2 instead of starting playback.
        Harness.Activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://share.showlink.example/station-2")));
        AppHarness.RunFor(100);
        assertTrue(activity.SelectStreamPopup.isShowing());
        assertEquals(2, activity.SelectStreamPopup.GetStationId());
    }

    @Test
    public void SettingsAreAppliedKeptAndResumeTheLastShow() throws Exception
    {
        MyMainActivity activity = PlayTest.StartWithStations(Harness);
        activity.CurrentlyPlayingView.OnStartPlayStream(2, 22, 12);
        AppHarness.WaitFor("Talk Back", 10, () -> "Talk Back".equals(activity.CurrentlyPlayingView.InfoBar.StreamName));
        // With narration hidden, this show lists two tracks.
        assertEquals(2, activity.CurrentlyPlayingView.TrackInfoArray.size());

        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(MyMainActivity.MENU_SETTINGS);
        Intent settingsIntent = shadow.getNextStartedActivity();
        assertEquals(MySettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        // The settings travel as a serialized MySettingsValues extra. The test edits that copy and
        // returns it under the same key with RESULT_OK, as the settings screen would.
        MySettingsValues values = (MySettingsValues) settingsIntent.getSerializableExtra("SettingsValues");
        assertFalse(values.ShowNarration);
        values.ShowNarration = true;
        values.ResumePlayFromLastPos = true;
        values.DownloadedShowColor = MyGlobals.COLOR_Yellow;
        shadow.receiveResult(settingsIntent, Activity.RESULT_OK, new Intent().putExtra("SettingsValues", values));
        // The narration track is listed now.
        AppHarness.WaitFor("the narration track", 5, () -> activity.CurrentlyPlayingView.TrackInfoArray.size() == 3);
        // Lets the play position advance before it is read and the app is stopped.
        AppHarness.RunFor(500);
        int lastPos = activity.CurrentPlayPos;
        Harness.Stop();

        // Relaunching with no data must restore the saved settings and reopen the last show
        // paused, within one position unit of where it stopped.
        MyMainActivity restarted = Harness.Launch(null);
        assertTrue(restarted.SettingsValues.ShowNarration);
        assertEquals(MyGlobals.COLOR_Yellow, restarted.SettingsValues.DownloadedShowColor);
        AppHarness.WaitFor("the last show", 10, () -> "Talk Back".equals(restarted.CurrentlyPlayingView.InfoBar.StreamName));
        AppHarness.RunFor(500);
        assertFalse(restarted.CurrentlyPlayingView.PlayPauseButton.Active);
        assertTrue(Math.abs(restarted.CurrentPlayPos - lastPos) <= 1);
    }

    @Test
    public void ClearCacheDirEmptiesTheDownloads() throws Exception
    {
        MyMainActivity activity = PlayTest.StartWithStations(Harness);
        activity.MediaHandler.DownloadStream(1, 12);
        StreamInfo show = activity.StationInfoMap.get(1).StreamInfoMap.get(12);
        // Polls until the cached byte count equals the show's size, which means the file is
        // complete.
        AppHarness.WaitFor("the download", 10, () -> show.StreamCached == show.StreamSize);
        assertTrue(new File(MyStorageHandler.reLivePath, "a1-12.relive").exists());

        shadowOf(activity).clickMenuItem(MyMainActivity.MENU_SETTINGS);
        Intent settingsIntent = shadowOf(activity).getNextStartedActivity();
        // Builds the settings activity from the intent the menu produced, so it starts with the
        // current values.
        MySettingsActivity settings = Robolectric.buildActivity(MySettingsActivity.class, settingsIntent).setup().get();
        settings.Button_CacheDirSize.performClick();
        // Confirms the prompt through BrowseTest.AnswerYes before the cache is checked.
        BrowseTest.AnswerYes();
        AppHarness.WaitFor("the cleared cache", 5, () -> activity.StationInfoMap.get(1).StreamInfoMap.get(12).StreamCached == 0);
        assertFalse(new File(MyStorageHandler.reLivePath, "a1-12.relive").exists());
    }

    @Test
    public void ExitStopsPlaybackAndTheService() throws Exception
    {
        MyMainActivity activity = PlayTest.StartWithStations(Harness);
        activity.CurrentlyPlayingView.OnStartPlayStream(1, 12, 0);
        AppHarness.WaitFor("playing", 10, () -> activity.CurrentlyPlayingView.PlayPauseButton.Active);
        // The handler is kept before exit because the checks run once the activity is finishing.
        MyMediaHandler handler = activity.MediaHandler;

        // Exit must finish the activity, leave the handler's PlayStatus at 2 and stop
        // ReLiveService. RunFor gives these steps time to happen.
        shadowOf(activity).clickMenuItem(MyMainActivity.MENU_EXIT);
        AppHarness.RunFor(300);
        assertTrue(activity.isFinishing());
        assertEquals(2, handler.PlayStatus);
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(ReLiveService.class.getName(), stopped.getComponent().getClassName());
        // The phone destroys the stopped, unbound service; its notification goes.
        Harness.Stop();
        // Id 1 is the same notification that PlayTest reads during playback.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(1));
    }
}
