/*
 * Runs the native MP3 decoder through MyAudioThread on a fixed 30-second mono file. The whole file
 * goes in with AddMp3Data. PCM is then drained with GetDecodedAudioData while GetDecodedMp3Length
 * is summed, and the test checks the sample rate, the buffer count, the input consumed and the PCM
 * length. NewMp3 comes before any data is added, and the sample rate reads 0 until the first
 * decode call returns data.
 */
package net.alletor.reLiveV1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

/** libNative: the decoder behind MyAudioThread's native methods. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecoderTest
{
    /**
     * Builds a decoder on the Robolectric application with a no-op receiver and four empty
     * callbacks, so decoding runs with nothing reacting to its events.
     */
    static MyAudioThread NewDecoder()
    {
        return new MyAudioThread(RuntimeEnvironment.getApplication(), new BroadcastReceiver()
        {
            @Override public void onReceive(Context context, Intent intent) {}
        })
        {
            @Override public void OnPlayStatusChanged(byte playStatus) {}
            @Override public void OnRequestMoreStreamData(int streamConnectionId, long mp3BufferPos) {}
            @Override public void OnRemainingBufferChange(int numberOfBuffers) {}
            @Override public void OnPlayPosChanged(int playPos) {}
        };
    }

    /**
     * Calls the decoder until a call returns 0 or less and returns the PCM bytes produced. mp3Used
     * is a one-element out-parameter that adds up the input bytes each call consumed.
     */
    static long DecodeAll(MyAudioThread decoder, long[] mp3Used)
    {
        ByteBuffer pcm = ByteBuffer.allocateDirect(44100);
        long total = 0;
        int decoded;
        while ((decoded = decoder.GetDecodedAudioData(pcm, pcm.capacity())) > 0)
        {
            total += decoded;
            mp3Used[0] += decoder.GetDecodedMp3Length();
        }
        return total;
    }

    @Test
    public void DecodesToTheStreamsRateAndLength() throws Exception
    {
        // A 30 s mono show at 22050 Hz, 32 kbit/s.
        byte[] mp3 = Files.readAllBytes(Paths.get(System.getProperty("stubs.dir"), "data", "alpha", "show1.mp3"));
        MyAudioThread decoder = NewDecoder();
        decoder.NewMp3();
        assertEquals(0, decoder.GetSampleRate());
        ByteBuffer input = ByteBuffer.allocateDirect(mp3.length);
        input.put(mp3);
        decoder.AddMp3Data(input, mp3.length);
        int buffersBefore = decoder.GetRemainingBuffers();
        // The division rounds up, so a partial last chunk counts as a buffer of its own: 10 bytes
        // in 4-byte buffers gives (10 + 3) / 4 = 3.
        assertEquals((mp3.length + MyGlobals.MP3BUFFERSIZE - 1) / MyGlobals.MP3BUFFERSIZE, buffersBefore);

        ByteBuffer pcm = ByteBuffer.allocateDirect(44100);
        assertTrue(decoder.GetDecodedAudioData(pcm, pcm.capacity()) > 0);
        assertEquals(22050, decoder.GetSampleRate());
        long[] mp3Used = { decoder.GetDecodedMp3Length() };
        // The first call's output is counted as a full 44100-byte buffer, and its consumed input
        // seeds mp3Used.
        long total = 44100 + DecodeAll(decoder, mp3Used);
        assertTrue(decoder.GetRemainingBuffers() < buffersBefore);
        assertEquals(0, decoder.GetRemainingBuffers());
        assertEquals(mp3.length, mp3Used[0]);

        // Mono comes out as 16-bit stereo: 4 bytes a sample, within a frame of 30 seconds.
        long expected = 30L * 22050 * 4;
        // Expected is 30 × 22050 × 4 = 2,646,000 bytes, and the tolerance is 4 × 2304 = 9216
        // bytes.
        assertTrue("PCM bytes " + total, Math.abs(total - expected) < 4 * 2304);

        // NewMp3 starts over: the rate is unknown again and the same data decodes again.
        decoder.NewMp3();
        assertEquals(0, decoder.GetSampleRate());
        assertEquals(0, decoder.GetRemainingBuffers());
        input.rewind();
        decoder.AddMp3Data(input, mp3.length);
        // A fresh scratch array is passed because only the PCM total is compared on the second
        // pass.
        assertEquals(total, DecodeAll(decoder, new long[1]));
    }
}
