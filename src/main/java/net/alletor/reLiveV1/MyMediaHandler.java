/*
 * Runs the control thread of a foreground Service: a Looper thread whose Handler, MyHandler,
 * carries out playback, station-list, download and notification work in order. Calls from the
 * activity, the broadcast receiver and worker callbacks mostly post Runnables to MyHandler, so the
 * Current* playback fields, the status fields and the thread maps change on that one thread. Start
 * must run first: it launches the looper and waits for MyHandler, builds the storage, database and
 * audio helpers, registers the receiver, goes foreground and asks for all stored stations. That
 * load leads to connection-data, station-info and stream-update downloads, each ending in a posted
 * result method. Stop shuts it all down through Exit.
 */
package net.alletor.reLiveV1;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The Thread itself only hosts the looper in run. All other work reaches that looper as posted
 * Runnables, or runs on the caller's thread for the few methods that do not post.
 */
class MyMediaHandler extends Thread
{
    /**
     * Guards MainActivity. Each call into the activity in this class is made while holding this
     * lock, so SetConnectedActivity cannot swap or clear the activity partway through a callback.
     * Because it is static, every instance in the process shares it.
     */
    private static Object MainActivitySyncObject = new Object();
    /**
     * Pairs the wait in Start with the notifyAll in run, so Start blocks until MyHandler has been
     * created on this thread.
     */
    private static Object MediaHandlerThreadSyncObject = new Object();
    /**
     * Static, so worker callbacks inside helper classes refer to it as MyMediaHandler.MyHandler.
     * It is set by run and bound to this thread's looper, so every Runnable posted to it executes
     * on this thread in the order it was posted.
     */
    private static Handler MyHandler = null;
    
    private String VersionName = "";
    
    /**
     * Set by Stop before Exit is posted. The station-data result methods check it and drop results
     * that arrive after shutdown has begun.
     */
    private boolean IsTerminating = false;

    private Context ServiceContext = null;
    private Service ServiceObject = null;
    private MyMainActivity MainActivity = null;
    private MyAudioThread AudioThread = null;
    private MediaHandlerThread_GetStreamData GetMp3DataThread = null;
    private MediaHandlerThread_DownloadStationsConnectionData DownloadStationsConnectionDataThread = null;
    
    private MyStorageHandler StorageHandler = null;
    private MyStationDatabaseHandler StationDatabaseHandler = null;
    
    private BroadcastReceiver MyBroadcastReceiver = null;
    
    /**
     * Seeded by IsOnline in Start, then updated from the connectivity broadcast through
     * InternetConnectionHasChanged. Each station-data download starter checks it again when its
     * delayed Runnable finally runs.
     */
    private boolean HasInternetConnection = false;
    /**
     * Idle until the stored station list has loaded, NotDownloaded when connection data may be
     * fetched or retried, and Downloading while a fetch runs. Other values come from the fetch
     * thread.
     */
    private byte StationConnectionDataStatus = MyGlobals.STATIONCONNECTIONDATASTATUS_Idle;
    /**
     * Stations keyed by StationId. It is locked wherever it is read or changed, because
     * StorageHandler's GetStreamInfo and the stream download's OnProgress use it without posting
     * to MyHandler.
     */
    private TreeMap<Integer, StationInfo> StationInfoMap = new TreeMap<Integer, StationInfo>();
    /**
     * Running stream downloads, keyed by Thread id. This map and the two below are only touched
     * from Runnables on MyHandler: threads are added when started and removed when their finish
     * callback is posted, so the maps need no lock.
     */
    private TreeMap<Long, MediaHandlerThread_DownloadStream> StreamDownloadingThreads = new TreeMap<Long, MediaHandlerThread_DownloadStream>();
    private TreeMap<Long, MediaHandlerThread_DownloadStationInfo> DownloadStationInfoThreads = new TreeMap<Long, MediaHandlerThread_DownloadStationInfo>();
    private TreeMap<Long, MediaHandlerThread_DownloadStationStreamUpdate> DownloadStationStreamUpdateThreads = new TreeMap<Long, MediaHandlerThread_DownloadStationStreamUpdate>();
    
    private Notification MyNotification = null;
    private NotificationManager CurrentNotificationManager = null;
    private boolean ShowNarration = false;
    /**
     * One of three STREAMBUFFERSIZE settings. It picks the fetch size in RequestMoreStreamData
     * (512 KiB, 1 MiB or 2 MiB) and the divisor (128, 256 or 512) used for the buffer level shown
     * to the activity.
     */
    private int StreamBufferSize = MyGlobals.STREAMBUFFERSIZE_128_64;
  
    /**
     * One of the PLAYSTATUS values, as UpdateNotice shows them.
     */
    byte PlayStatus = MyGlobals.PLAYSTATUS_Stop;
    boolean AwaitingFirstStreamData = true;
    /**
     * Incremented by each StartPlayStream and handed to the audio thread with the new stream.
     * RequestMoreStreamData ignores any request carrying an older id, so data for a replaced
     * stream is never fetched.
     */
    int CurrentStreamConnectionId = 0;
    StationInfo CurrentStationInfo = null;
    StreamInfo CurrentStreamInfo = null;
    TrackInfo CurrentTrackInfo = null;
    /**
     * The current stream's track list after FilterTrackInfoArray, in the order the database
     * returned it. It is null until a GetTrackInfoListResult for that stream arrives, or when the
     * stream had none. FindTrackAt treats it as sorted by ascending TimeOffset.
     */
    ArrayList<TrackInfo> FilteredTrackInfoArray = null;
    /**
     * Play position in whole seconds from the start of the stream. It is -1 before any position is
     * known, so the first reported position always counts as a change.
     */
    int CurrentPlayPosSecond = -1;
    /**
     * The seconds that fast forward and rewind jump by.
     */
    static final int SEEK_STEP_SECONDS = 10;
    /**
     * Index into FilteredTrackInfoArray. It starts at -1, so PlayNextTrack moves to index 0 before
     * any track has been found.
     */
    int CurrentTrackNr = -1;
    /**
     * Together with CurrentTrackEndSecond, this forms the inclusive second range of the current
     * track that PlayPosChanged tests before scanning. Both start at -1.
     */
    int CurrentTrackStartSecond = -1;
    int CurrentTrackEndSecond = -1;
    /**
     * Title and body for the notification built by UpdateNotice. They are stored so the notice can
     * be rebuilt when only PlayStatus changes.
     */
    String CurrentStreamInfoString = "";
    String CurrentTrackInfoString = "";
    
    public MyMediaHandler()
    {
    }
    
    /**
     * Must be called once, before any other method. Thread.start throws on a second call, and the
     * other methods post to MyHandler, which exists only after the wait below. The helpers are
     * created in the order they depend on each other: handler, storage, database, receiver, audio
     * thread, and finally the foreground notice. The database load is requested last, so its
     * result finds all of them in place.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void Start(Context serviceContext, Service serviceObject)
    {       
        ServiceContext = serviceContext;
        ServiceObject = serviceObject;
        // A handler left by an earlier instance in this process belongs to a looper that has quit.
        MyHandler = null;
        // Launches run, which prepares the looper and creates MyHandler.
        this.start();
        // Wait until the handler thread has created MyHandler
        synchronized(MediaHandlerThreadSyncObject)
        {
            // The loop guards against spurious wakeups, and it returns at once if run set
            // MyHandler before this wait began. Because the try surrounds the whole loop, an
            // InterruptedException ends the wait early.
            try{while (MyHandler == null) MediaHandlerThreadSyncObject.wait();} catch (Exception e) {}
        }
             
        HasInternetConnection = IsOnline();

        try {
            // The version name is handed to every download thread. It stays empty if the package
            // lookup throws.
            VersionName = ServiceContext.getPackageManager().getPackageInfo(ServiceContext.getPackageName(), 0).versionName;
        } catch ( PackageManager.NameNotFoundException e1 ) {}
        

        StorageHandler = new MyStorageHandler() {
            @Override
            protected StreamInfo GetStreamInfo(final int stationId, final int streamId)
            {
                synchronized (StationInfoMap)
                {
                    if (StationInfoMap.containsKey(stationId))
                    {
                        StationInfo currentStationInfo = StationInfoMap.get(stationId);
                        if (currentStationInfo.StreamInfoMap.containsKey(streamId))
                        {
                            return currentStationInfo.StreamInfoMap.get(streamId);
                        }
                    }
                    return null;
                }
            }
        };
        
        StorageHandler.Start(ServiceContext);
       
        
        StationDatabaseHandler = new MyStationDatabaseHandler(ServiceContext, MyStorageHandler.reLivePath + File.separator + "StationInfo.relive")
        {
            @Override
            protected void GetAllStationInfoResult(final ArrayList<StationInfo> stationInfoArray)
            {
                // MyStationDatabaseHandler has a MyHandler of its own, so this one is named in full.
                MyMediaHandler.MyHandler.post(new Runnable()
                {
                    public void run()
                    {
                        boolean isCached;
                        // A null or empty list leaves the map as it is. The activity update and
                        // the connection-data download still go ahead below.
                        if (stationInfoArray != null && stationInfoArray.size() > 0)
                        {
                            synchronized (StationInfoMap)
                            {
                                for (StationInfo loadedStationInfo : stationInfoArray)
                                {
                                    for (StationInfo.Logo currentLogo : loadedStationInfo.Logos.values())
                                    {
                                        // Each logo's bitmap is read from storage. A stream that
                                        // storage reports as cached gets StreamCached equal to
                                        // StreamSize, the same value a finished download sets.
                                        currentLogo.LogoBitmap = StorageHandler.LoadLogo(loadedStationInfo.StationId, currentLogo.Size);
                                    }
    
                                    for (Map.Entry<Integer, StreamInfo> currentStation : loadedStationInfo.StreamInfoMap.entrySet())
                                    {
                                        StreamInfo currentStreamInfo = currentStation.getValue();
                                        isCached = StorageHandler.IsStreamCached(loadedStationInfo.StationId, currentStreamInfo.StreamId);
                                        if (isCached)
                                        {
                                            currentStreamInfo.StreamCached = currentStreamInfo.StreamSize;
                                        }
                                    }
                                    // Replaces any earlier entry with the same StationId.
                                    StationInfoMap.put(loadedStationInfo.StationId, loadedStationInfo);                                    
                                }
                            }
                        }
                        synchronized (MainActivitySyncObject)
                        {
                            if (MainActivity != null)
                            {
                                MainActivity.AllStationsInfo(GetCopyOfStationInfoMap());
                            }
                        }
                        // From here on connection data may be downloaded; before this, the Idle
                        // status holds it back.
                        StationConnectionDataStatus = MyGlobals.STATIONCONNECTIONDATASTATUS_NotDownloaded;
                        if (HasInternetConnection)
                        {
                            DownloadStationsConnectionData(0);
                        }
                    }
                });
            }
            
            @Override
            protected void GetTrackInfoListResult(final int stationId, final int streamId, final ArrayList<TrackInfo> trackInfoArray)
            {
                // MyStationDatabaseHandler has a MyHandler of its own, so this one is named in full.
                MyMediaHandler.MyHandler.post(new Runnable()
                {
                    public void run()
                    {
                        // The result is dropped if another stream has been selected since
                        // GetTrackInfoList was called. For example, a late list for station 3
                        // stream 7 is ignored while station 3 stream 8 plays.
                        if (CurrentStreamInfo != null && CurrentStreamInfo.StationId == stationId && CurrentStreamInfo.StreamId == streamId)
                        {
                            if (trackInfoArray != null)
                            {
                                FilteredTrackInfoArray = FilterTrackInfoArray(trackInfoArray);
                                synchronized (MainActivitySyncObject)
                                {
                                    if (MainActivity != null)
                                    {
                                        MainActivity.SetTrackInfoArray(CurrentStreamInfo.StationId, CurrentStreamInfo.StreamId, CurrentStreamInfo.StreamLength, FilteredTrackInfoArray);
                                    }
                                }
                                
                                // The lookup runs again with the new list because
                                // CurrentPlayPosSecond may already lie past the first track, for
                                // example after StartPlayStream at an offset.
                                TrackAtOffsetInfo newCurrentTrack = FindTrackAt(CurrentPlayPosSecond);
                                if (newCurrentTrack != null)
                                {
                                    CurrentTrackInfo = newCurrentTrack.CurrentTrackInfo;
                                    CurrentTrackNr = newCurrentTrack.TrackNr;
                                    CurrentTrackStartSecond = newCurrentTrack.CurrentTrackInfo.TimeOffset;
                                    CurrentTrackEndSecond = newCurrentTrack.CurrentTrackEndSecond;

                                    synchronized (MainActivitySyncObject)
                                    {
                                        if (MainActivity != null)
                                        {
                                            MainActivity.SetCurrentTrackInfo(CurrentStreamInfo.StationId, CurrentStreamInfo.StreamId, CurrentTrackNr, CurrentStationInfo.StationName, CurrentStreamInfo.StreamName,
                                                    CurrentTrackInfo.TrackName, CurrentTrackInfo.ArtistName, CurrentTrackInfo.TimeOffset, CurrentTrackEndSecond - CurrentTrackInfo.TimeOffset, 
                                                    GetTrackArt(CurrentStationInfo, CurrentStreamInfo, CurrentTrackInfo, CurrentPlayPosSecond));
                                        }
                                    }
                                    CurrentStreamInfoString = CurrentStreamInfo.StreamName;
                                    CurrentTrackInfoString = CurrentTrackInfo.ArtistName + " - " + CurrentTrackInfo.TrackName;
                                    UpdateNotice();                                    
                                }
                            }
                            else
                            {
                                // Without a track list, the whole stream is shown as track 0,
                                // running from second 0 to StreamLength, with empty artist and
                                // title.
                                FilteredTrackInfoArray = null;
                                synchronized (MainActivitySyncObject)
                                {
                                    if (MainActivity != null)
                                    {
                                        MainActivity.SetTrackInfoArray(CurrentStreamInfo.StationId, CurrentStreamInfo.StreamId, CurrentStreamInfo.StreamLength, FilteredTrackInfoArray);
                                    }
                                }

                                CurrentTrackInfo  = null;
                                CurrentTrackNr = 0;
                                CurrentTrackStartSecond = 0;
                                CurrentTrackEndSecond = CurrentStreamInfo.StreamLength;
                                synchronized (MainActivitySyncObject)
                                {
                                    if (MainActivity != null)
                                    {
                                        MainActivity.SetCurrentTrackInfo(CurrentStreamInfo.StationId, CurrentStreamInfo.StreamId, 0, CurrentStationInfo.StationName, CurrentStreamInfo.StreamName,
                                                "", "", 0, CurrentStreamInfo.StreamLength, GetTrackArt(CurrentStationInfo, CurrentStreamInfo, null, CurrentPlayPosSecond));
                                    }
                                }
                                CurrentStreamInfoString = CurrentStreamInfo.StreamName;
                                CurrentTrackInfoString = "";
                                UpdateNotice();
                            }
                        }
                    }
                });
            }
            
            @Override
            protected void PerformSearchResult(final ArrayList<MyStationDatabaseHandler.SuggestionResult> resultArray, final int searchCounter)
            {
                // MyStationDatabaseHandler has a MyHandler of its own, so this one is named in full.
                MyMediaHandler.MyHandler.post(new Runnable()
                {
                    public void run()
                    {
                        synchronized (MainActivitySyncObject)
                        {
                            if (MainActivity != null)
                            {
                                MainActivity.SearchResult(resultArray, searchCounter);
                            }
                            else
                            {
                                return;
                            }
                        }
                    }
                });
            }
            
            @Override
            protected void GetSearchSuggestionsResult(final ArrayList<MyStationDatabaseHandler.SuggestionResult> searchResult, final int searchCounter)
            {
                // MyStationDatabaseHandler has a MyHandler of its own, so this one is named in full.
                MyMediaHandler.MyHandler.post(new Runnable()
                {
                    public void run()
                    {
                        synchronized (MainActivitySyncObject)
                        {
                            if (MainActivity != null)
                            {
                                MainActivity.SearchSuggestionsResult(searchResult, searchCounter);
                            }
                            else
                            {
                                return;
                            }
                        }
                    }
                });
            }
        };
        // Started before any request is made. Its result callbacks post to MyHandler, which
        // already exists at this point.
        StationDatabaseHandler.Start();
        
        // Install the broadcast receivers
        IntentFilter filter = new IntentFilter();
        
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction("net.alletor.relive.intent.action.MEDIA_BUTTON");
        filter.addAction("net.alletor.reLiveV1.action.CLEAR_CACHE");
        
        MyBroadcastReceiver = new BroadcastReceiver()
        {

            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                // The extra is true when there is no network at all. A broadcast without it counts
                // as connected.
                if (action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION))
                {
                    boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                    InternetConnectionHasChanged(!noConnectivity);
                }
                else if(action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
                {
                    // Sent when audio is about to move to the speaker, for example when headphones
                    // are unplugged. Playback is paused in response.
                    Pause();
                }
                else if(action.equals("net.alletor.relive.intent.action.MEDIA_BUTTON"))
                {
                    // Only ACTION_UP events act, so a press that arrives as both a down and an up
                    // event runs its command once.
                    KeyEvent keyEvent = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_UP)
                    {
                        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY)
                        {
                            Resume();
                        }
                        else if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE ||
                                keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP)
                        {
                            Pause();
                        }
                        else if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
                        {
                            TogglePauseResume();
                        }
                        else if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
                        {
                            FastForward();
                        }
                        else if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND)
                        {
                            Rewind();
                        }
                        else if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT)
                        {
                            PlayNextTrack();
                        }
                        else if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS)
                        {
                            PlayPrevTrack();
                        }
                    }
                }
                else if (action.equals("net.alletor.reLiveV1.action.CLEAR_CACHE"))
                {
                    ClearCacheDir();
                }
            }
        };
        // Android 13 added the export flag for runtime-registered receivers. RECEIVER_NOT_EXPORTED
        // stops other apps from sending the custom actions above to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            ServiceContext.registerReceiver(MyBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            ServiceContext.registerReceiver(MyBroadcastReceiver, filter);
        }
       
        // Create the audio thread
        AudioThread = new MyAudioThread(ServiceContext, MyBroadcastReceiver)
        {
            @Override
            public void OnRequestMoreStreamData(final int streamConnectionId, final long mp3StreamPos)
            {
                // Posted so that RequestMoreStreamData reads CurrentStreamConnectionId and
                // replaces GetMp3DataThread on MyHandler's thread.
                MyHandler.post(new Runnable()
                {
                    public void run()
                    {
                        RequestMoreStreamData(streamConnectionId, mp3StreamPos);
                    }
                });
            }
            
            @Override
            public void OnPlayPosChanged(final int newPos)
            {
                MyHandler.post(new Runnable()
                {
                    public void run()
                    {
                        PlayPosChanged(newPos);
                    }
                });
            }
            
            @Override
            public void OnPlayStatusChanged(final byte newStatus)
            {
                MyHandler.post(new Runnable()
                {
                    public void run()
                    {
                        // The status is stored on MyHandler's thread, sent to the activity, and
                        // shown in the notice.
                        PlayStatus = newStatus;
                        synchronized (MainActivitySyncObject)
                        {
                            if (MainActivity != null)
                            {
                                MainActivity.SetPlayStatus(PlayStatus);
                            }
                        }
                        UpdateNotice();
                    }
                });
            }
            
            @Override
            public void OnRemainingBufferChange(final int remainingBuffers)
            {
                // Not posted: this runs on whichever thread reports the change and only reads
                // StreamBufferSize. The level is the fraction of the setting's buffer count; 96
                // remaining with the 128_64 setting gives 96/128 = 0.75. An unrecognised setting
                // sends nothing.
                if (StreamBufferSize == MyGlobals.STREAMBUFFERSIZE_128_64)
                {
                    float bufferLevel = (float)remainingBuffers / 128;
                    synchronized (MainActivitySyncObject)
                    {
                        if (MainActivity != null)
                        {
                            MainActivity.SetMediaBufferStatus(bufferLevel);
                        }
                    }
                }
                else if (StreamBufferSize == MyGlobals.STREAMBUFFERSIZE_256_128)
                {
                    float bufferLevel = (float)remainingBuffers / 256;
                    synchronized (MainActivitySyncObject)
                    {
                        if (MainActivity != null)
                        {
                            MainActivity.SetMediaBufferStatus(bufferLevel);
                        }
                    }
                }
                else if (StreamBufferSize == MyGlobals.STREAMBUFFERSIZE_512_256)
                {
                    float bufferLevel = (float)remainingBuffers / 512;
                    synchronized (MainActivitySyncObject)
                    {
                        if (MainActivity != null)
                        {
                            MainActivity.SetMediaBufferStatus(bufferLevel);
                        }
                    }
                }
            }
        };
        
        // A minimal notice so the service can go foreground at once. UpdateNotice later replaces
        // it under the same id 1, adding the stream, track and tap intent.
        Notification.Builder test = new Notification.Builder(ServiceContext);
        
        test.setContentTitle("reLive");        
        test.setSmallIcon(R.drawable.icon);
        test.setOngoing(true); 
        
        // Notification.Builder.build exists from API 16; older releases use getNotification
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            MyNotification = test.build();
        }
        else
        {
            MyNotification = test.getNotification();
        }
        ServiceObject.startForeground(1, MyNotification);
        
        UpdateNotice();
        // Starts the chain of work. The result comes back through GetAllStationInfoResult, which
        // moves StationConnectionDataStatus from Idle to NotDownloaded and starts the
        // connection-data download when online.
        StationDatabaseHandler.GetAllStationInfo();
    }
    
    /**
     * The order matters. IsTerminating is set first so results already queued are dropped. The
     * receiver is removed so no broadcast posts new work. Exit then queues the shutdown behind
     * anything already waiting on MyHandler.
     */
    public void Stop()
    {
        IsTerminating = true;
        ServiceContext.unregisterReceiver(MyBroadcastReceiver);
        MyBroadcastReceiver = null;
        Exit();
    }
    
    /**
     * Pass the new activity, or null to detach. A new activity at once receives the full current
     * state: the track and track list only when a stream is selected, then the position, play
     * status, a copy of all stations and the cache size. This runs on the caller's thread under
     * MainActivitySyncObject and reads the playback fields directly.
     */
    public void SetConnectedActivity(MyMainActivity newMainActivity)
    {
        synchronized (MainActivitySyncObject)
        {
            MainActivity = newMainActivity;
            if (MainActivity != null)
            {
                if (CurrentStationInfo != null && CurrentStreamInfo != null)
                {
                    String trackName = "";
                    String artistName = "";
                    if (CurrentTrackInfo != null)
                    {
                        trackName = CurrentTrackInfo.TrackName;
                        artistName = CurrentTrackInfo.ArtistName;
                    }
                    MainActivity.SetCurrentTrackInfo(CurrentStreamInfo.StationId, CurrentStreamInfo.StreamId, CurrentTrackNr, CurrentStationInfo.StationName, CurrentStreamInfo.StreamName,
                            trackName, artistName, CurrentTrackStartSecond, CurrentTrackEndSecond - CurrentTrackStartSecond, 
                            GetTrackArt(CurrentStationInfo, CurrentStreamInfo, CurrentTrackInfo, CurrentPlayPosSecond));
                    MainActivity.SetTrackInfoArray(CurrentStreamInfo.StationId, CurrentStreamInfo.StreamId, CurrentStreamInfo.StreamLength, FilteredTrackInfoArray);
                }
                MainActivity.SetCurrentPlayPos(CurrentPlayPosSecond);
                MainActivity.SetPlayStatus(PlayStatus);
                MainActivity.AllStationsInfo(GetCopyOfStationInfoMap());
                MainActivity.SetCacheDirSize(StorageHandler.GetCacheDirSize());
            }
        }
    }
    
    /**
     * Plays from offset seconds, keeping the current track list if the stream is unchanged, and
     * starts playing rather than paused.
     */
    public void StartPlayStream(final int stationId, final int streamId, final int offset)
    {
        StartPlayStream(stationId, streamId, offset, false, false);
    }
    
    /**
     * All work happens in a posted Runnable. If the stream differs from the current one, or
     * forceRefresh is set, the station and stream are looked up; unknown ids end the call with
     * nothing changed. The old list is then dropped and a new one requested. Otherwise the current
     * list stays. Either way a new connection id is issued and the audio thread restarts at the
     * byte position matching offset.
     */
    public void StartPlayStream(final int stationId, final int streamId, final int offset, final boolean forceRefresh, final boolean startPaused)
    {
        MyHandler.post(new Runnable()
        {
            public void run()
            {
                synchronized (StationInfoMap)
                {
                    StreamInfo currentStreamInfo = CurrentStreamInfo;
                    if (currentStreamInfo == null || stationId != currentStreamInfo.StationId || streamId != currentStreamInfo.StreamId || forceRefresh)
                    {
                        StationInfo currentStation = StationInfoMap.get(stationId);
                        if (currentStation == null)
                        {
                            return;
                        }
                        currentStreamInfo = currentStation.StreamInfoMap.get(streamId);
                        if (currentStreamInfo == null)
                        {
                            return;
                        }
                        FilteredTrackInfoArray = null;
                        CurrentStationInfo = currentStation;
                        CurrentStreamInfo = currentStreamInfo;
                        StationDatabaseHandler.GetTrackInfoList(stationId, streamId);
                    }

                    synchronized(MainActivitySyncObject)
                    {
                        if (MainActivity != null)
                        {
                            MainActivity.SetCurrentPlayPos(offset);
                        }
                    }
                    
                    AwaitingFirstStreamData = true;
                    // Seconds map linearly to bytes, aiming at the middle of the requested second.
                    // With StreamSize 3,600,000, StreamLength 3600 and offset 60, the result is
                    // 3,600,000 × 60.5 / 3600 = 60,500.
                    long mp3StreamPos = (long)(currentStreamInfo.StreamSize * ((offset + 0.5) / currentStreamInfo.StreamLength));
                    // Incremented before NewStream so that data requests still tagged with the
                    // previous id are ignored by RequestMoreStreamData.
                    ++CurrentStreamConnectionId;
                    // Updates the track and the shown position at once instead of waiting for the
                    // audio thread's first position report.
                    PlayPosChanged(offset);
                    AudioThread.NewStream(CurrentStreamConnectionId, mp3StreamPos, currentStreamInfo.StreamLength, currentStreamInfo.StreamSize, startPaused);
                }
            }
        });
    }
    
    /**
     * Calls the audio thread directly instead of posting. The null check makes a call that comes
     * before Start created AudioThread do nothing.
     */
    public void Pause()
    {
        if (AudioThread != null)
        {
            AudioThread.PauseStream();
        }
    }
    
    public void Resume()
    {
        if (AudioThread != null)
        {
            AudioThread.ResumeStream();
        }
    }
    
    public void TogglePauseResume()
    {
        MyHandler.post(new Runnable()
        {
            public void run()
            {
                // A paused stream resumes; any other status pauses. The work is posted so that
                // PlayStatus is read on the thread that writes it.
                if (PlayStatus == MyGlobals.PLAYSTATUS_Pause)
                {
                    AudioThread.ResumeStream();
                }
                else
                {
                    AudioThread.PauseStream();
                }
            }
        });
    }
    
    /**
     * _PlayTrackNr rejects an index past the last track, so on the last track nothing happens.
     * From the initial -1, this moves to track 0.
     */
    public void PlayNextTrack()
    {
        MyHandler.post(new Runnable()
        {
            public void run()
            {
                _PlayTrackNr(CurrentTrackNr + 1);
            }
        });
    }
    
    /**
     * Within the first 5 seconds of a track other than track 0, this goes to the previous track;
     * otherwise it restarts the current one. With the track starting at 120, position 123 gives 3
     * ≤ 5 and plays the previous track, while position 140 restarts at 120. Nothing happens
     * without a track list.
     */
    public void PlayPrevTrack()
    {
        MyHandler.post(new Runnable()
        {
            public void run()
            {
                if (CurrentStreamInfo != null)
                {
                    if (FilteredTrackInfoArray != null && !FilteredTrackInfoArray.isEmpty())
                    {
                        if (CurrentPlayPosSecond - CurrentTrackStartSecond <= 5 && CurrentTrackNr != 0)
                        {
                            _PlayTrackNr(CurrentTrackNr - 1);
                        }
                        else
                        {
                            _PlayTrackNr(CurrentTrackNr);
                        }
                    }
                }
            }
        });
    }
    
    public void FastForward()
    {
        _JumpBySeconds(SEEK_STEP_SECONDS);
    }
    
    public void Rewind()
    {
        _JumpBySeconds(-SEEK_STEP_SECONDS);
    }
    
    /**
     * Moves the current show's position by the given seconds, kept within 0..StreamLength.
     */
    private void _JumpBySeconds(final int seconds)
    {
        MyHandler.post(new Runnable()
        {
            public void run()
            {
                if (CurrentStreamInfo != null)
                {
                    // This takes two hops: this Runnable reads the position, then StartPlayStream
                    // posts another. For example, at 3595 of a 3600-second stream, +10 is held to
                    // 3600; at 4, -10 is held to 0.
                    StartPlayStream(CurrentStreamInfo.StationId, CurrentStreamInfo.StreamId, Math.max(0, Math.min(CurrentPlayPosSecond + seconds, CurrentStreamInfo.StreamLength)));
                }
            }
        });
    }
    
    /**
     * Queued behind work already posted, and run on MyHandler's thread, which ends when the looper
     * quits. Each worker is stopped, interrupted and joined, so this thread blocks until each one
     * has finished. Runnables those workers post while finishing stay in the queue, which quit
     * discards.
     */
    public void Exit()
    {
        MyHandler.post(new Runnable()
        {
            public void run()
            {
                // Stop all download threads
                if (DownloadStationsConnectionDataThread != null)
                {
                    DownloadStationsConnectionDataThread.Stop();
                    DownloadStationsConnectionDataThread.interrupt();
                    try {DownloadStationsConnectionDataThread.join();} catch(Exception e){}
                    DownloadStationsConnectionDataThread = null;
                }
        
                for (MediaHandlerThread_DownloadStationInfo download : DownloadStationInfoThreads.values())
                {
                    download.Stop();
                    download.interrupt();
                    try {download.join();} catch(Exception e){}                    
                }
                DownloadStationInfoThreads.clear();

                for (MediaHandlerThread_DownloadStationStreamUpdate download : DownloadStationStreamUpdateThreads.values())
                {
                    download.Stop();
                    download.interrupt();
                    try {download.join();} catch(Exception e){}                    
                }
                DownloadStationStreamUpdateThreads.clear();

                NotificationManager notificationManager = (NotificationManager) ServiceContext.getSystemService(Context.NOTIFICATION_SERVICE);
                // Id 1 matches the id used by startForeground and UpdateNotice.
                notificationManager.cancel(1);

                CancelAllDownloads();
                StationDatabaseHandler.Stop();
                StorageHandler.Stop();
                AudioThread.Exit();
                // myLooper returns this thread's looper because the Runnable runs on it. quit
                // makes Looper.loop return, so run ends.
                Looper.myLooper().quit();
            }
        });
    }
    
    /**
     * Asks for the current stream's list again. The result arrives through GetTrackInfoListResult,
     * which filters it and looks up the track again.
     */
    public void ReLoadTrackList()
    {
        MyHandler.post(new Runnable()
        {
            public void run()
            {
                if (CurrentStreamInfo != null)
                {
                    StationDatabaseHandler.GetTrackInfoList(CurrentStreamInfo.StationId, CurrentStreamInfo.StreamId);
                }
            }
        });
    }

    /**
     * Losing the connection only clears the flag; downloads already running continue. Regaining it
     * restarts the connection-data download if that is still NotDownloaded. Once the stored list
     * has loaded, it also restarts station-info downloads for stations still NotUpdated.
     */
    public void InternetConnectionHasChanged(final Boolean hasConnection)
    {
        MyHandler.post(new Runnable()
        {
            public void run()
            {
                HasInternetConnection = hasConnection;
                if (HasInternetConnection == true)
                {
                    // Idle means the database result has not arrived yet, so nothing starts
                    // before the stored list is known.
                    if (StationConnectionDataStatus == MyGlobals.STATIONCONNECTIONDATASTATUS_NotDownloaded)
                    {                
                        // Start download StationsConnectionData
                        DownloadStationsConnectionData(0);
                    }
                   
                    if (StationConnectionDataStatus != MyGlobals.STATIONCONNECTIONDATASTATUS_Idle)
                    {
                        // Start download StationInfo thread where status is NotUpdated
                        synchronized (StationInfoMap)
                        {
                             Collection<StationInfo> infoCollection = StationInfoMap.values();
                             for (StationInfo currentInfo : infoCollection)
                             {
                                 if (currentInfo.StationInfoStatus == StationInfo.STATIONINFOSTATUS_NotUpdated)
                                 {
                                     DownloadStationInfo(currentInfo, 0);
                                 }
                             }
                         }
                    }
                }
            }
        });
    }
    
    public void DownloadStream(final int stationId, final int streamId)
    {
        MyHandler.post(new Runnable()
        {
            public void run()
            {
                synchronized (StationInfoMap)
                {
                    StationInfo currentStation = StationInfoMap.get(stationId);
                    if (currentStation != null)
                    {
                        final StreamInfo currentStreamInfo = currentStation.StreamInfoMap.get(streamId);
                        if (currentStreamInfo != null)
                        {
                            // The Downloading status marks a running download, so a second
                            // request for the same stream is ignored.
                            if (currentStreamInfo.StreamDownloadingStatus != StreamInfo.STREAMDOWNLOADINGSTATUS_Downloading)
                            {
                                currentStreamInfo.StreamDownloadingStatus = StreamInfo.STREAMDOWNLOADINGSTATUS_Downloading;
                                // StreamCached is set to 1 to mark the download as begun, so
                                // progress reads as non-zero at once. The activity is sent the
                                // same 1 after the thread starts.
                                currentStreamInfo.StreamCached = 1;
                                MediaHandlerThread_DownloadStream newDownload = new MediaHandlerThread_DownloadStream(currentStation, VersionName, 
                                        currentStreamInfo.StationId, currentStreamInfo.StreamId, currentStreamInfo.StreamSize)
                                {
                                    @Override
                                    protected void OnProgress(int stationId, int streamId, Long progress)
                                    {
                                        synchronized (StationInfoMap)
                                        {
                                            StationInfo currentStation = StationInfoMap.get(stationId);
                                            if (currentStation != null)
                                            {
                                                StreamInfo currentStreamInfo  = currentStation.StreamInfoMap.get(streamId);
                                                if (currentStreamInfo != null)
                                                {
                                                    currentStreamInfo.StreamCached = progress;
                                                    synchronized (MainActivitySyncObject)
                                                    {
                                                        if (MainActivity != null)
                                                        {
                                                            MainActivity.DownloadProgressUpdated(stationId, streamId, progress);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                                
                                    @Override
                                    protected void OnFinished(int stationId, int streamId, boolean successful, long threadId)
                                    {
                                        MyMediaHandler.MyHandler.post(new Runnable()
                                        {
                                            public void run()
                                            {
                                                StreamDownloadingThreads.remove(threadId);
                                                StationInfo currentStation = StationInfoMap.get(stationId);
                                                if (currentStation != null)
                                                {
                                                    StreamInfo currentStreamInfo  = currentStation.StreamInfoMap.get(streamId);
                                                    if (currentStreamInfo != null)
                                                    {
                                                        currentStreamInfo.StreamDownloadingStatus = StreamInfo.STREAMDOWNLOADINGSTATUS_NotDownloading;
                                                        if (successful)
                                                        {
                                                            currentStreamInfo.StreamCached = currentStreamInfo.StreamSize;
                                                            StorageHandler.AddDownloadedStream(stationId, streamId); 
                                                        }
                                                        else
                                                        {
                                                            currentStreamInfo.StreamCached = 0L;
                                                        }
                                                        synchronized (MainActivitySyncObject)
                                                        {
                                                            if (MainActivity != null)
                                                            {
                                                                MainActivity.DownloadProgressUpdated(stationId, streamId, currentStreamInfo.StreamCached);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                    }
                                };
                                // Runs at the lowest priority so the whole-stream download
                                // competes less with the playback fetch and the audio thread.
                                newDownload.setPriority(Thread.MIN_PRIORITY);
                                StreamDownloadingThreads.put(newDownload.getId(), newDownload);
                                newDownload.start();
                                synchronized (MainActivitySyncObject)
                                {
                                    if (MainActivity != null)
                                    {
                                        MainActivity.DownloadProgressUpdated(stationId, streamId, 1);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Ignored while the stream is downloading. Otherwise storage removes the file and the activity
     * is told the progress is 0.
     */
    public void DeleteDownloadedStream(final int stationId, final int streamId)
    {
        MyHandler.post(new Runnable()
        {
            public void run()
            {
                synchronized (StationInfoMap)
                {
                    StationInfo currentStation = StationInfoMap.get(stationId);
                    if (currentStation != null)
                    {
                        StreamInfo currentStreamInfo = currentStation.StreamInfoMap.get(streamId);
                        if (currentStreamInfo != null)
                        {
                            if (currentStreamInfo.StreamDownloadingStatus != StreamInfo.STREAMDOWNLOADINGSTATUS_Downloading)
                            {
                                StorageHandler.DeleteDownloadedStream(stationId, streamId);
                                currentStreamInfo.StreamCached = 0;
                                synchronized (MainActivitySyncObject)
                                {
                                    if (MainActivity != null)
                                    {
                                        MainActivity.DownloadProgressUpdated(stationId, streamId, 0);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Only signals the first matching thread. Its entry stays in StreamDownloadingThreads until
     * its own OnFinished posts the removal, which also resets the stream's status.
     */
    public void CancelDownloadStream(final int stationId, final int streamId)
    {
        MyHandler.post(new Runnable()
        {
            public void run()
            {
                for (MediaHandlerThread_DownloadStream download : StreamDownloadingThreads.values())
                {
                    if (download.StationId == stationId && download.StreamId == streamId)
                    {
                        download.Stop();
                        download.interrupt();
                        break;
                    }
                }
            }
        });
    }
        
    /**
     * Download threads are stopped and joined before the directory is cleared, so none is still
     * running when it is emptied. Every stream's StreamCached is then reset, and the activity
     * receives fresh stations and the new cache size.
     */
    public void ClearCacheDir()
    {
        MyHandler.post(new Runnable()
        {
            public void run()
            {
                CancelAllDownloads();
                StorageHandler.ClearCacheDir();
                synchronized (StationInfoMap)
                {
                    for (StationInfo currentStationInfo : StationInfoMap.values())
                    {
                        for (StreamInfo currentStreamInfo : currentStationInfo.StreamInfoMap.values())
                        {
                            currentStreamInfo.StreamCached = 0;
                        }
                    }
                }
                synchronized (MainActivitySyncObject)
                {
                    if (MainActivity != null)
                    {
                        MainActivity.AllStationsInfo(GetCopyOfStationInfoMap());
                        MainActivity.SetCacheDirSize(StorageHandler.GetCacheDirSize());
                    }
                }
            }
        });        
    }
    
    /**
     * A change asks for the current track list again, because filtering is applied only when a
     * list arrives in GetTrackInfoListResult.
     */
    public void SetShowNarration(final boolean show)
    {
        MyHandler.post(new Runnable()
        {
            public void run()
            {
                if (ShowNarration != show)
                {
                    ShowNarration = show;
                    if (CurrentStreamInfo != null)
                    {
                        StationDatabaseHandler.GetTrackInfoList(CurrentStreamInfo.StationId, CurrentStreamInfo.StreamId);
                    }
                }
            }
        });
    }
    
    /**
     * The minimum given to the audio thread is half the setting's buffer count: 64 of 128, 128 of
     * 256, 256 of 512. An unknown value changes nothing. The fetch size changes from the next
     * RequestMoreStreamData.
     */
    public void SetStreamBufferSize(final int streamBufferSize)
    {
        MyHandler.post(new Runnable()
        {
            public void run()
            {
                if (streamBufferSize == MyGlobals.STREAMBUFFERSIZE_128_64)
                {
                    StreamBufferSize = streamBufferSize;
                    AudioThread.SetMinimumNumberOfBuffers(64);
                }
                else if (streamBufferSize == MyGlobals.STREAMBUFFERSIZE_256_128)
                {
                    StreamBufferSize = streamBufferSize;
                    AudioThread.SetMinimumNumberOfBuffers(128);
                }
                else if (streamBufferSize == MyGlobals.STREAMBUFFERSIZE_512_256)
                {
                    StreamBufferSize = streamBufferSize;
                    AudioThread.SetMinimumNumberOfBuffers(256);
                }
            }
        });
    }
    
    /**
     * Not posted; the request goes straight to the database helper. The answer comes back through
     * GetSearchSuggestionsResult on MyHandler, carrying the same searchCounter.
     */
    public void GetSearchSuggestions(String searchString, int searchCounter)
    {
        StationDatabaseHandler.GetSearchSuggestions(searchString, searchCounter);
    }
    
    public void PerformSearch(String searchString, int filter, int searchCounter)
    {
        StationDatabaseHandler.PerformSearch(searchString, filter, searchCounter);
    }

    /**
     * Looper.prepare must come before new Handler(), which binds to the current thread's looper.
     * MyHandler is published under the lock so Start's wait sees it, then loop processes posts
     * until Exit quits it.
     */
    @Override
    public void run()
    {
        Looper.prepare();

        synchronized (MediaHandlerThreadSyncObject)
        {
            MyHandler = new Handler();
            MediaHandlerThreadSyncObject.notifyAll();
        }
        Looper.loop();
    }
    
    /**
     * Runs on MyHandler. An out-of-range number, a missing list or no current stream does nothing.
     * Otherwise the track is played from its TimeOffset through StartPlayStream, which keeps the
     * list because the stream is unchanged.
     */
    private void _PlayTrackNr(final int trackNr)
    {
        if (CurrentStreamInfo != null && FilteredTrackInfoArray != null)
        {
            if (trackNr >= 0 && trackNr < FilteredTrackInfoArray.size())
            {
                StartPlayStream(CurrentStreamInfo.StationId, CurrentStreamInfo.StreamId, FilteredTrackInfoArray.get(trackNr).TimeOffset);
            }
        }
    }
        
    /**
     * Called on MyHandler with the audio thread's position and from StartPlayStream. A repeated
     * second, or no current stream, changes nothing at all.
     */
    private void PlayPosChanged(final int newPos)
    {
        if (CurrentStreamInfo != null && newPos != CurrentPlayPosSecond)
        {
            CurrentPlayPosSecond = newPos;
            
            // The track is looked up again only when the position leaves the inclusive range from
            // CurrentTrackStartSecond to CurrentTrackEndSecond, so ticks inside the current track
            // skip the scan. The initial -1 range makes the first position always trigger a
            // lookup.
            if (CurrentPlayPosSecond > CurrentTrackEndSecond || CurrentPlayPosSecond < CurrentTrackStartSecond)
            {
                if (FilteredTrackInfoArray != null && FilteredTrackInfoArray.size() > 0)
                {
                    TrackAtOffsetInfo newCurrentTrack = FindTrackAt(CurrentPlayPosSecond);
                    if (newCurrentTrack != null)
                    {
                        CurrentTrackInfo = newCurrentTrack.CurrentTrackInfo;
                        CurrentTrackNr = newCurrentTrack.TrackNr;
                        CurrentTrackStartSecond = newCurrentTrack.CurrentTrackInfo.TimeOffset;
                        CurrentTrackEndSecond = newCurrentTrack.CurrentTrackEndSecond;

                        synchronized (MainActivitySyncObject)
                        {
                            if (MainActivity != null)
                            {
                                MainActivity.SetCurrentTrackInfo(CurrentStreamInfo.StationId, CurrentStreamInfo.StreamId, CurrentTrackNr, CurrentStationInfo.StationName, CurrentStreamInfo.StreamName,
                                        CurrentTrackInfo.TrackName, CurrentTrackInfo.ArtistName, CurrentTrackInfo.TimeOffset, CurrentTrackEndSecond - CurrentTrackInfo.TimeOffset, 
                                        GetTrackArt(CurrentStationInfo, CurrentStreamInfo, CurrentTrackInfo, CurrentPlayPosSecond));
                            }
                        }
                        CurrentStreamInfoString = CurrentStreamInfo.StreamName;
                        if (CurrentTrackInfo != null)
                        {
                            CurrentTrackInfoString = CurrentTrackInfo.ArtistName + " - " + CurrentTrackInfo.TrackName;
                        }
                        else
                        {
                            CurrentTrackInfoString = "";
                        }
                        UpdateNotice();
                        // Sends the stream, host, artist and title to the audio thread, along with
                        // the track length in seconds. A track spanning 120 to 299 gives 179.
                        UpdateAvrcpInfo(CurrentStationInfo, CurrentStreamInfo, CurrentTrackInfo, CurrentTrackEndSecond - CurrentTrackStartSecond);
                    }
                }
                else
                {
                    // With no track list, the activity sees the stream as one track from 0 to
                    // StreamLength, and the audio thread gets length -1. CurrentTrackStartSecond
                    // and CurrentTrackEndSecond are not changed here, so while they exclude the
                    // position, every new second takes this branch again.
                    synchronized (MainActivitySyncObject)
                    {
                        if (MainActivity != null)
                        {
                            MainActivity.SetCurrentTrackInfo(CurrentStreamInfo.StationId, CurrentStreamInfo.StreamId, 0, CurrentStationInfo.StationName, CurrentStreamInfo.StreamName,
                                    "", "", 0, CurrentStreamInfo.StreamLength, GetTrackArt(CurrentStationInfo, CurrentStreamInfo, null, CurrentPlayPosSecond));
                        }
                    }
                    CurrentStreamInfoString = CurrentStreamInfo.StreamName;
                    if (CurrentTrackInfo != null)
                    {
                        CurrentTrackInfoString = CurrentTrackInfo.ArtistName + " - " + CurrentTrackInfo.TrackName;
                    }
                    else
                    {
                        CurrentTrackInfoString = "";
                    }
                    UpdateNotice();
                    UpdateAvrcpInfo(CurrentStationInfo, CurrentStreamInfo, null, -1);
                }
            }
            // The audio thread gets the position inside the current track; a track start of 120
            // and a position of 150 give 30.
            AudioThread.SetPosInfo(CurrentPlayPosSecond - CurrentTrackStartSecond);
            synchronized (MainActivitySyncObject)
            {
                if (MainActivity != null)
                {
                    MainActivity.SetCurrentPlayPos(CurrentPlayPosSecond);
                }
            }
        }
    }
    
    /**
     * Runs on MyHandler through OnRequestMoreStreamData. A request whose id is not the current one
     * comes from a replaced stream and is ignored. Otherwise any running fetch is stopped and
     * joined, blocking MyHandler until it ends, and a new fetch starts at mp3StreamPos. Any
     * exception, including one from join, ends the call silently.
     */
    private void RequestMoreStreamData(final int streamConnectionId, final long mp3StreamPos)
    {
        try
        {
            if (CurrentStreamConnectionId == streamConnectionId)
            {
                // Get more data
                if (GetMp3DataThread != null)
                {
                    GetMp3DataThread.Stop();
                    GetMp3DataThread.interrupt();
                    GetMp3DataThread.join();
                    GetMp3DataThread = null;
                }
    
                StationInfo currentConnectionData;
                synchronized (StationInfoMap)
                {
                    currentConnectionData = StationInfoMap.get(CurrentStreamInfo.StationId);
                    if (currentConnectionData == null)
                    {
                        // With no station for the stream, the audio thread is given an end-of-data
                        // marker and the download indicator is switched off.
                        AudioThread.AddMp3StreamData(null, streamConnectionId, true);
                        synchronized (MainActivitySyncObject)
                        {
                            if (MainActivity != null)
                            {
                                MainActivity.SetMediaDownloadStatus(false);
                            }
                        }
                        return;
                    }
                }
    
                // The fetch size follows the buffer setting: 512 KiB for 128_64, 1 MiB for 256_128
                // and 2 MiB for 512_256.
                int bufferSize = 512 * 1024;
                if (StreamBufferSize == MyGlobals.STREAMBUFFERSIZE_256_128)
                {
                    bufferSize = 1024 * 1024;
                }
                else if (StreamBufferSize == MyGlobals.STREAMBUFFERSIZE_512_256)
                {
                    bufferSize = 2048 * 1024;
                }
                
                synchronized (MainActivitySyncObject)
                {
                    if (MainActivity != null)
                    {
                        MainActivity.SetMediaDownloadStatus(true);
                    }
                }
                
                GetMp3DataThread = new MediaHandlerThread_GetStreamData(currentConnectionData, VersionName, CurrentStreamConnectionId, CurrentStreamInfo.StreamId, mp3StreamPos, bufferSize)
                {
                    @Override
                    protected byte[] GetDownloadedTrackAudioData(int stationId, int streamId, long pos, int length)
                    {
                        return StorageHandler.GetTrackAudioData(stationId, streamId, pos, length);
                    }
                    
                    @Override
                    protected void OnResult(ByteBuffer mp3Data, int streamConnectionId)
                    {
                        AudioThread.AddMp3StreamData(mp3Data, streamConnectionId, false);
                    }
                
                    @Override
                    protected void OnFinished(int streamConnectionId, boolean endOfData)
                    {
                        final MediaHandlerThread_GetStreamData o = this;
                        MyMediaHandler.MyHandler.post(new Runnable()
                        {
                            public void run()
                            {
                                // Only the fetch still stored in GetMp3DataThread may clear it. A
                                // fetch that a newer request has already replaced finishes without
                                // touching the field or the audio thread.
                                if (GetMp3DataThread == o)
                                {
                                    GetMp3DataThread = null;
                                    AudioThread.AddMp3StreamData(null, streamConnectionId, endOfData);
                                    synchronized (MainActivitySyncObject)
                                    {
                                        if (MainActivity != null)
                                        {
                                            MainActivity.SetMediaDownloadStatus(false);
                                        }
                                    }
                                }
                            }
                        });
                    }
                };
                GetMp3DataThread.start();
            }
        }
        catch (Exception e)
        {
            
        }
    }
    
    /**
     * delay is in milliseconds: 0 after the first load or a regained connection, and 5000 for a
     * retry.
     */
    private void DownloadStationsConnectionData(final int delay)
    {
        MyHandler.postDelayed(new Runnable()
        {
            public void run()
            {
                // Checked again when the delayed runnable runs, since status or connectivity may
                // have changed during the delay. Downloading marks a fetch in progress, so only one
                // runs at a time.
                if (StationConnectionDataStatus == MyGlobals.STATIONCONNECTIONDATASTATUS_NotDownloaded && MyMediaHandler.this.HasInternetConnection)
                {
                    StationConnectionDataStatus = MyGlobals.STATIONCONNECTIONDATASTATUS_Downloading;
                    // The thread calls OnResult and OnFinished, and both forward to methods that
                    // post to MyHandler before any shared state is touched.
                    DownloadStationsConnectionDataThread = new MediaHandlerThread_DownloadStationsConnectionData(VersionName)
                    {
                        @Override
                        protected void OnResult(StationInfo newStationConnectionData)
                        {
                            DownloadStationsConnectionDataResult(newStationConnectionData);
                        }
                        
                        @Override
                        protected void OnFinished(byte stationConnectionDataStatus)
                        {
                            DownloadStationsConnectionDataFinished(stationConnectionDataStatus);
                        }
                    };
                    DownloadStationsConnectionDataThread.start();
                }
            }
        }, delay);
    }
    
    /**
     * An unknown station is added using the received object itself. A known one only takes the
     * four connection fields and keeps its name, logos and streams. Either way the station-info
     * download is tried, which acts only for stations still NotUpdated.
     */
    private void DownloadStationsConnectionDataResult(final StationInfo newStationConnectionData)
    {
        MyHandler.post(new Runnable()
        {
            public void run()
            {
                // Update result
                if (!IsTerminating)
                {
                    StationInfo currentStationInfo;
                    synchronized (StationInfoMap)
                    {
                        currentStationInfo = StationInfoMap.get(newStationConnectionData.StationId);
                        if (currentStationInfo == null)
                        {
                            currentStationInfo = newStationConnectionData;
                            StationInfoMap.put(newStationConnectionData.StationId, currentStationInfo);
                        }
                        else
                        {
                            currentStationInfo.Domain = newStationConnectionData.Domain;
                            currentStationInfo.Port = newStationConnectionData.Port;
                            currentStationInfo.Path = newStationConnectionData.Path;
                            currentStationInfo.ProtocolVersion = newStationConnectionData.ProtocolVersion;
                        }
                        
                        // Start download StationInfo thread where status is NotUpdated
                        if (HasInternetConnection)
                        {
                            DownloadStationInfo(currentStationInfo, 0);
                        }
                    }                    
                }
            }
        });
    }
    
    private void DownloadStationsConnectionDataFinished(final byte stationConnectionDataStatus)
    {
        MyHandler.post(new Runnable()
        {
            public void run()
            {
                // Start download again if status is NotDownloaded
                DownloadStationsConnectionDataThread = null;
                if (!IsTerminating)
                {
                    // The thread reports the next status. NotDownloaded retries after 5000 ms, and
                    // any status but Downloaded starts downloads for stations still NotUpdated.
                    StationConnectionDataStatus = stationConnectionDataStatus;
                    if (HasInternetConnection)
                    {
                        if (StationConnectionDataStatus == MyGlobals.STATIONCONNECTIONDATASTATUS_NotDownloaded)
                        {
                            DownloadStationsConnectionData(5000);
                        }
                        
                        if (StationConnectionDataStatus != MyGlobals.STATIONCONNECTIONDATASTATUS_Downloaded)
                        {
                            // Start download StationInfo thread where status is NotUpdated 
                            synchronized (StationInfoMap)
                            {
                                Collection<StationInfo> infoCollection = StationInfoMap.values();
                                for (StationInfo currentInfo : infoCollection)
                                {
                                    if (currentInfo.StationInfoStatus == StationInfo.STATIONINFOSTATUS_NotUpdated)
                                    {
                                        DownloadStationInfo(currentInfo, 0);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }
    
    /**
     * delay is in milliseconds. The thread is recorded by id so Exit can stop it, and its result
     * comes back through DownloadStationInfoResult.
     */
    private void DownloadStationInfo(final StationInfo stationInfoConnectionData, int delay)
    {
        MyHandler.postDelayed(new Runnable()
        {
            public void run()
            {
                // NotUpdated means not yet downloaded. Setting UpdatingStationInfo before the
                // thread starts keeps later calls for the same station from starting a second
                // download.
                if (stationInfoConnectionData.StationInfoStatus == StationInfo.STATIONINFOSTATUS_NotUpdated && HasInternetConnection)
                {
                    stationInfoConnectionData.StationInfoStatus = StationInfo.STATIONINFOSTATUS_UpdatingStationInfo;
                    MediaHandlerThread_DownloadStationInfo newDownloadStationInfoThread = new MediaHandlerThread_DownloadStationInfo(stationInfoConnectionData, VersionName)
                    {
                        @Override
                        protected void OnResult(StationInfo newStationInfo, long threadId)
                        {
                            DownloadStationInfoResult(newStationInfo, threadId);
                        }
                    };
                    DownloadStationInfoThreads.put(newDownloadStationInfoThread.getId(), newDownloadStationInfoThread);
                    newDownloadStationInfoThread.start();
                }
            }
        }, delay);
    }
    
    private void DownloadStationInfoResult(final StationInfo newStationInfo, final long threadId)
    {
        MyHandler.post(new Runnable()
        {
            public void run()
            {
                StationInfo currentStationInfo;
                
                // Update result
                DownloadStationInfoThreads.remove(threadId);
                if (!IsTerminating)
                {
                    // StationInfoUpdated means the full station info has arrived, and only then is it
                    // written to the database.
                    if (newStationInfo.StationInfoStatus == StationInfo.STATIONINFOSTATUS_StationInfoUpdated)
                    {
                        StationDatabaseHandler.AddStationInfo(newStationInfo);
                    }
                    
                    StationInfo stationInfoResult = null;
                    synchronized (StationInfoMap)
                    {
                        currentStationInfo = StationInfoMap.get(newStationInfo.StationId);
                        if (currentStationInfo != null)
                        {
                            // DataError is recorded with no retry, and NotUpdated retries after
                            // 5000 ms while online. Any other status takes over the downloaded fields
                            // and logos and starts the stream update.
                            if (newStationInfo.StationInfoStatus == StationInfo.STATIONINFOSTATUS_DataError)
                            {
                                currentStationInfo.StationInfoStatus = newStationInfo.StationInfoStatus;
                            }
                            else if (newStationInfo.StationInfoStatus == StationInfo.STATIONINFOSTATUS_NotUpdated)
                            {
                                currentStationInfo.StationInfoStatus = newStationInfo.StationInfoStatus;
                                if (HasInternetConnection)
                                {
                                    DownloadStationInfo(currentStationInfo, 5000);
                                }
                            }
                            else
                            {                            
                                currentStationInfo.StationInfoStatus = newStationInfo.StationInfoStatus;
                                currentStationInfo.StationName = newStationInfo.StationName;
                                currentStationInfo.WebsiteUrl = newStationInfo.WebsiteUrl;
                                currentStationInfo.LiveStreamUrl = newStationInfo.LiveStreamUrl;
                                currentStationInfo.Language = newStationInfo.Language;
                                currentStationInfo.Description = newStationInfo.Description;
                                
                                // Drop logos that are gone or whose url has changed
                                Iterator<StationInfo.Logo> logoIterator = currentStationInfo.Logos.values().iterator();
                                while (logoIterator.hasNext())
                                {
                                    StationInfo.Logo storedLogo = logoIterator.next();
                                    if (!newStationInfo.Logos.containsKey(storedLogo.Size) || 
                                            storedLogo.Url.compareTo(newStationInfo.Logos.get(storedLogo.Size).Url) != 0)
                                    {
                                        logoIterator.remove();
                                        StorageHandler.DeleteLogo(newStationInfo.StationId, storedLogo.Size);
                                    }
                                }
                                
                                // Sizes that are new, or that were just dropped because their url
                                // changed, are taken from the downloaded info.
                                for (StationInfo.Logo newLogo : newStationInfo.Logos.values())
                                {
                                    if (!currentStationInfo.Logos.containsKey(newLogo.Size))
                                    {
                                        currentStationInfo.Logos.put(newLogo.Size, newLogo);
                                    }
                                }
                                
                                // Every logo now listed is reloaded from storage. One with no
                                // stored bitmap is fetched on a new thread, and its result comes
                                // back through DownloadStationLogoResult.
                                for (StationInfo.Logo storedLogo : currentStationInfo.Logos.values())
                                {
                                    storedLogo.LogoBitmap = StorageHandler.LoadLogo(currentStationInfo.StationId, storedLogo.Size);
                                    if (storedLogo.LogoBitmap == null)
                                    {
                                        MediaHandlerThread_DownloadStationLogo downloadStationLogoThread = new MediaHandlerThread_DownloadStationLogo(currentStationInfo.StationId, storedLogo.Size, storedLogo.Url);
                                        downloadStationLogoThread.start();
                                    }
                                }
                                
                                // Requests the stream update at once. The status just copied
                                // decides whether it starts now or is checked again every 5000 ms.
                                DownloadStationStreamUpdate(newStationInfo.StationId, 0);
                            }
                            // The activity gets an object built by the StationInfo copy
                            // constructor, not the map's own entry.
                            stationInfoResult = new StationInfo(currentStationInfo, true);                            
                        }
                    }
                    synchronized (MainActivitySyncObject)
                    {
                        if (MainActivity != null)
                        {
                            MainActivity.NewStationInfo(stationInfoResult);
                        }
                    }
                }
            }
        });
    }
    
    /**
     * delay is in milliseconds. The thread is recorded by id, and it reports through
     * DownloadStationStreamUpdateResult.
     */
    private void DownloadStationStreamUpdate(final int stationId, int delay)
    {
        MyHandler.postDelayed(new Runnable()
        {
            public void run()
            {
                synchronized (StationInfoMap)
                {
                    StationInfo currentStationInfo = StationInfoMap.get(stationId);
                    if (currentStationInfo != null)
                    {
                        // The stream update runs only from StationInfoUpdated, which is set to
                        // UpdatingStreamInfo while the update is in progress. Any other status is checked again 5000 ms later.
                        if (currentStationInfo.StationInfoStatus == StationInfo.STATIONINFOSTATUS_StationInfoUpdated && HasInternetConnection)
                        {
                            currentStationInfo.StationInfoStatus = StationInfo.STATIONINFOSTATUS_UpdatingStreamInfo;                        
                            MediaHandlerThread_DownloadStationStreamUpdate getTrackInfoListThread = new MediaHandlerThread_DownloadStationStreamUpdate(currentStationInfo, VersionName)
                            {
                                @Override
                                protected void OnFinished(int stationId, int lastChangeDate, ArrayList<UpdateStreamInfo> updateStreamInfo, ArrayList<UpdateTrackInfo> updateTrackInfo, ArrayList<UpdateDeletedInfo> updateDeleteInfo,
                                        boolean fatalError, long threadId)
                                {
                                    DownloadStationStreamUpdateResult(stationId, lastChangeDate, updateStreamInfo, updateTrackInfo, updateDeleteInfo, fatalError, threadId);
                                }
                            };
                            DownloadStationStreamUpdateThreads.put(getTrackInfoListThread.getId(), getTrackInfoListThread);
                            getTrackInfoListThread.start();
                        }
                        else
                        {
                            DownloadStationStreamUpdate(stationId, 5000);
                        }
                    }
                }
            }
        }, delay);
    }
    
    private void DownloadStationStreamUpdateResult(final int stationId, final int lastChangeDate, final ArrayList<UpdateStreamInfo> updateStreamInfo, final ArrayList<UpdateTrackInfo> updateTrackInfo, final ArrayList<UpdateDeletedInfo> updateDeleteInfo,
            final boolean fatalError, final long threadId)
    {
        MyHandler.post(new Runnable()
        {
            public void run()
            {
                DownloadStationStreamUpdateThreads.remove(threadId);
                if (!IsTerminating)
                {
                    // A null stream list means the update failed. A fatal error sets DataError;
                    // otherwise the status returns to StationInfoUpdated and the update is retried after 5000 ms.
                    if (updateStreamInfo != null)
                    {
                        // The update is written to the database first, then applied to the
                        // in-memory station below.
                        StationDatabaseHandler.AddStationStreamUpdate(stationId, lastChangeDate, updateStreamInfo, updateTrackInfo, updateDeleteInfo);
                       
                        boolean isTrackInfoUpdated = false;
                        StationInfo stationInfoResult = null;
                        synchronized (StationInfoMap)
                        {
                            StationInfo currentStationInfo = StationInfoMap.get(stationId);
                            if (currentStationInfo != null)
                            {
                                for (UpdateDeletedInfo deleteInfo : updateDeleteInfo)
                                {
                                    // A deleted stream is removed by id. A deleted track only forces
                                    // the current track list to be reloaded.
                                    if (deleteInfo.DeletedInfoType == UpdateDeletedInfo.DELETEDINFOTYPE_STREAM)
                                    {
                                        currentStationInfo.StreamInfoMap.remove(deleteInfo.DeletedId);
                                    }
                                    else if (deleteInfo.DeletedInfoType == UpdateDeletedInfo.DELETEDINFOTYPE_TRACK)
                                    {
                                        isTrackInfoUpdated = true;
                                    }
                                }
                                                    
                                for (UpdateStreamInfo streamInfo : updateStreamInfo)
                                {
                                    // A new stream id builds a StreamInfo from the update; a known
                                    // one has its fields overwritten. In both cases, a stream that
                                    // storage reports as cached is marked fully cached.
                                    StreamInfo currentStreamInfo = currentStationInfo.StreamInfoMap.get(streamInfo.StreamId);
                                    if (currentStreamInfo == null)
                                    {
                                        StreamInfo newStreamInfo = new StreamInfo(stationId);
                                        newStreamInfo.StreamId = streamInfo.StreamId;
                                        newStreamInfo.Date = streamInfo.Date;
                                        newStreamInfo.StreamLength = streamInfo.StreamLength;
                                        newStreamInfo.StreamSize = streamInfo.StreamSize;
                                        newStreamInfo.StreamDataFormat = streamInfo.StreamDataFormat;
                                        newStreamInfo.ChatAvailable = streamInfo.ChatAvailable;
                                        newStreamInfo.CrcStreamChatRowList = streamInfo.CrcStreamChatRowList;
                                        newStreamInfo.StreamName = streamInfo.StreamName;
                                        newStreamInfo.HostName = streamInfo.HostName;
                                        newStreamInfo.Info = streamInfo.Info;
                                        
                                        if (StorageHandler.IsStreamCached(stationId, streamInfo.StreamId))
                                        {
                                            newStreamInfo.StreamCached = newStreamInfo.StreamSize;
                                        }
                                        currentStationInfo.StreamInfoMap.put(streamInfo.StreamId, newStreamInfo);
                                    }
                                    else
                                    {
                                        currentStreamInfo.Date = streamInfo.Date;
                                        currentStreamInfo.StreamLength = streamInfo.StreamLength;
                                        currentStreamInfo.StreamSize = streamInfo.StreamSize;
                                        currentStreamInfo.StreamDataFormat = streamInfo.StreamDataFormat;
                                        currentStreamInfo.ChatAvailable = streamInfo.ChatAvailable;
                                        currentStreamInfo.CrcStreamChatRowList = streamInfo.CrcStreamChatRowList;
                                        currentStreamInfo.StreamName = streamInfo.StreamName;
                                        currentStreamInfo.HostName = streamInfo.HostName;
                                        currentStreamInfo.Info = streamInfo.Info;
                                        
                                        if (StorageHandler.IsStreamCached(stationId, streamInfo.StreamId))
                                        {
                                            currentStreamInfo.StreamCached = currentStreamInfo.StreamSize;
                                        }
                                    }            
                                }
                                if (updateTrackInfo.size() > 0)
                                {
                                    isTrackInfoUpdated = true;
                                }
                                
                                // LastShowDate becomes the latest Date among the remaining
                                // streams. It is only raised here, never lowered.
                                Collection<StreamInfo> infoCollection = currentStationInfo.StreamInfoMap.values();
                                for (StreamInfo currentInfo : infoCollection)
                                {
                                    if (currentStationInfo.LastShowDate < currentInfo.Date)
                                    {
                                        currentStationInfo.LastShowDate = currentInfo.Date;
                                    }
                                }
                                
                                // DownloadStationStreamUpdate starts no new update thread from
                                // this status.
                                currentStationInfo.StationInfoStatus = StationInfo.STATIONINFOSTATUS_StreamInfoUpdated;
                                stationInfoResult = new StationInfo(currentStationInfo, true);
                            }
                        }
                        synchronized (MainActivitySyncObject)
                        {
                            if (MainActivity != null)
                            {
                                MainActivity.NewStationInfo(stationInfoResult);
                            }
                        }
                        
                        // Track changes for the playing station reload its track list, which runs
                        // filtering and the track lookup again.
                        if (isTrackInfoUpdated && CurrentStreamInfo != null && stationId == CurrentStreamInfo.StationId)
                        {
                            StationDatabaseHandler.GetTrackInfoList(CurrentStreamInfo.StationId, CurrentStreamInfo.StreamId);
                        }
                    }
                    else
                    {
                        if (fatalError)
                        {
                            StationInfo stationInfoResult = null;
                            synchronized (StationInfoMap)
                            {
                                StationInfo currentStationInfo = StationInfoMap.get(stationId);
                                if (currentStationInfo != null)
                                {
                                    currentStationInfo.StationInfoStatus = StationInfo.STATIONINFOSTATUS_DataError;
                                    stationInfoResult = new StationInfo(currentStationInfo, true);
                                }
                            }
                            
                            synchronized (MainActivitySyncObject)
                            {
                                if (MainActivity != null)
                                {
                                    MainActivity.NewStationInfo(new StationInfo(stationInfoResult, true));
                                }
                            }
                        }
                        else
                        {                            
                            synchronized (StationInfoMap)
                            {
                                StationInfo currentStationInfo = StationInfoMap.get(stationId);
                                if (currentStationInfo != null)
                                {
                                    currentStationInfo.StationInfoStatus = StationInfo.STATIONINFOSTATUS_StationInfoUpdated;
                                }
                            }
                            DownloadStationStreamUpdate(stationId, 5000);
                        }
                    }
                }
            }
        });
    }
    
    /**
     * A null bitmap does nothing. The bitmap is kept and saved only if the station still lists a
     * logo of that size, and then the activity receives a fresh copy of the station.
     */
    private void DownloadStationLogoResult(final int stationId, final int size, final Bitmap logoBitmap)
    {
        MyHandler.post(new Runnable()
        {
            public void run()
            {
                if (logoBitmap != null)
                {
                    StationInfo newStationInfo = null;
                    synchronized (StationInfoMap)
                    {
                        StationInfo currentStationInfo = StationInfoMap.get(stationId);
                        if (currentStationInfo != null)
                        {
                            StationInfo.Logo currentLogo = currentStationInfo.Logos.get(size);
                            if (currentLogo != null)
                            {
                                currentLogo.LogoBitmap = logoBitmap;
                                StorageHandler.SaveLogo(stationId, size, logoBitmap);
                                newStationInfo = new StationInfo(currentStationInfo, true);
                            }
                        }
                    }
                    
                    if (newStationInfo != null)
                    {                                
                        synchronized (MainActivitySyncObject)
                        {
                            if (MainActivity != null)
                            {
                                MainActivity.NewStationInfo(newStationInfo);
                            }
                        }
                    }
                }
            }
        });
    }

    // Should run in MyHandler
    private void CancelAllDownloads()
    {
        // Each download is stopped, interrupted and joined, so this blocks until all have ended.
        // The map is then emptied, so their later OnFinished removals find nothing.
        for (MediaHandlerThread_DownloadStream download : StreamDownloadingThreads.values())
        {
            download.Stop();
            download.interrupt();
            try {download.join();} catch(Exception e){}
        }
        StreamDownloadingThreads.clear();
    }
    
    /**
     * Builds a new TreeMap under the lock, holding copies made by the StationInfo copy
     * constructor. The activity therefore gets objects separate from the map's entries, keyed the
     * same way.
     */
    private TreeMap<Integer, StationInfo> GetCopyOfStationInfoMap()
    {
        TreeMap<Integer, StationInfo> newStationInfoMap = new TreeMap<Integer, StationInfo>();
        synchronized (StationInfoMap)
        {
            Collection<StationInfo> infoCollection = StationInfoMap.values();
            for (StationInfo currentInfo : infoCollection)
            {
                newStationInfoMap.put(currentInfo.StationId, new StationInfo(currentInfo, true));
            }
        }
        return newStationInfoMap;
    }
    
    /**
     * Returns the last track whose TimeOffset is at most offset, with its index and last second.
     * With tracks at 0, 120 and 300, offset 200 passes tracks 0 and 1, stops at 300 > 200, and
     * returns track 1 ending at 299. An offset before the first track, such as 10 with the first
     * at 30, gets the first track, because nothing is returned while lastTrack is null.
     */
    private TrackAtOffsetInfo FindTrackAt(int offset)
    {
        if (FilteredTrackInfoArray != null && !FilteredTrackInfoArray.isEmpty())
        {
            int trackNr = 0;
            TrackInfo lastTrack = null;
            
            for (TrackInfo currentTrack : FilteredTrackInfoArray)
            {
                if (currentTrack.TimeOffset > offset)
                        
                {
                    if (lastTrack != null)
                    {
                        TrackAtOffsetInfo newInfo = new TrackAtOffsetInfo();
                        newInfo.CurrentTrackInfo = lastTrack;
                        newInfo.TrackNr = trackNr - 1;
                        newInfo.CurrentTrackEndSecond = currentTrack.TimeOffset - 1;
                        return newInfo;
                    }
                }
                lastTrack = currentTrack;
                ++trackNr;
            }
            
            // Reached only when no track starts after offset, so the last track runs to the end of
            // the stream; offset 500 in the example above gives track 2 ending at StreamLength. An
            // empty list, like a null one, yields null.
            TrackAtOffsetInfo newInfo = new TrackAtOffsetInfo();
            newInfo.CurrentTrackInfo = lastTrack;
            newInfo.TrackNr = trackNr - 1;
            if (CurrentStreamInfo != null)
            {
                newInfo.CurrentTrackEndSecond = CurrentStreamInfo.StreamLength;
            }
            else
            {
                newInfo.CurrentTrackEndSecond = Integer.MAX_VALUE;
            }
            return newInfo;
        }
        else
        {
            return null;
        }
    }
        
    private ArrayList<TrackInfo> FilterTrackInfoArray(ArrayList<TrackInfo> newTrackInfoArray)
    {
        if (newTrackInfoArray != null)
        {
            if (ShowNarration)
            {
                return newTrackInfoArray;
            }
            else
            {
                ArrayList<TrackInfo> currentTrackInfoArray = new ArrayList<TrackInfo>();
                for (TrackInfo currentTrackInfo : newTrackInfoArray)
                {
                    // Narration tracks are left out unless ShowNarration is set; when it is
                    // set, the caller gets the same list object back. A null list stays null.
                    if (currentTrackInfo.TrackType != TrackInfo.TRACKTYPE_NARRATION)
                    {
                        currentTrackInfoArray.add(currentTrackInfo);
                    }
                }
                return currentTrackInfoArray;
            }
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Returns the station's 512x512 logo, or null when there is none.
     */
    private Bitmap GetTrackArt(StationInfo stationInfo, StreamInfo streamInfo, TrackInfo trackInfo, int playPosSecond)
    {
        Bitmap bitmap = null;
        if (stationInfo != null)
        {
            StationInfo.Logo currentLogo = stationInfo.Logos.get(StationInfo.Logo.LOGO_512x512);
            if (currentLogo != null)
            {
                bitmap = currentLogo.LogoBitmap;
            }
        }
        return bitmap;
    }
    
    /**
     * Rebuilds the whole notice from CurrentStreamInfoString, CurrentTrackInfoString and
     * PlayStatus, and posts it with id 1, replacing the one from startForeground. It is called
     * from Start and on MyHandler's thread.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void UpdateNotice()
    {
        // The PendingIntent to launch our activity if the user selects this notification
        Intent notificationIntent = new Intent(ServiceContext, MyMainActivity.class);
        // Tapping the notice opens MyMainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(ServiceContext, 0, notificationIntent, 0);
        Notification.Builder test = new Notification.Builder(ServiceContext);
        
        test.setContentTitle(CurrentStreamInfoString);
        // Play and Pause add "Playing" or "Paused" to the track text, and Stop shows the track
        // text alone. Any other value leaves the content text unset.
        if (PlayStatus == MyGlobals.PLAYSTATUS_Play)
        {
            test.setContentText("Playing: " + CurrentTrackInfoString);
        }
        else if (PlayStatus == MyGlobals.PLAYSTATUS_Pause)
        {
            test.setContentText("Paused (" + CurrentTrackInfoString + ")");
        }
        else if (PlayStatus == MyGlobals.PLAYSTATUS_Stop)
        {
            test.setContentText(CurrentTrackInfoString);
        }
        
        test.setSmallIcon(R.drawable.icon);
        test.setContentIntent(contentIntent);
        test.setOngoing(true);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            MyNotification = test.build();
        }
        else
        {
            MyNotification = test.getNotification();
        }
        if (CurrentNotificationManager == null)
        {
            CurrentNotificationManager = (NotificationManager) ServiceContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        CurrentNotificationManager.notify(1, MyNotification);
    }
    
    /**
     * The logo is copied with copy(config, false), so the audio thread gets an immutable bitmap of
     * its own. trackLength is -1 when there is no track list, and artist and title are null when
     * there is no current track. Expects a non-null station and stream.
     */
    private void UpdateAvrcpInfo(StationInfo currentStationInfo, StreamInfo currentStreamInfo, TrackInfo currentTrackInfo, int trackLength)
    {
        Bitmap bitmap = null;
        StationInfo.Logo logo = currentStationInfo.Logos.get(StationInfo.Logo.LOGO_512x512);
        if (logo != null && logo.LogoBitmap != null)
        {
            bitmap = logo.LogoBitmap.copy(logo.LogoBitmap.getConfig(), false);
        }
        
        if (currentTrackInfo != null)
        {
            AudioThread.SetTrackInfo(bitmap, currentStreamInfo.StreamName, currentStreamInfo.HostName, currentTrackInfo.ArtistName, currentTrackInfo.TrackName, trackLength);
        }
        else
        {
            AudioThread.SetTrackInfo(bitmap, currentStreamInfo.StreamName, currentStreamInfo.HostName, null, null, trackLength);
        }
    }


    /**
     * A network that is still connecting counts as online. Only the value taken at Start comes
     * from here; later changes arrive through the connectivity broadcast.
     */
    private boolean IsOnline()
    {
        ConnectivityManager cm =
            (ConnectivityManager) ServiceContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting())
        {
            return true;
        }
        return false;
    }
    
    /**
     * Fetches one logo url on a thread of its own and decodes it. It is not kept in any of the
     * thread maps.
     */
    public class MediaHandlerThread_DownloadStationLogo extends Thread
    {
        int StationId;
        int Size;
        String Url;
        
        public MediaHandlerThread_DownloadStationLogo(int stationId, int size, String url)
        {
            StationId = stationId;
            Size = size;
            Url = url;           
        }
        
        @Override
        public void run()
        {
            InputStream inputStream = null;
            try
            {
                // Reads into a 1 MiB buffer until the end of the stream. Once the buffer is full,
                // the requested length is 0, read returns 0 and the loop stops, so at most
                // 1,048,576 bytes are decoded.
                byte[] buffer = new byte[1048576];
                int pos = 0;
                URL url = new URL(Url);
                inputStream = url.openStream();
                DataInputStream dataInputStream = new DataInputStream(inputStream);
                while (true)
                {
                    int readAmount = dataInputStream.read(buffer, pos, buffer.length - pos);
                    if (readAmount <= 0)
                    {
                        break;
                    }
                    pos += readAmount;
                }
                
                Bitmap newLogoBitmap = BitmapFactory.decodeByteArray(buffer, 0, pos);
                // A bitmap that fails to decode, or any exception, sends nothing but the final
                // null call, which DownloadStationLogoResult ignores.
                if (newLogoBitmap != null)
                {
                    DownloadStationLogoResult(StationId, Size, newLogoBitmap);
                }
            }
            catch (Exception e)
            {
            }
            finally
            {
                try
                {
                    if (inputStream != null)
                    {
                        inputStream.close();
                    }
                }
                catch (Exception e)
                {
                }
            }
            DownloadStationLogoResult(StationId, Size, null);
        }
    }
        
}
