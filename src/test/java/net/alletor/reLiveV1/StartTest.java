/*
 * Launches the app with one station written beforehand into its database file and the proxy aimed
 * at port 1, where no server answers. It then checks that the handler connects, that the stored
 * station becomes the only tile, and that the service runs in the foreground.
 */
package net.alletor.reLiveV1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Environment;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;

/** J1: the service and the activity start, and the stored stations show as tiles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{
    AppHarness Harness = new AppHarness();

    @After
    public void TearDown()
    {
        // Runs after each test, pass or fail, so the service and activity started by Launch don't
        // carry into the next test.
        Harness.Stop();
    }

    /**
     * Writes one station straight into the app's database file through a handler of its own, so
     * the app finds it at startup without any download.
     */
    static void StoreStation(int stationId, String name) throws Exception
    {
        new File(MyStorageHandler.reLivePath).mkdirs();
        MyStationDatabaseHandler database = new MyStationDatabaseHandler(RuntimeEnvironment.getApplication(), MyStorageHandler.reLivePath + File.separator + "StationInfo.relive")
        {
            @Override protected void GetAllStationInfoResult(ArrayList<StationInfo> stationInfoList) {}
            @Override protected void GetTrackInfoListResult(int stationId, int streamId, ArrayList<TrackInfo> trackInfoList) {}
            @Override protected void GetSearchSuggestionsResult(ArrayList<SuggestionResult> resultList, int counter) {}
            @Override protected void PerformSearchResult(ArrayList<SuggestionResult> resultList, int counter) {}
        };
        database.Start();
        StationInfo stationInfo = new StationInfo(stationId);
        stationInfo.StationName = name;
        stationInfo.Domain = "stored.station.example";
        stationInfo.Path = "/";
        database.AddStationInfo(stationInfo);
        database.Stop();
        // Leaves 300 ms after Stop before the caller launches the app on the same file.
        Thread.sleep(300);
    }

    @Test
    public void AppStartsAndShowsStoredStationAsTile() throws Exception
    {
        // With nothing listening on port 1, downloads fail, so only the stored station can make a
        // tile.
        AppHarness.UseProxyPort(1);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHarness.DeleteContents(new File(MyStorageHandler.reLivePath));
        StoreStation(7, "Stored FM");

        MyMainActivity activity = Harness.Launch(null);
        AppHarness.WaitFor("the handler to connect", 10, () -> activity.MediaHandler != null);
        AppHarness.WaitFor("the stored station's tile", 10, () -> activity.StationsView.StationsScrollView.MyStationItems.size() == 1);

        MyStationsView.MyStationsScrollView.MyStationItemView tile = (MyStationsView.MyStationsScrollView.MyStationItemView) activity.StationsView.StationsScrollView.MyStationItems.get(0);
        assertEquals("Stored FM", tile.StationName);
        assertEquals("Updating...", tile.StationInfo);
        assertTrue(activity.getActionBar().isShowing());
        assertEquals(View.VISIBLE, activity.StationsView.getVisibility());
        Notification notification = shadowOf(Harness.Service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        // The service has to be in the foreground with notification id 1.
        assertEquals(1, shadowOf(Harness.Service.get()).getLastForegroundNotificationId());
    }
}
