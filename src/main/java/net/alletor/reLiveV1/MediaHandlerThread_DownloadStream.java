/*
 * Downloads a whole stream over HTTP into a temporary file named from the station and stream ids,
 * on its own thread, and reports through two abstract callbacks that a subclass supplies. run
 * first writes a little-endian header listing chunk indexes, then appends the stream bytes.
 * Whenever a response ends before the expected size, it opens a new ranged request from the
 * current offset. OnProgress fires roughly once per mebibyte, and OnFinished reports true only
 * when every byte arrived and Stop was not called. Stop may be called from another thread and sets
 * a lock-guarded flag that the loops poll.
 */
package net.alletor.reLiveV1;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class MediaHandlerThread_DownloadStream extends Thread
{
	/**
	 * Set only by Stop and read only under a lock on DownloadStreamSyncObject; checked before each
	 * request, before each read and before the success report.
	 */
	private boolean IsTerminating = false;
	private Object DownloadStreamSyncObject = new Object();
	/**
	 * Holds the file name only; run joins it to MyStorageHandler.reLivePath, so station 7 and
	 * stream 12 give a7-12.temp.
	 */
	private String TempAudioDataFileName = null;

	int StationId;
	int StreamId;
	/**
	 * Total bytes expected after the header; the download loop ends once this many have been
	 * written.
	 */
	long StreamSize;

	private StationInfo CurrentStationConnectionData;
	private String VersionName;

	public MediaHandlerThread_DownloadStream(StationInfo newStationConnectionData, String versionName, int newStationId, int newStreamId, long newStreamSize)
	{
		// -------------------------------------------------------
		// Constructor
		// -------------------------------------------------------
		CurrentStationConnectionData = newStationConnectionData;
		VersionName = versionName;
		StationId = newStationId;
		StreamId = newStreamId;
		StreamSize = newStreamSize;
		// -------------------------------------------------------

		TempAudioDataFileName = "a" + Integer.toString(StationId) + "-" + Integer.toString(StreamId) + ".temp";
	}

	@Override
	public void run()
	{
		// -------------------------------------------------------
		File audioDataFile = new File(MyStorageHandler.reLivePath + File.separator + TempAudioDataFileName);
		// A leftover file for the same station and stream is removed, so the header always lands
		// at the start of a fresh file.
		if (audioDataFile.exists())
		{
			audioDataFile.delete();
		}
		// -------------------------------------------------------
		OutputStream audioDataFileStream = null;
		try
		{
			// Adds one chunk to the whole-number quotient so a trailing partial chunk is covered;
			// an exact multiple still gets the extra entry, so three full chunks give 4.
			int numberOfChunks = (int)(StreamSize / MyStorageHandler.AUDIOCHUNKSIZE_V1 + 1);
			// Chunk indexes and the count are stored as shorts, so the count is capped below their
			// 32767 maximum; a larger stream writes nothing and ends with OnFinished(false).
			if (numberOfChunks <= 32000)
			{
				// For 4 chunks the header is 1 + 4 + 2 + 8 = 15 bytes.
				byte[] fileHeader = new byte[1 + 4 + 2 + ( 2 * numberOfChunks )];			// type marker, 4-byte field, number of chunks, list of chunks
				ByteBuffer fileHeaderBuffer = ByteBuffer.wrap(fileHeader);
				fileHeaderBuffer.order(ByteOrder.LITTLE_ENDIAN);
				fileHeaderBuffer.limit(fileHeader.length);
				fileHeaderBuffer.position(0);
				fileHeaderBuffer.put((byte)1);															// type marker
				fileHeaderBuffer.putInt(0);																// always 0
				fileHeaderBuffer.putShort((short)numberOfChunks);										// number of chunks
				// Lists the indexes 0 through numberOfChunks - 1 in order, each as two bytes.
				for (int chunkIndex = 0; chunkIndex < numberOfChunks; chunkIndex++)
				{
					fileHeaderBuffer.putShort((short)chunkIndex);
				}
				audioDataFileStream = new BufferedOutputStream(new FileOutputStream(MyStorageHandler.reLivePath + File.separator + TempAudioDataFileName));

				audioDataFileStream.write(fileHeader);
		
				// Progress fires the first time the position passes each whole mebibyte: after
				// passing 1048576 bytes the next threshold is 2097152, and so on.
				long updateThreshold = 1024 * 1024;
				long currentFilePos = 0;
				byte[] dataBuffer = new byte[128 * 1024];
				// Each pass opens one request for everything still missing, so an early end of a
				// response leads to a request for the remainder rather than a restart.
				while (currentFilePos < StreamSize)
				{
					// -------------------------------------------------------
					// check termination flag
					// -------------------------------------------------------
					synchronized(DownloadStreamSyncObject)
					{
						if (IsTerminating)
						{
							// Leaving here skips the success report, so the partial file is
							// deleted below.
							break;
						}
					}
					// -------------------------------------------------------
					String urlString = "http://" + CurrentStationConnectionData.Domain + CurrentStationConnectionData.Path + "getstreamdata/?v=" + Integer.toString(MyGlobals.ProtocolVersion);
					urlString += "&streamid=" + Integer.toString(StreamId);
					urlString += "&start=" + Long.toString(currentFilePos);
					// With StreamSize 5000000 and 3000000 bytes already written, the next request
					// asks for start 3000000 and length 2000000.
					urlString += "&length=" + Long.toString(StreamSize - currentFilePos);
					URL u = new URL(urlString);
					HttpURLConnection c = (HttpURLConnection) u.openConnection();
					// A connect or read timeout throws, which ends the whole download as a failure
					// instead of starting another pass.
					c.setConnectTimeout(5000);
					c.setReadTimeout(5000);
					c.setRequestMethod("GET");
					c.setRequestProperty("User-Agent", "reLive/" + Integer.toString(MyGlobals.ProtocolVersion) + " (Android) reLive/" + VersionName);
					c.setDoOutput(false);
					c.connect();
					InputStream in = c.getInputStream();
					while (currentFilePos < StreamSize)
					{
						// -------------------------------------------------------
						// check termination flag
						// -------------------------------------------------------
						synchronized(DownloadStreamSyncObject)
						{
							if (IsTerminating)
							{
								// Leaves only the inner loop; the outer loop then sees the same
								// flag and stops too.
								break;
							}
						}
						// -------------------------------------------------------
						int dataRead = in.read(dataBuffer, 0, dataBuffer.length);
						// A result of -1 means this response has ended, and the outer loop decides
						// whether another request is needed.
						if (dataRead <= 0)
						{
							break;
						}
						else
						{
							audioDataFileStream.write(dataBuffer, 0, dataRead);
							currentFilePos += dataRead;
							if (currentFilePos > updateThreshold)
							{
								OnProgress(StationId, StreamId, currentFilePos);
								updateThreshold += (1024 * 1024);
							}
						}

					}
					// This request is done; the next pass, if any, opens a new one.
					c.disconnect();
				}

				// Closing before the final check flushes the buffered bytes before success can be
				// reported.
				audioDataFileStream.close();

				// -------------------------------------------------------
				// check termination flag
				// -------------------------------------------------------
				synchronized(DownloadStreamSyncObject)
				{
					// A Stop that arrives after the loops but before this check still turns the
					// result into a failure.
					if (!IsTerminating)
					{
						OnFinished(StationId, StreamId, true, this.getId());
						return;
					}
				}
				// -------------------------------------------------------
				
			}
		}
		catch (Exception ex)
		{
			// -------------------------------------------------------
			// Close the file, so that it can be deleted below
			// -------------------------------------------------------
			try
			{
				// The stream is null when the exception came before the file was opened.
				if (audioDataFileStream != null)
				{
					audioDataFileStream.close();
				}
			}
			catch (Exception closeEx)
			{
			}
		}
		// -------------------------------------------------------
		if (audioDataFile.exists())
		{
			// Reached after too many chunks, after Stop or after an exception, so an incomplete
			// file is removed before failure is reported.
			audioDataFile.delete();
		}
		// -------------------------------------------------------
		OnFinished(StationId, StreamId, false, this.getId());
	}

	public void Stop()
	{
		// -------------------------------------------------------
		synchronized (DownloadStreamSyncObject)
		{
			// Does not interrupt a blocked read; run sees the flag only after the current read
			// returns or times out.
			IsTerminating = true;
		}
		// -------------------------------------------------------
	}

	protected abstract void OnProgress(int stationId, int streamId, Long streamPos);
	protected abstract void OnFinished(int stationId, int streamId, boolean isOK, long threadId);
}
