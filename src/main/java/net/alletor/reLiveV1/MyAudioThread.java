/*
 * Plays an MP3 stream on its own looper thread: MP3 bytes go into a native decoder, and the
 * decoded 16-bit stereo PCM is written to an AudioTrack. Most public methods post work to
 * AudioThreadHandler, so stream state changes on this thread. The exception is PauseStream, which
 * acts on the caller's thread; it and NewStream share MyAudioTrack under AudioTrackSyncObject. An
 * idle handler runs _PlayAudio whenever the queue drains, and PlayAudio posts an empty message to
 * keep that loop turning. Subclasses get status, position, buffer-count and more-data callbacks,
 * and reply through AddMp3StreamData tagged with the stream connection id.
 */
package net.alletor.reLiveV1;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;

import java.nio.ByteBuffer;

abstract class MyAudioThread extends Thread
{
	class StreamInfoMessage
	{
		int StreamConnectionId;
		long Mp3StreamPos;
		int StreamLength;
		long StreamSize;
		boolean StartPaused;

		StreamInfoMessage(int streamConnectionId, long mp3StreamPos, int streamLength, long streamSize, boolean startPaused)
		{
			StreamConnectionId = streamConnectionId;
			Mp3StreamPos = mp3StreamPos;
			StreamLength = streamLength;
			StreamSize = streamSize;
			StartPaused = startPaused;
		}
	};

	class Mp3DataMessage
	{
		ByteBuffer Mp3Data;
		int StreamConnectionId;

		public Mp3DataMessage(ByteBuffer mp3Data, int streamConnectionId)
		{
			Mp3Data = mp3Data;
			StreamConnectionId = streamConnectionId;
		}
	}

	public native void NewMp3();

	public native void AddMp3Data(ByteBuffer Mp3Data, int Length);

	public native int GetDecodedAudioData(ByteBuffer Buffer, int Length);

	public native int GetRemainingBuffers();

	public native int GetDecodedMp3Length();
	
	public native int GetSampleRate();

	static
	{
		System.loadLibrary("Native");
	}

	private static final int EXIT = 6;
	public abstract void OnPlayStatusChanged(byte PlayStatus);

	public abstract void OnRequestMoreStreamData(int StreamConnectionId, long Mp3BufferPos);

	public abstract void OnRemainingBufferChange(int NumberOfBuffers);

	public abstract void OnPlayPosChanged(int PlayPos);

	public static Handler AudioThreadHandler = null;

	private AudioTrack MyAudioTrack = null;

	private AudioManager CurrentAudioManager;
	private ComponentName CurrentBroadcastListener;
	private RemoteControlClient CurrentRemoteControlClient;

	/**
	 * Direct buffer the native decoder fills with up to 44100 PCM bytes per call. It is copied
	 * into AudioDataArray, which keeps the part not yet written: AudioDataArrayPos to
	 * AudioDataArrayLength. A length of 0 means a new chunk must be decoded.
	 */
	private ByteBuffer AudioBuffer = ByteBuffer.allocateDirect(44100);
	private byte[] AudioDataArray = new byte[44100];
	private int AudioDataArrayPos = 0;
	private int AudioDataArrayLength = 0;

	private Object MyAudioTrackSyncObject = new Object();
	/**
	 * Guards MyAudioTrack, because NewStream and PauseStream touch it from the caller's thread
	 * while _PlayAudio uses it on this thread.
	 */
	private Object AudioTrackSyncObject = new Object();

	private boolean HasAudioFocus;
	private int CurrentStreamConnectionId = 0;

	/**
	 * Set when the decoder has no output, so that the next MP3 data to arrive restarts the play
	 * loop.
	 */
	private boolean WaitingForAudioData = false;

	// 0 = stopped, 1 = playing, 2 = paused
	private volatile byte PlayStatus = MyGlobals.PLAYSTATUS_Stop;

	AudioManager.OnAudioFocusChangeListener OnAudioFocusChange = null;
	private boolean AudioFocusLossPause = false;

	private int CurrentStreamLength = 0;
	private long CurrentStreamSize = 0;
	/**
	 * Mp3BufferPos is the byte offset of the next data to request. Mp3DecodePos advances by the
	 * MP3 bytes consumed. Mp3DecodeStartPos is the floor for the reported play position.
	 */
	private long Mp3BufferPos = 0;
	private long Mp3DecodePos = 0;
	private long Mp3DecodeStartPos = 0;
	private boolean StreamDataRequestPending = false;
	/**
	 * While fewer decoded buffers than this remain, _PlayAudio asks for more data early instead of
	 * waiting for the decoder to run dry.
	 */
	private int MinimumNumberOfBuffers = 64;

	/**
	 * start() runs run() on the new thread, so AudioThreadHandler exists only once that thread has
	 * reached Looper.prepare. Methods that post must not be called before then.
	 */
	public MyAudioThread(Context ServiceContext, BroadcastReceiver MyBroadcastReceiver)
	{
		super();

		CurrentAudioManager = (AudioManager)ServiceContext.getSystemService(Context.AUDIO_SERVICE);
		CurrentBroadcastListener = new ComponentName(ServiceContext.getPackageName(), BroadcastListenerClass.class.getName());

		Intent MediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		MediaButtonIntent.setComponent(CurrentBroadcastListener);

		PendingIntent MediaPendingIntent = PendingIntent.getBroadcast(ServiceContext, 0, MediaButtonIntent, 0);
		CurrentRemoteControlClient = new RemoteControlClient(MediaPendingIntent);

		int RemoteFlags = 0;
		RemoteFlags |= RemoteControlClient.FLAG_KEY_MEDIA_NEXT;
		RemoteFlags |= RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE;
		RemoteFlags |= RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS;

		CurrentRemoteControlClient.setTransportControlFlags(RemoteFlags);

		OnAudioFocusChange = new AudioManager.OnAudioFocusChangeListener()
		{
			// A transient loss pauses the stream and records that focus caused the pause. A gain
			// resumes only such a pause. A permanent loss pauses and gives up focus, the media
			// button receiver and the remote control client, so the next NewStream or ResumeStream
			// must request them again.
			public void onAudioFocusChange(int focusChange)
			{
				if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
				{
					if (PlayStatus == MyGlobals.PLAYSTATUS_Play)
					{
						AudioFocusLossPause = true;
						PauseStream();
					}
				}
				else if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
				{
					if (AudioFocusLossPause)
					{
						AudioFocusLossPause = false;
						ResumeStream();
					}
				}
				else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
				{
					AudioFocusLossPause = false;
					PauseStream();
					CurrentAudioManager.abandonAudioFocus(OnAudioFocusChange);
					HasAudioFocus = false;
					CurrentAudioManager.unregisterMediaButtonEventReceiver(CurrentBroadcastListener);
					CurrentAudioManager.unregisterRemoteControlClient(CurrentRemoteControlClient);
				}
			}
		};

		setPriority(Thread.MAX_PRIORITY);
		start();
	}

	/**
	 * Posted so the threshold is written on the audio thread, which is where _PlayAudio reads it.
	 */
	public void SetMinimumNumberOfBuffers(final int MinimumNumberOfBuffers)
	{
		AudioThreadHandler.post(new Runnable()
		{
			public void run()
			{
				MyAudioThread.this.MinimumNumberOfBuffers = MinimumNumberOfBuffers;
			}
		});
	}

	/**
	 * The old track is paused at once on the caller's thread, so old audio stops before the posted
	 * _NewStream runs. If no track exists, PlayStatus stays unchanged, but it is still reported.
	 */
	public void NewStream(final int StreamConnectionId, final long Mp3StreamPos, final int StreamLength, final long StreamSize, final boolean StartPaused)
	{
		synchronized (AudioTrackSyncObject)
		{
			if (MyAudioTrack != null)
			{
				PlayStatus = MyGlobals.PLAYSTATUS_Stop;
				MyAudioTrack.pause();
			}
		}
		
		OnPlayStatusChanged(PlayStatus);

		AudioThreadHandler.post(new Runnable()
		{
			public void run()
			{
				_NewStream(StreamConnectionId, Mp3StreamPos, StreamLength, StreamSize, StartPaused);
			}
		});
	}

	/**
	 * A null Mp3Data marks the end of a pending data request rather than a chunk.
	 */
	public void AddMp3StreamData(final ByteBuffer Mp3Data, final int StreamConnectionId, final boolean LastData)
	{
		AudioThreadHandler.post(new Runnable()
		{
			public void run()
			{
				_AddMp3StreamData(Mp3Data, StreamConnectionId, LastData);
			}
		});
	}

	/**
	 * Runs on the caller's thread. Play or Stop becomes Pause; an already paused stream is left
	 * alone. Because PlayStatus is volatile, _PlayAudio sees the change on its next pass and stops
	 * writing.
	 */
	public void PauseStream()
	{
		if ((PlayStatus == MyGlobals.PLAYSTATUS_Play) || (PlayStatus == MyGlobals.PLAYSTATUS_Stop))
		{
			PlayStatus = MyGlobals.PLAYSTATUS_Pause;

			synchronized (AudioTrackSyncObject)
			{
				if (MyAudioTrack != null)
				{
					MyAudioTrack.pause();
				}
			}				

			OnPlayStatusChanged(PlayStatus);
			CurrentRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
		}
	}

	public void ResumeStream()
	{
		AudioThreadHandler.post(new Runnable()
		{
			public void run()
			{
				_ResumeStream();
			}
		});
	}

	private void PlayAudio()
	{
		// Wakes the looper; the idle handler then plays the next chunk
		AudioThreadHandler.post(new Runnable()
		{
			public void run()
			{
			}
		});
	}

	/**
	 * Releases focus if held and destroys the track. Quitting the looper then lets run() return,
	 * which ends the thread.
	 */
	public void Exit()
	{
		AudioThreadHandler.post(new Runnable()
		{
			public void run()
			{
				if (HasAudioFocus)
				{
					CurrentAudioManager.unregisterRemoteControlClient(CurrentRemoteControlClient);
					CurrentAudioManager.abandonAudioFocus(OnAudioFocusChange);

					CurrentAudioManager.unregisterMediaButtonEventReceiver(CurrentBroadcastListener);
					HasAudioFocus = false;
				}

				synchronized (AudioTrackSyncObject)
				{
					if (MyAudioTrack != null)
					{
						MyAudioTrack.pause();
						MyAudioTrack.flush();
						MyAudioTrack.stop();
						MyAudioTrack.release();
						MyAudioTrack = null;
					}
				}
				
				Looper.myLooper().quit();
			}
		});
	}

	/**
	 * The idle handler returns true, so it stays registered and fires each time the queue empties.
	 * While status is Play, each pass reposts a message, which keeps playback going.
	 */
	public void run()
	{
		Looper.prepare();

		AudioThreadHandler = new Handler();
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler()
		{
			@Override
			public boolean queueIdle()
			{
				_PlayAudio();
				return true;
			}
		});
		
		Looper.loop();
	}

	/**
	 * Only ids greater than the current one are accepted. With current id 3, a late NewStream for
	 * id 2 is ignored. If focus is refused, the call returns with all state unchanged.
	 */
	private void _NewStream(int StreamConnectionId, long Mp3StreamPos, int StreamLength, long StreamSize, boolean StartPaused)
	{
		if (StreamConnectionId > CurrentStreamConnectionId)
		{
			if (!HasAudioFocus)
			{
				int Result = CurrentAudioManager.requestAudioFocus(OnAudioFocusChange, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				if (Result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
				{
					return;
				}
				
				HasAudioFocus = true;
				
				CurrentAudioManager.registerMediaButtonEventReceiver(CurrentBroadcastListener);
				CurrentAudioManager.registerRemoteControlClient(CurrentRemoteControlClient);
			}

			Mp3BufferPos = Mp3StreamPos;
			Mp3DecodePos = Mp3StreamPos;
			Mp3DecodeStartPos = Mp3StreamPos;
			CurrentStreamConnectionId = StreamConnectionId;
			CurrentStreamLength = StreamLength;
			CurrentStreamSize = StreamSize;
			StreamDataRequestPending = false;

			// Resets the native decoder. The old track is released below so _PlayAudio can build a
			// new one at the new stream's sample rate.
			NewMp3();

			synchronized (AudioTrackSyncObject)
			{
				if (MyAudioTrack != null)
				{
					MyAudioTrack.pause();
					MyAudioTrack.flush();
					MyAudioTrack.stop();
					MyAudioTrack.release();
					MyAudioTrack = null;
				}
			}
			
			AudioDataArrayPos = 0;
			AudioDataArrayLength = 0;

			if (StartPaused)
			{
				PlayStatus = MyGlobals.PLAYSTATUS_Pause;
			}
			else
			{
				PlayStatus = MyGlobals.PLAYSTATUS_Play;
			}
				
			OnPlayStatusChanged(PlayStatus);
			CurrentRemoteControlClient.setPlaybackState(StartPaused ? RemoteControlClient.PLAYSTATE_PAUSED : RemoteControlClient.PLAYSTATE_PLAYING);

			// When the decoder has no output yet, the kicked-off _PlayAudio issues the first
			// OnRequestMoreStreamData from Mp3StreamPos.
			WaitingForAudioData = true;
			PlayAudio();
		}
	}

	/**
	 * Data tagged with any other connection id belongs to a replaced stream and is dropped.
	 */
	private void _AddMp3StreamData(ByteBuffer Mp3Data, int StreamConnectionId, boolean LastData)
	{
		if (CurrentStreamConnectionId == StreamConnectionId)
		{
			if (Mp3Data == null)
			{
				// Only this null message clears StreamDataRequestPending, so no further request is
				// issued until it arrives.
				StreamDataRequestPending = false;
				OnRemainingBufferChange(GetRemainingBuffers());
				
				if (!LastData)
				{
					PlayAudio();
				}
			}
			else
			{
				// Advances the next request offset. For example, 4096 bytes at offset 100000 make
				// the next request start at 104096.
				Mp3BufferPos += Mp3Data.limit();
				AddMp3Data(Mp3Data, Mp3Data.limit());

				if (WaitingForAudioData)
				{
					WaitingForAudioData = false;

					if (!LastData)
					{
						PlayAudio();
					}
				}
			}
		}
	}

	private void _PlayAudio()
	{
		if (PlayStatus == MyGlobals.PLAYSTATUS_Play)
		{
			// A new chunk is decoded only once the previous one has been fully written to the
			// track.
			if (AudioDataArrayLength == 0)
			{
				AudioDataArrayPos = 0;
				AudioBuffer.clear();
				AudioDataArrayLength = GetDecodedAudioData(AudioBuffer, AudioBuffer.limit());

				// No decoded audio: the method returns without reposting, so the loop sleeps until
				// new data or a resume wakes it. More data is requested unless a request is
				// pending or every byte up to CurrentStreamSize has been delivered.
				if (AudioDataArrayLength <= 0)
				{
					WaitingForAudioData = true;
					AudioDataArrayLength = 0;

					if ((!StreamDataRequestPending) && (Mp3BufferPos < CurrentStreamSize))
					{
						StreamDataRequestPending = true;
						OnRequestMoreStreamData(CurrentStreamConnectionId, Mp3BufferPos);
					}

					return;
				}

				int NumberOfBuffers = GetRemainingBuffers();

				OnRemainingBufferChange(NumberOfBuffers);

				// Requests ahead of time, for example when 40 buffers remain and the minimum is
				// 64.
				if ((!StreamDataRequestPending) && (Mp3BufferPos < CurrentStreamSize) && (NumberOfBuffers < MinimumNumberOfBuffers))
				{
					StreamDataRequestPending = true;
					OnRequestMoreStreamData(CurrentStreamConnectionId, Mp3BufferPos);
				}

				Mp3DecodePos += GetDecodedMp3Length();

				int PlayPos = 0;
				if ((CurrentStreamLength != 0) && (CurrentStreamSize != 0))
				{
					// Twice the average bytes per length unit, taken as the lag between decoding
					// and what is heard. For 60,000,000 bytes over a length of 3600 this is 33333.
					// A decode position of 30,033,333 then maps to 30,000,000, which reports 1800.
					int BufferedBytes = (int)((CurrentStreamSize * 2) / CurrentStreamLength);

					long CurrentMp3PlayPos = Mp3DecodePos - BufferedBytes;

					if (CurrentMp3PlayPos < Mp3DecodeStartPos)
					{
						CurrentMp3PlayPos = Mp3DecodeStartPos;
					}
					
					PlayPos = (int)(((double)CurrentMp3PlayPos / CurrentStreamSize) * CurrentStreamLength);
				}
				
				OnPlayPosChanged(PlayPos);
				
				// Copies from index 0 of the direct buffer, where clear() put the position, into
				// the array that write() accepts.
				AudioBuffer.get(AudioDataArray, 0, AudioDataArrayLength);
			}

			synchronized (AudioTrackSyncObject)
			{
				if (MyAudioTrack == null)
				{
					// Created lazily so the decoder's sample rate is known; 0 falls back to 44100.
					// The buffer holds one second of 16-bit stereo: 44100 * 4 = 176400 bytes.
					int SampleRate = GetSampleRate();
					if (SampleRate == 0)
					{
						SampleRate = 44100;
					}

					int MinSize = SampleRate * 4;
					MyAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, MinSize, AudioTrack.MODE_STREAM);

					MyAudioTrack.play();

					// PauseStream may have changed PlayStatus from another thread since the check
					// at the top of this method.
					if (PlayStatus == MyGlobals.PLAYSTATUS_Pause)
					{
						MyAudioTrack.pause();
					}
				}
			}

			// Writes may be partial. For example, if 2048 of 4608 bytes are written, the next pass
			// resumes at offset 2048 with 2560 bytes left.
			int BytesWritten = MyAudioTrack.write(AudioDataArray, AudioDataArrayPos, AudioDataArrayLength - AudioDataArrayPos);
			if (BytesWritten < (AudioDataArrayLength - AudioDataArrayPos))
			{
				AudioDataArrayPos += BytesWritten;
			}
			else
			{
				AudioDataArrayPos = 0;
				AudioDataArrayLength = 0;
			}

			PlayAudio();
		}
	}

	/**
	 * Resumes only from Pause. If focus is refused, the stream stays paused. Calling _PlayAudio
	 * directly restarts the loop, which stopped posting while paused.
	 */
	private void _ResumeStream()
	{
		if (PlayStatus == MyGlobals.PLAYSTATUS_Pause)
		{
			if (!HasAudioFocus)
			{
				int Result = CurrentAudioManager.requestAudioFocus(OnAudioFocusChange, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				if (Result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
				{
					return;
				}
				
				HasAudioFocus = true;
				
				CurrentAudioManager.registerMediaButtonEventReceiver(CurrentBroadcastListener);
				CurrentAudioManager.registerRemoteControlClient(CurrentRemoteControlClient);
			}
			
			PlayStatus = MyGlobals.PLAYSTATUS_Play;

			synchronized (AudioTrackSyncObject)
			{
				if (MyAudioTrack != null)
				{
					MyAudioTrack.play();
				}
			}			

			OnPlayStatusChanged(PlayStatus);
			CurrentRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);

			AudioFocusLossPause = false;

			_PlayAudio();
		}
	}

	public void SetTrackInfo(Bitmap CoverArt, String StationName, String DJName, String ArtistName, String TrackName, int TrackLength)
	{
		// editMetadata(true) starts from empty metadata, so a null cover art leaves no artwork
		// rather than keeping the previous image.
		RemoteControlClient.MetadataEditor Editor = CurrentRemoteControlClient.editMetadata(true);
		Editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, StationName);
		Editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, DJName);
		Editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, ArtistName);
		Editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, TrackName);
		Editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, TrackLength * 1000);

		if (CoverArt != null)
		{
			Editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, CoverArt);
		}

		Editor.apply();
	}
	
	/**
	 * The three-argument setPlaybackState exists from API 18 on. It takes the position in
	 * milliseconds and a playback speed of 1; on older versions this method does nothing.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void SetPosInfo(int Pos)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			if (PlayStatus == MyGlobals.PLAYSTATUS_Pause)
			{
				CurrentRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED, Pos * 1000, 1);
			}
			else
			{
				CurrentRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING, Pos * 1000, 1);
			}
		}			
	}
}
