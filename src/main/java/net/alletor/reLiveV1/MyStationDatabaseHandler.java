/*
 * Keeps a local SQLite store of stations, their logos, recorded streams and track lists, and
 * answers loads, updates and text searches over it on one background looper thread. Start opens
 * the database and blocks until that thread has created MyHandler. Every public request after that
 * is posted to that handler, so all database work runs in posting order on that one thread. Reads
 * report through abstract callbacks that a subclass implements and that run on the background
 * thread. Stop is queued behind earlier work and closes the database before ending the loop, and
 * any change of schema version drops and rebuilds every table.
 */
package net.alletor.reLiveV1;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

/**
 * A subclass must implement the four result methods below. They run on the background thread, not
 * on the caller's, so any work that has to happen elsewhere must be handed off by the subclass.
 */
public abstract class MyStationDatabaseHandler extends SQLiteOpenHelper {
	/**
	 * Monitor shared by Start and the background thread: Start waits on it, and the thread
	 * notifies on it once MyHandler is set. It is static, so every instance shares it.
	 */
	static Object StationDatabaseHandlerThreadSyncObject = new Object();
	/**
	 * Handler bound to the background thread's looper, null until Start's thread has run. Every
	 * public method posts through it, so calling one before Start returns throws a
	 * NullPointerException. Because it is static, a second instance's Start replaces it for all
	 * instances.
	 */
	public static Handler MyHandler = null;
	StationDatabaseHandlerThreadClass StationDatabaseHandlerThread = null;
	/**
	 * Stays null if opening failed in Start and is set back to null by Stop; every posted task
	 * checks it and then skips its database work.
	 */
	SQLiteDatabase Database = null;
	
	/**
	 * Receives the station list, which is empty when no database is open or no station rows exist.
	 */
	abstract protected void GetAllStationInfoResult(ArrayList<StationInfo> stationInfoList);
	/**
	 * trackInfoList is null, not empty, when the stream has no tracks or no database is open.
	 */
	abstract protected void GetTrackInfoListResult(int stationId, int streamId, ArrayList<TrackInfo> trackInfoList);
	/**
	 * Counter is the searchCounter given to GetSearchSuggestions, returned unchanged so the
	 * receiver can match a list to its request. It is not called at all when Database is null.
	 */
	abstract protected void GetSearchSuggestionsResult(ArrayList<SuggestionResult> resultList, int Counter);
	/**
	 * Called even when no database is open or the filter selects nothing; in those cases the list
	 * is empty.
	 */
	abstract protected void PerformSearchResult(ArrayList<SuggestionResult> resultList, int Counter);
	
	class SearchResultStreamInfo {
		int StationId;
		int StreamId;
		String HostName;
		String StreamName;
	}
	
	class SearchResultTrackInfo {
		int StationId;
		int StreamId;
		int TimeOffset;
		byte TrackType;
		String ArtistName;
		String TrackName;
	}
	
	/**
	 * One search hit. The type constants are distinct bits, so PerformSearch can take any
	 * combination of them as a filter, for example ARTIST | SHOW = 9.
	 */
	class SuggestionResult {
		static final byte ARTIST = 1;
		static final byte HOST = 2;
		static final byte TRACK = 4;
		static final byte SHOW = 8;
		
		int Type;
		String ArtistName;
		String TrackName;
		String HostName;
		String StreamName;
		/**
		 * Number of rows sharing this name, ignoring case, in grouped suggestions; it is 1 for
		 * track suggestions and for every PerformSearch result.
		 */
		int NumberOfMatches;
		int StationId;
		int StreamId;
		int TimeOffset;
		
		public SuggestionResult(int type, String artistName, String trackName, String hostName, String streamName, int numberOfMatches, int stationId, int streamId, int timeOffset) {
			Type = type;
			ArtistName = artistName;
			TrackName = trackName;
			HostName = hostName;
			StreamName = streamName;
			NumberOfMatches = numberOfMatches;
			StationId = stationId;
			StreamId = streamId;
			TimeOffset = timeOffset;
		}
		/**
		 * Used for suggestion rows whose stationid is 0 or less; the location fields are zeroed
		 * rather than copied from the row.
		 */
		public SuggestionResult(int type, String artistName, String trackName, String hostName, String streamName, int numberOfMatches) {
			Type = type;
			ArtistName = artistName;
			TrackName = trackName;
			HostName = hostName;
			StreamName = streamName;
			NumberOfMatches = numberOfMatches;
			StationId = 0;
			StreamId = 0;
			TimeOffset = 0;
		}
	}
	
	
	/**
	 * Only passes the file name and version to SQLiteOpenHelper; nothing is opened until Start.
	 */
	public MyStationDatabaseHandler(Context serviceContext, String databaseFilename) {
    	super(serviceContext, databaseFilename, null,DatabaseVersion);
	}
	
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, which discards all
	 * stored data.
	 */
	static final int DatabaseVersion = 9;
	 
	/**
	 * Runs the message loop that executes every posted task. The Handler is created after
	 * Looper.prepare, so it binds to this thread's looper. notifyAll is sent under the monitor
	 * before loop(), because loop() does not return until Stop quits it.
	 */
	public class StationDatabaseHandlerThreadClass extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			synchronized (StationDatabaseHandlerThreadSyncObject) {
		    	MyHandler = new Handler();
		    	StationDatabaseHandlerThreadSyncObject.notifyAll();
			}
			Looper.loop();
		}
	}
	
	/**
	 * Must be called once before any other public method. The database is opened on the caller's
	 * thread. If that fails, Database stays null but the thread still starts, so later requests
	 * run but do no database work.
	 */
	public void Start() {
		try {
			Database = this.getWritableDatabase();
		}
		catch (Exception ex) {
		}
		StationDatabaseHandlerThread = new StationDatabaseHandlerThreadClass();
		
		synchronized (StationDatabaseHandlerThreadSyncObject) {
			// Starting the thread while holding the monitor keeps it from reaching notifyAll
			// before this thread waits. wait releases the monitor, and only then can the new
			// thread enter its synchronized block.
			StationDatabaseHandlerThread.start();
			try {
				StationDatabaseHandlerThreadSyncObject.wait();
			}
			catch (Exception ex) {
			}
		}
	}
	
	public void Stop() {
    	// Posted like any other request, so tasks already queued still run against the open
    	// database before it closes. Inside run, Looper.myLooper is the background thread's
    	// looper, so quit ends that thread, and requests posted afterwards are not run.
    	MyHandler.post(new Runnable() {
            public void run() {
        		if (Database != null) {
        			Database.close();
        		}
        		Database = null;
        		Looper.myLooper().quit();
            }
        });
	}
	
	/**
	 * Builds the full station list in three passes. Station rows come first, then each station's
	 * logos inside the station loop, then each station's streams after the station cursor is
	 * closed. The result goes to GetAllStationInfoResult.
	 */
	public void GetAllStationInfo() {
    	MyHandler.post(new Runnable() {
			public void run() {
				ArrayList<StationInfo> stationInfoArray = new ArrayList<StationInfo>();
				StationInfo newStationInfo;
				
	    		if (Database != null) {
					// This column order fixes the indexes read below, from 0 for stationid through
					// 9 for lastchangedate.
					Cursor c = Database.rawQuery("SELECT stationid, stationname, websiteurl, livestreamurl, description, domain, port, path, protocolversion, lastchangedate FROM stationinfo;", null);
					if ((c != null) && (c.moveToFirst())) {
						do {
							newStationInfo = new StationInfo();
							newStationInfo.StationId = c.getInt(0);
							newStationInfo.StationName = c.getString(1);
							newStationInfo.WebsiteUrl = c.getString(2);
							newStationInfo.LiveStreamUrl = c.getString(3);
							newStationInfo.Description = c.getString(4);
							newStationInfo.Domain = c.getString(5);
							newStationInfo.Port = c.getInt(6);
							newStationInfo.Path = c.getString(7);
							newStationInfo.ProtocolVersion = (byte)c.getInt(8);
							newStationInfo.LastChangeDate = c.getInt(9);
							// Seed for the maximum search over stream dates below. With streams
							// dated 500 and 800 the result is 800, and a station with no streams
							// keeps this value.
							newStationInfo.LastShowDate = -2100000000;
							
							Cursor c2 = Database.rawQuery("SELECT width, height, url FROM stationlogoinfo " +
								"WHERE stationid = '" + newStationInfo.StationId + "';", null);
							if ((c2 != null) && (c2.moveToFirst())) {
								do {
									// Each logo is built from the stored width and height and
									// filed under its Size, the same key AddStationInfo matches
									// stored rows on.
									StationInfo.Logo newLogo = (newStationInfo).new Logo(c2.getInt(0), c2.getInt(1), c2.getString(2));
									newStationInfo.Logos.put(newLogo.Size, newLogo);
								} while (c2.moveToNext());
								c2.close();
							}
							else if (c2 != null) {
								c2.close();
							}
							
			    			stationInfoArray.add(newStationInfo);
						} while (c.moveToNext());
						c.close();
					}
					else if (c != null) {
						c.close();
					}
					
					// Streams are loaded per station and keyed by StreamId, and LastShowDate ends
					// as the latest Date among them.
					for (StationInfo currentStationInfo : stationInfoArray) {
						Cursor c1 = Database.rawQuery("SELECT streamid, date, streamlength, streamsize, streamdataformat, chatavailable, crcstreamchat, streamname, hostname, info FROM streaminfo " +
								"WHERE stationid = '" + currentStationInfo.StationId + "';", null);
						if ((c1 != null) && (c1.moveToFirst())) {
							do {
								StreamInfo newStreamInfo = new StreamInfo(currentStationInfo.StationId);
								newStreamInfo.StreamId = c1.getInt(0);
								newStreamInfo.Date = c1.getInt(1);
								newStreamInfo.StreamLength = c1.getInt(2);
								newStreamInfo.StreamSize = c1.getLong(3);
								newStreamInfo.StreamDataFormat = (byte)c1.getInt(4);
								// Stored as 1 or 0, and any value other than 1 reads as false.
								newStreamInfo.ChatAvailable = (c1.getInt(5) == 1);
								newStreamInfo.CrcStreamChatRowList = c1.getInt(6);
								newStreamInfo.StreamName = c1.getString(7);
								newStreamInfo.HostName = c1.getString(8);
								newStreamInfo.Info = c1.getString(9);
								
				    			currentStationInfo.StreamInfoMap.put(newStreamInfo.StreamId, newStreamInfo);
				    			
				    			if (currentStationInfo.LastShowDate < newStreamInfo.Date) {
				    				currentStationInfo.LastShowDate = newStreamInfo.Date;
				    			}
							} while (c1.moveToNext());
							c1.close();
						}
						else if (c1 != null) {
							c1.close();
						}
					}
	    		}
	    		
				GetAllStationInfoResult(stationInfoArray);
			}
		});
	}
	
	/**
	 * Upserts one station by stationid, then makes its stored logo rows match stationInfo.Logos.
	 * No callback reports the outcome.
	 */
	public void AddStationInfo(final StationInfo stationInfo) {
    	MyHandler.post(new Runnable() {
    		public void run() {
	    		if (Database != null) {
					Cursor c = Database.rawQuery("SELECT _id, stationname, websiteurl, livestreamurl, description, domain, port, path, protocolversion " +
							"FROM stationinfo WHERE stationid = '" + stationInfo.StationId + "';", null);
					if ((c != null) && (c.moveToFirst())) {
						Integer id = c.getInt(0);
						String stationName = c.getString(1);
						String websiteUrl = c.getString(2);
						String liveStreamUrl = c.getString(3);
						String description = c.getString(4);
						String domain = c.getString(5);
						Integer port = c.getInt(6);
						String path = c.getString(7);
						Integer protocolVersion = c.getInt(8);

						// Rewrites the row only if some field differs from the stored one, so
						// identical data causes no write. Port and protocol version are compared
						// with the unboxed stored integers.
						if (((stationInfo.StationName != null) || (stationName != null)) && (!(stationInfo.StationName.equals(stationName))) ||
							((stationInfo.WebsiteUrl != null) || (websiteUrl != null)) && ((stationInfo.WebsiteUrl == null) || !(stationInfo.WebsiteUrl.equals(websiteUrl))) ||
							((stationInfo.LiveStreamUrl != null) || (liveStreamUrl != null)) && ((stationInfo.LiveStreamUrl == null) || !(stationInfo.LiveStreamUrl.equals(liveStreamUrl))) ||
							((stationInfo.Description != null) || (description != null)) && ((stationInfo.Description == null) || !(stationInfo.Description.equals(description))) ||
							((stationInfo.Domain != null) || (domain != null)) && (!(stationInfo.Domain.equals(domain))) ||
							(stationInfo.Port != port) ||
							((stationInfo.Path != null) || (path != null)) && (!(stationInfo.Path.equals(path))) ||
							(stationInfo.ProtocolVersion != protocolVersion)) {
							// A null WebsiteUrl, LiveStreamUrl or Description is left out of the
							// SET list, so the stored value is kept, not cleared. Strings go
							// through sqlEscapeString, which wraps them in single quotes and
							// doubles any inner quote.
							String cmd = "UPDATE stationinfo SET ";
							
							cmd = cmd + "stationid = " + stationInfo.StationId + ", ";
							cmd = cmd + "stationname = " + DatabaseUtils.sqlEscapeString(stationInfo.StationName) + ", ";
							if (stationInfo.WebsiteUrl != null) {
								cmd = cmd + "websiteurl = " + DatabaseUtils.sqlEscapeString(stationInfo.WebsiteUrl) + ", ";
							}
							if (stationInfo.LiveStreamUrl != null) {
								cmd = cmd + "livestreamurl = " + DatabaseUtils.sqlEscapeString(stationInfo.LiveStreamUrl) + ", ";
							}
							if (stationInfo.Description != null) {
								cmd = cmd + "description = " + DatabaseUtils.sqlEscapeString(stationInfo.Description) + ", ";
							}
							cmd = cmd + "domain = " + DatabaseUtils.sqlEscapeString(stationInfo.Domain) + ", ";
							cmd = cmd + "port = " + stationInfo.Port + ", ";
							cmd = cmd + "path = " + DatabaseUtils.sqlEscapeString(stationInfo.Path) + ", ";
							cmd = cmd + "protocolversion = " + stationInfo.ProtocolVersion + " ";
							// The row is addressed by the _id read above, not by stationid.
							cmd = cmd + "WHERE _id = " + id + ";";
	
							Database.execSQL(cmd);
						}
						
						c.close();
					}
					else {
						// The empty cursor is closed before c is used again.
						if (c != null) {
							c.close();
						}
						// Optional text columns are written as SQL NULL when absent.
						String cmd = "INSERT INTO stationinfo (stationid, stationname, websiteurl, livestreamurl, description, domain, port, path, protocolversion, lastchangedate) VALUES (";
						
						cmd = cmd + stationInfo.StationId + ", ";
						cmd = cmd + DatabaseUtils.sqlEscapeString(stationInfo.StationName) + ", ";
						if (stationInfo.WebsiteUrl != null) {
							cmd = cmd + DatabaseUtils.sqlEscapeString(stationInfo.WebsiteUrl) + ", ";
						}
						else {
							cmd = cmd + "NULL, ";
						}
						if (stationInfo.LiveStreamUrl != null) {
							cmd = cmd + DatabaseUtils.sqlEscapeString(stationInfo.LiveStreamUrl) + ", ";
						}
						else {
							cmd = cmd + "NULL, ";
						}
						if (stationInfo.Description != null) {
							cmd = cmd + DatabaseUtils.sqlEscapeString(stationInfo.Description) + ", ";
						}
						else {
							cmd = cmd + "NULL, ";
						}
						cmd = cmd + DatabaseUtils.sqlEscapeString(stationInfo.Domain) + ", ";
						cmd = cmd + stationInfo.Port + ", ";
						cmd = cmd + DatabaseUtils.sqlEscapeString(stationInfo.Path) + ", ";
						cmd = cmd + stationInfo.ProtocolVersion + ", ";
						// A new station gets the same low seed used for LastShowDate as its
						// lastchangedate, until AddStationStreamUpdate overwrites it.
						cmd = cmd + "-2100000000);";
						
						Database.execSQL(cmd);
					}
					
					
					
					// Working copy of the wanted logos. Each one matched to a stored row is
					// removed, so whatever is left after the scan has no row yet and is inserted
					// below.
					ArrayList<StationInfo.Logo> logoList = new ArrayList<StationInfo.Logo>();
					for (StationInfo.Logo currentLogo : stationInfo.Logos.values()) {
						logoList.add(currentLogo); 
					}
					
					c = Database.query("stationlogoinfo", new String[] {"_id", "width", "height", "url"},
						"stationid = ?", new String[] {Integer.toString(stationInfo.StationId)}, null, null, null);
					if ((c != null) && (c.moveToFirst())) {
						do {
							int id = c.getInt(0);
							int width = c.getInt(1);
							int height = c.getInt(2);
							String url = c.getString(3);
							boolean logoFound = false;
							
							for (StationInfo.Logo currentLogo : logoList) {
								// A stored row matches when its width and height map to the same
								// Size as this logo. A stored row of the same size but a different
								// URL only has its url updated.
								if (currentLogo.GetSize(width, height) == currentLogo.Size) {
									if (url.compareTo(currentLogo.Url) != 0) {
						        		ContentValues newValues = new ContentValues();
						        		newValues.put("url", currentLogo.Url);
						        		Database.update("stationlogoinfo", newValues, "_id = ?", new String[] {Integer.toString(id)});
									}				        		
									logoFound = true;
				        			// Removing from the list being iterated works only because the
				        			// loop breaks right after. Continuing the loop would throw
				        			// ConcurrentModificationException.
				        			logoList.remove(currentLogo);
				        			break;
								}
							}
							if (!logoFound) {
				        		// Stored rows whose size is no longer among the wanted logos are
				        		// deleted.
				        		Database.delete("stationlogoinfo", "_id = ?", new String[] {Integer.toString(id)});
							}
						} while (c.moveToNext());
						c.close();
					}
					else if (c != null) {
						c.close();
					}

		    		// Width and height for the new row are rebuilt from Size through GetWidth and
		    		// GetHeight.
		    		for (StationInfo.Logo currentLogo : logoList) {
		        		ContentValues newValues = new ContentValues();
		        		newValues.put("stationid", stationInfo.StationId);
		        		newValues.put("width", currentLogo.GetWidth(currentLogo.Size));
		        		newValues.put("height", currentLogo.GetHeight(currentLogo.Size));
		        		newValues.put("url", currentLogo.Url);
		        		Database.insert("stationlogoinfo", null, newValues);
	            	}
	    		}
    		}
    	});
	}
	
	/**
	 * Applies one change set for a station in a single transaction: deletions, then stream
	 * upserts, then track upserts, then the station's lastchangedate. Because deletions run first,
	 * an id that is both deleted and re-sent in the same set ends up present.
	 */
	public void AddStationStreamUpdate(final int stationId, final int lastChangeDate, final ArrayList<UpdateStreamInfo> updateStreamInfo, final ArrayList<UpdateTrackInfo> updateTrackInfo, final ArrayList<UpdateDeletedInfo> updateDeleteInfo) {
   	MyHandler.post(new Runnable() {
       	public void run() {
    		if (Database != null) {
    			// One transaction makes all the writes below a single commit instead of one commit
    			// per statement.
    			Database.beginTransaction();
    	    	for (UpdateDeletedInfo updateDeleteItem : updateDeleteInfo) {
    	    		// A deleted stream goes together with all its tracks. A deleted track is
    	    		// removed by trackid. Any other type is ignored.
    	    		if (updateDeleteItem.DeletedInfoType == UpdateDeletedInfo.DELETEDINFOTYPE_STREAM) {
    					Database.execSQL("DELETE FROM trackinfo WHERE stationid = '" + stationId + "' AND streamid = '" + updateDeleteItem.DeletedId + "';");
    					Database.execSQL("DELETE FROM streaminfo WHERE stationid = '" + stationId + "' AND streamid = '" + updateDeleteItem.DeletedId + "';");
    	    		}
    				else if (updateDeleteItem.DeletedInfoType == UpdateDeletedInfo.DELETEDINFOTYPE_TRACK) {
    					Database.execSQL("DELETE FROM trackinfo WHERE stationid = '" + stationId + "' AND trackid = '" + updateDeleteItem.DeletedId + "';");
    	    		}
    			}
    	    	
		    	for (UpdateStreamInfo updateAddItem : updateStreamInfo) {
	        		ContentValues newValues = new ContentValues();
	        		newValues.put("date", updateAddItem.Date);
	        		newValues.put("streamlength", updateAddItem.StreamLength);
	        		newValues.put("streamsize", updateAddItem.StreamSize);
	        		newValues.put("streamdataformat", updateAddItem.StreamDataFormat);
	        		// The INTEGER column stores the text '1' or '0' as a number under SQLite type
	        		// affinity, so GetAllStationInfo's getInt reads back 1 or 0.
	        		newValues.put("chatavailable", updateAddItem.ChatAvailable ? "1" : "0");
	        		newValues.put("crcstreamchat", updateAddItem.CrcStreamChatRowList);
	        		newValues.put("streamname", updateAddItem.StreamName);
	        		newValues.put("hostname", updateAddItem.HostName);
	        		newValues.put("info", updateAddItem.Info);
	        		// Upsert: update by stationid and streamid, and only when no row changed, add
	        		// the key columns and insert. The key columns are added after the update, so
	        		// the update never rewrites them.
	        		int rowsAffected = Database.update("streaminfo", newValues, "stationid = ? AND streamid = ?", new String[] {Integer.toString(stationId), Integer.toString(updateAddItem.StreamId)});
	        		if (rowsAffected == 0) {
	            		newValues.put("stationid", stationId);
	            		newValues.put("streamid", updateAddItem.StreamId);
	            		Database.insert("streaminfo", null, newValues);
	        		}
	        	}

    	    	for (UpdateTrackInfo updateAddItem : updateTrackInfo) {
	        		ContentValues newValues = new ContentValues();
	        		newValues.put("streamid", updateAddItem.StreamId);
	        		newValues.put("timeoffset", updateAddItem.TimeOffset);
	        		newValues.put("tracktype", updateAddItem.TrackType);
	        		newValues.put("infoavailable", updateAddItem.InfoAvailable ? "1" : "0");
	        		newValues.put("artistname", updateAddItem.ArtistName);
	        		newValues.put("trackname", updateAddItem.TrackName);
	        		// Tracks are keyed by stationid and trackid alone, matching the unique index
	        		// on that pair. A known trackid sent with a different streamid therefore moves
	        		// the existing row to that stream.
	        		int rowsAffected = Database.update("trackinfo", newValues, "stationid = ? AND trackid = ?", new String[] {Integer.toString(stationId), Integer.toString(updateAddItem.TrackId)});
	        		if (rowsAffected == 0) {
	            		newValues.put("stationid", stationId);
	            		newValues.put("trackid", updateAddItem.TrackId);
	            		Database.insert("trackinfo", null, newValues);
	        		}
	        	}
    			
    			// Written last, inside the same transaction, so it commits together with the
    			// changes it describes.
    			Database.execSQL("UPDATE stationinfo SET lastchangedate = '" + lastChangeDate + "' WHERE stationid = '" + stationId + "';");
    			
    			// endTransaction commits only because setTransactionSuccessful was called first;
    			// without that call, every write above is rolled back.
    			Database.setTransactionSuccessful();
    			Database.endTransaction();
    		}
       	}
    });
	}
	
	/**
	 * Reports one stream's tracks sorted by timeoffset. When there is no database or no matching
	 * row, the callback receives null instead of a list.
	 */
	public void GetTrackInfoList(final int stationId, final int streamId) {
    	MyHandler.post(new Runnable() {
    		public void run() {
	    		if (Database != null) {
	    			ArrayList<TrackInfo> trackInfoArray = new ArrayList<TrackInfo>();
					Cursor c = Database.rawQuery("SELECT trackid, timeoffset, tracktype, infoavailable, artistname, trackname FROM trackinfo " +
							"WHERE stationid = '" + stationId + "' AND streamid = '" + streamId + "' ORDER BY timeoffset;", null);
					if ((c != null) && (c.moveToFirst())) {
						do {
							TrackInfo newTrackInfo = new TrackInfo();
							newTrackInfo.TrackId = c.getInt(0);
							newTrackInfo.TimeOffset = c.getInt(1);
							newTrackInfo.TrackType = (byte)c.getInt(2);
							newTrackInfo.InfoAvailable = (c.getInt(3) == 1);
							newTrackInfo.ArtistName = c.getString(4);
							newTrackInfo.TrackName = c.getString(5);
							
			    			trackInfoArray.add(newTrackInfo);
						} while (c.moveToNext());
						c.close();
						
						GetTrackInfoListResult(stationId, streamId, trackInfoArray);
						
						// Returning here keeps the null callback below from also firing.
						return;
					}
					else if (c != null) {
						c.close();
					}
	    		}
				GetTrackInfoListResult(stationId, streamId, null);
			}
    	});
	}
	
	/**
	 * Builds one query from four capped sub-queries over artist, host, track and show names, and
	 * reports up to 20 rows with the shortest text first.
	 */
	public void GetSearchSuggestions(final String searchStringtemp, final int searchCounter) {
    	MyHandler.post(new Runnable() {
    		public void run() {
    			ArrayList<SuggestionResult> resultArray = new ArrayList<SuggestionResult>();
	    		if (Database != null) {
	    			// Leading and trailing spaces are dropped, so ' abc ' searches for 'abc'.
	    			String searchString = searchStringtemp.trim();
					// Each sub-query matches, ignoring case, text that starts with the search
					// string or has a word starting with it after a space: 'bea' matches 'Beatles'
					// and 'The Beatles' but not 'Abeam'. Artist, host and show hits are grouped by
					// lowercased name with a row count, and station, stream and offset come from
					// one row of the group. Track hits stay one per row. Each part keeps its 20
					// shortest names, UNION drops identical rows, and the whole result is cut to
					// the 20 shortest resulttext values.
					String query = "SELECT type, artistname, trackname, hostname, streamname, numberofmatches, stationid, streamid, timeoffset, resulttext FROM (" +
							"SELECT type, artistname, trackname, hostname, streamname, numberofmatches, stationid, streamid, timeoffset, artistname AS resulttext FROM (SELECT " + SuggestionResult.ARTIST + " AS type, artistname, trackname, NULL AS hostname, NULL AS streamname, COUNT(_id) AS numberofmatches, stationid, streamid, timeoffset FROM trackinfo WHERE LOWER(artistname) LIKE LOWER(" + DatabaseUtils.sqlEscapeString(searchString + "%") + ") OR LOWER(artistname) LIKE LOWER(" + DatabaseUtils.sqlEscapeString("% " + searchString + "%") + ") GROUP BY LOWER(artistname) ORDER BY LENGTH(artistname) LIMIT 20) AS d1 " +
							"UNION SELECT type, artistname, trackname, hostname, streamname, numberofmatches, stationid, streamid, timeoffset, hostname AS resulttext FROM (SELECT " + SuggestionResult.HOST + " AS type, NULL AS artistname, NULL AS trackname, hostname, NULL AS streamname, COUNT(_id) AS numberofmatches, stationid, streamid, 0 AS timeoffset FROM streaminfo WHERE LOWER(hostname) LIKE LOWER(" + DatabaseUtils.sqlEscapeString(searchString + "%") + ") OR LOWER(hostname) LIKE LOWER(" + DatabaseUtils.sqlEscapeString("% " + searchString + "%") + ") GROUP BY LOWER(hostname) ORDER BY LENGTH(hostname) LIMIT 20) AS d2 " +
							"UNION SELECT type, artistname, trackname, hostname, streamname, numberofmatches, stationid, streamid, timeoffset, trackname AS resulttext FROM (SELECT " + SuggestionResult.TRACK + " AS type, artistname, trackname, NULL AS hostname, NULL AS streamname, 1 AS numberofmatches, stationid, streamid, timeoffset FROM trackinfo WHERE LOWER(trackname) LIKE LOWER(" + DatabaseUtils.sqlEscapeString(searchString + "%") + ") OR LOWER(trackname) LIKE LOWER(" + DatabaseUtils.sqlEscapeString("% " + searchString + "%") + ") ORDER BY LENGTH(trackname) LIMIT 20) AS d3 " +
							"UNION SELECT type, artistname, trackname, hostname, streamname, numberofmatches, stationid, streamid, timeoffset, streamname AS resulttext FROM (SELECT " + SuggestionResult.SHOW + " AS type, NULL AS artistname, NULL AS trackname, hostname, streamname, COUNT(_id) AS numberofmatches, stationid, streamid, 0 AS timeoffset FROM streaminfo WHERE LOWER(streamname) LIKE LOWER(" + DatabaseUtils.sqlEscapeString(searchString + "%") + ") OR LOWER(streamname) LIKE LOWER(" + DatabaseUtils.sqlEscapeString("% " + searchString + "%") + ") GROUP BY LOWER(streamname) ORDER BY LENGTH(streamname) LIMIT 20) AS d2 " +
						") ORDER BY LENGTH(resulttext) LIMIT 20;";
					Cursor c = Database.rawQuery(query, null);
					if ((c != null) && (c.moveToFirst())) {
						do {
							// Rows with a stationid above 0 keep their location; the others use
							// the short constructor, which zeroes it.
							if (c.getInt(6) > 0) {
								resultArray.add(new SuggestionResult(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getInt(5), c.getInt(6), c.getInt(7), c.getInt(8)));
							}
							else {
								resultArray.add(new SuggestionResult(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getInt(5)));
							}
						} while (c.moveToNext());
						c.close();
					}
					else if (c != null) {
						c.close();
					}
					GetSearchSuggestionsResult(resultArray, searchCounter);
	    		}
    		}
    	});
	}
	
	/**
	 * Runs a full search over the kinds selected by the filter bits. It uses the same prefix and
	 * word-start matching as suggestions, with up to 100 rows per kind and 100 overall. Artist and
	 * track matches come back as TRACK results, and host and show matches as SHOW results.
	 */
	public void PerformSearch(final String searchStringtemp, final int filter, final int searchCounter) {
    	MyHandler.post(new Runnable() {
    		public void run() {
    			ArrayList<SuggestionResult> resultArray = new ArrayList<SuggestionResult>();
	    		if (Database != null) {
	    			// A filter of 0 or below gives an empty list. A positive filter with none of
	    			// the four bits builds no sub-query, so it also gives an empty list.
	    			if (filter > 0) {
		    			String searchString = searchStringtemp.trim();
		    			String query = "SELECT type, artistname, trackname, hostname, streamname, stationid, streamid, timeoffset, resulttext FROM (";
		    			String subquery = "";
		    			
		    			if ((filter & SuggestionResult.ARTIST) == SuggestionResult.ARTIST) {
			    			// LEFT JOIN keeps tracks whose stream row is missing; their host and
			    			// show names are NULL.
			    			subquery += "SELECT type, artistname, trackname, hostname, streamname, stationid, streamid, timeoffset, artistname AS resulttext FROM (SELECT " + SuggestionResult.TRACK + " AS type, ti.artistname, ti.trackname, si.hostname, si.streamname, ti.stationid, ti.streamid, ti.timeoffset FROM trackinfo ti LEFT JOIN streaminfo si ON si.stationid = ti.stationid AND si.streamid = ti.streamid WHERE LOWER(artistname) LIKE LOWER(" + DatabaseUtils.sqlEscapeString(searchString + "%") + ") OR LOWER(artistname) LIKE LOWER(" + DatabaseUtils.sqlEscapeString("% " + searchString + "%") + ") ORDER BY LENGTH(artistname), artistname, trackname LIMIT 100) AS d1 ";
		    			}
		    			
		    			if ((filter & SuggestionResult.HOST) == SuggestionResult.HOST) {
			    			// UNION is placed only between sub-queries. For filter 5 (ARTIST |
			    			// TRACK) the query is the artist part, UNION, then the track part.
			    			if (subquery.length() > 0) {
				    			subquery += "UNION ";
			    			}
			    			subquery += "SELECT type, artistname, trackname, hostname, streamname, stationid, streamid, timeoffset, hostname AS resulttext FROM (SELECT " + SuggestionResult.SHOW + " AS type, NULL AS artistname, NULL AS trackname, hostname, streamname, stationid, streamid, 0 AS timeoffset FROM streaminfo WHERE LOWER(hostname) LIKE LOWER(" + DatabaseUtils.sqlEscapeString(searchString + "%") + ") OR LOWER(hostname) LIKE LOWER(" + DatabaseUtils.sqlEscapeString("% " + searchString + "%") + ") ORDER BY LENGTH(hostname), hostname, streamname LIMIT 100) AS d2 ";
		    			}
		    			
		    			if ((filter & SuggestionResult.TRACK) == SuggestionResult.TRACK) {
			    			if (subquery.length() > 0) {
				    			subquery += "UNION ";
			    			}
			    			subquery += "SELECT type, artistname, trackname, hostname, streamname, stationid, streamid, timeoffset, trackname AS resulttext FROM (SELECT " + SuggestionResult.TRACK + " AS type, ti.artistname, ti.trackname, si.hostname, si.streamname, ti.stationid, ti.streamid, ti.timeoffset FROM trackinfo ti LEFT JOIN streaminfo si ON si.stationid = ti.stationid AND si.streamid = ti.streamid WHERE LOWER(trackname) LIKE LOWER(" + DatabaseUtils.sqlEscapeString(searchString + "%") + ") OR LOWER(trackname) LIKE LOWER(" + DatabaseUtils.sqlEscapeString("% " + searchString + "%") + ") ORDER BY LENGTH(trackname), trackname LIMIT 100) AS d3 ";
		    			}
		    			
		    			if ((filter & SuggestionResult.SHOW) == SuggestionResult.SHOW) {
			    			if (subquery.length() > 0) {
				    			subquery += "UNION ";
			    			}
			    			subquery += "SELECT type, artistname, trackname, hostname, streamname, stationid, streamid, timeoffset, streamname AS resulttext FROM (SELECT " + SuggestionResult.SHOW + " AS type, NULL AS artistname, NULL AS trackname, hostname, streamname, stationid, streamid, 0 AS timeoffset FROM streaminfo WHERE LOWER(streamname) LIKE LOWER(" + DatabaseUtils.sqlEscapeString(searchString + "%") + ") OR LOWER(streamname) LIKE LOWER(" + DatabaseUtils.sqlEscapeString("% " + searchString + "%") + ") ORDER BY LENGTH(streamname), streamname, hostname LIMIT 100) AS d2 ";
		    			}

		    			if (subquery.length() > 0) {
			    			query += subquery + ") ORDER BY LENGTH(resulttext) LIMIT 100;";
							Cursor c = Database.rawQuery(query, null);
							if ((c != null) && (c.moveToFirst())) {
								do {
									// Each row counts as one match.
									resultArray.add(new SuggestionResult(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), 1, c.getInt(5), c.getInt(6), c.getInt(7)));
								} while (c.moveToNext());
								c.close();
							}
							else if (c != null) {
								c.close();
							}
		    			}
	    			}
    			}
				
				PerformSearchResult(resultArray, searchCounter);
    		}
    	});
	}

    /**
     * Creates the four tables, with unique indexes that fix each record's identity. A station is
     * identified by stationid, a stream by station and streamid, a track by station and trackid,
     * and a logo by station, width and height.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
    	Log.i("StationDatabaseHandler", "onCreate");
    	
    	String cmd;
    	
    	cmd = "CREATE TABLE stationinfo (";
    	cmd = cmd + "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
    	cmd = cmd + "stationid INTEGER NOT NULL, ";
    	cmd = cmd + "stationname TEXT NOT NULL, ";
    	cmd = cmd + "websiteurl TEXT, ";
    	cmd = cmd + "livestreamurl TEXT, ";
    	cmd = cmd + "description TEXT, ";
    	cmd = cmd + "domain TEXT NOT NULL, ";
    	cmd = cmd + "port INTEGER NOT NULL, ";
    	cmd = cmd + "path TEXT NOT NULL, ";
    	cmd = cmd + "protocolversion INTEGER NOT NULL, ";
    	cmd = cmd + "lastchangedate INTEGER);";
    	db.execSQL(cmd);
    	// The lookups and upserts above rely on this, since a second row with the same stationid
    	// fails on insert.
    	cmd = "CREATE UNIQUE INDEX stationinfo_stationid_idx ON stationinfo(stationid);";
    	db.execSQL(cmd);

    	cmd = "CREATE TABLE streaminfo (";
    	cmd = cmd + "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
    	cmd = cmd + "stationid INTEGER NOT NULL, ";
    	cmd = cmd + "streamid INTEGER NOT NULL, ";
    	cmd = cmd + "date INTEGER NOT NULL, ";
    	cmd = cmd + "streamlength INTEGER NOT NULL, ";
    	cmd = cmd + "streamsize BIGINT NOT NULL, ";
    	cmd = cmd + "streamdataformat INTEGER NOT NULL, ";
    	cmd = cmd + "chatavailable INTEGER NOT NULL, ";
    	cmd = cmd + "crcstreamchat INTEGER NOT NULL, ";
    	cmd = cmd + "streamname TEXT NOT NULL, ";
    	cmd = cmd + "hostname TEXT NOT NULL, ";
    	cmd = cmd + "info TEXT NOT NULL);";
    	db.execSQL(cmd);
    	cmd = "CREATE UNIQUE INDEX streaminfo_stationid_idx ON streaminfo(stationid, streamid);";
    	db.execSQL(cmd);

    	cmd = "CREATE TABLE trackinfo (";
    	cmd = cmd + "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
    	cmd = cmd + "stationid INTEGER NOT NULL, ";
    	cmd = cmd + "streamid INTEGER NOT NULL, ";
    	cmd = cmd + "trackid INTEGER NOT NULL, ";
    	cmd = cmd + "timeoffset INTEGER NOT NULL, ";
    	cmd = cmd + "tracktype INTEGER NOT NULL, ";
    	cmd = cmd + "infoavailable INTEGER NOT NULL, ";
    	cmd = cmd + "artistname TEXT NOT NULL, ";
    	cmd = cmd + "trackname TEXT NOT NULL);";
    	db.execSQL(cmd);
    	cmd = "CREATE UNIQUE INDEX trackinfo_trackid_idx ON trackinfo(stationid, streamid, trackid);";
    	db.execSQL(cmd);
    	// This index makes trackid unique across all streams of a station, which is the key
    	// AddStationStreamUpdate uses for track updates.
    	cmd = "CREATE UNIQUE INDEX trackinfo_streamid_idx ON trackinfo(stationid, trackid);";
    	db.execSQL(cmd);

    	cmd = "CREATE TABLE stationlogoinfo (";
    	cmd = cmd + "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
    	cmd = cmd + "stationid INTEGER NOT NULL, ";
    	cmd = cmd + "width INTEGER NOT NULL, ";
    	cmd = cmd + "height INTEGER NOT NULL, ";
    	cmd = cmd + "url TEXT NOT NULL);";
    	db.execSQL(cmd);
    	cmd = "CREATE UNIQUE INDEX stationlogoinfo_stationid_idx ON stationlogoinfo(stationid, width, height);";
    	db.execSQL(cmd);
    }
    
    /**
     * Any version change drops all four tables and recreates them empty, so every stored station,
     * stream, track and logo is lost.
     */
    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	Log.i("StationDatabaseHandler", "onUpgrade");
    	
    	db.execSQL("DROP TABLE IF EXISTS stationinfo;");
    	db.execSQL("DROP TABLE IF EXISTS streaminfo;");
    	db.execSQL("DROP TABLE IF EXISTS trackinfo;");
    	db.execSQL("DROP TABLE IF EXISTS stationlogoinfo;");
    	
    	onCreate(db);
	}
}
