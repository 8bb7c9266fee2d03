/*
 * Fetches a byte range of a stream on its own thread and hands it to a subclass in direct
 * ByteBuffers of at most MP3BUFFERSIZE bytes through OnResult, then reports the end through
 * OnFinished. run first asks the subclass for locally stored data for the range. Only when that
 * returns null does it send an HTTP GET for the range and forward the response each time a buffer
 * fills. The OnFinished flag is true only when local data exists but is empty; delivered data,
 * Stop and errors all report false. Stop sets a lock-guarded flag that only the network path
 * polls.
 */
package net.alletor.reLiveV1;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

// ---------------------------------------------------------------------
// Downloads streamed MP3 data and calls method with result
// ---------------------------------------------------------------------

abstract class MediaHandlerThread_GetStreamData extends Thread
{
	/**
	 * Set by Stop under GetStreamDataSyncObject and checked before each network read.
	 */
	private boolean IsTerminating = false;
	private Object GetStreamDataSyncObject = new Object();

	private StationInfo CurrentStationConnectionData;
	private String VersionName;

	/**
	 * Echoed in every OnResult and OnFinished call; the request itself does not use it.
	 */
	private int StreamConnectionId;
	private int StreamId;
	/**
	 * Byte offset and length of the range, used both for the local lookup and as the start and
	 * length query parameters.
	 */
	private long Pos;
	private int Length;

	public MediaHandlerThread_GetStreamData(StationInfo newStationConnectionData, String versionName, int newStreamConnectionId, int newStreamId, long newPos, int newLength)
	{
		// -------------------------------------------------------
		// Constructor
		// -------------------------------------------------------
		CurrentStationConnectionData = newStationConnectionData;
		VersionName = versionName;
		StreamId = newStreamId;
		StreamConnectionId = newStreamConnectionId;
		Pos = newPos;
		Length = newLength;
	}

	@Override
	public void run()
	{
		// -------------------------------------------------------
		byte[] result = GetDownloadedTrackAudioData(CurrentStationConnectionData.StationId, StreamId, Pos, Length);
		if (result != null)
		{
			int length = result.length;
			// Empty local data is the only case that reports true, and it sends no buffers.
			if (length == 0)
			{
				// -------------------------------------------------------
				// Empty local data
				// -------------------------------------------------------
				OnFinished(StreamConnectionId, true);
				return;
				// -------------------------------------------------------
			}
			else
			{
				// -------------------------------------------------------
				// Copy chunks to ByteBuffers and send to receiver
				// -------------------------------------------------------
				int audioDataPos = 0;
				// After the last piece is sent, control falls through to the final
				// OnFinished(false), the same call the failure paths use.
				while (audioDataPos < length)
				{
					int remaining = length - audioDataPos;
					// If MP3BUFFERSIZE is N and the data is 2.5N bytes, this sends two full
					// buffers and then one of 0.5N.
					if (remaining > MyGlobals.MP3BUFFERSIZE)
					{
						// A new buffer for each piece means no later piece overwrites one already
						// handed to OnResult.
						ByteBuffer mp3Data = ByteBuffer.allocateDirect(MyGlobals.MP3BUFFERSIZE);
						mp3Data.put(result, audioDataPos, MyGlobals.MP3BUFFERSIZE);
						OnResult(mp3Data, StreamConnectionId);
						audioDataPos += MyGlobals.MP3BUFFERSIZE;
					}
					else
					{
						ByteBuffer mp3Data = ByteBuffer.allocateDirect(remaining);
						mp3Data.put(result, audioDataPos, remaining);
						OnResult(mp3Data, StreamConnectionId);
						audioDataPos += remaining;
					}
				}
				// -------------------------------------------------------
			}
		}
		else
		{
			// Declared outside the try so the finally block can disconnect on every exit;
			// exceptions are swallowed and end in OnFinished(false).
			HttpURLConnection c = null;
			try
			{
				// Reached only when the subclass has no local data for the range.
				String urlString = "http://" + CurrentStationConnectionData.Domain + CurrentStationConnectionData.Path + "getstreamdata/?v=" + Integer.toString(MyGlobals.ProtocolVersion);
				urlString += "&streamid=" + Integer.toString(StreamId);
				urlString += "&start=" + Long.toString(Pos);
				urlString += "&length=" + Integer.toString(Length);
				URL u = new URL(urlString);
				c = (HttpURLConnection) u.openConnection();
				c.setConnectTimeout(5000);
				c.setReadTimeout(5000);
				c.setRequestMethod("GET");
				c.setRequestProperty("User-Agent", "reLive/" + Integer.toString(MyGlobals.ProtocolVersion) + " (Android) reLive/" + VersionName);
				c.setDoOutput(false);
				c.connect();
				InputStream in = c.getInputStream();
				// -------------------------------------------------------
				// Read data from input into data array
				// -------------------------------------------------------
				byte[] dataArray = new byte[MyGlobals.MP3BUFFERSIZE];
				// Bytes are gathered until the array is full, so every buffer but the last holds
				// exactly MP3BUFFERSIZE bytes even when the network delivers smaller reads.
				int dataArrayPos = 0;
				while (true)
				{
					// -------------------------------------------------------
					// check termination flag
					// -------------------------------------------------------
					synchronized(GetStreamDataSyncObject)
					{
						if (IsTerminating)
						{
							// Reports and returns here; the finally block still disconnects, and
							// the OnFinished call at the end of run is not reached.
							OnFinished(StreamConnectionId, false);
							return;
						}
					}
					// -------------------------------------------------------
					int dataRead = in.read(dataArray, dataArrayPos, dataArray.length - dataArrayPos);
					// At the end of the response a partly filled array goes out as a shorter final
					// buffer, so 300 leftover bytes become a 300-byte buffer.
					if (dataRead == -1)
					{
						// -------------------------------------------------------
						// No more data...
						// -------------------------------------------------------
						if (dataArrayPos > 0)
						{
							ByteBuffer mp3Data = ByteBuffer.allocateDirect(dataArrayPos);
							mp3Data.put(dataArray, 0, dataArrayPos);
							OnResult(mp3Data, StreamConnectionId);
						}
						break;
						// -------------------------------------------------------
					}
					else
					{
						dataArrayPos += dataRead;
						// Resetting to 0 after a full array keeps the length passed to the next
						// read above zero.
						if (dataArrayPos == dataArray.length)
						{
							// -------------------------------------------------------
							// data array is full: copy to ByteBuffer and send
							// -------------------------------------------------------
							ByteBuffer mp3Data = ByteBuffer.allocateDirect(dataArrayPos);
							mp3Data.put(dataArray, 0, dataArrayPos);
							OnResult(mp3Data, StreamConnectionId);
							dataArrayPos = 0;
							// -------------------------------------------------------
						}
					}
					// -------------------------------------------------------
				}
				// -------------------------------------------------------
			}
			catch (Exception ex)
			{
			}
			finally
			{
				// Also closes the response stream and releases the socket.
				if (c != null)
				{
					c.disconnect();
				}
			}
		}
		// -------------------------------------------------------
		OnFinished(StreamConnectionId, false);
	}

	public void Stop()
	{
		// -------------------------------------------------------
		synchronized (GetStreamDataSyncObject)
		{
			// Has no effect on the local-data path, which never reads the flag.
			IsTerminating = true;
		}
		// -------------------------------------------------------
	}

	/**
	 * A null return sends run to the network; an empty array ends run at once with
	 * OnFinished(true).
	 */
	protected abstract byte[] GetDownloadedTrackAudioData(int stationId, int streamId, long begin, int length);
	protected abstract void OnResult(ByteBuffer result, int streamConnectionId);
	protected abstract void OnFinished(int streamConnectionId, boolean emptyResult);
}
