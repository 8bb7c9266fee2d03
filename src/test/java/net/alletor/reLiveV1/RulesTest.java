/*
 * Checks how share links are made and parsed through MyGlobals, and how search and suggestions
 * work on a MyStationDatabaseHandler built on a fresh database file with one show and three
 * tracks. The database answers through its callbacks, which the overrides here add to the shared
 * Results queue. Search, and the suggestion test, then take one list from that queue per request,
 * waiting up to 5 seconds. The suggestion test drives a MySearchWidgetView whose OnGetSuggestion
 * forwards to the same database, and reads the rows the widget puts into its adapter's cursor.
 */
package net.alletor.reLiveV1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The rules that links, search and suggestions rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest
{
    @Test
    public void LinksAreMadeAndParsed()
    {
        // Pins the exact text for station 97, stream 2 and offset 10, so any change to how
        // CreateLink writes its numbers fails here; ParseLink must then give all three back.
        assertEquals("track-1Z-2-A", MyGlobals.CreateLink(97, 2, 10));
        StreamPosData track = MyGlobals.ParseLink("http://share.showlink.example/" + MyGlobals.CreateLink(97, 2, 10));
        assertEquals(97, track.StationId);
        assertEquals(2, track.StreamId);
        assertEquals(10, track.Offset);
        StreamPosData stream = MyGlobals.ParseLink("http://share.showlink.example/" + MyGlobals.CreateLink(1, 11));
        assertEquals(11, stream.StreamId);
        assertEquals(0, stream.Offset);
        // Drops the first eight characters of the one-argument link and puts "station:" in front;
        // ParseLink accepts that form as well and gives stream 0.
        StreamPosData station = MyGlobals.ParseLink("station:" + MyGlobals.CreateLink(62).substring(8));
        assertEquals(62, station.StationId);
        assertEquals(0, station.StreamId);
        // An unknown prefix gives null rather than a partial result, and so does a track link that
        // lacks its last part.
        assertNull(MyGlobals.ParseLink("http://share.showlink.example/show-1-2"));
        assertNull(MyGlobals.ParseLink("http://share.showlink.example/track-1Z-2"));
    }

    /**
     * The database's result callbacks add lists here from its own thread. Each request is followed
     * by one poll, so a list left unpolled would be read by the next request's poll.
     */
    final LinkedBlockingQueue<ArrayList<MyStationDatabaseHandler.SuggestionResult>> Results = new LinkedBlockingQueue<>();

    /**
     * Empties the folder first, so rows from earlier tests can't change the counts. It then stores
     * stream 5, hosted by "Nina Fan", with three tracks at offsets 0, 100 and 200.
     */
    MyStationDatabaseHandler Database() throws Exception
    {
        File folder = new File(MyStorageHandler.reLivePath);
        AppHarness.DeleteContents(folder);
        folder.mkdirs();
        MyStationDatabaseHandler database = new MyStationDatabaseHandler(RuntimeEnvironment.getApplication(), MyStorageHandler.reLivePath + File.separator + "StationInfo.relive")
        {
            @Override protected void GetAllStationInfoResult(ArrayList<StationInfo> stationInfoList) {}
            @Override protected void GetTrackInfoListResult(int stationId, int streamId, ArrayList<TrackInfo> trackInfoList) {}
            @Override protected void GetSearchSuggestionsResult(ArrayList<SuggestionResult> resultList, int counter) { Results.add(resultList); }
            @Override protected void PerformSearchResult(ArrayList<SuggestionResult> resultList, int counter) { Results.add(resultList); }
        };
        database.Start();
        UpdateStreamInfo show = new UpdateStreamInfo();
        show.StreamId = 5;
        show.StreamName = "Jazz Night";
        show.HostName = "Nina Fan";
        show.Info = "";
        show.ChatAvailable = false;
        ArrayList<UpdateStreamInfo> shows = new ArrayList<>();
        shows.add(show);
        ArrayList<UpdateTrackInfo> tracks = new ArrayList<>();
        String[][] trackNames = { { "Nina Simone", "Feeling Good" }, { "Nina Simone", "Sinnerman" }, { "Miles Davis", "So What" } };
        for (int i = 0; i < trackNames.length; i++)
        {
            UpdateTrackInfo track = new UpdateTrackInfo();
            track.StreamId = 5;
            track.TrackId = i + 1;
            track.TimeOffset = i * 100;
            track.ArtistName = trackNames[i][0];
            track.TrackName = trackNames[i][1];
            track.InfoAvailable = false;
            tracks.add(track);
        }
        // Stores the data under station 3, the value the suggestion test later finds next to
        // stream 5.
        database.AddStationStreamUpdate(3, 1, shows, tracks, new ArrayList<>());
        return database;
    }

    ArrayList<MyStationDatabaseHandler.SuggestionResult> Search(MyStationDatabaseHandler database, String text, int filter) throws Exception
    {
        database.PerformSearch(text, filter, 1);
        // Waits up to 5 seconds. On timeout, poll gives null, and the caller's size() then throws.
        return Results.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void SearchKeepsToTheTypesAsked() throws Exception
    {
        MyStationDatabaseHandler database = Database();
        // Both Nina Simone tracks match "simone" as an artist; each comes back as a TRACK row that
        // carries its show's host.
        ArrayList<MyStationDatabaseHandler.SuggestionResult> artistHits = Search(database, "simone", MyStationDatabaseHandler.SuggestionResult.ARTIST);
        assertEquals(2, artistHits.size());
        assertEquals(MyStationDatabaseHandler.SuggestionResult.TRACK, artistHits.get(0).Type);
        assertEquals("Nina Fan", artistHits.get(0).HostName);
        ArrayList<MyStationDatabaseHandler.SuggestionResult> hostHits = Search(database, "nina", MyStationDatabaseHandler.SuggestionResult.HOST);
        assertEquals(1, hostHits.size());
        assertEquals(MyStationDatabaseHandler.SuggestionResult.SHOW, hostHits.get(0).Type);
        // The filter is a bit set: ARTIST | HOST gives the two artist hits plus the one host hit,
        // 3 in all.
        assertEquals(3, Search(database, "nina", MyStationDatabaseHandler.SuggestionResult.ARTIST | MyStationDatabaseHandler.SuggestionResult.HOST).size());
        ArrayList<MyStationDatabaseHandler.SuggestionResult> trackHits = Search(database, "what", MyStationDatabaseHandler.SuggestionResult.TRACK);
        assertEquals(1, trackHits.size());
        // So What is the third track, i = 2, so its offset is 2 * 100 = 200.
        assertEquals(200, trackHits.get(0).TimeOffset);
        assertEquals(0, Search(database, "what", MyStationDatabaseHandler.SuggestionResult.SHOW).size());
        assertEquals(0, Search(database, "nina", 16).size());
        database.Stop();
    }

    @Test
    public void SuggestionsGroupSeveralMatchesAndLinkSingleOnes() throws Exception
    {
        MyStationDatabaseHandler database = Database();
        MySearchWidgetView widget = new MySearchWidgetView(RuntimeEnvironment.getApplication())
        {
            @Override public void OnGetSuggestion(String query, int searchCounter) { database.GetSearchSuggestions(query, searchCounter); }
            @Override public void OnSuggestionWithLink(int stationId, int streamId, int timeOffset) {}
            @Override public void OnSearch(String queryText, int type, int searchCounter) {}
        };

        widget.onQueryTextChange("nin");
        // The test hands the list to the widget itself, with the widget's current SearchCounter as
        // the counter of that request.
        widget.SetSuggestion(Results.poll(5, TimeUnit.SECONDS), widget.SearchCounter);
        Cursor cursor = widget.getSuggestionsAdapter().getCursor();
        // Three matching tracks and one show become two rows: one for the host and one for the
        // artist.
        assertEquals(2, cursor.getCount());
        // The artist with two tracks is one row that runs a search; the host row likewise.
        cursor.moveToFirst();
        assertEquals("Nina Fan", cursor.getString(2));
        // The host row has 2 in column 1 and the artist row has 1. The artist row also has 2 in
        // column 3, as many as its tracks, and 0 in column 4.
        assertEquals(2, cursor.getInt(1));
        cursor.moveToNext();
        assertEquals("Nina Simone", cursor.getString(2));
        assertEquals(1, cursor.getInt(1));
        assertEquals(2, cursor.getInt(3));
        assertEquals(0, cursor.getInt(4));

        // An artist with one track links to that track.
        widget.onQueryTextChange("mil");
        widget.SetSuggestion(Results.poll(5, TimeUnit.SECONDS), widget.SearchCounter);
        cursor = widget.getSuggestionsAdapter().getCursor();
        cursor.moveToFirst();
        // A single-track row names the artist and the track. Columns 4 to 6 hold station 3, stream
        // 5 and offset 200, the place the link opens.
        assertEquals("Miles Davis - So What", cursor.getString(2));
        assertEquals(3, cursor.getInt(4));
        assertEquals(5, cursor.getInt(5));
        assertEquals(200, cursor.getInt(6));

        // A single character asks for nothing.
        widget.onQueryTextChange("m");
        // The adapter that the "mil" query set is removed, not just emptied.
        assertNull(widget.getSuggestionsAdapter());
        database.Stop();
    }
}
