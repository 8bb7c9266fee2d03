/*
 * Downloads the station directory over HTTP on a worker thread. It passes each station to OnResult
 * as soon as its packet is parsed and ends with one OnFinished status. Packets are little-endian:
 * a two-byte length, then a payload that starts with a type byte. They are collected in a
 * 2048-byte buffer that is compacted between reads. A hello packet gives the station count, and
 * OnFinished reports Downloaded once that many stations have arrived. Stop() sets a lock-guarded
 * flag checked before each read.
 */
package net.alletor.reLiveV1;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

abstract class MediaHandlerThread_DownloadStationsConnectionData extends Thread
{
	/**
	 * Called on the worker thread once per station packet, so stations already delivered stay
	 * delivered even if a later packet fails.
	 */
	protected abstract void OnResult(StationInfo result);
	/**
	 * Receives Downloaded on success, DataError for malformed data, or NotDownloaded for a stop,
	 * end of input or an exception.
	 */
	protected abstract void OnFinished(byte result);

	/**
	 * Guarded by DownloadStationsConnectionDataSyncObject in both Stop() and run(), so the worker
	 * sees the change made on another thread.
	 */
	private boolean IsTerminating = false;
	private Object DownloadStationsConnectionDataSyncObject =  new Object();
	private String VersionName = null;
	
	public MediaHandlerThread_DownloadStationsConnectionData(String versionName)
	{
		this.VersionName = versionName;
	}

	public void run()
	{
		HttpURLConnection c = null;
		try
		{
			int nrOfStations = 0;
			int nrOfStationsReceived = 0;

		    // The directory address is fixed; only the protocol version is filled in.
		    URL u = new URL("http://stations.station-directory.example/getstations/?v=" + Integer.toString(MyGlobals.ProtocolVersion) + "&debug=1");
		    c = (HttpURLConnection)u.openConnection();
		    c.setConnectTimeout(5000);
		    c.setReadTimeout(5000);
		    c.setRequestMethod("GET");
		    c.setRequestProperty("User-Agent", "reLive/" + Integer.toString(MyGlobals.ProtocolVersion) + " (Android) reLive/" + VersionName);
		    c.setDoOutput(false);
		    c.connect();

		    InputStream in = c.getInputStream();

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
	        	synchronized(DownloadStationsConnectionDataSyncObject)
	        	{
	        		// This is checked only between reads, so a blocked read first waits for data
	        		// or the 5000 ms timeout.
	        		if(IsTerminating)
	        		{
	        			OnFinished(MyGlobals.STATIONCONNECTIONDATASTATUS_NotDownloaded);

	        			return;
	        		}
	        	}

	        	int dataRead = in.read(receiveBufferData, receiveBufferWritePos, receiveBufferData.length - receiveBufferWritePos);
    
		        // Input ended before the announced number of stations arrived.
		        if(dataRead == -1)
		        {
		            OnFinished(MyGlobals.STATIONCONNECTIONDATASTATUS_NotDownloaded);
		            
		        	break;
		        }

		        receiveBufferWritePos += dataRead;

		        receiveBuffer.limit(receiveBufferWritePos);
		        receiveBuffer.position(receiveBufferReadPos);

		        while((receiveBufferWritePos - receiveBufferReadPos) >= 2)
		        {
		        	//Check if packet fully buffered
		        	short nextPacketLength = receiveBuffer.getShort();
			        
		        	// No packet may be larger than 2046 bytes, so one always fits in the buffer
		        	// with its prefix; a negative value means an unsigned length of 32768 or more.
		        	if(nextPacketLength > receiveBufferData.length - 2 || nextPacketLength < 0)
		        	{
		                OnFinished(MyGlobals.STATIONCONNECTIONDATASTATUS_DataError);
		                
		        		return;
		        	}
			        
		        	// For example, 12 bytes buffered after a length of 50 means the rest is still
		        	// to come.
		        	if(nextPacketLength > ((receiveBufferWritePos - receiveBufferReadPos) - 2))
		        		break;
			        
		        	//We have buffered a full packet, parse it
		        	byte packetType = receiveBuffer.get();
		    
		        	// The hello packet must precede station packets; until it sets nrOfStations
		        	// the count is 0, so the first station would finish the download.
		        	if(packetType == 0x07)
		        	{
		        		//HelloFromServer
		        		byte protocolVersion = receiveBuffer.get();
		        		if(protocolVersion != MyGlobals.ProtocolVersion)
		        		{
		        			OnFinished(MyGlobals.STATIONCONNECTIONDATASTATUS_DataError);
		        		
		        			return;
		        		}
		        		nrOfStations = receiveBuffer.getInt();
		        	}
		        	else if(packetType == 0x08)
		        	{
		        		//SingleStationData
		        		StationInfo currentStationConnectionData = new StationInfo();
		        		// A station is an int id, a length-prefixed UTF-8 name, a protocol version
		        		// byte and a short server count, then a domain, a two-byte port and a path
		        		// for each server.
		        		currentStationConnectionData.StationId = receiveBuffer.getInt();
		        		short tempLength = receiveBuffer.getShort();
		        		// The packet is already fully buffered, so a string longer than the
		        		// remaining bytes means malformed data.
		        		if(tempLength > (receiveBufferWritePos - receiveBuffer.position()))
		        		{
		        			OnFinished(MyGlobals.STATIONCONNECTIONDATASTATUS_DataError);

		        			return;
		        		}
		        		byte[] tempBuffer = new byte[tempLength];
		        		receiveBuffer.get(tempBuffer, 0, tempLength);
		        		currentStationConnectionData.StationName = new String(tempBuffer, "UTF-8");
		        		currentStationConnectionData.ProtocolVersion = receiveBuffer.get();
		        		int nrOfServers = receiveBuffer.getShort();
		        		
		        		for(int i=0; i<nrOfServers; i++)
		        		{
		            		tempLength = receiveBuffer.getShort();
			        		if(tempLength > (receiveBufferWritePos - receiveBuffer.position()))
			        		{
			        			OnFinished(MyGlobals.STATIONCONNECTIONDATASTATUS_DataError);

			        			return;
			        		}
				    		tempBuffer = new byte[tempLength];
				    		receiveBuffer.get(tempBuffer, 0, tempLength);
				    		currentStationConnectionData.Domain = new String(tempBuffer, "UTF-8");
				    		//Port is sent as two unsigned bytes, low byte first
				    		currentStationConnectionData.Port = (receiveBuffer.get() & 0xFF) + ((receiveBuffer.get() & 0xFF) * 256);
				    		tempLength = receiveBuffer.getShort();
			        		if(tempLength > (receiveBufferWritePos - receiveBuffer.position()))
			        		{
			        			OnFinished(MyGlobals.STATIONCONNECTIONDATASTATUS_DataError);

			        			return;
			        		}
				    		tempBuffer = new byte[tempLength];
				    		receiveBuffer.get(tempBuffer, 0, tempLength);
				    		currentStationConnectionData.Path = new String(tempBuffer, "UTF-8");
		        		}
    
	    				// Delivered before the completion check, so the final station reaches
	    				// OnResult before OnFinished.
	    				OnResult(currentStationConnectionData);

		        		nrOfStationsReceived++;

		    			//Check if we should exit
		    			if(nrOfStationsReceived >= nrOfStations)
		    			{
				            // For example, a hello announcing 40 stations ends here right after
				            // the fortieth OnResult, without reading further input.
				            OnFinished(MyGlobals.STATIONCONNECTIONDATASTATUS_Downloaded);
				            
				            return;
		    			}
		        	}
		        	else
		        	{
		                // Any packet type other than 0x07 and 0x08 is a data error.
		                OnFinished(MyGlobals.STATIONCONNECTIONDATASTATUS_DataError);
		        		
		        		return;
		        	}
			        
			        //The next packet starts after this one's whole payload, read or not
			        receiveBufferReadPos += 2 + nextPacketLength;
			        receiveBuffer.position(receiveBufferReadPos);
		        }
    
		        //We have an incomplete packet, shift remaining unparsed data to start of buffer...
		        receiveBuffer.position(receiveBufferReadPos);
		        // The unparsed bytes move to index 0 and position ends at their count, e.g.
		        // ReadPos 2000 and WritePos 2030 give a new write offset of 30.
		        receiveBuffer.compact();
		        receiveBufferWritePos = receiveBuffer.position();
		        receiveBuffer.limit(receiveBufferData.length);
		        receiveBuffer.position(0);
		        receiveBufferReadPos = 0;
		    }
		}
        catch(Exception e) 
        {
            // Read timeouts, I/O failures and runtime errors from parsing all report
            // NotDownloaded.
            OnFinished(MyGlobals.STATIONCONNECTIONDATASTATUS_NotDownloaded);
        }
		finally
		{
			// Also closes the response stream and releases the socket.
			if(c != null)
				c.disconnect();
		}
	}
	
	/**
	 * This does not interrupt a read in progress; OnFinished still follows once run() reaches its
	 * check.
	 */
	public void Stop()
	{
    	synchronized(DownloadStationsConnectionDataSyncObject)
    	{
    		IsTerminating = true;
    	}
	}
}
