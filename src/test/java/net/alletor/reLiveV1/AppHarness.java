/*
 * Runs the app inside a Robolectric JVM. The station server is started once per JVM as a separate
 * java process, and HTTP is routed to it through the proxy system properties. Launch creates the
 * service first and registers its binder with the shadow application, so the activity's
 * bindService in onCreate connects to that same instance. RunFor and WaitFor sleep for real time
 * and then advance the main looper by the same amount, which lets background threads and posted UI
 * work move forward together.
 */
package net.alletor.reLiveV1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Does what a phone does for the app: starts the stations stand-in and points the JVM's proxy at
 * it, mounts external storage, creates ReLiveService, hands its binder to bindService and
 * launches MyMainActivity, then keeps the main looper running.
 */
public class AppHarness
{
    /**
     * These are shared by every test in the JVM; the process is started once and reused.
     */
    static Process StubProcess = null;
    static int StubPort = 0;

    /** A phone's speaker takes PCM at the pace it plays it. */
    static final ShadowAudioTrack.OnAudioDataWrittenListener Speaker = (track, data, format) ->
    {
        try
        {
            // Sleeps for as long as the written PCM would play at 2 bytes per sample. At 22050 Hz
            // in stereo that is 88200 bytes a second, so an 8820-byte write sleeps for 100 ms.
            Thread.sleep(data.length * 1000L / (format.getSampleRate() * 2L * format.getChannelCount()));
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    };

    ServiceController<ReLiveService> Service;
    ActivityController<MyMainActivity> Activity;

    static synchronized void StartStub() throws Exception
    {
        // Later calls only point the proxy back at the server, because a test may have moved it.
        if (StubProcess != null)
        {
            UseProxyPort(StubPort);
            return;
        }
        // A free port is found by binding port 0 and closing it again; the child process then
        // binds that port.
        try (ServerSocket socket = new ServerSocket(0))
        {
            StubPort = socket.getLocalPort();
        }
        String stubs = System.getProperty("stubs.dir", "stubs");
        StubProcess = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", stubs + "/StationServer.java", Integer.toString(StubPort), stubs + "/data")
                .redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(StubProcess.getInputStream()));
        // Blocks until the child prints its first line, which must contain "listening".
        String line = output.readLine();
        if (line == null || !line.contains("listening"))
        {
            throw new IllegalStateException("the stations stand-in did not start: " + line);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> StubProcess.destroy()));
        UseProxyPort(StubPort);
    }

    static void UseProxyPort(int port)
    {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
    }

    /** Starts the app with empty storage; data is the link it is opened with, or null. */
    MyMainActivity Start(String data)
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DeleteContents(new File(MyStorageHandler.reLivePath));
        return Launch(data);
    }

    /** Starts the service and the activity over whatever storage holds. */
    MyMainActivity Launch(String data)
    {
        Application app = RuntimeEnvironment.getApplication();
        // The listener is removed before it is added so repeated launches register it only once.
        ShadowAudioTrack.removeAudioDataListener(Speaker);
        ShadowAudioTrack.addAudioDataListener(Speaker);
        Service = Robolectric.buildService(ReLiveService.class).create();
        // The binder is taken directly from the created service and registered, so bindService
        // hands this instance to the activity.
        IBinder binder = Service.get().onBind(new Intent(app, ReLiveService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ReLiveService.class), binder);
        Intent intent = new Intent(app, MyMainActivity.class);
        if (data != null)
        {
            intent.setAction(Intent.ACTION_VIEW).setData(android.net.Uri.parse(data));
        }
        // setup takes the activity through create, start and resume; the short run afterwards lets
        // posted work run.
        Activity = Robolectric.buildActivity(MyMainActivity.class, intent).setup();
        RunFor(100);
        return Activity.get();
    }

    void Stop()
    {
        // Skipped when the test has already destroyed the activity, for example through Exit.
        if (Activity != null && !Activity.get().isDestroyed())
        {
            Activity.pause().stop().destroy();
        }
        if (Service != null)
        {
            Service.destroy();
            Service = null;
        }
        RunFor(300);
    }

    /** Runs the main looper with the clock in step with real time. */
    static void RunFor(long milliseconds)
    {
        long end = System.currentTimeMillis() + milliseconds;
        while (System.currentTimeMillis() < end)
        {
            Step();
        }
    }

    /** Runs the main looper until the condition holds, or fails after the given seconds. */
    static void WaitFor(String what, int seconds, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            Step();
        }
    }

    static void Step()
    {
        try
        {
            // The real sleep gives background threads time to work before the looper clock moves
            // forward by the same 20 ms.
            Thread.sleep(20);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static void DeleteContents(File folder)
    {
        // listFiles returns null for a file or a missing folder, which ends the recursion; the top
        // folder itself is kept.
        File[] files = folder.listFiles();
        if (files != null)
        {
            for (File file : files)
            {
                DeleteContents(file);
                file.delete();
            }
        }
    }
}
