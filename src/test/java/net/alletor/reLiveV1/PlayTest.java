/*
 * Plays shows from the stub stations end to end and checks what reaches the audio output, the info
 * bar, the track list and the notification. A ShadowAudioTrack listener counts every PCM byte
 * written and records the sample rate, which shows that decoded audio really reached AudioTrack.
 * The listener is added before playback starts and removed in TearDown. StartWithStations and
 * NotificationText are static so that FeaturesTest reuses them.
 */
package net.alletor.reLiveV1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.util.ArrayList;

/** J4: a show from the stations stand-in streams, decodes and plays through its tracks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest
{
    AppHarness Harness = new AppHarness();
    long PcmBytes = 0;
    int SampleRate = 0;
    /**
     * Runs for every AudioTrack write while it is registered. The fields belong to the test
     * instance, so each test's counts start at zero.
     */
    ShadowAudioTrack.OnAudioDataWrittenListener Listener = (AudioTrack track, byte[] data, android.media.AudioFormat format) ->
    {
        PcmBytes += data.length;
        SampleRate = format.getSampleRate();
    };

    @After
    public void TearDown()
    {
        // The listener is registered through a static ShadowAudioTrack method, so it is removed
        // here. Left in place, it would keep adding later tests' writes to this instance.
        ShadowAudioTrack.removeAudioDataListener(Listener);
        Harness.Stop();
    }

    /**
     * Starts the stub and launches the app with no data. It then waits until exactly two stations
     * are known and each has StationInfoStatus 4, which the wait treats as their shows being
     * loaded.
     */
    static MyMainActivity StartWithStations(AppHarness harness) throws Exception
    {
        AppHarness.StartStub();
        MyMainActivity activity = harness.Start(null);
        AppHarness.WaitFor("both stations' shows", 20, () -> activity.StationInfoMap.size() == 2
                && activity.StationInfoMap.values().stream().allMatch(station -> station.StationInfoStatus == 4));
        return activity;
    }

    /**
     * Reads the text of notification id 1. If that notification is not posted, reading its extras
     * throws.
     */
    static String NotificationText()
    {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void ShowPlaysThroughItsTracks() throws Exception
    {
        // Registered before the app starts, so no early write is missed.
        ShadowAudioTrack.addAudioDataListener(Listener);
        MyMainActivity activity = StartWithStations(Harness);

        activity.CurrentlyPlayingView.OnStartPlayStream(1, 11, 17);
        // Waits for both the second track's name and a position of at least 20, so enough audio
        // has been written for the byte check.
        AppHarness.WaitFor("the second music track", 20, () -> "High Note".equals(activity.CurrentlyPlayingView.InfoBar.TrackName) && activity.CurrentPlayPos >= 20);

        assertEquals(22050, SampleRate);
        // 2 × 22050 × 4 = 176,400 bytes, which is two seconds of 16-bit stereo at 22050 Hz.
        assertTrue("PCM bytes " + PcmBytes, PcmBytes > 2 * 22050 * 4);
        assertEquals("Radio Alpha", activity.CurrentlyPlayingView.InfoBar.StationName);
        assertEquals("Night Grooves", activity.CurrentlyPlayingView.InfoBar.StreamName);
        assertEquals("Sine Wave Band", activity.CurrentlyPlayingView.InfoBar.ArtistName);
        // The narration track is filtered out, so two tracks are listed and the second is current.
        assertEquals(2, activity.CurrentlyPlayingView.TrackInfoArray.size());
        assertEquals(1, activity.CurrentlyPlayingView.CurrentTrackNr);
        assertEquals("Playing: Sine Wave Band - High Note", NotificationText());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tapped = shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(MyMainActivity.class.getName(), tapped.getComponent().getClassName());

        // Toggling pauses playback, and the notification text switches to the paused form for the
        // same track.
        activity.CurrentlyPlayingView.OnTogglePauseResume();
        AppHarness.WaitFor("the paused notice", 5, () -> "Paused (Sine Wave Band - High Note)".equals(NotificationText()));
    }

    @Test
    public void ShowWhoseTracksAreAllNarrationPlays() throws Exception
    {
        MyMainActivity activity = StartWithStations(Harness);
        // Opens the app's own database file directly to rewrite the tracks it has stored.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(MyStorageHandler.reLivePath + File.separator + "StationInfo.relive", null, SQLiteDatabase.OPEN_READWRITE);
        // Retried until the update touches exactly the three tracks of stream 11, because they
        // exist only after the shows are stored. Each one gets type 4.
        AppHarness.WaitFor("the show's stored tracks", 5, () -> database.compileStatement("UPDATE trackinfo SET tracktype = 4 WHERE streamid = 11").executeUpdateDelete() == 3);
        database.close();

        activity.CurrentlyPlayingView.OnStartPlayStream(1, 11, 12);
        AppHarness.WaitFor("Night Grooves to play on", 10, () -> "Night Grooves".equals(activity.CurrentlyPlayingView.InfoBar.StreamName) && activity.CurrentPlayPos >= 14);
        // With every track set to that type, the list is empty, yet the show must still play past
        // position 14.
        assertEquals(0, activity.CurrentlyPlayingView.TrackInfoArray.size());
    }

    @Test
    public void PanelDrawsNamelessTracksAndSeeksWithoutTracks() throws Exception
    {
        // No stub and no station wait: the panel's track list is set by hand.
        MyMainActivity activity = Harness.Start(null);
        MyCurrentlyPlayingView panel = activity.CurrentlyPlayingView;
        TrackInfo jingle = new TrackInfo();
        jingle.ArtistName = "";
        ArrayList<TrackInfo> tracks = new ArrayList<>();
        tracks.add(jingle);
        // A single track with an empty artist name. Building its row, laying it out at 400 by 60
        // and drawing it to a bitmap must not throw.
        panel.SetTrackInfoArray(1, 11, 30, tracks);
        View row = panel.TrackListAdapter.getView(0, null, panel.TrackListView);
        row.layout(0, 0, 400, 60);
        row.draw(new Canvas(Bitmap.createBitmap(400, 60, Bitmap.Config.ARGB_8888)));

        // A show with a length and no tracks: touching the show bar shows its popup.
        panel.SetTrackInfoArray(1, 11, 30, new ArrayList<>());
        MyShowSeekBar bar = panel.PlayControl.ShowSeekBar;
        assertTrue(bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
        assertTrue(bar.ShowSeekBarPopup.isShowing());
    }
}
