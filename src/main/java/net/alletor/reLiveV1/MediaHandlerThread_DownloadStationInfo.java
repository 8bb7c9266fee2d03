/*
 * Downloads one station's details over HTTP on a worker thread and reports them through OnResult,
 * which a subclass supplies and which runs on this thread. The response is a stream of
 * little-endian packets. Each packet is a two-byte length and then that many payload bytes,
 * starting with a type byte. run() gathers packets in a fixed 2048-byte array and parses each
 * complete one into a new StationInfo. It moves any partial packet to the front of the array
 * before the next read. Stop() sets a flag, guarded by a lock, that run() checks before each read.
 */
package net.alletor.reLiveV1;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

abstract class MediaHandlerThread_DownloadStationInfo extends Thread
{
	/**
	 * Receives the parsed station plus this thread's id, so a caller running several downloads can
	 * tell which one reported.
	 */
	protected abstract void OnResult(StationInfo result, long ThreadId);

	/**
	 * Written by Stop() and read by run(), both under DownloadStationInfoSyncObject, so a change
	 * made on the stopping thread is seen by the worker.
	 */
	private boolean IsTerminating = false;
	private Object DownloadStationInfoSyncObject = new Object();
	private StationInfo CurrentStationConnectionData = null;
	private String VersionName = null;
	
	public MediaHandlerThread_DownloadStationInfo(StationInfo newStationConnectionData, String versionName)
	{
		this.CurrentStationConnectionData = newStationConnectionData;
		this.VersionName = versionName;
	}

	public void run()
	{
		StationInfo currentStationInfo = new StationInfo(CurrentStationConnectionData, false);
		HttpURLConnection c = null;

		try
		{
			int nrOfAttributes = 0;
			int nrOfAttributesReceived = 0;

			// Domain and Path are joined with nothing between them, so Path must supply the
			// slashes around the getstationinfo/ segment; Port is not used here.
			URL u = new URL("http://" + CurrentStationConnectionData.Domain + CurrentStationConnectionData.Path + "getstationinfo/?v=" + Integer.toString(MyGlobals.ProtocolVersion));
			c = (HttpURLConnection)u.openConnection();
		    // A stalled connect or read throws after 5000 ms and is reported by the catch block as
		    // STATIONINFOSTATUS_NotUpdated.
		    c.setConnectTimeout(5000);
		    c.setReadTimeout(5000);
		    c.setRequestMethod("GET");
		    c.setRequestProperty("User-Agent", "reLive/" + Integer.toString(MyGlobals.ProtocolVersion) + " (Android) reLive/" + VersionName);
		    c.setDoOutput(false);
		    c.connect();
    
		    InputStream in = c.getInputStream();

		    // The length check below caps a packet at the buffer size, so a full buffer always
		    // starts with a complete packet and the read call always has room after compaction.
		    byte[] receiveBufferData = new byte[2048];
		    ByteBuffer receiveBuffer = ByteBuffer.wrap(receiveBufferData);
		    receiveBuffer.order(ByteOrder.LITTLE_ENDIAN);
		    receiveBuffer.limit(receiveBufferData.length);
		    receiveBuffer.position(0);
    
		    // WritePos is the end of the received bytes and ReadPos the start of the first
		    // unparsed packet, both offsets into receiveBufferData.
		    int receiveBufferWritePos = 0;
		    int receiveBufferReadPos = 0;

		    while(true)
		    {
		    	//Check if we should exit
	        	synchronized(DownloadStationInfoSyncObject)
	        	{
	        		// Stop() takes effect only here, between reads, so a blocked read first waits
	        		// for data or the read timeout; the station is reported as parsed so far, with
	        		// StationInfoStatus left unchanged.
	        		if(IsTerminating)
	        		{
	        			OnResult(currentStationInfo, this.getId());

	        			return;
	        		}
	        	}

	        	int dataRead = in.read(receiveBufferData, receiveBufferWritePos, receiveBufferData.length - receiveBufferWritePos);
    
		        // Input ended before the announced attribute count was reached, so the result
		        // counts as not updated.
		        if(dataRead == -1)
		        {
	        		currentStationInfo.StationInfoStatus = StationInfo.STATIONINFOSTATUS_NotUpdated;

		        	OnResult(currentStationInfo, this.getId());
    
		        	break;
		        }
		        
		        receiveBufferWritePos += dataRead;
    
		        // The limit marks the end of valid data, so a get past it throws and ends in the
		        // catch block.
		        receiveBuffer.limit(receiveBufferWritePos);
		        receiveBuffer.position(receiveBufferReadPos);

		        while((receiveBufferWritePos - receiveBufferReadPos) >= 2)
		        {
		        	//Check if packet fully buffered
		        	short nextPacketLength = receiveBuffer.getShort();

		        	// A length above 2046 could never fit with its 2-byte prefix in 2048 bytes,
		        	// and a negative one means a value of 32768 or more was read as a signed
		        	// short.
		        	if(nextPacketLength > receiveBufferData.length - 2 || nextPacketLength < 0)
		        	{
		        		currentStationInfo.StationInfoStatus = StationInfo.STATIONINFOSTATUS_DataError;

			        	OnResult(currentStationInfo, this.getId());

		        		return;
		        	}
			        
		        	// The payload is not all here yet, e.g. 10 bytes buffered after a length
		        	// prefix of 20; leave the loop and read more.
		        	if(nextPacketLength > ((receiveBufferWritePos - receiveBufferReadPos) - 2))
		        		break;

		        	//We have buffered a full packet, parse it
		        	byte packetType = receiveBuffer.get();
		    
		        	// The hello packet must come before any attribute packet, since until it sets
		        	// nrOfAttributes the count is 0 and the first attribute ends the download.
		        	if(packetType == 0x01)
		        	{
		        		//HelloFromServer
		        		byte protocolVersion = receiveBuffer.get();
		        		if(protocolVersion != MyGlobals.ProtocolVersion)
		        		{
		        			currentStationInfo.StationInfoStatus = StationInfo.STATIONINFOSTATUS_DataError;

				        	OnResult(currentStationInfo, this.getId());
		        	
		        			return;
		        		}
		        		//Skip the session id
		        		receiveBuffer.getInt();
		        		nrOfAttributes = receiveBuffer.getShort();
		        	}
		        	else if(packetType == 0x0a)
		        	{
		        		//StationInfo
		        		short attributeType = receiveBuffer.getShort();
		        		short tempLength = receiveBuffer.getShort();
		    		        		
		        		// The whole packet is already buffered, so a string longer than the bytes
		        		// left is a data error rather than a reason to wait.
		        		if(tempLength > (receiveBufferWritePos - receiveBuffer.position()))
		        		{
		        			currentStationInfo.StationInfoStatus = StationInfo.STATIONINFOSTATUS_DataError;

				        	OnResult(currentStationInfo, this.getId());
		        	
		        			return;
		        		}
		    		        		
		        		// Types 1 to 6 each fill one field; any other type is skipped by the jump
		        		// to the next packet but still counted as received.
		        		if(attributeType == 0x01)
		        		{
		        			//StationName
		        		    byte[] tempBuffer = new byte[tempLength];
		        		    receiveBuffer.get(tempBuffer, 0, tempLength);
		        			currentStationInfo.StationName = new String(tempBuffer, "UTF-8");
		        		}
		        		else if(attributeType == 0x02)
		        		{
		        			//WebsiteUrl
		        		    byte[] tempBuffer = new byte[tempLength];
		        		    receiveBuffer.get(tempBuffer, 0, tempLength);
		        			currentStationInfo.WebsiteUrl = new String(tempBuffer, "UTF-8");
		        		}
		        		else if(attributeType == 0x03)
		        		{
		        			//LiveStreamUrl
		        		    byte[] tempBuffer = new byte[tempLength];
		        		    receiveBuffer.get(tempBuffer, 0, tempLength);
		        			currentStationInfo.LiveStreamUrl = new String(tempBuffer, "UTF-8");
		        		}
		        		else if(attributeType == 0x04)
		        		{
		        			//Logo
		        		    byte[] tempBuffer = new byte[tempLength];
		        		    receiveBuffer.get(tempBuffer, 0, tempLength);
		        		    // The logo value goes through ParseLogoString instead of being stored
		        		    // as received.
		        		    currentStationInfo.ParseLogoString(new String(tempBuffer, "UTF-8"));
		        		}
		        		else if(attributeType == 0x05)
		        		{
		        			//Language
		        		    byte[] tempBuffer = new byte[tempLength];
		        		    receiveBuffer.get(tempBuffer, 0, tempLength);
		        		    // Language is a list, so several type 5 attributes add up rather than
		        		    // replace each other.
		        		    currentStationInfo.Language.add(new String(tempBuffer, "UTF-8"));
		        		}
		        		else if(attributeType == 0x06)
		        		{
		        			//Description
		        		    byte[] tempBuffer = new byte[tempLength];
		        		    receiveBuffer.get(tempBuffer, 0, tempLength);
		        			currentStationInfo.Description = new String(tempBuffer, "UTF-8");
		        		}
		        
		    	        nrOfAttributesReceived++;
		    	        
		    	    	// For example, a hello announcing 3 attributes finishes on the third 0x0a
		    	    	// packet, and no later input is read.
		    	    	if(nrOfAttributesReceived >= nrOfAttributes)
		    	    	{
		    	    		//We have received all attributes
		    	    		currentStationInfo.StationInfoStatus = StationInfo.STATIONINFOSTATUS_StationInfoUpdated;
		    	    		
		    			    OnResult(currentStationInfo, this.getId());
		    	    		
		    	    		return;
		    	    	}
		        	}
		        	else
		        	{
		        		currentStationInfo.StationInfoStatus = StationInfo.STATIONINFOSTATUS_DataError;

			        	OnResult(currentStationInfo, this.getId());
	        	
		        		return;
		        	}
	        
		        	//The next packet starts after this one's whole payload, read or not
		        	receiveBufferReadPos += 2 + nextPacketLength;
		        	receiveBuffer.position(receiveBufferReadPos);
		        }

		        //We have an incomplete packet, shift remaining unparsed data to start of buffer...
		        receiveBuffer.position(receiveBufferReadPos);
		        // compact() copies the bytes from position to limit to index 0 and leaves position
		        // at their count, e.g. ReadPos 2040 and WritePos 2048 move 8 bytes and make
		        // WritePos 8.
		        receiveBuffer.compact();
		        receiveBufferWritePos = receiveBuffer.position();
		        receiveBuffer.limit(receiveBufferData.length);
		        receiveBuffer.position(0);
		        receiveBufferReadPos = 0;
		    }
		}
        catch(Exception e) 
        {
    		// I/O failures, timeouts and runtime errors from parsing all end here as not updated.
    		currentStationInfo.StationInfoStatus = StationInfo.STATIONINFOSTATUS_NotUpdated;

			OnResult(currentStationInfo, this.getId());
        }
		finally
		{
			// Also closes the response stream and releases the socket.
			if(c != null)
				c.disconnect();
		}
	}
	
	/**
	 * This only sets the flag; it does not interrupt a blocked read or wait for run() to return,
	 * so OnResult can still arrive afterwards.
	 */
	public void Stop()
	{
    	synchronized(DownloadStationInfoSyncObject)
    	{
    		IsTerminating = true;
    	}
	}
}
