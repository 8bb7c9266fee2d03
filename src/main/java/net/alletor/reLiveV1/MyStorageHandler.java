/*
 * Keeps downloaded audio streams and station logos as files in a "relive" folder on external
 * storage, and serves stored audio back by byte position. Start scans the folder to build
 * CachedStreams, listing only audio files whose chunk map shows every chunk present and deleting
 * incomplete ones. Audio files start with a little-endian header: a version byte, an int stream
 * size, a short chunk count and one short per chunk giving its storage slot or a negative value
 * when absent. Chunk data follows the header in slots of AUDIOCHUNKSIZE_V1 bytes.
 * GetTrackAudioData loads that map once per stream change under MyStorageHandlerSyncObject, and
 * subclasses supply stream metadata through GetStreamInfo.
 */
package net.alletor.reLiveV1;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.TreeMap;

public abstract class MyStorageHandler
{
	//parameters of current stream info
	private Context ServiceContext = null;
	/**
	 * Guards the current-stream fields below while GetTrackAudioData switches streams and reads a
	 * chunk.
	 */
	Object MyStorageHandlerSyncObject = new Object();

	//parameters of current chunk for caching
	StreamInfo CurrentStreamInfo = null;
	int CurrentChunkNumber = -1;
	int CurrentChunkPos = 0;
	int NextFreeChunkStoragePos = 0;

	//file storage position of each chunk, -1 if the chunk is not stored
	short[] CurrentChunkMap = null;
	public static final int AUDIOCHUNKSIZE_V1 = 512*1024;
	byte[] CurrentAudioDataChunk = new byte[AUDIOCHUNKSIZE_V1];

	boolean StorageAvailable = false;
	boolean AudioDataFileExist = false;

	/**
	 * Station id to stream id to true, for each complete stored stream; IsStreamCached reads it
	 * and the scan rebuilds it from scratch.
	 */
	TreeMap<Integer,TreeMap<Integer,Boolean>> CachedStreams = new TreeMap<Integer,TreeMap<Integer,Boolean>>();
	/**
	 * Summed length of every entry directly inside the relive folder, recomputed after each add,
	 * delete or clear.
	 */
	long CacheDirSize = 0;
	
	static public String reLivePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "relive";

	public boolean Start(Context ctx)
	{
		// The context is kept for GetExternalStorageDirs, which needs it on KitKat and later.
		ServiceContext = ctx;

		try
		{
			File storagedir = new File(reLivePath);
			if(storagedir.exists() == false)
				storagedir.mkdirs();
			  
			CacheDirSize = CalcCacheDirSize();
			
			String[] StorageDirs = GetExternalStorageDirs();
			if(StorageDirs != null && StorageDirs.length > 0)
			{
				//NOP
			}

			// Any exception in these steps is swallowed, so Start reports true even when the
			// folder could not be created or scanned.
			ScanForDownloadedShows();
		}			 
		catch(Exception e)
		{
		}

		return true;
	}

	public void Stop()
	{
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	String[] GetExternalStorageDirs()
	{
		String[] StorageDirs = null;

		//get default storage dir
		File f = Environment.getExternalStorageDirectory();

		if(f != null)
		{
			//possible add other storage dirs(with caution)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				// Index 0 is skipped in the copy below because slot 0 is then overwritten with the
				// default relive folder.
				File[] externalFilesDirs = ServiceContext.getExternalFilesDirs(null);
				if(externalFilesDirs.length > 1)
				{
					StorageDirs = new String[externalFilesDirs.length];
					// An unmounted volume's entry is null and stays null here.
					for(int i=1;i<externalFilesDirs.length;i++)
						if(externalFilesDirs[i] != null)
							StorageDirs[i] = externalFilesDirs[i].getAbsolutePath();
				}
			}

			//fill storage dir info
			if(StorageDirs == null)
				StorageDirs = new String[1];

			//first entry is always the default relive dir
			StorageDirs[0] = f.getAbsolutePath() + File.separator + "relive";
		}

		return StorageDirs;
	}

	public long GetCacheDirSize()
	{
		return CacheDirSize;
	}

	public boolean IsStreamCached(int StationId, int StreamId)
	{
		TreeMap<Integer,Boolean> StationStreams = CachedStreams.get(StationId);
		if(StationStreams != null)
		{
			Boolean StreamExist = StationStreams.get(StreamId);

			if(StreamExist != null)
				return StreamExist;
		}

		return false;
	}

	public void AddDownloadedStream(int StationId, int StreamId)
	{
		// A download is written to .temp and only renamed to .relive here, after any old .relive
		// is removed, and the stream is then listed in CachedStreams.
		String AudioTempDataFileName = "a" + Integer.toString(StationId) + "-" + Integer.toString(StreamId) + ".temp";
		String AudioDataFileName = "a" + Integer.toString(StationId) + "-" + Integer.toString(StreamId) + ".relive";

		//remove old file if exist
		File AudioDataFile = new File(reLivePath + File.separator + AudioDataFileName);
		if(AudioDataFile.exists() == true)
			AudioDataFile.delete();

		File AudioTempDataFile = new File(reLivePath + File.separator + AudioTempDataFileName);
		if(AudioTempDataFile.exists()==true && AudioTempDataFile.renameTo(AudioDataFile))
		{
			if(!CachedStreams.containsKey(StationId))
				CachedStreams.put(StationId, new TreeMap<Integer,Boolean>());
			CachedStreams.get(StationId).put(StreamId, true);
		}

		// Recomputed even when no temp file existed or the rename failed.
		CacheDirSize = CalcCacheDirSize();
	}

	public void DeleteDownloadedStream(int StationId, int StreamId)
	{
		String AudioDataFileName = "a" + Integer.toString(StationId) + "-" + Integer.toString(StreamId) + ".relive";

		//remove old file if exist
		File AudioDataFile = new File(reLivePath + File.separator + AudioDataFileName);
		if(AudioDataFile.exists() == true)
			AudioDataFile.delete();

		// The station's map is kept even when this removes its last stream.
		TreeMap<Integer,Boolean> StationStreams = CachedStreams.get(StationId);
		if(StationStreams != null)
			StationStreams.remove(StreamId);

		CacheDirSize = CalcCacheDirSize();
	}

	public void ClearCacheDir()
	{
		// Only "a*.relive" audio files match, so logo files ("logo-...") and ".temp" downloads
		// stay in place.
		File storagedir = new File(reLivePath + File.separator);
		File[] relivefiles = storagedir.listFiles(new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String filename)
				{
					return (filename.startsWith("a") && filename.endsWith(".relive"));
				}
			});
		
		if(relivefiles != null && relivefiles.length > 0)
			for(File f:relivefiles)
				f.delete();

		// Rebuilds CachedStreams, which now lists only files whose delete failed.
		ScanForDownloadedShows();
		
		CacheDirSize = CalcCacheDirSize();
	}

	private long CalcCacheDirSize()
	{
		long result = 0;

		File storagedir = new File(reLivePath);

		// Not recursive: a subfolder adds only its own entry length, and a missing folder gives 0.
		File[] AllFiles = storagedir.listFiles();
		if (AllFiles != null)
			for (int i = 0; i < AllFiles.length; i++)
				result += AllFiles[i].length();

		return result;
	}
	
	protected abstract StreamInfo GetStreamInfo(int StationId, int StreamId);

	public void AddTrackAudioData(int StationId, int StreamId, long AudioDataPos, int AudioDataLen, byte[] AudioDataBuffer)
	{
	}

	public byte[] GetTrackAudioData(int StationId, int StreamId, long AudioDataPos, int AudioDataLen)
	{
		try
		{
			byte[] AudioDataBuffer = null;

			synchronized(MyStorageHandlerSyncObject)
			{
				//requested stream differs from the current one
				if(CurrentStreamInfo == null || StationId != CurrentStreamInfo.StationId || StreamId != CurrentStreamInfo.StreamId)
				{
					//reset
					CurrentStreamInfo = GetStreamInfo(StationId, StreamId);
					CurrentChunkNumber = -1;
					NextFreeChunkStoragePos = 0;
					CurrentChunkPos = 0;
					CurrentChunkMap = null;
					// StorageAvailable is only re-read on a stream change, so after a read error
					// the same stream keeps returning null until another stream is requested.
					StorageAvailable = IsStorageAvailable();

					//load chunk map from the stored audio file
					if(CurrentStreamInfo != null)
						AudioDataFileExist = LoadHeaderFromAudioDataFile();
				}

				// CurrentChunkMap stays null when the file is missing, its header is bad or the
				// stream needs over 32000 chunks, and the method then returns null.
				if(CurrentChunkMap != null && StorageAvailable==true)
				{
					short LoadFromChunkNumber = (short) (AudioDataPos / AUDIOCHUNKSIZE_V1);
					short CurrentFileChunkNumber = CurrentChunkMap[LoadFromChunkNumber];
					
					if(CurrentFileChunkNumber != -1)
					{
						int AudioDataPosInChunk = (int) (AudioDataPos % AUDIOCHUNKSIZE_V1);

						String AudioDataFileName = "a" + Integer.toString(StationId) + "-" + Integer.toString(StreamId) + ".relive";
						// Skips the 7-byte fixed header and the 2-byte-per-chunk map, then goes to
						// the storage slot. Example: position 1,200,000 is chunk 2 at offset
						// 151,424; with a 10-entry map and slot 3 the file offset is 7 + 20 + 3 *
						// 524,288 + 151,424 = 1,724,315.
						long AudioDataFilePosition = 1 + 4 + 2 + CurrentChunkMap.length * 2 + (long) AUDIOCHUNKSIZE_V1 * CurrentFileChunkNumber + AudioDataPosInChunk;
						// The buffer always runs from the requested position to the end of its
						// chunk, 372,864 bytes in the example above, regardless of AudioDataLen.
						int AudioDataFileLen = AUDIOCHUNKSIZE_V1 - AudioDataPosInChunk;
						//only for last chunk: stop at the end of the stream
						if(AudioDataPos + AudioDataFileLen > CurrentStreamInfo.StreamSize )
							AudioDataFileLen = (int) (CurrentStreamInfo.StreamSize - AudioDataPos);

						//optimize it to cache few opened streams, keep files opened, instead of one	with - CurrentStreamInfo
						RandomAccessFile AudioDataFileStream = new RandomAccessFile(reLivePath  + File.separator + AudioDataFileName, "r");
						try
						{
							AudioDataFileStream.seek(AudioDataFilePosition);
							AudioDataBuffer = new byte[AudioDataFileLen];
							AudioDataFileStream.readFully(AudioDataBuffer);
						}
						finally
						{
							AudioDataFileStream.close();
						}
					}
				}
			}

			return AudioDataBuffer;
		}
		catch(Exception e)
		{
			//problem with storage unavailable
			StorageAvailable = false;
		}

		return null;
	}

	private void ScanForDownloadedShows()
	{
		CachedStreams = new TreeMap<Integer,TreeMap<Integer,Boolean>>();

		// 64,000 bytes hold 32,000 shorts, the largest chunk map LoadHeaderFromAudioDataFile
		// accepts; the one buffer is reused for every file.
		byte[] ChunkMapHeader = new byte[0xFA00];
		ByteBuffer ChunkMapByteBuffer = ByteBuffer.wrap(ChunkMapHeader);
		ChunkMapByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		//restrict size too
		ChunkMapByteBuffer.limit(ChunkMapHeader.length);
		
		File storagedir = new File(reLivePath + File.separator);
		String[] relivefiles = storagedir.list(new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String filename)
				{
					return (filename.startsWith("a") && filename.endsWith(".relive"));
				}
			});
		if(relivefiles != null && relivefiles.length > 0)
			for(String f:relivefiles)
			{
				Boolean StreamComplete = true;
				BufferedInputStream BufferInputStream = null;
				try
				{
					BufferInputStream = new BufferedInputStream(new FileInputStream(reLivePath + File.separator + f));

					//check if file from correct version
					BufferInputStream.read(ChunkMapHeader, 0, 1 + 4 + 2);
					ChunkMapByteBuffer.position(0);
					byte Version = ChunkMapByteBuffer.get();
					//stream size
					ChunkMapByteBuffer.getInt();
					short HeaderChunks = ChunkMapByteBuffer.getShort();
					// Files with any other version byte skip the map check and are listed as
					// complete.
					if(Version==1)
					{
						BufferInputStream.read(ChunkMapHeader, 0, HeaderChunks * 2);
						ChunkMapByteBuffer.position(0);
						
						//a missing chunk means the stream is not complete
						for(int i=0;i<HeaderChunks;i++)
						{
							short v = ChunkMapByteBuffer.getShort();
							if(v<0)
							{
								StreamComplete = false;
								break;
							}
						}
					}
						
					BufferInputStream.close();
					
					if(StreamComplete)
					{
						// Strips the leading "a" and the 7-character ".relive", so
						// "a12-345.relive" yields station 12, stream 345.
						String IdText = f.substring(1,f.length()-7);
						String[] IdParts = IdText.split("-");

						if(IdParts.length>=2)
						{
							int StationId = Integer.parseInt(IdParts[0]);
							int StreamId = Integer.parseInt(IdParts[1]);

							if(!CachedStreams.containsKey(StationId))
								CachedStreams.put(StationId, new TreeMap<Integer,Boolean>());

							CachedStreams.get(StationId).put(StreamId, true);
						}
					}
					else
					{
						File AudioDataFile = new File(reLivePath + File.separator + f);
						if(AudioDataFile.exists()==true)
							AudioDataFile.delete();
					}
				}
				catch(Exception e)
				{
					//unreadable file - skip it, closing it first
					try
					{
						if(BufferInputStream != null)
							BufferInputStream.close();
					}
					catch(Exception e2)
					{
					}
				}
			}
	}

	private boolean IsStorageAvailable()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private boolean LoadHeaderFromAudioDataFile()
	{
		//chunk map is limited to 32000 entries
		int ChunkSize = (int)((CurrentStreamInfo.StreamSize / AUDIOCHUNKSIZE_V1) + 1);
		if(ChunkSize > 32000)
				return false;
		
		String AudioDataFileName = "a" + Integer.toString(CurrentStreamInfo.StationId) + "-" + Integer.toString(CurrentStreamInfo.StreamId) + ".relive";

		File AudioDataFile = new File(reLivePath + File.separator + AudioDataFileName);
		if(AudioDataFile.exists()==true)
		{
			try
			{
				//1-byte version + streamsize int + chunk count short + chunkmaptable of size HeaderChunks*2bytes
				byte[] ChunkMapHeader = new byte[1 + 4 + 2 + ChunkSize * 2];

				FileInputStream AudioDataFileStream = new FileInputStream(reLivePath + File.separator + AudioDataFileName);
				//use it for return length
				int readLen = AudioDataFileStream.read(ChunkMapHeader, 0, ChunkMapHeader.length);
				AudioDataFileStream.close();
				// A short read, a version other than 1 or a chunk count that differs from the
				// stream size all fall through to deleting the file.
				if(readLen == ChunkMapHeader.length)
				{
					//using readed data
					ByteBuffer ChunkMapByteBuffer = ByteBuffer.wrap(ChunkMapHeader);
					ChunkMapByteBuffer.order(ByteOrder.LITTLE_ENDIAN);

					//restrict size too
					ChunkMapByteBuffer.limit(ChunkMapHeader.length);
					ChunkMapByteBuffer.position(0);

					//check if version supported
					byte Version = ChunkMapByteBuffer.get();
					//stream size
					ChunkMapByteBuffer.getInt();
					short HeaderChunks = ChunkMapByteBuffer.getShort();

					if(Version == 1 && HeaderChunks == ChunkSize)
					{
						CurrentChunkMap = new short[ChunkSize];

						for(int i=0;i<ChunkSize;i++)
						{
							short FreeFileChunk = ChunkMapByteBuffer.getShort();
							CurrentChunkMap[i] = FreeFileChunk;
							// Ends one past the highest slot in use, ignoring absent chunks: a map
							// of {0, -1, 2} sets it to 3.
							if(FreeFileChunk >= NextFreeChunkStoragePos)
								NextFreeChunkStoragePos = FreeFileChunk + 1;
						}

						return true;
					}
				}

				//invalid header - delete file
				AudioDataFile.delete();
			}
			catch(Exception e)
			{
				//problem with storage unavailable
				StorageAvailable = false;
			}
		}

		return false;
	}

	public Bitmap LoadLogo(int LogoChannelId, int LogoSize)
	{
		Bitmap Result = null;
		// Example: channel 7 at LOGO_512x512 maps to "logo-7-512x512.relive"; any other size code
		// returns null without touching storage.
		String LogoFileName = "logo-" + Integer.toString(LogoChannelId) + "-";
		if(LogoSize == StationInfo.Logo.LOGO_512x512)
			LogoFileName += "512x512";
		else if(LogoSize == StationInfo.Logo.LOGO_512x128)
			LogoFileName += "512x128";
		else
			return Result;
		
		LogoFileName += ".relive";

		File LogoFile = new File(reLivePath + File.separator + LogoFileName);
		if(LogoFile.exists() == true)
			Result = BitmapFactory.decodeFile(reLivePath + File.separator + LogoFileName);
		
		return Result;
	}

	public void SaveLogo(int LogoChannelId, int LogoSize, Bitmap LogoBitmap)
	{
		String LogoFileName = "logo-" + Integer.toString(LogoChannelId) + "-";

		if(LogoSize==StationInfo.Logo.LOGO_512x512)
			LogoFileName += "512x512";
		else if(LogoSize == StationInfo.Logo.LOGO_512x128)
			LogoFileName += "512x128";
		else
			return;

		LogoFileName += ".relive";

		try
		{
			FileOutputStream OutputFileStream = new FileOutputStream(reLivePath + File.separator + LogoFileName);

			// Stored as PNG despite the .relive suffix; BitmapFactory.decodeFile detects the
			// format from content when loading. Write errors are swallowed, and a partial file may
			// remain.
			LogoBitmap.compress(Bitmap.CompressFormat.PNG, 100, OutputFileStream);
			OutputFileStream.close();
		}
		catch(Exception e)
		{
		}
	}

	public void DeleteLogo(int LogoChannelId, int LogoSize)
	{
		String LogoFileName = "logo-" + Integer.toString(LogoChannelId) + "-";

		if(LogoSize==StationInfo.Logo.LOGO_512x512)
			LogoFileName += "512x512";
		else if(LogoSize == StationInfo.Logo.LOGO_512x128)
			LogoFileName += "512x128";
		else
			return;

		LogoFileName += ".relive";

		try
		{
			File LogoFile = new File(reLivePath + File.separator + LogoFileName);
			LogoFile.delete();
		}
		catch(Exception e)
		{
		}
	}
}
