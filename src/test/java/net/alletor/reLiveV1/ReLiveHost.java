package net.alletor.reLiveV1;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's host, in place of a phone: it starts the stations stand-in, then the app as a phone
 * does, runs it for -Dseconds (default 20) of real time, and writes the window to
 * target/screen.png. -Dlink opens the app with a share link, as a tapped link does.
 * Run: mvn test -Dtest=ReLiveHost -Dseconds=20 [-Dlink=http://share.showlink.example/stream-1-B]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReLiveHost
{
    @Test
    public void Run() throws Exception
    {
        AppHarness.StartStub();
        AppHarness harness = new AppHarness();
        MyMainActivity activity = harness.Start(System.getProperty("link"));
        AppHarness.RunFor(Integer.parseInt(System.getProperty("seconds", "20")) * 1000L);

        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
        harness.Stop();
    }
}
