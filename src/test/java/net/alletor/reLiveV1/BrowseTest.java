/*
 * Drives the real activity and service against the station server. The tests tap tiles, list rows
 * and menu items, and then poll the fields that the activity and its views expose until they
 * change. Each test builds its own harness and starts the app through PlayTest.StartWithStations.
 * TearDown stops the app and points the proxy back at the server, because the download tests
 * redirect it. The last tests build the show list and the storage handler directly, without the
 * app.
 */
package net.alletor.reLiveV1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

/** J3 browse, J5 controls, J6 downloads and J7 the downloaded shows list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseTest
{
    AppHarness Harness = new AppHarness();
    /**
     * Counts the bytes written to the audio track so the cache test can tell that audio really
     * played.
     */
    long PcmBytes = 0;
    ShadowAudioTrack.OnAudioDataWrittenListener Listener = (track, data, format) -> PcmBytes += data.length;

    @After
    public void TearDown() throws Exception
    {
        ShadowAudioTrack.removeAudioDataListener(Listener);
        Harness.Stop();
        // Restores the proxy after tests that pointed it at port 1 or at their own server.
        AppHarness.UseProxyPort(AppHarness.StubPort);
    }

    static void Tap(View view, float x)
    {
        // Delivers the events straight to the view's onTouchEvent at height 5, without any
        // dispatch through a parent.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
    }

    /** A laid-out row of a list, to tap on its show (left) or its button (right edge). */
    static View Row(ListView list, int position)
    {
        // A new row from the adapter, laid out 400 wide, so x 10 lands on the show and x 395 on
        // its right-edge button.
        View row = list.getAdapter().getView(position, null, list);
        row.layout(0, 0, 400, 60);
        return row;
    }

    static void AnswerYes()
    {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static void TapTile(MyMainActivity activity, String stationName)
    {
        // Taps every tile whose station name matches.
        for (View view : activity.StationsView.StationsScrollView.MyStationItems)
        {
            if (((MyStationsView.MyStationsScrollView.MyStationItemView) view).StationName.equals(stationName))
            {
                Tap(view, 5);
            }
        }
    }

    static void WaitForTrack(MyMainActivity activity, String trackName)
    {
        AppHarness.WaitFor(trackName, 10, () -> trackName.equals(activity.CurrentlyPlayingView.InfoBar.TrackName));
    }

    @Test
    public void TappingTileListsShowsAndTappingShowPlaysIt() throws Exception
    {
        // Starts the app with the server running and waits for the stations, through PlayTest.
        MyMainActivity activity = PlayTest.StartWithStations(Harness);
        TapTile(activity, "Radio Alpha");
        AppHarness.RunFor(100);
        assertTrue(activity.SelectStreamPopup.isShowing());
        MySelectStreamViewGroup content = activity.SelectStreamPopup.Content;
        assertEquals(2, content.StreamInfoArray.size());
        assertEquals("Morning Jazz", content.StreamInfoArray.get(0).StreamName);
        assertEquals("Night Grooves", content.StreamInfoArray.get(1).StreamName);

        // x 10 selects the show in row 1 rather than pressing its button.
        Tap(Row(content.StreamListView, 1), 10);
        AppHarness.WaitFor("Night Grooves playing", 10, () -> "Night Grooves".equals(activity.CurrentlyPlayingView.InfoBar.StreamName));
        // The extra time lets the popup finish closing before the check.
        AppHarness.RunFor(400);
        assertFalse(activity.SelectStreamPopup.isShowing());
        assertEquals("A Minor Tune", activity.CurrentlyPlayingView.InfoBar.TrackName);
    }

    @Test
    public void ControlsReachThePlayback() throws Exception
    {
        MyMainActivity activity = PlayTest.StartWithStations(Harness);
        MyCurrentlyPlayingView panel = activity.CurrentlyPlayingView;

        // Two seconds into the last track, previous goes back a track; next comes back.
        panel.OnStartPlayStream(1, 11, 22);
        WaitForTrack(activity, "High Note");
        panel.PrevButton.performClick();
        WaitForTrack(activity, "A Minor Tune");
        panel.NextButton.performClick();
        WaitForTrack(activity, "High Note");
        // Next on the last track does nothing.
        panel.NextButton.performClick();
        AppHarness.RunFor(1500);
        // A position of 20 or more shows that playback stayed in the last track after next.
        AppHarness.WaitFor("the last track still playing", 5, () -> "High Note".equals(panel.InfoBar.TrackName) && activity.CurrentPlayPos >= 20);
        // More than five seconds into a track, previous restarts it.
        panel.TrackSeekBar.OnSeek(27);
        AppHarness.WaitFor("position 27", 5, () -> activity.CurrentPlayPos >= 27);
        panel.PrevButton.performClick();
        // The window from 20 to 22 allows for the position moving on after the restart.
        AppHarness.WaitFor("the track's restart", 5, () -> activity.CurrentPlayPos >= 20 && activity.CurrentPlayPos < 23);
        assertEquals("High Note", panel.InfoBar.TrackName);
        // On the first track, previous restarts it.
        panel.PlayControl.ShowSeekBar.OnSeek(12);
        WaitForTrack(activity, "A Minor Tune");
        panel.PrevButton.performClick();
        AppHarness.WaitFor("the first track's restart", 5, () -> activity.CurrentPlayPos >= 10 && activity.CurrentPlayPos < 12);
        // A tap on a track in the list plays it.
        Tap(panel.TrackListAdapter.getView(1, null, panel.TrackListView), 5);
        WaitForTrack(activity, "High Note");

        // Play/pause, media buttons and unplugged headphones.
        panel.PlayPauseButton.performClick();
        AppHarness.WaitFor("paused", 5, () -> !panel.PlayPauseButton.Active);
        SendMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        AppHarness.WaitFor("playing", 5, () -> panel.PlayPauseButton.Active);
        SendMediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        AppHarness.WaitFor("paused by the media button", 5, () -> !panel.PlayPauseButton.Active);
        SendMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        AppHarness.WaitFor("playing again", 5, () -> panel.PlayPauseButton.Active);
        // Fast forward and rewind jump by the step; rewind stops at the show's start.
        panel.PlayControl.ShowSeekBar.OnSeek(3);
        AppHarness.WaitFor("position 3", 5, () -> activity.CurrentPlayPos >= 3 && activity.CurrentPlayPos < 5);
        int before = activity.CurrentPlayPos;
        SendMediaButton(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        // The upper bound allows up to 3 seconds of playback beyond the step.
        AppHarness.WaitFor("a step forward", 5, () -> activity.CurrentPlayPos >= before + MyMediaHandler.SEEK_STEP_SECONDS && activity.CurrentPlayPos < before + MyMediaHandler.SEEK_STEP_SECONDS + 3);
        SendMediaButton(KeyEvent.KEYCODE_MEDIA_REWIND);
        AppHarness.WaitFor("a step back", 5, () -> activity.CurrentPlayPos >= before && activity.CurrentPlayPos < before + 4);
        SendMediaButton(KeyEvent.KEYCODE_MEDIA_REWIND);
        // The second rewind would go below zero, so the position lands at the show's start.
        AppHarness.WaitFor("the show's start", 5, () -> activity.CurrentPlayPos >= 0 && activity.CurrentPlayPos < 2);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AppHarness.WaitFor("paused by unplugging", 5, () -> !panel.PlayPauseButton.Active);
        // A passing loss of audio focus pauses, and its return resumes.
        panel.PlayPauseButton.performClick();
        AppHarness.WaitFor("playing after unplugging", 5, () -> panel.PlayPauseButton.Active);
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.AUDIO_SERVICE);
        // The focus listener is the one that the service passed in its last audio focus request.
        AudioManager.OnAudioFocusChangeListener focusListener = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        AppHarness.WaitFor("paused by the focus loss", 5, () -> !panel.PlayPauseButton.Active);
        focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        AppHarness.WaitFor("resumed with the focus", 5, () -> panel.PlayPauseButton.Active);

        // The panel expands and collapses on a tap of its info bar.
        panel.InfoBar.performClick();
        AppHarness.RunFor(600);
        assertTrue(activity.SlideUpPanel.IsSlideViewExpanded());
        // The panel's state outlives the activity being recreated.
        Harness.Activity.recreate();
        AppHarness.RunFor(300);
        assertTrue(Harness.Activity.get().SlideUpPanel.IsSlideViewExpanded());
        Harness.Activity.get().CurrentlyPlayingView.InfoBar.performClick();
        AppHarness.RunFor(600);
        assertFalse(Harness.Activity.get().SlideUpPanel.IsSlideViewExpanded());
    }

    static void SendMediaButton(int keyCode)
    {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // The key event is sent as ACTION_UP.
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0));
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    @Test
    public void DownloadedShowPlaysWithoutTheServerAndIsListedAndDeleted() throws Exception
    {
        MyMainActivity activity = PlayTest.StartWithStations(Harness);
        TapTile(activity, "Radio Alpha");
        AppHarness.RunFor(100);
        // x 395 hits row 0's right-edge button, which asks to download, and AnswerYes confirms.
        Tap(Row(activity.SelectStreamPopup.Content.StreamListView, 0), 395);
        AnswerYes();
        StreamInfo show = activity.StationInfoMap.get(1).StreamInfoMap.get(12);
        AppHarness.WaitFor("the download", 10, () -> show.StreamCached == show.StreamSize);
        // The finished download is named from the station id and the show id.
        File cacheFile = new File(MyStorageHandler.reLivePath, "a1-12.relive");
        assertTrue(cacheFile.exists());
        byte[] mp3 = Files.readAllBytes(new File(System.getProperty("stubs.dir"), "data/alpha/show2.mp3").toPath());
        byte[] cached = Files.readAllBytes(cacheFile.toPath());
        // The cache file ends with the show's mp3 bytes, and the header comes before them.
        assertTrue(Arrays.equals(mp3, Arrays.copyOfRange(cached, cached.length - mp3.length, cached.length)));

        // J7: the downloaded shows list has it, and plays it with no server to reach.
        AppHarness.UseProxyPort(1);
        ShadowAudioTrack.addAudioDataListener(Listener);
        activity.SelectStreamPopup.DismissWithoutFade();
        shadowOf(activity).clickMenuItem(MyMainActivity.MENU_DOWNLOADS);
        AppHarness.RunFor(100);
        assertTrue(activity.DownloadedStreamsPopup.isShowing());
        ListView downloadedList = activity.DownloadedStreamsPopup.Content.StreamListView;
        assertEquals(1, downloadedList.getAdapter().getCount());
        Tap(Row(downloadedList, 0), 10);
        // Waits for more than 4 * 22050 * 4 = 352,800 PCM bytes as proof that audio was decoded.
        AppHarness.WaitFor("Morning Jazz from the cache", 10, () -> "Morning Jazz".equals(activity.CurrentlyPlayingView.InfoBar.StreamName) && PcmBytes > 4 * 22050 * 4);

        // Delete, with confirmation.
        Tap(Row(downloadedList, 0), 395);
        // The same right-edge button on a downloaded row deletes it once confirmed.
        AnswerYes();
        AppHarness.WaitFor("the deletion", 5, () -> show.StreamCached == 0);
        assertFalse(cacheFile.exists());
    }

    @Test
    public void RunningDownloadIsCancelled() throws Exception
    {
        MyMainActivity activity = PlayTest.StartWithStations(Harness);
        // A server that sends part of the show, then stalls.
        HttpServer slowServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slowServer.createContext("/", exchange ->
        {
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[2000]);
            out.flush();
            try { Thread.sleep(1500); } catch (InterruptedException e) { }
            exchange.close();
        });
        slowServer.start();
        try
        {
            AppHarness.UseProxyPort(slowServer.getAddress().getPort());
            TapTile(activity, "Beta FM");
            AppHarness.RunFor(100);
            // Row 1 of the second station is show 21.
            Tap(Row(activity.SelectStreamPopup.Content.StreamListView, 1), 395);
            AnswerYes();
            StreamInfo show = activity.StationInfoMap.get(2).StreamInfoMap.get(21);
            AppHarness.WaitFor("the download to start", 5, () -> show.StreamDownloadingStatus == StreamInfo.STREAMDOWNLOADINGSTATUS_Downloading);
            // While the download runs, the data sits in a .temp file.
            assertTrue(new File(MyStorageHandler.reLivePath, "a2-21.temp").exists());

            // While the download runs, the same button offers to cancel it.
            Tap(Row(activity.SelectStreamPopup.Content.StreamListView, 1), 395);
            AnswerYes();
            // A cancel resets both the cached byte count and the status to 0, and removes both
            // files.
            AppHarness.WaitFor("the cancel", 10, () -> show.StreamCached == 0 && show.StreamDownloadingStatus == 0);
            assertFalse(new File(MyStorageHandler.reLivePath, "a2-21.temp").exists());
            assertFalse(new File(MyStorageHandler.reLivePath, "a2-21.relive").exists());
        }
        finally
        {
            slowServer.stop(0);
        }
    }

    // ---------------------------------------------------------------------
    // Rules
    // ---------------------------------------------------------------------

    static StreamInfo Show(int streamId, int date, long size, long cached)
    {
        StreamInfo show = new StreamInfo(1);
        show.StreamId = streamId;
        show.Date = date;
        show.StreamSize = size;
        show.StreamCached = cached;
        show.StreamName = "Show " + streamId;
        show.HostName = "Host";
        return show;
    }

    /**
     * Set by the list's cancel callback so the test can see which show was cancelled.
     */
    int Cancelled = 0;

    @Test
    public void ShowListOrderPutsDownloadedFirstOnlyWhenSet()
    {
        StationInfo station = new StationInfo(1);
        // Show 1 is dated 100 and fully cached, show 2 is dated 300 and not cached, and show 3 is
        // dated 200 and half cached.
        station.StreamInfoMap.put(1, Show(1, 100, 1000, 1000));
        station.StreamInfoMap.put(2, Show(2, 300, 1000, 0));
        station.StreamInfoMap.put(3, Show(3, 200, 1000, 500));
        MySelectStreamViewGroup list = new MySelectStreamViewGroup(RuntimeEnvironment.getApplication(), station, false)
        {
            @Override protected void OnStreamSelected(int stationId, int streamId) {}
            @Override protected void OnDownloadStream(int stationId, int streamId) {}
            @Override protected void OnCancelDownloadStream(int stationId, int streamId) { Cancelled = streamId; }
            @Override protected void OnDeleteDownloadedStream(int stationId, int streamId) {}
        };
        // Without the setting, the shows are sorted newest first: 2 (300), then 3 (200), then 1
        // (100).
        assertEquals(Arrays.asList(2, 3, 1), Arrays.asList(list.StreamInfoArray.get(0).StreamId, list.StreamInfoArray.get(1).StreamId, list.StreamInfoArray.get(2).StreamId));
        list.UpdateStreamList(station, true);
        // With the setting, only fully cached show 1 moves to the front, and the rest keep date
        // order: 2, then 3; the half-cached show 3 is not promoted.
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(list.StreamInfoArray.get(0).StreamId, list.StreamInfoArray.get(1).StreamId, list.StreamInfoArray.get(2).StreamId));

        // The partly downloaded show's button, drawn as delete, offers to cancel its download.
        Tap(Row(list.StreamListView, 2), 395);
        assertEquals("Do you want to cancel download?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        AnswerYes();
        // Idling the looper lets the callback that the dialog posted run before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3, Cancelled);
    }

    @Test
    public void StorageReadsTheCacheFileItsDownloadWrote() throws Exception
    {
        // A two-chunk show as MediaHandlerThread_DownloadStream writes it: the header, then the data.
        int size = MyStorageHandler.AUDIOCHUNKSIZE_V1 + 1000;
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++)
        {
            // A position-dependent pattern makes any wrong offset show up as mismatched bytes.
            data[i] = (byte) (i * 7);
        }
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        File folder = new File(MyStorageHandler.reLivePath);
        AppHarness.DeleteContents(folder);
        folder.mkdirs();
        byte[] header = { 1, 0, 0, 0, 0, 2, 0, 0, 0, 1, 0 };
        // The file is written as the header bytes followed by the data.
        try (OutputStream out = Files.newOutputStream(new File(folder, "a4-9.relive").toPath()))
        {
            out.write(header);
            out.write(data);
        }
        StreamInfo show = Show(9, 0, size, size);
        show.StationId = 4;
        MyStorageHandler storage = new MyStorageHandler()
        {
            // Only show 9 of station 4 is known to this storage handler.
            @Override protected StreamInfo GetStreamInfo(int stationId, int streamId) { return stationId == 4 && streamId == 9 ? show : null; }
        };
        // A second volume that is not mounted has no folder.
        storage.Start(new android.content.ContextWrapper(RuntimeEnvironment.getApplication())
        {
            @Override public File[] getExternalFilesDirs(String type) { return new File[] { folder, null }; }
        });
        assertTrue(storage.IsStreamCached(4, 9));

        // Reading from offset 100 returns the rest of the first chunk, up to AUDIOCHUNKSIZE_V1.
        byte[] first = storage.GetTrackAudioData(4, 9, 100, 0);
        assertTrue(Arrays.equals(Arrays.copyOfRange(data, 100, MyStorageHandler.AUDIOCHUNKSIZE_V1), first));
        // The last chunk runs to the stream's last byte, and past it nothing is left.
        byte[] last = storage.GetTrackAudioData(4, 9, MyStorageHandler.AUDIOCHUNKSIZE_V1 + 10, 0);
        assertTrue(Arrays.equals(Arrays.copyOfRange(data, MyStorageHandler.AUDIOCHUNKSIZE_V1 + 10, size), last));
        // Reading at the stream's size returns an empty array, while an unknown show returns null.
        assertEquals(0, storage.GetTrackAudioData(4, 9, size, 0).length);
        assertNull(storage.GetTrackAudioData(4, 8, 0, 0));

        // Deleting the show makes IsStreamCached report false.
        storage.DeleteDownloadedStream(4, 9);
        assertFalse(storage.IsStreamCached(4, 9));
    }
}
