/*
 * Everything here runs on the UI thread, either directly or through runOnUiThread, so
 * StationInfoMap, PendingStreamPos and the Current* fields are read and written without locks. A
 * show to open comes from a view link or from the last saved position and is parked in
 * PendingStreamPos. PlayPendingStreamPos is retried when the handler connects, when a new intent
 * arrives and when station info arrives, because both the handler and the station must be present
 * before it can act. Settings are read from this activity's preferences before any view is built,
 * edited in MySettingsActivity, saved on return and passed to the handler both on connect and on
 * return.
 */
package net.alletor.reLiveV1;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The launcher activity. It starts and binds ReLiveService and shows the station grid with the
 * now-playing panel above it. MyMediaHandler calls the public methods below from its own threads,
 * so each of them hands its work to the UI thread.
 */
public class MyMainActivity extends Activity
{
    /**
     * Item ids given to menu.add and matched in onOptionsItemSelected, so they must stay distinct;
     * tests also click MENU_DOWNLOADS by id.
     */
    static final int MENU_SEARCH = 1;
    static final int MENU_SHARE = 2;
    static final int MENU_DOWNLOADS = 3;
    static final int MENU_SETTINGS = 4;
    static final int MENU_EXIT = 5;
    /**
     * Request code that onActivityResult checks to recognise the result of the settings screen.
     */
    static final int REQUEST_SETTINGS = 1;

    /**
     * Null until onServiceConnected and again after a disconnect or DetachFromService, so every
     * call through it is null-checked.
     */
    MyMediaHandler MediaHandler = null;
    /**
     * Records whether bindService succeeded, so DetachFromService unbinds only once; unbinding a
     * connection that is not bound throws IllegalArgumentException.
     */
    boolean IsBound = false;

    /**
     * The root view; popups are anchored on it at the centre of the screen.
     */
    MySlideUpPanel SlideUpPanel = null;
    MyStationsView StationsView = null;
    MyCurrentlyPlayingView CurrentlyPlayingView = null;
    MySearchWidgetView SearchWidgetView = null;
    /**
     * These popup fields are kept so a second open can close the old one and the handler callbacks
     * can update whichever one is showing.
     */
    MySelectStreamPopup SelectStreamPopup = null;
    MyDownloadedStreamsPopup DownloadedStreamsPopup = null;
    MySearchResultPopup SearchResultPopup = null;

    /**
     * Station id to station info, replaced whole by AllStationsInfo and patched by NewStationInfo;
     * the TreeMap keeps ids ascending, which also orders the downloaded-shows list by station.
     */
    TreeMap<Integer, StationInfo> StationInfoMap = new TreeMap<Integer, StationInfo>();
    MySettingsValues SettingsValues = new MySettingsValues();
    /**
     * A link or a resume position waiting until its station and show are known.
     */
    StreamPosData PendingStreamPos = null;

    /**
     * Set from the handler's reports; a station id of 0 means nothing has been reported yet, and
     * onPause and Share both test for it.
     */
    int CurrentStationId = 0;
    int CurrentStreamId = 0;
    int CurrentTrackStartPos = 0;
    /**
     * -1 until the first SetCurrentPlayPos, so onPause saves nothing and Share clamps it to 0.
     */
    int CurrentPlayPos = -1;

    private ServiceConnection MediaHandlerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The order is fixed: take the handler, give it the two settings it uses, register for
            // callbacks, then try the pending position, which may still wait because the station
            // list is usually not known yet.
            MediaHandler = ((MyMediaHandlerBinder) binder).GetMediaHandler();
            MediaHandler.SetShowNarration(SettingsValues.ShowNarration);
            MediaHandler.SetStreamBufferSize(SettingsValues.StreamBufferSize);
            MediaHandler.SetConnectedActivity(MyMainActivity.this);
            PlayPendingStreamPos();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Runs only when the service is lost unexpectedly; IsBound stays true so
            // DetachFromService still unbinds.
            MediaHandler = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before the resume check below, which reads ResumePlayFromLastPos.
        LoadSettings();

        // Each anonymous view subclass turns a view event into a call on this activity or on the
        // handler.
        StationsView = new MyStationsView(this)
        {
            @Override
            public void OnStationSelect(int stationId)
            {
                OpenSelectStreamPopup(stationId);
            }
        };

        CurrentlyPlayingView = new MyCurrentlyPlayingView(this)
        {
            @Override
            protected void OnPlayPrevTrack()
            {
                // Taps that arrive before the service connects are dropped.
                if (MediaHandler != null) MediaHandler.PlayPrevTrack();
            }

            @Override
            protected void OnPlayNextTrack()
            {
                if (MediaHandler != null) MediaHandler.PlayNextTrack();
            }

            @Override
            protected void OnTogglePauseResume()
            {
                if (MediaHandler != null) MediaHandler.TogglePauseResume();
            }

            @Override
            protected void OnStartPlayStream(int stationId, int streamId, int playPos)
            {
                if (MediaHandler != null) MediaHandler.StartPlayStream(stationId, streamId, playPos);
            }

            @Override
            protected void OnToggleSlide()
            {
                SlideUpPanel.ToggleSlideView();
            }
        };

        // The station grid is the panel's fixed child and the now-playing view is the part that
        // slides.
        SlideUpPanel = new MySlideUpPanel(this);
        SlideUpPanel.addView(StationsView);
        SlideUpPanel.AddSlideView(CurrentlyPlayingView);
        setContentView(SlideUpPanel);

        // Only on a fresh start; after recreation the panel restores its own state and the last
        // position is not queued again.
        if (savedInstanceState == null)
        {
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            // A stored station id of 0, the default, means no position was saved. The resumed show
            // is queued rather than started because the station list has not arrived yet.
            if (SettingsValues.ResumePlayFromLastPos && preferences.getInt("LastStationId", 0) > 0)
            {
                PendingStreamPos = new StreamPosData(preferences.getInt("LastStationId", 0), preferences.getInt("LastStreamId", 0),
                        preferences.getInt("LastPlayPos", 0), false, true);
            }
        }
        // A parsable link replaces the queued resume position, so an opened link takes precedence.
        ReadLink(getIntent());

        // The service is started before it is bound, so it keeps running after this activity
        // unbinds on destroy; only Exit stops it.
        Intent serviceIntent = new Intent(this, ReLiveService.class);
        startService(serviceIntent);
        IsBound = bindService(serviceIntent, MediaHandlerConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer link instead of the one the activity was
        // launched with.
        setIntent(intent);
        ReadLink(intent);
        // Unlike onCreate, the handler and stations may already be present here, so the link is
        // tried at once.
        PlayPendingStreamPos();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the panel's state is saved; everything else is rebuilt from handler callbacks.
        SlideUpPanel.SaveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        SlideUpPanel.RestoreState(savedInstanceState);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The position is saved only after a station and a position have been reported, under the
        // keys that onCreate reads.
        if (CurrentStationId > 0 && CurrentPlayPos >= 0)
        {
            getPreferences(Context.MODE_PRIVATE).edit().putInt("LastStationId", CurrentStationId).putInt("LastStreamId", CurrentStreamId)
                    .putInt("LastPlayPos", CurrentPlayPos).apply();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Detaching before super.onDestroy stops the handler from calling back into a dying
        // activity.
        DetachFromService();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // A new widget is built each time the menu is created; the search callbacks go to
        // whichever widget is current.
        SearchWidgetView = new MySearchWidgetView(this)
        {
            @Override
            public void OnGetSuggestion(String query, int searchCounter)
            {
                if (MediaHandler != null) MediaHandler.GetSearchSuggestions(query, searchCounter);
            }

            @Override
            public void OnSuggestionWithLink(int stationId, int streamId, int timeOffset)
            {
                if (MediaHandler != null) MediaHandler.StartPlayStream(stationId, streamId, timeOffset);
            }

            @Override
            public void OnSearch(String queryText, int type, int searchCounter)
            {
                OpenSearchResultPopup(queryText, type, searchCounter);
            }
        };
        SearchWidgetView.setQueryHint(getString(R.string.search_hint));

        MenuItem searchItem = menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.search_hint);
        searchItem.setIcon(R.drawable.ic_action_search);
        searchItem.setActionView(SearchWidgetView);
        // COLLAPSE_ACTION_VIEW keeps the item as an icon until it is tapped, and then it expands
        // into the search widget.
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, "Share").setIcon(R.drawable.ic_social_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, MENU_DOWNLOADS, Menu.NONE, "Downloaded shows").setIcon(R.drawable.av_download).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        SubMenu moreMenu = menu.addSubMenu("More");
        moreMenu.getItem().setIcon(R.drawable.ic_action_overflow).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        moreMenu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, "Settings").setIcon(R.drawable.ic_settings);
        moreMenu.add(Menu.NONE, MENU_EXIT, Menu.NONE, "Exit").setIcon(R.drawable.ic_lock_power_off);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case MENU_SHARE:
                // Share does nothing until a station has played. The position is clamped because
                // CurrentPlayPos is -1 before the first report.
                if (CurrentStationId > 0)
                {
                    new MySharePopup(this, CurrentStationId, CurrentStreamId, CurrentTrackStartPos, Math.max(CurrentPlayPos, 0))
                            .showAtLocation(SlideUpPanel, Gravity.CENTER, 0, 0);
                }
                return true;
            case MENU_DOWNLOADS:
                OpenDownloadedStreamsPopup();
                return true;
            case MENU_SETTINGS:
                Intent settingsIntent = new Intent(this, MySettingsActivity.class);
                // The settings go over as a Serializable extra and come back the same way in
                // onActivityResult.
                settingsIntent.putExtra("SettingsValues", SettingsValues);
                startActivityForResult(settingsIntent, REQUEST_SETTINGS);
                return true;
            case MENU_EXIT:
                // The order matters: pause, unbind, then stop. A service that is still bound with
                // BIND_AUTO_CREATE would outlive stopService.
                if (MediaHandler != null)
                {
                    MediaHandler.Pause();
                }
                DetachFromService();
                stopService(new Intent(this, ReLiveService.class));
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the handler's back-reference before unbinding. Both steps check their own state, so a
     * second call, such as onDestroy after Exit, does nothing.
     */
    private void DetachFromService()
    {
        if (MediaHandler != null)
        {
            MediaHandler.SetConnectedActivity(null);
            MediaHandler = null;
        }
        if (IsBound)
        {
            unbindService(MediaHandlerConnection);
            IsBound = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen, or a result without data, leaves the current settings as they were.
        if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_OK && data != null)
        {
            MySettingsValues newSettingsValues = (MySettingsValues) data.getSerializableExtra("SettingsValues");
            if (newSettingsValues != null)
            {
                // The new values are replaced, saved and then passed to the handler; the colour
                // and show-order settings take effect the next time a popup opens.
                SettingsValues = newSettingsValues;
                SaveSettings();
                if (MediaHandler != null)
                {
                    MediaHandler.SetShowNarration(SettingsValues.ShowNarration);
                    MediaHandler.SetStreamBufferSize(SettingsValues.StreamBufferSize);
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // Popups
    // ---------------------------------------------------------------------

    void OpenSelectStreamPopup(int stationId)
    {
        // A tile tapped before its station info has arrived is ignored.
        StationInfo stationInfo = StationInfoMap.get(stationId);
        if (stationInfo == null)
        {
            return;
        }
        // The old popup is removed without a fade so two popups never overlap.
        if (SelectStreamPopup != null)
        {
            SelectStreamPopup.DismissWithoutFade();
        }
        SelectStreamPopup = new MySelectStreamPopup(this, stationInfo, SettingsValues.ShowCachedShowsAtTop)
        {
            @Override
            protected void OnStreamSelected(int stationId, int streamId)
            {
                if (MediaHandler != null) MediaHandler.StartPlayStream(stationId, streamId, 0);
                // Only a selection closes the popup; download, delete and cancel leave it open so
                // progress updates stay visible.
                dismiss();
            }

            @Override
            protected void OnDownloadStream(int stationId, int streamId)
            {
                if (MediaHandler != null) MediaHandler.DownloadStream(stationId, streamId);
            }

            @Override
            protected void OnDeleteDownloadedStream(int stationId, int streamId)
            {
                if (MediaHandler != null) MediaHandler.DeleteDownloadedStream(stationId, streamId);
            }

            @Override
            protected void OnCancelDownloadStream(int stationId, int streamId)
            {
                if (MediaHandler != null) MediaHandler.CancelDownloadStream(stationId, streamId);
            }
        };
        // The colours are stored as ints and narrowed to byte for the list content.
        SelectStreamPopup.Content.OnlineShowColor = (byte) SettingsValues.OnlineShowColor;
        SelectStreamPopup.Content.UnavailableShowColor = (byte) SettingsValues.UnavailableShowColor;
        SelectStreamPopup.Content.DownloadedShowColor = (byte) SettingsValues.DownloadedShowColor;
        SelectStreamPopup.showAtLocation(SlideUpPanel, Gravity.CENTER, 0, 0);
    }

    void OpenDownloadedStreamsPopup()
    {
        // Every show with any cached bytes is listed, so a partial download, say 500 of 1000
        // bytes, appears too. The map holds the same StreamInfo objects as StationInfoMap, so
        // later progress updates reach them.
        TreeMap<Integer, TreeMap<Integer, StreamInfo>> downloadedStreamsMap = new TreeMap<Integer, TreeMap<Integer, StreamInfo>>();
        for (StationInfo stationInfo : StationInfoMap.values())
        {
            for (StreamInfo streamInfo : stationInfo.StreamInfoMap.values())
            {
                if (streamInfo.StreamCached > 0)
                {
                    if (!downloadedStreamsMap.containsKey(stationInfo.StationId))
                    {
                        downloadedStreamsMap.put(stationInfo.StationId, new TreeMap<Integer, StreamInfo>());
                    }
                    downloadedStreamsMap.get(stationInfo.StationId).put(streamInfo.StreamId, streamInfo);
                }
            }
        }
        DownloadedStreamsPopup = new MyDownloadedStreamsPopup(this, downloadedStreamsMap)
        {
            @Override
            protected void OnStreamSelected(int stationId, int streamId)
            {
                if (MediaHandler != null) MediaHandler.StartPlayStream(stationId, streamId, 0);
                dismiss();
            }

            @Override
            protected void OnDeleteDownloadedStream(int stationId, int streamId)
            {
                if (MediaHandler != null) MediaHandler.DeleteDownloadedStream(stationId, streamId);
            }

            @Override
            protected void OnCancelDownloadStream(int stationId, int streamId)
            {
                if (MediaHandler != null) MediaHandler.CancelDownloadStream(stationId, streamId);
            }
        };
        DownloadedStreamsPopup.showAtLocation(SlideUpPanel, Gravity.CENTER, 0, 0);
    }

    void OpenSearchResultPopup(String queryText, int type, int searchCounter)
    {
        // The previous result popup is dismissed so only one search shows at a time.
        if (SearchResultPopup != null)
        {
            SearchResultPopup.dismiss();
        }
        SearchResultPopup = new MySearchResultPopup(this, searchCounter)
        {
            @Override
            protected void OnTrackSelected(int stationId, int streamId, int timeOffset)
            {
                if (MediaHandler != null) MediaHandler.StartPlayStream(stationId, streamId, timeOffset);
                dismiss();
            }
        };
        // The popup is shown before the search runs, so it is already there when SearchResult
        // arrives with the same counter.
        SearchResultPopup.showAtLocation(SlideUpPanel, Gravity.CENTER, 0, 0);
        if (MediaHandler != null) MediaHandler.PerformSearch(queryText, type, searchCounter);
    }

    // ---------------------------------------------------------------------
    // Links, settings
    // ---------------------------------------------------------------------

    private void ReadLink(Intent intent)
    {
        // A missing intent, a missing URI or a link that does not parse leaves any queued position
        // as it is.
        Uri data = intent != null ? intent.getData() : null;
        if (data != null)
        {
            StreamPosData streamPos = MyGlobals.ParseLink(data.toString());
            if (streamPos != null)
            {
                PendingStreamPos = streamPos;
            }
        }
    }

    /**
     * Runs on the UI thread. A station link opens that station's show list; any other position
     * plays once its station and show are known.
     */
    void PlayPendingStreamPos()
    {
        // The position stays queued when either piece is missing, so a later call can retry.
        if (PendingStreamPos == null || MediaHandler == null)
        {
            return;
        }
        StationInfo stationInfo = StationInfoMap.get(PendingStreamPos.StationId);
        if (stationInfo == null)
        {
            return;
        }
        // A show id of 0 means the link named only a station, so its show list opens instead of
        // playing.
        if (PendingStreamPos.StreamId == 0)
        {
            PendingStreamPos = null;
            OpenSelectStreamPopup(stationInfo.StationId);
        }
        else if (stationInfo.StreamInfoMap.containsKey(PendingStreamPos.StreamId))
        {
            // The position is cleared before playback starts so it plays only once. When the show
            // id is not yet in the station's map, nothing happens here and NewStationInfo retries
            // later.
            StreamPosData streamPos = PendingStreamPos;
            PendingStreamPos = null;
            MediaHandler.StartPlayStream(streamPos.StationId, streamPos.StreamId, streamPos.Offset, streamPos.ForceRefresh, streamPos.StartPaused);
        }
    }

    private void LoadSettings()
    {
        // Uses the same keys as SaveSettings, with the defaults applied when nothing has been
        // saved yet.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        SettingsValues.ShowNarration = preferences.getBoolean("ShowNarration", false);
        SettingsValues.ShowCachedShowsAtTop = preferences.getBoolean("ShowCachedShowsAtTop", false);
        SettingsValues.ResumePlayFromLastPos = preferences.getBoolean("ResumePlayFromLastPos", false);
        SettingsValues.OnlineShowColor = preferences.getInt("OnlineShowColor", MyGlobals.COLOR_Green);
        SettingsValues.UnavailableShowColor = preferences.getInt("UnavailableShowColor", MyGlobals.COLOR_Red);
        SettingsValues.DownloadedShowColor = preferences.getInt("DownloadedShowColor", MyGlobals.COLOR_Blue);
        SettingsValues.StreamBufferSize = preferences.getInt("StreamBufferSize", MyGlobals.STREAMBUFFERSIZE_128_64);
    }

    private void SaveSettings()
    {
        getPreferences(Context.MODE_PRIVATE).edit()
                .putBoolean("ShowNarration", SettingsValues.ShowNarration)
                .putBoolean("ShowCachedShowsAtTop", SettingsValues.ShowCachedShowsAtTop)
                .putBoolean("ResumePlayFromLastPos", SettingsValues.ResumePlayFromLastPos)
                .putInt("OnlineShowColor", SettingsValues.OnlineShowColor)
                .putInt("UnavailableShowColor", SettingsValues.UnavailableShowColor)
                .putInt("DownloadedShowColor", SettingsValues.DownloadedShowColor)
                .putInt("StreamBufferSize", SettingsValues.StreamBufferSize)
                .apply();
    }

    // ---------------------------------------------------------------------
    // Called by MyMediaHandler from its threads
    // ---------------------------------------------------------------------

    public void AllStationsInfo(final TreeMap<Integer, StationInfo> stationInfoMap)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The handler's map is adopted as it is, not copied, and then the queued position
                // is retried against it.
                StationInfoMap = stationInfoMap;
                StationsView.UpdateStationList(StationInfoMap);
                PlayPendingStreamPos();
            }
        });
    }

    public void NewStationInfo(final StationInfo stationInfo)
    {
        // A null is rejected before anything is posted to the UI thread.
        if (stationInfo == null)
        {
            return;
        }
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                StationInfoMap.put(stationInfo.StationId, stationInfo);
                StationsView.UpdateStationList(StationInfoMap);
                // The open popup is refreshed only when it shows this same station.
                if (SelectStreamPopup != null && SelectStreamPopup.isShowing() && SelectStreamPopup.GetStationId() == stationInfo.StationId)
                {
                    SelectStreamPopup.UpdateStationInfo(stationInfo, SettingsValues.ShowCachedShowsAtTop);
                }
                PlayPendingStreamPos();
            }
        });
    }

    public void SetTrackInfoArray(final int stationId, final int streamId, final int streamLength, final ArrayList<TrackInfo> trackInfoArray)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                CurrentlyPlayingView.SetTrackInfoArray(stationId, streamId, streamLength, trackInfoArray);
            }
        });
    }

    public void SetCurrentTrackInfo(final int stationId, final int streamId, final int trackNr, final String stationName, final String streamName, final String trackName,
            final String artistName, final int trackStartPos, final int trackLength, final Bitmap trackArt)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // These ids feed Share and the last-position save in onPause.
                CurrentStationId = stationId;
                CurrentStreamId = streamId;
                CurrentTrackStartPos = trackStartPos;
                CurrentlyPlayingView.SetCurrentlyPlaying(stationId, streamId, trackNr, stationName, streamName, trackName, artistName, trackStartPos, trackLength, trackArt);
                // Each new track reveals the now-playing panel and asks for a new layout for its
                // changed content.
                SlideUpPanel.ShowSlideView();
                SlideUpPanel.requestLayout();
            }
        });
    }

    public void SetCurrentPlayPos(final int playPos)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // This is the value that onPause saves and that Share sends.
                CurrentPlayPos = playPos;
                CurrentlyPlayingView.SetCurrentPlayPos(playPos);
            }
        });
    }

    public void SetPlayStatus(final byte playStatus)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                CurrentlyPlayingView.SetPlayStatus(playStatus);
            }
        });
    }

    public void SetMediaBufferStatus(final float bufferLevel)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                CurrentlyPlayingView.SetCurrentMediaBufferStatus(bufferLevel);
            }
        });
    }

    public void SetMediaDownloadStatus(final boolean requestingAudioData)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                CurrentlyPlayingView.SetCurrentMediaDownloadStatus(requestingAudioData);
            }
        });
    }

    public void SetCacheDirSize(final long cacheDirSize)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Only stored here; the settings screen sees it the next time SettingsValues is
                // passed to it.
                SettingsValues.CacheDirSize = cacheDirSize;
            }
        });
    }

    public void DownloadProgressUpdated(final int stationId, final int streamId, final long progress)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Updates for a station or show that is not known yet are dropped.
                StationInfo stationInfo = StationInfoMap.get(stationId);
                StreamInfo streamInfo = stationInfo != null ? stationInfo.StreamInfoMap.get(streamId) : null;
                if (streamInfo == null)
                {
                    return;
                }
                // The shared StreamInfo is changed in place. The status is Downloading only when 0
                // < progress < size; with a size of 1000, 0 and 1000 count as not downloading and
                // 500 counts as downloading.
                streamInfo.StreamCached = progress;
                streamInfo.StreamDownloadingStatus = (progress > 0 && progress < streamInfo.StreamSize) ? StreamInfo.STREAMDOWNLOADINGSTATUS_Downloading
                        : StreamInfo.STREAMDOWNLOADINGSTATUS_NotDownloading;
                if (SelectStreamPopup != null && SelectStreamPopup.isShowing())
                {
                    SelectStreamPopup.DownloadProgressUpdated(stationId, streamId, streamInfo);
                }
                if (DownloadedStreamsPopup != null && DownloadedStreamsPopup.isShowing())
                {
                    DownloadedStreamsPopup.DownloadProgressUpdated(stationId, streamId, streamInfo);
                }
            }
        });
    }

    public void SearchResult(final ArrayList<MyStationDatabaseHandler.SuggestionResult> resultArray, final int searchCounter)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Results that arrive after no search popup exists are discarded.
                if (SearchResultPopup != null)
                {
                    SearchResultPopup.SetSearchResult(resultArray, searchCounter);
                }
            }
        });
    }

    public void SearchSuggestionsResult(final ArrayList<MyStationDatabaseHandler.SuggestionResult> searchResult, final int searchCounter)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Suggestions that arrive before the menu is built are discarded.
                if (SearchWidgetView != null)
                {
                    SearchWidgetView.SetSuggestion(searchResult, searchCounter);
                }
            }
        });
    }
}
