/*
 * Runs the app against the stub station server and checks that station info, logos, shows and
 * tracks reach the activity, its tiles and the SQLite file. It also checks that a failed directory
 * fetch waits for the clock before it retries. The second half starts the app's download threads
 * directly, against a local HttpServer that answers every request with the static Answer bytes. It
 * records the status each thread reports through its callback. TearDown stops the harness and aims
 * the proxy back at the stub, because tests here move it to port 1 or to the crafted server.
 */
package net.alletor.reLiveV1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** J2: stations, their info, logos, shows and tracks come from the station servers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StationsTest
{
    AppHarness Harness = new AppHarness();

    @After
    public void TearDown() throws Exception
    {
        Harness.Stop();
        AppHarness.StartStub();
        AppHarness.UseProxyPort(AppHarness.StubPort);
    }

    /**
     * Gives the info text of the first tile whose name equals stationName, or null if no tile has
     * that name.
     */
    static String TileText(MyMainActivity activity, String stationName)
    {
        for (android.view.View view : activity.StationsView.StationsScrollView.MyStationItems)
        {
            MyStationsView.MyStationsScrollView.MyStationItemView tile = (MyStationsView.MyStationsScrollView.MyStationItemView) view;
            if (tile.StationName.equals(stationName))
            {
                return tile.StationInfo;
            }
        }
        return null;
    }

    @Test
    public void StationsLogosShowsAndTracksArrive() throws Exception
    {
        MyMainActivity activity = PlayTest.StartWithStations(Harness);
        // Logo key 1 of both station 1 and station 2 needs a bitmap; the asserts below read
        // station 1's bitmap as 512 pixels wide.
        AppHarness.WaitFor("the logos", 10, () -> activity.StationInfoMap.get(1).Logos.get(1).LogoBitmap != null
                && activity.StationInfoMap.get(2).Logos.get(1).LogoBitmap != null);

        StationInfo alpha = activity.StationInfoMap.get(1);
        assertEquals("Radio Alpha", alpha.StationName);
        assertEquals("http://alpha.station.example/", alpha.WebsiteUrl);
        assertEquals("http://alpha.station.example/live.mp3", alpha.LiveStreamUrl);
        assertEquals("[English, Swedish]", alpha.Language.toString());
        assertEquals(512, alpha.Logos.get(1).LogoBitmap.getWidth());
        StreamInfo show = alpha.StreamInfoMap.get(11);
        assertEquals("Night Grooves", show.StreamName);
        assertEquals(30, show.StreamLength);
        // StreamSize has to equal the byte size of the show's MP3 under the stubs.dir folder, so
        // this test needs that system property set.
        assertEquals(new File(System.getProperty("stubs.dir"), "data/alpha/show1.mp3").length(), show.StreamSize);
        // Only the form of the tile text is fixed, because the age figure changes with the time of
        // the run.
        assertTrue(TileText(activity, "Radio Alpha").matches("2 shows, \\d+ (hours|days|weeks) ago"));
        assertTrue(TileText(activity, "Beta FM").matches("2 shows, \\d+ (hours|days|weeks) ago"));
        // The 512-pixel logo of station 1 is also written to the storage folder.
        assertTrue(new File(MyStorageHandler.reLivePath, "logo-1-512x512.relive").exists());

        // Waits until all 12 tracks are written, then reads the other tables once.
        AppHarness.WaitFor("the database", 5, () -> Count("trackinfo") == 12);
        assertEquals(2, Count("stationinfo"));
        assertEquals(4, Count("streaminfo"));
        assertEquals(2, Count("stationlogoinfo"));
    }

    static long Count(String table)
    {
        // Opens the file read-only on each call and closes it in finally. It so sees what the
        // app's handler has written, and holds no connection between calls.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(MyStorageHandler.reLivePath + File.separator + "StationInfo.relive", null, SQLiteDatabase.OPEN_READONLY);
        try
        {
            return DatabaseUtils.queryNumEntries(database, table);
        }
        finally
        {
            database.close();
        }
    }

    @Test
    public void FailedDirectoryFetchIsRetriedAfterFiveSeconds() throws Exception
    {
        // The stub is running but the proxy points at port 1, so the first directory fetch fails.
        AppHarness.StartStub();
        AppHarness.UseProxyPort(1);
        MyMainActivity activity = Harness.Start(null);
        AppHarness.RunFor(1000);
        assertEquals(0, activity.StationInfoMap.size());

        AppHarness.UseProxyPort(AppHarness.StubPort);
        // A second of running with the proxy set right still gives no stations: the retry waits on
        // the clock, not on the server.
        AppHarness.RunFor(1000);
        assertEquals(0, activity.StationInfoMap.size());
        // Moving Robolectric's clock five seconds ahead is what lets the retry run.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        AppHarness.WaitFor("the stations after the retry", 10, () -> activity.StationInfoMap.size() == 2);
    }

    // ---------------------------------------------------------------------
    // The parsers' error paths, against a server that answers crafted bytes
    // ---------------------------------------------------------------------

    static byte[] Answer;

    static HttpServer CraftedServer() throws Exception
    {
        // Port 0 lets the system pick a free port, which is then read back for the proxy.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            // Every path gets the same Answer, read when the request comes in, so a test sets
            // Answer before it starts each thread.
            exchange.sendResponseHeaders(200, Answer.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(Answer);
            }
        });
        server.start();
        AppHarness.UseProxyPort(server.getAddress().getPort());
        return server;
    }

    /** Packets as the servers send them: a 2-byte length, then the bytes. */
    static byte[] Packets(byte[]... packets)
    {
        // The buffer holds 4096 bytes, and more than that makes put throw BufferOverflowException.
        // Lengths are written little-endian, low byte first.
        ByteBuffer buffer = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        for (byte[] packet : packets)
        {
            buffer.putShort((short) packet.length).put(packet);
        }
        byte[] result = new byte[buffer.position()];
        buffer.flip();
        buffer.get(result);
        return result;
    }

    static byte[] Bytes(int... values)
    {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++)
        {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    static StationInfo Station()
    {
        StationInfo station = new StationInfo(3);
        station.Domain = "crafted.station.example";
        station.Path = "/";
        return station;
    }

    static int DirectoryStatus() throws Exception
    {
        // Stays -1 if the thread hasn't reported within the 10-second join; none of the asserted
        // statuses is -1.
        AtomicInteger status = new AtomicInteger(-1);
        MediaHandlerThread_DownloadStationsConnectionData thread = new MediaHandlerThread_DownloadStationsConnectionData("1.0")
        {
            @Override protected void OnResult(StationInfo result) {}
            // The byte status is widened to int; every status asserted here is small and positive.
            @Override protected void OnFinished(byte result) { status.set(result); }
        };
        thread.start();
        thread.join(10000);
        return status.get();
    }

    static int StationInfoStatus() throws Exception
    {
        AtomicInteger status = new AtomicInteger(-1);
        MediaHandlerThread_DownloadStationInfo thread = new MediaHandlerThread_DownloadStationInfo(Station(), "1.0")
        {
            // The status is read off the StationInfo that the thread reports.
            @Override protected void OnResult(StationInfo result, long threadId) { status.set(result.StationInfoStatus); }
        };
        thread.start();
        thread.join(10000);
        return status.get();
    }

    /** 1 for a fatal error, 0 for a failure to retry, 2 for a complete update. */
    static int StreamUpdateStatus() throws Exception
    {
        AtomicInteger status = new AtomicInteger(-1);
        MediaHandlerThread_DownloadStationStreamUpdate thread = new MediaHandlerThread_DownloadStationStreamUpdate(Station(), "1.0")
        {
            @Override
            protected void OnFinished(int stationId, int lastChangeDate, ArrayList<UpdateStreamInfo> streams, ArrayList<UpdateTrackInfo> tracks,
                    ArrayList<UpdateDeletedInfo> deleted, boolean error, long threadId)
            {
                // error is tested before the null check, so a fatal fault reads 1 even when
                // streams is null.
                status.set(error ? 1 : (streams == null ? 0 : 2));
            }
        };
        thread.start();
        thread.join(10000);
        return status.get();
    }

    @Test
    public void ParsersRejectBadPackets() throws Exception
    {
        HttpServer server = CraftedServer();
        try
        {
            // Directory: status 3 when complete, 4 for a wrong version, an unknown type or a name
            // longer than its packet, 1 (retry) when the answer ends early.
            byte[] station = Bytes(0x08, 5, 0, 0, 0, 1, 0, 'A', 9, 0, 0);
            Answer = Packets(Bytes(0x07, 9, 1, 0, 0, 0), station);
            assertEquals(3, DirectoryStatus());
            // Only the second byte differs from the complete header: 8 in place of 9.
            Answer = Packets(Bytes(0x07, 8, 1, 0, 0, 0));
            assertEquals(4, DirectoryStatus());
            Answer = Packets(Bytes(0x07, 9, 1, 0, 0, 0), Bytes(0x09, 0));
            assertEquals(4, DirectoryStatus());
            // Differs from the complete station packet only in the name length, 100 in place of 1,
            // with still one name byte after it.
            Answer = Packets(Bytes(0x07, 9, 1, 0, 0, 0), Bytes(0x08, 5, 0, 0, 0, 100, 0, 'A'));
            assertEquals(4, DirectoryStatus());
            // The header now counts 2 stations but only one station packet follows, so the answer
            // ends early.
            Answer = Packets(Bytes(0x07, 9, 2, 0, 0, 0), station);
            assertEquals(1, DirectoryStatus());

            // Station info: 2 when complete, 5 for the same faults, 0 (retry) when it ends early.
            byte[] name = Bytes(0x0a, 1, 0, 1, 0, 'B');
            Answer = Packets(Bytes(0x01, 9, 0, 0, 0, 0, 1, 0), name);
            assertEquals(2, StationInfoStatus());
            Answer = Packets(Bytes(0x01, 7, 0, 0, 0, 0, 1, 0), name);
            assertEquals(5, StationInfoStatus());
            Answer = Packets(Bytes(0x01, 9, 0, 0, 0, 0, 1, 0), Bytes(0x0d, 1));
            assertEquals(5, StationInfoStatus());
            Answer = Packets(Bytes(0x01, 9, 0, 0, 0, 0, 1, 0), Bytes(0x0a, 1, 0, 50, 0, 'B'));
            assertEquals(5, StationInfoStatus());
            // Here too the header counts 2 in place of 1 while only one entry follows.
            Answer = Packets(Bytes(0x01, 9, 0, 0, 0, 0, 2, 0), name);
            assertEquals(0, StationInfoStatus());

            // Stream update: the header with nothing to follow completes; the same faults are
            // fatal; an early end is a failure to retry.
            byte[] header = Bytes(0x0b, 9, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0);
            byte[] deleted = Bytes(0x0c, 1, 5, 0, 0, 0);
            Answer = Packets(header, deleted);
            assertEquals(2, StreamUpdateStatus());
            // header is changed in place and set back to 9 below, so the later cases use the good
            // version again.
            header[1] = 10;
            Answer = Packets(header, deleted);
            assertEquals(1, StreamUpdateStatus());
            header[1] = 9;
            Answer = Packets(header, Bytes(0x05, 1));
            assertEquals(1, StreamUpdateStatus());
            // A track packet whose last string claims 60 bytes while only one byte follows.
            Answer = Packets(header, Bytes(0x04, 0, 0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 1, 0, 60, 0, 'C'));
            assertEquals(1, StreamUpdateStatus());
            // Without the deleted packet, the header's count of one deleted entry is never met, so
            // the update ends early.
            Answer = Packets(header);
            assertEquals(0, StreamUpdateStatus());
        }
        finally
        {
            // Stopped in finally, so a failed assert doesn't leave the port bound.
            server.stop(0);
        }
    }
}
