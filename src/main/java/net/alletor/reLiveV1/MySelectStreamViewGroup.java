/*
 * Shows a translucent overlay with a "Select show" header and a list of one station's shows, and
 * reports taps through four abstract callbacks that a subclass must implement. The outer class and
 * its adapter share one StreamInfoArray list. UpdateStreamList refills and sorts that list, and
 * DownloadProgressUpdated patches a single entry; both then notify the adapter. The adapter binds
 * each entry into a recycled MyStreamListView row. Each row draws its own colors, progress bar and
 * icon, and turns a tap into a selection or into a confirm dialog for download, delete or cancel.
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
import android.graphics.Color;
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

abstract class MySelectStreamViewGroup extends ViewGroup {

	/**
	 * Called from a row's touch handling or its dialogs with that row's station and stream ids.
	 */
	abstract protected void OnStreamSelected(int StationId,int StreamId);
	abstract protected void OnDownloadStream(int StationId,int StreamId);
	abstract protected void OnCancelDownloadStream(int StationId,int StreamId);
	abstract protected void OnDeleteDownloadedStream(int StationId,int StreamId);
	
	// Each scheme: pressed/downloaded part, normal background, side bar
	static final int[][] Colors = {
		{ 0xFF008040,0xFF006030,0xFF00C000
		},
		{ 0xFFA0A000,0xFF909000,0xFFFFFF00
		},
		{ 0xFF900000,0xFF600000,0xFFC00000
		},
		{ 0xFF005090,0xFF002070,0xFF0040B0
		}		
	};
    ListView StreamListView=null;
    
	/**
	 * Field initializers run after super(context) and before the constructor body, so
	 * getResources() is usable here and the fields declared at the bottom of the class exist when
	 * the constructor uses them.
	 */
	final float Scale=getResources().getDisplayMetrics().density;
	/**
	 * Base spacing of 4 dp, used for the divider height and the outward margin of the black
	 * backing rectangle.
	 */
	int Padding=(int)(Scale*4);
		
	public MySelectStreamViewGroup(Context context,StationInfo currentStationInfo,boolean ShowCachedShowsAtTop) {
        super(context);
        
        // ViewGroups skip onDraw by default, and the backdrop in onDraw needs it to run.
        setWillNotDraw(false);
        
        StreamListViewRectPaint.setColor(Color.BLACK);
        
        HeaderText=new TextView(context);
        HeaderText.setText("Select show");
        HeaderText.setTextColor(Color.WHITE);
        HeaderText.setBackgroundColor(Color.BLACK);
        HeaderText.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(HeaderText);
        
        StreamListView=new ListView(context);
        StreamListView.setId(android.R.id.list);
        StreamListView.setCacheColorHint(Color.BLACK);
        StreamListView.setDivider(new ColorDrawable(Color.BLACK));
        // Keeps the divider at least one pixel. For example, at density 0.75 Padding is 3, 3/4 is
        // 0, and the result is 1.
        StreamListView.setDividerHeight(Math.max(Padding/4,1));
        addView(StreamListView);
              
		StreamListAdapter = new MyStreamListAdapter(StreamInfoArray);
		StreamListView.setAdapter(StreamListAdapter);
        // Must follow setAdapter, because UpdateStreamList calls notifyDataSetChanged on
        // StreamListAdapter.
        UpdateStreamList(currentStationInfo,ShowCachedShowsAtTop);
       
        // Fades the whole overlay in from transparent to opaque over 200 ms, and the end listener
        // pins alpha at 1.
        ObjectAnimator anim = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f).setDuration(200);

        anim.addListener(new Animator.AnimatorListener () {
            public void onAnimationStart(Animator animation) {
            }
            public void onAnimationRepeat(Animator animation) {
            }
            public void onAnimationEnd(Animator animation) {
                setAlpha(1f);
            }
            public void onAnimationCancel(Animator animation) {
            }
      });
        anim.start();      
	}
	
	/**
	 * Matches on StreamId only and updates just the first entry that matches; if none matches,
	 * nothing changes. It copies the cached byte count and the download status, then redraws the
	 * list.
	 */
	public void DownloadProgressUpdated(int StreamId,StreamInfo currentStream)
	{
		for(StreamInfo current:StreamInfoArray)
		{
			if(current.StreamId==StreamId)
			{
				current.StreamCached=currentStream.StreamCached;
				current.StreamDownloadingStatus=currentStream.StreamDownloadingStatus;
				StreamListAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	/**
	 * Rebuilds the shared list in place rather than replacing it, because the adapter holds the
	 * same ArrayList reference. It also records the station status that getView later reads for
	 * every row.
	 */
	public void UpdateStreamList(StationInfo currentStationInfo,boolean ShowCachedShowsAtTop)
	{
		StationInfoStatus=currentStationInfo.StationInfoStatus;
		StreamInfoArray.clear();
		for(StreamInfo currentInfo:currentStationInfo.StreamInfoMap.values())
		{
			StreamInfoArray.add(currentInfo);
		}
		if(ShowCachedShowsAtTop)
		{
			// Fully cached streams (StreamCached equal to StreamSize) come first, with newer dates
			// first inside each group. For example, if a is cached and b is not, Acache is 1 and
			// Bcache is 0, so the result is -1 and a sorts before b.
			Collections.sort(StreamInfoArray,new Comparator<StreamInfo>(){
	    		@Override
	    		public int compare(StreamInfo a, StreamInfo b)
	    		{
	    			int Acache=(a.StreamCached==a.StreamSize?1:0);
	    			int Bcache=(b.StreamCached==b.StreamSize?1:0);
	    			if(Acache!=Bcache)
	    			{
	    				return Bcache-Acache;
	    			}
	    			return b.Date-a.Date;
	    		}
			});
		}
		else
		{
			Collections.sort(StreamInfoArray,new Comparator<StreamInfo>(){
	    		@Override
	    		public int compare(StreamInfo a, StreamInfo b)
	    		{
	    			return b.Date-a.Date;
	    		}
			});

		}
		StreamListAdapter.notifyDataSetChanged();
	}

	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Covers the whole group with a near-black veil at alpha 192, so the screen behind stays
        // faintly visible.
        canvas.drawARGB(192,2, 0, 0);
        // StreamListViewRect is set in onLayout, so this black panel sits behind the header and
        // the list.
        canvas.drawRect(StreamListViewRect,StreamListViewRectPaint);
	}
	@Override
    protected void onLayout(boolean changed,int left,int top,int right,int bottom)
	{
		// Margin is one twentieth of the shorter side. For a 720 by 1280 area that gives 36 px on
		// every edge.
		int padding=Math.min(right-left,bottom-top);
        padding/=20;

        // The header is forced to the inner width, and its height is capped by the inner height;
        // the list then fills the space from the header's bottom to the lower margin.
        HeaderText.measure(MeasureSpec.makeMeasureSpec(right-left-padding*2,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(bottom-top-padding*2,MeasureSpec.AT_MOST));
        int headerHeight=HeaderText.getMeasuredHeight();
       	HeaderText.layout(left+padding,top+padding,right-padding,top+padding+headerHeight);      
        StreamListView.measure(100, 100);
        StreamListView.layout(left+padding,top+padding+headerHeight,right-padding,bottom-padding);
        // Covers the header and the list together, then grows outward by Padding on every side so
        // a black border frames both.
        StreamListViewRect.set(left+padding,top+padding,right-padding,bottom-padding);
        StreamListViewRect.inset(-Padding,-Padding);
	}
	
	/**
	 * List row showing date, host and show name, with a colored side bar and an optional download
	 * or delete icon at the right. The adapter sets all row state through the three Set methods on
	 * every bind, because rows are recycled.
	 */
	public class MyStreamListView extends View {
		
		/**
		 * Fixed row height of 48 dp. It also sets the width of the square touch area at the right
		 * edge.
		 */
		int Height=(int)(48*Scale);
		
		String Date="";
		String HostName="";
		String StreamName="";
		
		boolean IsCacheButtonPressed=false;
		boolean IsStreamButtonPressed=false;
		Bitmap DownloadBitmap=null;
		Bitmap DeleteBitmap=null;
				
		Paint MyPaint=null;
		TextPaint MyTextPaint=null;
				
		int StationId;
		int StreamId;
		long StreamSize;
		long StreamCached;
		boolean StationInfoUpdated;
		byte StreamDownloadingStatus;
		byte OnlineShowColor;
		byte UnavailableShowColor;
		byte DownloadedShowColor;
		boolean ShowAddButton;
		boolean ShowDeleteButton;
		
		int SideBarWidth=(int)(6*Scale);
		public MyStreamListView(Context context) {
            super(context);
			MyPaint=new Paint();
			MyTextPaint=new TextPaint();
        }
           public void SetInfo(String date,String hostname,String streamname,int stationid,int streamid)
           {
        	   Date=date;
        	   HostName=hostname;
        	   StreamName=streamname;
        	   StationId=stationid;
        	   StreamId=streamid;
           }
           public void SetCacheInfo(long streamsize,long streamcached,byte streamdownloading,boolean stationinfoupdated,boolean showaddbutton,boolean showdeletebutton)
           {
        	   StreamSize=streamsize;
        	   StreamCached=streamcached;
        	   StreamDownloadingStatus=streamdownloading;
        	   StationInfoUpdated=stationinfoupdated;
        	   ShowAddButton=showaddbutton;
        	   ShowDeleteButton=showdeletebutton;
           }
           public void SetColors(byte onlineshowcolor,byte unavailableshowcolor,byte downloadedshowcolor)
           {
        	   OnlineShowColor=onlineshowcolor;
        	   UnavailableShowColor=unavailableshowcolor;
        	   DownloadedShowColor=downloadedshowcolor;
           }
           /**
            * Returns true for down, cancel and up, so the row receives the rest of the gesture;
            * any other action returns false. The pressed flag is set on down and cleared on up or
            * cancel, and the tap acts on up.
            */
           @Override
           public boolean onTouchEvent(MotionEvent event) {
        	   boolean Result=false;
                   
               if(event.getAction()==MotionEvent.ACTION_DOWN)
               {
            	   // The rightmost square of the row is the download/delete button
            	   if(event.getX()>getWidth()-Height)
            	   {
            		   IsCacheButtonPressed=true;
            	   }
            	   else
            	   {
                	   IsStreamButtonPressed=true;
               	   }
            	   invalidate();
            	   Result=true;
               }
               else if(event.getAction()==MotionEvent.ACTION_CANCEL)
               {
            	   IsStreamButtonPressed=false;
            	   IsCacheButtonPressed=false;
            	   invalidate();
            	   Result=true;
               }
               else if(event.getAction()==MotionEvent.ACTION_UP)
               {
            	   if(IsStreamButtonPressed)
            	   {
            		   IsStreamButtonPressed=false;
            		   OnStreamSelected(StationId,StreamId);
            	   }
            	   else if(IsCacheButtonPressed)
            	   {
            		   IsCacheButtonPressed=false;     	   
            		   // The delete icon is drawn over the download icon when both are set, so the
            		   // tap follows the icon shown.
            		   if(ShowAddButton && !ShowDeleteButton)
            		   {
            		        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            		        // Size is shown in whole megabytes by integer division: 52428800 bytes
            		        // gives 50 MB, and anything under 1 MB shows 0.
            		        builder.setMessage("Do you want to download show?\n("+Long.toString(StreamSize/(1024*1024))+" MB)");
            		        builder.setCancelable(false);
            		        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            		            public void onClick(DialogInterface dialog, int id) {
            		                   OnDownloadStream(StationId,StreamId);
                		               dialog.dismiss();
            		            }
            		        });
            		        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            		            public void onClick(DialogInterface dialog, int id) {
            		                dialog.cancel();
            		            }
            		        });
            		        AlertDialog alert = builder.create();
            		        alert.show();
            		   }
            		   else if(ShowDeleteButton)
            		   {
            			   // A row with bytes cached but not complete and not downloading has both
            			   // flags set. It therefore lands here with StreamCached below StreamSize
            			   // and is offered the cancel dialog, not the delete dialog.
            			   if(StreamCached==StreamSize)
            			   {
                		        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                		        builder.setMessage("Do you want to delete downloaded show?\n("+Long.toString(StreamSize/(1024*1024))+" MB)");
                		        builder.setCancelable(false);
                		        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                		            public void onClick(DialogInterface dialog, int id) {
                		               OnDeleteDownloadedStream(StationId,StreamId);
                    		        	dialog.dismiss();
                		            }
                		        });
                		        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                		            public void onClick(DialogInterface dialog, int id) {
                		                dialog.cancel();
                		            }
                		        });
                		        AlertDialog alert = builder.create();
                		        alert.show();            			   
            			   }
            			   else
            			   {
                		        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                		        builder.setMessage("Do you want to cancel download?");
                		        builder.setCancelable(false);
                		        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                		            public void onClick(DialogInterface dialog, int id) {
                		               OnCancelDownloadStream(StationId,StreamId);
                    		        	dialog.dismiss();
                		            }
                		        });
                		        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                		            public void onClick(DialogInterface dialog, int id) {
                		                dialog.cancel();
                		            }
                		        });
                		        AlertDialog alert = builder.create();
                		        alert.show();            			   
            			   }
            		   }
            	   }
                   invalidate();
            	   Result=true;
               }
               return Result;
           }
		
		@Override
        protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec)
		{
			int Width;
			
			super.onMeasure(widthMeasureSpec,heightMeasureSpec);
			// Width comes from the outer ListView's current width rather than from the measure
			// spec, and the height is always Height.
			Width=StreamListView.getWidth();
			setMeasuredDimension(Width,Height);
		}
		
		@Override
        protected void onDraw(Canvas canvas)
		{
			byte currentColor;
			
			// Scheme choice: a fully cached row uses the downloaded scheme; otherwise a station
			// whose info is not updated uses the unavailable scheme; otherwise the online scheme.
			// Index 2 of a scheme is the side bar color.
			if(StreamCached==StreamSize)
			{
				MyPaint.setColor(Colors[DownloadedShowColor][2]);
	        }
	        else if(!StationInfoUpdated)
	        {
	        	MyPaint.setColor(Colors[UnavailableShowColor][2]);
	        }
	        else
			{
				MyPaint.setColor(Colors[OnlineShowColor][2]);
			}
			canvas.drawRect(0, 0, SideBarWidth, Height, MyPaint);
			MyPaint.setARGB(255, 255, 255, 255);
			int width=getWidth();
			if(StreamDownloadingStatus==StreamInfo.STREAMDOWNLOADINGSTATUS_Downloading)
			{
				// Download progress bar: downloaded part, then remaining part
				currentColor=OnlineShowColor;
				// Splits the area right of the side bar at the cached fraction. With width 1000,
				// side bar 12 and 25 of 100 bytes cached: 0.25 × 988 = 247, plus 12 gives 259.
				// Both parts always use the online scheme while downloading.
				int pos=(int)((float)StreamCached/StreamSize*(getWidth()-SideBarWidth))+SideBarWidth;
				MyPaint.setColor(Colors[currentColor][0]);
				canvas.drawRect(SideBarWidth, 0, pos, Height, MyPaint);
				MyPaint.setColor(Colors[currentColor][1]);
				canvas.drawRect(pos, 0, width, Height, MyPaint);
			}
			else
			{
				// While pressed, the row uses the scheme's first shade; at rest it uses the second
				// shade. The scheme is picked in the same order as the side bar.
				if(IsStreamButtonPressed)
				{
					if(StreamCached==StreamSize)
					{
						currentColor=DownloadedShowColor;
			        }
			        else if(!StationInfoUpdated)
			        {
			        	currentColor=UnavailableShowColor;
			        }
			        else
					{
						currentColor=OnlineShowColor;
					}
					MyPaint.setColor(Colors[currentColor][0]);
					canvas.drawRect(SideBarWidth, 0, width, Height, MyPaint);
				}
				else
				{
					if(StreamCached==StreamSize)
					{
						currentColor=DownloadedShowColor;
			        }
			        else if(!StationInfoUpdated)
			        {
			        	currentColor=UnavailableShowColor;
			        }
			        else
					{
						currentColor=OnlineShowColor;
					}
					MyPaint.setColor(Colors[currentColor][1]);
					canvas.drawRect(SideBarWidth, 0, width, Height, MyPaint);
				}
			}
			MyPaint.setShader(null);
			// Alpha 64 draws the icon faint over the row color.
			MyPaint.setARGB(64,255,255,255);
			if(ShowDeleteButton)
			{
				// Each row view decodes its bitmap once and keeps it across later binds.
				if(DeleteBitmap==null)
				{
					DeleteBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.delete2);
				}
				// Centers the icon vertically and gives it the same gap from the right edge.
				int tempPad=(Height-DeleteBitmap.getHeight())/2;
				canvas.drawBitmap(DeleteBitmap,getWidth()-tempPad-DeleteBitmap.getWidth(),tempPad,MyPaint);
			}
			else if(ShowAddButton)
			{
				if(DownloadBitmap==null)
				{
					DownloadBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.download);
				}
				int tempPad=(Height-DownloadBitmap.getHeight())/2;
				canvas.drawBitmap(DownloadBitmap,getWidth()-tempPad-DownloadBitmap.getWidth(),tempPad,MyPaint);
			}
			MyTextPaint.setARGB(255,255,255,255);
			MyTextPaint.setTextSize(Scale*13);
			MyTextPaint.setAntiAlias(true);
			Rect textBounds=new Rect();
			// Text height comes from the bounds of Date's first character (the distance above the
			// baseline), so Date must be at least one character long.
			MyTextPaint.getTextBounds(Date,0,1,textBounds);
			int textHeight=-textBounds.top;
			int halfHeight=Height/2;
			int leftPad=(int) (SideBarWidth+5*Scale);
			// With Height 96, halfHeight 48 and textHeight 18: pad = 30 × 0.4 = 12. The first
			// baseline is at 36 and the second at 48 + 12 + 18 = 78, so the two lines sit evenly
			// around the middle.
			int pad=(int) ((halfHeight-textHeight)*0.4);

			int textPosY1=halfHeight-pad;
			int textPosY2=halfHeight+pad+textHeight;
			
			CharSequence textLine=Date+" - "+HostName;
			// Both lines are cut with an ellipsis so they fit between leftPad on the left and the
			// same gap on the right.
			canvas.drawText(TextUtils.ellipsize(textLine, MyTextPaint, getWidth()-leftPad*2, TextUtils.TruncateAt.END).toString(),leftPad,textPosY1,MyTextPaint);
			textLine=StreamName;
			canvas.drawText(TextUtils.ellipsize(textLine, MyTextPaint, getWidth()-leftPad*2, TextUtils.TruncateAt.END).toString(),leftPad,textPosY2,MyTextPaint);
		}
		
	};
	public class MyStreamListAdapter extends BaseAdapter {
        /**
         * The same list object as the outer StreamInfoArray, so changes made by UpdateStreamList
         * show up after notifyDataSetChanged.
         */
        ArrayList<StreamInfo> StreamInfoArray=null;
    	public MyStreamListAdapter(ArrayList<StreamInfo> streamInfoArray)
    	{
    		StreamInfoArray=streamInfoArray;
    	}
		@Override
		public int getCount() {
			return StreamInfoArray.size();
		}

		@Override
		public StreamInfo getItem(int position) {
			return StreamInfoArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids, so an id changes whenever the list is re-sorted.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyStreamListView streamView;
			if(convertView==null)
			{
				streamView=new MyStreamListView(getContext());
				streamView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			else
			{
				streamView=(MyStreamListView) convertView;
				
			}
			StreamInfo currentStreamInfo=StreamInfoArray.get(position);
			
			Boolean ShowAddButton=false;
			Boolean ShowDeleteButton=false;
			
			// Cases: not started and idle shows add only; downloading shows delete only; partly
			// cached and idle sets both, and delete is drawn; fully cached with bytes shows delete
			// only.
			if(currentStreamInfo.StreamCached!=currentStreamInfo.StreamSize && currentStreamInfo.StreamDownloadingStatus!=StreamInfo.STREAMDOWNLOADINGSTATUS_Downloading)
			{
				ShowAddButton=true;
			}
			if(currentStreamInfo.StreamCached>0 || currentStreamInfo.StreamDownloadingStatus==StreamInfo.STREAMDOWNLOADINGSTATUS_Downloading)
			{
				ShowDeleteButton=true;
			}
			
			streamView.SetInfo(MyGlobals.DateToString(currentStreamInfo.Date),currentStreamInfo.HostName,currentStreamInfo.StreamName,currentStreamInfo.StationId,currentStreamInfo.StreamId);
			// Only a station whose stream info is updated counts. Any other status paints the row
			// in the unavailable color.
			streamView.SetCacheInfo(currentStreamInfo.StreamSize,currentStreamInfo.StreamCached,currentStreamInfo.StreamDownloadingStatus,StationInfoStatus==StationInfo.STATIONINFOSTATUS_StreamInfoUpdated,ShowAddButton,ShowDeleteButton);
			streamView.SetColors(OnlineShowColor,UnavailableShowColor,DownloadedShowColor);
			return streamView;
		}
	};

	/**
	 * Created in the constructor; UpdateStreamList and DownloadProgressUpdated need it to be
	 * non-null.
	 */
	MyStreamListAdapter StreamListAdapter=null;
	ArrayList<StreamInfo> StreamInfoArray=new ArrayList<StreamInfo>();
	TextView HeaderText=null;
	Rect StreamListViewRect=new Rect();
	Paint StreamListViewRectPaint=new Paint();
	/**
	 * Overwritten by each UpdateStreamList call.
	 */
	byte StationInfoStatus=StationInfo.STATIONINFOSTATUS_NotUpdated;
	/**
	 * The three color fields index rows of Colors, which has four schemes, so each must be 0 to 3.
	 */
	byte OnlineShowColor=MyGlobals.COLOR_Green;
	byte UnavailableShowColor=MyGlobals.COLOR_Red;
	byte DownloadedShowColor=MyGlobals.COLOR_Blue;
}
