/*
 * Shows a dimmed overlay with a header and a list of downloaded or downloading streams, newest
 * first. What happens on selection, deletion and cancelling is left to a subclass through three
 * abstract callbacks. The constructor builds the header and the ListView, wraps a shared
 * StreamInfo list in the inner adapter, fills that list through UpdateStreamList and fades the
 * group in. Afterwards, UpdateStreamList rebuilds the whole list, while DownloadProgressUpdated
 * patches, removes or prepends single entries; both change the one list the adapter reads and then
 * notify it. Each row is a hand-drawn view that splits taps between the stream area and a square
 * cache button on its right.
 */
package net.alletor.reLiveV1;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeMap;

abstract class MyDownloadedStreamsViewGroup extends ViewGroup {

  // Per color: pressed/progress, normal, side marker
  static final int[][] Colors = {
      {0xFF008040, 0xFF006030, 0xFF00C000},
      {0xFFA0A000, 0xFF909000, 0xFFFFFF00},
      {0xFF900000, 0xFF600000, 0xFFC00000},
      {0xFF005090, 0xFF002070, 0xFF0040B0}};
  
  ListView StreamListView = null;
  final float Scale;
  int Padding;
  TextView HeaderText = null;
  Rect StreamListViewRect;
  Paint StreamListViewRectPaint;
  MyStreamListAdapter StreamListAdapter = null;
  /**
   * The adapter holds this same list by reference, so it has to be changed in place; assigning a
   * new list here would leave the adapter showing the old one.
   */
  ArrayList<StreamInfo> StreamInfoArray;

  byte OnlineShowColor;
  byte UnavailableShowColor;
  byte DownloadedShowColor;
      
  public MyDownloadedStreamsViewGroup(Context context, TreeMap<Integer, TreeMap<Integer, StreamInfo>> downloadedStreamInfoMap) {
    super(context);
    
    // Init...
    StreamListView = null;
    // Pixels per dp, e.g. at density 2.0 Padding becomes 8 px.
    Scale = getResources().getDisplayMetrics().density;
    Padding = (int)(4 * Scale);
    HeaderText = null;
    StreamListViewRect = new Rect();
    StreamListViewRectPaint = new Paint();
    StreamListAdapter = null;
    StreamInfoArray = new ArrayList<StreamInfo>();

    OnlineShowColor = MyGlobals.COLOR_Green;
    UnavailableShowColor = MyGlobals.COLOR_Red;
    DownloadedShowColor = MyGlobals.COLOR_Blue;
    

    
    // A ViewGroup skips onDraw by default; without this the dimmed background and the black frame
    // painted in onDraw would not appear.
    setWillNotDraw(false);
    
    StreamListViewRectPaint.setColor(0xFF000000);
    
    // Setup Header Text...
    HeaderText = new TextView(context);        
    HeaderText.setText("Select downloaded show");
    HeaderText.setTextColor(0xFFFFFFFF);
    HeaderText.setBackgroundColor(0xFF000000);
    HeaderText.setGravity(Gravity.CENTER_HORIZONTAL);
    addView(HeaderText);
    
    // Setup List View...
    StreamListView = new ListView(context);
    StreamListView.setId(android.R.id.list);
    StreamListView.setCacheColorHint(0xFF000000);
    StreamListView.setDivider(new ColorDrawable(0xFF000000));
    // The divider is a quarter of Padding but never 0, e.g. Padding 8 gives 2 px and Padding 3
    // gives 1 px.
    StreamListView.setDividerHeight(Math.max(Padding / 4, 1));
    addView(StreamListView);
    
    // The adapter has to exist before UpdateStreamList runs, because that method calls
    // notifyDataSetChanged on it.
    StreamListAdapter = new MyStreamListAdapter(StreamInfoArray);
    StreamListView.setAdapter(StreamListAdapter);
    
    UpdateStreamList(downloadedStreamInfoMap);
    
    // Animate Startup...
    ObjectAnimator anim = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f).setDuration(200);
    anim.addListener(new Animator.AnimatorListener() {
      public void onAnimationStart(Animator animation) { }
      public void onAnimationRepeat(Animator animation) { }
      public void onAnimationEnd(Animator animation) { MyDownloadedStreamsViewGroup.this.setAlpha(1f); }
      public void onAnimationCancel(Animator animation) { }
      });
    anim.start();
  }
  
  /**
   * Looks for the entry with the same station and stream id. If the new cached size is 0 the entry
   * is removed; otherwise its cached size and download status are copied from currentStream. A
   * pair not yet in the list is inserted at the top. Every path notifies the adapter once.
   */
  public void DownloadProgressUpdated(int stationId, int streamId, StreamInfo currentStream) {
    int currentPos = 0;
    for (StreamInfo currentStreamInfo : StreamInfoArray) {
      if (currentStreamInfo.StationId == stationId && currentStreamInfo.StreamId == streamId) {
        if (currentStream.StreamCached == 0) StreamInfoArray.remove(currentPos);
        else {
          currentStreamInfo.StreamCached = currentStream.StreamCached;
          currentStreamInfo.StreamDownloadingStatus = currentStream.StreamDownloadingStatus;
        }
        
        StreamListAdapter.notifyDataSetChanged();
        
        // Returning right after the change stops the for-each loop from going on over the list it
        // just modified.
        return;
      }
      currentPos++;
    }
    
    StreamInfoArray.add(0, currentStream);
    StreamListAdapter.notifyDataSetChanged();
  }

  /**
   * Flattens the per-station maps into the shared list, then sorts it by Date in descending order,
   * e.g. dates 200, 100, 300 end up as 300, 200, 100.
   */
  public void UpdateStreamList(TreeMap<Integer, TreeMap<Integer, StreamInfo>> downloadedStreamInfoMap) {
    StreamInfoArray.clear();

    for (TreeMap<Integer, StreamInfo> currentStreamInfos : downloadedStreamInfoMap.values())
      for (StreamInfo currentStreamInfo : currentStreamInfos.values())
        StreamInfoArray.add(currentStreamInfo);
    
    // Newest first
    Collections.sort(StreamInfoArray, new Comparator<StreamInfo>() { 
      public int compare(StreamInfo o1, StreamInfo o2) { return o2.Date - o1.Date; } 
      }); 

    StreamListAdapter.notifyDataSetChanged();
  }

  /**
   * Called when a tap that began on the stream area of a row is released.
   */
  abstract protected void OnStreamSelected(int StationId, int StreamId);

  /**
   * Called only after the user confirms the delete dialog for a fully cached stream.
   */
  abstract protected void OnDeleteDownloadedStream(int StationId, int StreamId);
  
  /**
   * Called only after the user confirms the cancel dialog for a stream that shows the delete icon
   * but is not fully cached.
   */
  abstract protected void OnCancelDownloadStream(int StationId, int StreamId);

  /**
   * Reads rows straight from the list it was given. Item ids are positions, so they shift whenever
   * entries are inserted or removed.
   */
  public class MyStreamListAdapter extends BaseAdapter {
    
    ArrayList<StreamInfo> StreamInfoArray = null;
  
    public MyStreamListAdapter(ArrayList<StreamInfo> streamInfoArray) {
      StreamInfoArray = streamInfoArray;
    }
    
    public int getCount() {
      return StreamInfoArray.size();
    }

    public StreamInfo getItem(int pos) {
      return StreamInfoArray.get(pos);
    }

    public long getItemId(int pos) {
      return pos;
    }

    public View getView(int pos, View convertView, ViewGroup parent) {
      MyStreamListView streamListView = null;
      StreamInfo currentStreamInfo = null;
      
      // The ListView recycles rows, and the three Set calls below overwrite all row data, so
      // nothing from a previous row carries over.
      if (convertView == null) {
        streamListView = new MyStreamListView(getContext());
        streamListView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      } else streamListView = (MyStreamListView)convertView;
      
      currentStreamInfo = StreamInfoArray.get(pos);
      
      Boolean showAddButton = false;
      Boolean showDeleteButton = false;
      // Downloading means a download is in progress (onDraw draws a progress bar for it). Add is
      // offered only when the stream is not fully cached and not downloading.
      if (currentStreamInfo.StreamCached != currentStreamInfo.StreamSize && currentStreamInfo.StreamDownloadingStatus != StreamInfo.STREAMDOWNLOADINGSTATUS_Downloading) showAddButton = true;
      // The delete icon (which acts as cancel when the stream is not fully cached) is offered for
      // any cached data or a running download. When both flags are set, onDraw shows delete, e.g.
      // 10 of 100 cached and not downloading.
      if (currentStreamInfo.StreamCached > 0 || currentStreamInfo.StreamDownloadingStatus == StreamInfo.STREAMDOWNLOADINGSTATUS_Downloading) showDeleteButton = true;
      
      streamListView.SetInfo(pos == 0, pos == StreamInfoArray.size() - 1,
          MyGlobals.DateToString(currentStreamInfo.Date), currentStreamInfo.HostName, currentStreamInfo.StreamName, currentStreamInfo.StationId, currentStreamInfo.StreamId);
      // stationInfoUpdated is always passed as true here, so rows filled by this adapter never
      // take the unavailable color.
      streamListView.SetCacheInfo(currentStreamInfo.StreamSize, currentStreamInfo.StreamCached, currentStreamInfo.StreamDownloadingStatus, true, showAddButton, showDeleteButton);
      streamListView.SetColors(OnlineShowColor, UnavailableShowColor, DownloadedShowColor);

      return streamListView;
    }
  }
  
  /**
   * A fixed-height row drawn by hand: a side marker, then a background or a progress bar, a cache
   * icon inside a right-hand square of side Height, and two ellipsized text lines. Touch state is
   * kept in the two pressed flags, which are set on down and cleared on up or cancel.
   */
  public class MyStreamListView extends View {

    int Height;
    boolean IsTop;
    boolean IsBottom;
    String Date;
    String HostName;
    String StreamName;
    int StationId;
    int StreamId;
    long StreamSize;
    long StreamCached;
    boolean StationInfoUpdated;
    byte StreamDownloadingStatus;
    boolean ShowAddButton;
    boolean ShowDeleteButton;
  
    byte OnlineShowColor;
    byte UnavailableShowColor;
    byte DownloadedShowColor;
    
    boolean IsCacheButtonPressed;
    boolean IsStreamButtonPressed;

    Bitmap DownloadBitmap;
    Bitmap DeleteBitmap;
    Paint MyPaint;
    TextPaint MyTextPaint;
        
    int SideBarWidth;

    public MyStreamListView(Context context) {
      super(context);
      
      // Init...
      Height = (int)(48.0 * Scale);
      Date = new String();
      HostName = new String();
      StreamName = new String();
      IsCacheButtonPressed = false;
      IsStreamButtonPressed = false;
      
      DownloadBitmap = null;
      DeleteBitmap = null;
      MyPaint = new Paint();
      MyTextPaint = new TextPaint();
      
      SideBarWidth = (int)(6.0 * Scale);
    }
    
    public void SetInfo(boolean isTop, boolean isBottom, String date, String hostName, String streamName, int stationId, int streamId) {
      IsTop = isTop; 
      IsBottom = isBottom;      
      Date = date;
      HostName = hostName;
      StreamName = streamName;
      StationId = stationId;
      StreamId = streamId;
    }
    
    public void SetCacheInfo(long streamSize, long streamCached, byte streamDownloadingStatus, boolean stationInfoUpdated,
        boolean showAddButton, boolean showDeleteButton) {
      StreamSize = streamSize;
      StreamCached = streamCached;
      StreamDownloadingStatus = streamDownloadingStatus;
      StationInfoUpdated = stationInfoUpdated;
      ShowAddButton = showAddButton;
      ShowDeleteButton = showDeleteButton;
    }
    
    public void SetColors(byte onlineShowColor, byte unavailableShowColor, byte downloadedShowColor) {
      OnlineShowColor = onlineShowColor;
      UnavailableShowColor = unavailableShowColor;
      DownloadedShowColor = downloadedShowColor;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
      boolean executeClick = false;
      
      // E.g. with width 720 and Height 96, a touch at x above 624 presses the cache button.
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        // The rightmost square area is the cache (download/delete) button
        if (event.getX() > getWidth() - Height) IsCacheButtonPressed = true;
        else IsStreamButtonPressed = true;

        executeClick = true;

        invalidate();
      } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
        IsStreamButtonPressed = false;
        IsCacheButtonPressed = false;
        
        executeClick = true;

        invalidate();
      } else if (event.getAction() == MotionEvent.ACTION_UP) {
        if (IsStreamButtonPressed) {
          IsStreamButtonPressed = false;
          
  	      OnStreamSelected(StationId, StreamId);
        }
        else if (IsCacheButtonPressed) {
          IsCacheButtonPressed = false;
          
          // The cache button acts only while the delete icon is shown; releasing it over the
          // download icon just clears the pressed state.
          if (ShowDeleteButton) {
            // A fully cached stream is deleted; anything less is treated as a running or partial
            // download to cancel.
            if (StreamCached == StreamSize) {
              AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        	    // Size is shown in whole MB by integer division, e.g. 5,500,000 bytes shows 5 MB.
        	    builder.setMessage("Do you want to delete downloaded show?\n(" + Long.toString(StreamSize / 1048576) + " MB)");
      	      // Not cancelable, so only Yes or No closes the dialog.
      	      builder.setCancelable(false);
      	      builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
      	        public void onClick(DialogInterface dialog, int id) {
      	          OnDeleteDownloadedStream(StationId, StreamId);
      	          
      	          dialog.dismiss();
      	        }});
      	      builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
      	        public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }});
      	      AlertDialog alert = builder.create();
      	      alert.show();
            } else {
              AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
              builder.setMessage("Do you want to cancel download?");
              builder.setCancelable(false);
              builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  OnCancelDownloadStream(StationId, StreamId);

                  dialog.dismiss();
                }});
              builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }});
              AlertDialog alert = builder.create();
              alert.show();
            }
          }
        }

        executeClick = true;

        invalidate();
      }
      
      return executeClick;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      // Width follows the list's current width rather than the measure spec, and height is always
      // the fixed Height.
      final int width = MyDownloadedStreamsViewGroup.this.StreamListView.getWidth();
      setMeasuredDimension(width, Height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      byte currentColor = 0;
      
      // Side marker: the downloaded color when fully cached, otherwise unavailable or online,
      // depending on StationInfoUpdated.
      if (StreamCached == StreamSize) MyPaint.setColor(Colors[DownloadedShowColor][2]);
      else if (!StationInfoUpdated) MyPaint.setColor(Colors[UnavailableShowColor][2]);
      else MyPaint.setColor(Colors[OnlineShowColor][2]);
      canvas.drawRect(0, 0, SideBarWidth, Height, MyPaint);
      
      MyPaint.setARGB(255, 255, 255, 255);

      int width = getWidth();
      int pos;

      if (StreamDownloadingStatus == StreamInfo.STREAMDOWNLOADINGSTATUS_Downloading) {
        // Draw download progress bar
        currentColor = OnlineShowColor;
        // The bar fills the width to the right of the side marker in proportion to cached over
        // size, e.g. 50 of 100 cached, width 300 and SideBarWidth 12 give pos = 0.5 * 288 + 12 =
        // 156.
        pos = (int)(((float)StreamCached / StreamSize) * ((float)getWidth() - SideBarWidth)) + SideBarWidth;
        MyPaint.setColor(Colors[currentColor][0]);
        canvas.drawRect(SideBarWidth, 0, pos, Height, MyPaint);
        MyPaint.setColor(Colors[currentColor][1]);
        canvas.drawRect(pos, 0, width, Height, MyPaint);
      }
      else {
        // Same color choice as the side marker, but shade 0 while pressed and shade 1 otherwise.
        if (IsStreamButtonPressed) {
          if (StreamCached == StreamSize) currentColor = DownloadedShowColor;
          else if (!StationInfoUpdated) currentColor = UnavailableShowColor;
          else currentColor = OnlineShowColor;
          MyPaint.setColor(Colors[currentColor][0]);
          canvas.drawRect(SideBarWidth, 0, width, Height, MyPaint);
        } else {
          if (StreamCached == StreamSize) currentColor = DownloadedShowColor;
          else if (!StationInfoUpdated) currentColor = UnavailableShowColor;
          else currentColor = OnlineShowColor;
          MyPaint.setColor(Colors[currentColor][1]);
          canvas.drawRect(SideBarWidth, 0, width, Height, MyPaint);
        }
      }
      
      MyPaint.setShader(null);
      
      // Icons are drawn at alpha 64 over the row background.
      MyPaint.setARGB(64, 255, 255, 255);
      if (ShowDeleteButton) {
        // Each bitmap is decoded on the first draw that needs it and then kept for the life of
        // this row view.
        if (DeleteBitmap == null) DeleteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.delete2);
        // Centers the icon vertically and leaves the same gap to the right edge, e.g. Height 96
        // and a 48 px icon give tempPad 24.
        final int tempPad = (Height - DeleteBitmap.getHeight()) / 2;
        canvas.drawBitmap(DeleteBitmap, getWidth() - tempPad - DeleteBitmap.getWidth(), tempPad, MyPaint);
      } else if (ShowAddButton) {
        if (DownloadBitmap == null) DownloadBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.download);
        final int tempPad = (Height - DownloadBitmap.getHeight()) / 2;
        canvas.drawBitmap(DownloadBitmap, getWidth() - tempPad - DownloadBitmap.getWidth(), tempPad, MyPaint);
      }
      
      MyTextPaint.setARGB(255, 255, 255, 255);

      MyTextPaint.setTextSize(13.0f * Scale); 
      MyTextPaint.setAntiAlias(true); 

      CharSequence textLine;
      Rect textBounds = new Rect();
      // Measures the first character of the date; top lies above the baseline and is negative, so
      // negating it gives the text height.
      MyTextPaint.getTextBounds(Date, 0, 1, textBounds);
      final int textHeight = -textBounds.top;
      int textPosY1;
      int textPosY2;
      int pad;

      final int halfHeight = Height / 2;
      final int leftPad = (int)(SideBarWidth + 5.0 * Scale);
      // Places the two baselines around the middle, e.g. Height 96 and textHeight 18 give
      // halfHeight 48, pad 12, and baselines at 36 and 78.
      pad = (int)((halfHeight - textHeight) * 0.4);
      textPosY1 = halfHeight - pad;
      textPosY2 = halfHeight + pad + textHeight;
      
      textLine = Date + " - " + HostName;
      // Both lines are cut with an ellipsis so that leftPad stays free on each side.
      canvas.drawText(TextUtils.ellipsize(textLine, MyTextPaint, getWidth() - leftPad * 2, TextUtils.TruncateAt.END).toString(), leftPad, textPosY1, MyTextPaint);
      textLine = StreamName;
      canvas.drawText(TextUtils.ellipsize(textLine, MyTextPaint, getWidth() - leftPad * 2, TextUtils.TruncateAt.END).toString(), leftPad, textPosY2, MyTextPaint);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    
    canvas.drawARGB(192, 2, 0, 0);
    canvas.drawRect(StreamListViewRect, StreamListViewRectPaint);
  }
  
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int width = r - l;
    int height = b - t;
    int pad = Math.min(width, height) / 20;
    
    // Header...
    HeaderText.measure(MeasureSpec.makeMeasureSpec(width - pad * 2, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height - pad * 2, MeasureSpec.AT_MOST));
    int HeaderTextHeight = HeaderText.getMeasuredHeight();

    HeaderText.layout(l + pad, t + pad, r - pad, t + pad + HeaderTextHeight);
    
    // List View...
    StreamListView.measure(100, 100);
    StreamListView.layout(l + pad, t + pad + HeaderTextHeight, r - pad, b - pad);
    StreamListViewRect.set(l + pad, t + pad, r - pad, b - pad);
    StreamListViewRect.inset(-Padding, -Padding);
  }
}
