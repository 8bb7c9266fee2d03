/*
 * Fetches a station's stream, track and deletion changes over HTTP on a worker thread and hands
 * them to the subclass's OnFinished in a single call. If the stored LastChangeDate still equals
 * the initial marker value, it asks for all streams; otherwise it asks for changes since that
 * date. run() reads little-endian packets, each framed by a two-byte length, into a 2048-byte
 * buffer. It builds UpdateStreamInfo, UpdateTrackInfo and UpdateDeletedInfo records into three
 * lists and finishes once each list reaches the count from the timestamp packet. Stop() sets a
 * lock-guarded flag that run() checks before each read.
 */
package net.alletor.reLiveV1;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public abstract class MediaHandlerThread_DownloadStationStreamUpdate extends Thread
{
	/**
	 * The lists are non-null only after a complete download; every other exit passes three nulls,
	 * with error true for malformed data and false for a stop, end of input or an exception.
	 * threadId lets the caller tell concurrent downloads apart.
	 */
	protected abstract void OnFinished(int stationId, int lastChangeDate, ArrayList<UpdateStreamInfo> streamInfoUpdate, ArrayList<UpdateTrackInfo> trackInfoUpdate, ArrayList<UpdateDeletedInfo> deletedInfoUpdate, boolean error, long threadId);

	/**
	 * Written by Stop() and read by run() under DownloadStationStreamUpdateSyncObject, so the
	 * worker sees a stop requested from another thread.
	 */
	private boolean IsTerminating = false;
	private Object DownloadStationStreamUpdateSyncObject =  new Object();
	private StationInfo CurrentStationConnectionData = null;
	private String VersionName = null;
	
	public MediaHandlerThread_DownloadStationStreamUpdate(StationInfo newStationConnectionData, String versionName)
	{
		this.CurrentStationConnectionData = newStationConnectionData;
		this.VersionName = versionName;
	}

	public void run()
	{
		// Declared outside the try so the catch block can still report it; it stays at this marker
		// value unless a timestamp packet is parsed.
		int lastChangeDate = -2100000000;
		int nrOfStreams = 0;
		int nrOfTracks = 0;
		HttpURLConnection c = null;

		try
		{
			int nrOfDeletes = 0;
			ArrayList<UpdateStreamInfo> streamInfoUpdate = new ArrayList<UpdateStreamInfo>();
			ArrayList<UpdateTrackInfo> trackInfoUpdate = new ArrayList<UpdateTrackInfo>();
			ArrayList<UpdateDeletedInfo> deleteInfoUpdate = new ArrayList<UpdateDeletedInfo>();

			URL u;
			// A stored value equal to the marker sends streamssince=-2100000000; any other value,
			// say 500, sends changessince=500.
			if(CurrentStationConnectionData.LastChangeDate == -2100000000)
        		u = new URL("http://" + CurrentStationConnectionData.Domain + CurrentStationConnectionData.Path + "getstreaminfo/?v=" + Integer.toString(MyGlobals.ProtocolVersion) + "&streamssince=" + CurrentStationConnectionData.LastChangeDate);
        	else
        		u = new URL("http://" + CurrentStationConnectionData.Domain + CurrentStationConnectionData.Path + "getstreaminfo/?v=" + Integer.toString(MyGlobals.ProtocolVersion) + "&changessince=" + CurrentStationConnectionData.LastChangeDate);

			c = (HttpURLConnection)u.openConnection();
		    // A connect or read that stalls past 5000 ms throws and is reported by the catch
		    // block.
		    c.setConnectTimeout(5000);
		    c.setReadTimeout(5000);
		    c.setRequestMethod("GET");
		    c.setRequestProperty("User-Agent", "reLive/" + Integer.toString(MyGlobals.ProtocolVersion) + " (Android) reLive/" + VersionName);
		    c.setDoOutput(false);
	        c.connect();
    
	        InputStream in = c.getInputStream();

	        // Packets longer than the buffer are rejected below, so a full buffer always begins
	        // with a whole packet and the read call always gets free space after compaction.
	        byte[] receiveBufferData = new byte[2048];
	        ByteBuffer receiveBuffer = ByteBuffer.wrap(receiveBufferData);
	        receiveBuffer.order(ByteOrder.LITTLE_ENDIAN);
	        receiveBuffer.limit(receiveBufferData.length);
	        receiveBuffer.position(0);
    
	        int receiveBufferWritePos = 0;
	        int receiveBufferReadPos = 0;

			while(true)
			{
				//Check if we should exit
				synchronized(DownloadStationStreamUpdateSyncObject)
				{
	        		// This is checked only between reads; a blocked read first waits for data or
	        		// its timeout.
	        		if(IsTerminating)
	        		{
	        			OnFinished(CurrentStationConnectionData.StationId, lastChangeDate, null, null, null, false, this.getId());

	        			return;
	        		}
				}

				int dataRead = in.read(receiveBufferData, receiveBufferWritePos, receiveBufferData.length - receiveBufferWritePos);
    
		        // Input ended before every announced record arrived: no error is flagged, but no
		        // lists are passed either.
		        if(dataRead == -1)
		        {
		        	OnFinished(CurrentStationConnectionData.StationId, lastChangeDate, null, null, null, false, this.getId());
    
		        	break;
		        }

		        receiveBufferWritePos += dataRead;
    
		        // The limit marks the end of received data, so reading past it throws into the
		        // catch block.
		        receiveBuffer.limit(receiveBufferWritePos);
		        receiveBuffer.position(receiveBufferReadPos);
    
		        while((receiveBufferWritePos - receiveBufferReadPos) >= 2)
		        {
		        	//Check if packet fully buffered
		        	short nextPacketLength = receiveBuffer.getShort();
			        
		        	// A length above 2046 cannot fit with its prefix in the 2048-byte buffer; a
		        	// negative one is a value of 32768 or more read as signed.
		        	if(nextPacketLength > receiveBufferData.length - 2 || nextPacketLength < 0)
		        	{
		        		OnFinished(CurrentStationConnectionData.StationId, lastChangeDate, null, null, null, true, this.getId());
		        		
		        		return;
		        	}
			        
		        	// For example, 30 buffered bytes after a length of 40 means the packet is
		        	// incomplete, so read more before parsing.
		        	if(nextPacketLength > ((receiveBufferWritePos - receiveBufferReadPos) - 2))
		        		break;

		        	//We have buffered a full packet, parse it
		        	byte packetType = receiveBuffer.get();
		    
		        	// The timestamp packet must come first; until it sets the three counts they
		        	// are 0, so the completion check passes after whatever packet is parsed first.
		        	if(packetType == 0x0b)
		        	{
		        		//StreamUpdateTimeStamp
		        		byte protocolVersion = receiveBuffer.get();
		        		if(protocolVersion != MyGlobals.ProtocolVersion)
		        		{
		        			OnFinished(CurrentStationConnectionData.StationId, lastChangeDate, null, null, null, true, this.getId());
		        			
		        			return;
		        		}
		        		// These ints set the new change date and the totals the completion check
		        		// uses; counts of 0, 0 and 0 finish right after this packet with three
		        		// empty lists.
		        		lastChangeDate = receiveBuffer.getInt();
		        		nrOfStreams = receiveBuffer.getInt();
		        		nrOfTracks = receiveBuffer.getInt();
		        		nrOfDeletes = receiveBuffer.getInt();
		        	}
		        	else if(packetType == 0x02)
		        	{
		        		//StreamUpdateStreamInfo
		        		UpdateStreamInfo currentStreamInfo = new UpdateStreamInfo();
		        		// The fixed part is four ints, a format byte, a CRC int, a chat flag byte
		        		// and a second CRC int, followed by three length-prefixed UTF-8 strings.
		        		currentStreamInfo.StreamId = receiveBuffer.getInt();
		        		currentStreamInfo.Date = receiveBuffer.getInt();
		        		currentStreamInfo.StreamLength = receiveBuffer.getInt();
		        		currentStreamInfo.StreamSize = receiveBuffer.getInt();
		        		byte protocolStreamDataFormat = receiveBuffer.get();
		        		// Wire codes 1, 2 and 3 map to MP3, Vorbis and AAC; any other code is a
		        		// data error.
		        		if(protocolStreamDataFormat == 0x01)
		        		{
		        			currentStreamInfo.StreamDataFormat = StreamInfo.STREAMDATAFORMAT_MP3;
		        		}
		        		else if(protocolStreamDataFormat == 0x02)
		        		{
		        			currentStreamInfo.StreamDataFormat = StreamInfo.STREAMDATAFORMAT_VORBIS;
		        		}
		        		else if(protocolStreamDataFormat == 0x03)
		        		{
		        			currentStreamInfo.StreamDataFormat = StreamInfo.STREAMDATAFORMAT_AAC;
		        		}
		        		else
		        		{
		        			OnFinished(CurrentStationConnectionData.StationId, lastChangeDate, null, null, null, true, this.getId());
		        			
		        			return;
		        		}
		        		currentStreamInfo.CrcStreamData = receiveBuffer.getInt();
		        		// Any nonzero byte counts as true.
		        		currentStreamInfo.ChatAvailable = receiveBuffer.get() != 0;
		        		currentStreamInfo.CrcStreamChatRowList = receiveBuffer.getInt();
		        		
		        		short tempLength = receiveBuffer.getShort();
		        		// The packet is fully buffered, so a string running past the received
		        		// bytes is malformed rather than pending.
		        		if(tempLength > (receiveBufferWritePos - receiveBuffer.position()))
		        		{
		        			OnFinished(CurrentStationConnectionData.StationId, lastChangeDate, null, null, null, true, this.getId());
		        			
		        			return;
		        		}
		        		byte[] tempBuffer = new byte[tempLength];
		        		receiveBuffer.get(tempBuffer, 0, tempLength);
		        		currentStreamInfo.StreamName = new String(tempBuffer, "UTF-8");
		        		
		        		tempLength = receiveBuffer.getShort();
		        		if(tempLength > (receiveBufferWritePos - receiveBuffer.position()))
		        		{
		        			OnFinished(CurrentStationConnectionData.StationId, lastChangeDate, null, null, null, true, this.getId());
		        			
		        			return;
		        		}
		        		tempBuffer = new byte[tempLength];
		        		receiveBuffer.get(tempBuffer, 0, tempLength);
		        		currentStreamInfo.HostName = new String(tempBuffer, "UTF-8");
		        		
		        		tempLength = receiveBuffer.getShort();
		        		if(tempLength > (receiveBufferWritePos - receiveBuffer.position()))
		        		{
		        			OnFinished(CurrentStationConnectionData.StationId, lastChangeDate, null, null, null, true, this.getId());
		        			
		        			return;
		        		}
		        		tempBuffer = new byte[tempLength];
		        		receiveBuffer.get(tempBuffer, 0, tempLength);
		        		currentStreamInfo.Info = new String(tempBuffer, "UTF-8");
		        		
		        		streamInfoUpdate.add(currentStreamInfo);
					}
					else if(packetType == 0x04)
					{
						//StreamUpdateTrackInfo
						UpdateTrackInfo currentTrackInfo = new UpdateTrackInfo();
						// A track is three ints, a type byte and a flag byte, then the artist and
						// track names as length-prefixed UTF-8 strings.
						currentTrackInfo.TimeOffset = receiveBuffer.getInt();
						currentTrackInfo.StreamId = receiveBuffer.getInt();
						currentTrackInfo.TrackId = receiveBuffer.getInt();
						currentTrackInfo.TrackType = receiveBuffer.get();
						currentTrackInfo.InfoAvailable = receiveBuffer.get() != 0;
						
						short tempLength = receiveBuffer.getShort();
		        		if(tempLength > (receiveBufferWritePos - receiveBuffer.position()))
		        		{
		        			OnFinished(CurrentStationConnectionData.StationId, lastChangeDate, null, null, null, true, this.getId());
		        			
		        			return;
		        		}
		        		byte[] tempBuffer = new byte[tempLength];
		        		receiveBuffer.get(tempBuffer, 0, tempLength);
		        		currentTrackInfo.ArtistName = new String(tempBuffer, "UTF-8");
		        		
		        		tempLength = receiveBuffer.getShort();
		        		if(tempLength > (receiveBufferWritePos - receiveBuffer.position()))
		        		{
		        			OnFinished(CurrentStationConnectionData.StationId, lastChangeDate, null, null, null, true, this.getId());
		        			
		        			return;
		        		}
		        		tempBuffer = new byte[tempLength];
		        		receiveBuffer.get(tempBuffer, 0, tempLength);
		        		currentTrackInfo.TrackName = new String(tempBuffer, "UTF-8");
		        		
		        		trackInfoUpdate.add(currentTrackInfo);
					}
					else if(packetType == 0x0c)
					{
						//StreamUpdateDeletedInfo
						UpdateDeletedInfo currentDeletedInfo = new UpdateDeletedInfo();
						// A deletion is a type byte and the id it removes.
						currentDeletedInfo.DeletedInfoType = receiveBuffer.get();
						currentDeletedInfo.DeletedId = receiveBuffer.getInt();
						
						deleteInfoUpdate.add(currentDeletedInfo);
					}
					else
					{
						// Any packet type other than 0x0b, 0x02, 0x04 and 0x0c is a data error.
						OnFinished(CurrentStationConnectionData.StationId, lastChangeDate, null, null, null, true, this.getId());
	        			
	        			return;
					}

		        	//The next packet starts after this one's whole payload, read or not
		        	receiveBufferReadPos += 2 + nextPacketLength;
		        	receiveBuffer.position(receiveBufferReadPos);
    
		        	// This runs after every packet; with counts of 2, 5 and 1, it fires on
		        	// whichever packet brings the last list to its total, whatever the arrival
		        	// order.
		        	if(streamInfoUpdate.size() >= nrOfStreams && trackInfoUpdate.size() >= nrOfTracks && deleteInfoUpdate.size() >= nrOfDeletes)
		        	{
	        			OnFinished(CurrentStationConnectionData.StationId, lastChangeDate, streamInfoUpdate, trackInfoUpdate, deleteInfoUpdate, false, this.getId());
    
	        			return;
		        	}
		        }
    
		        //We have an incomplete packet, shift remaining unparsed data to start of buffer...
		        receiveBuffer.position(receiveBufferReadPos);
		        // compact() copies the unparsed tail to index 0 and leaves position at its size,
		        // which becomes the new write offset.
		        receiveBuffer.compact();
		        receiveBufferWritePos = receiveBuffer.position();
		        receiveBuffer.limit(receiveBufferData.length);
		        receiveBuffer.position(0);
		        receiveBufferReadPos = 0;
			}
		}
        catch(Exception e) 
        {
    		// An exception reports error false, the same as a stop, so the caller sees only the
    		// missing lists; lastChangeDate holds whatever a timestamp packet set.
    		OnFinished(CurrentStationConnectionData.StationId, lastChangeDate, null, null, null, false, this.getId());
        }
		finally
		{
			// Also closes the response stream and releases the socket.
			if(c != null)
				c.disconnect();
		}
	}
	
	/**
	 * This only raises the flag; run() may still be inside a read and will call OnFinished later.
	 */
	public void Stop()
	{
    	synchronized(DownloadStationStreamUpdateSyncObject)
    	{
    		IsTerminating = true;
    	}
	}
}
