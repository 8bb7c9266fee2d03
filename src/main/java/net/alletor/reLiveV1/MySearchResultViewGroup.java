/*
 * A dimmed overlay that shows search suggestions in a ListView inset from its edges and reports
 * the tapped suggestion's station, stream and time offset through the abstract OnTrackSelected.
 * SetSearchResult refills SuggestionResultArray, the same list the adapter reads, and then
 * notifies the adapter, so no new adapter is needed. Each row is a custom-drawn view whose icon
 * and text lines depend on the suggestion type. The icon bitmaps are static and decoded on first
 * draw, so all instances share one copy.
 */
package net.alletor.reLiveV1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

abstract class MySearchResultViewGroup extends ViewGroup {
	/**
	 * Static, so every row and every instance shares one decoded copy; the track and show icons
	 * are loaded on first use in onDraw.
	 */
	static Bitmap ArtistBitmap=null;
	static Bitmap HostBitmap=null;
	static Bitmap TrackBitmap=null;
	static Bitmap ShowBitmap=null;
	ListView SearchResultListView=null;
	final float Scale=getResources().getDisplayMetrics().density;
	MySearchResultListAdapter SearchResultListAdapter=null;
	/**
	 * The adapter holds this same list object, so it has to be changed in place, not replaced, for
	 * the ListView to see updates.
	 */
	ArrayList<MyStationDatabaseHandler.SuggestionResult> SuggestionResultArray=new ArrayList<MyStationDatabaseHandler.SuggestionResult>();

	public MySearchResultViewGroup(Context context) {
		super(context);
		// A ViewGroup skips onDraw by default; turning that off lets the dimmed backdrop be
		// painted.
		setWillNotDraw(false);
		
		SearchResultListView=new ListView(context);
		SearchResultListView.setId(android.R.id.list);
		SearchResultListView.setCacheColorHint(Color.BLACK);
		SearchResultListView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		addView(SearchResultListView);
		SearchResultListAdapter=new MySearchResultListAdapter(SuggestionResultArray);
		SearchResultListView.setAdapter(SearchResultListAdapter);
	}

	public void SetSearchResult(ArrayList<MyStationDatabaseHandler.SuggestionResult> resultArray) {
		// Clears and refills the list rather than reassigning it, so the adapter's reference stays
		// valid; an empty input leaves an empty list, and a null input throws after the clear.
		SuggestionResultArray.clear();
		for(MyStationDatabaseHandler.SuggestionResult currentInfo : resultArray) {
			SuggestionResultArray.add(currentInfo);
		}
		SearchResultListAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Covers the area with near-black at alpha 192 of 255 behind the list.
		canvas.drawARGB(192,2,0,0);
	}

	@Override
    protected void onLayout(boolean changed,int left,int top,int right,int bottom) {
		// Insets the list by a twentieth of the width on every side; for example, a width of 1080
		// gives a 54-pixel border, used at top and bottom too.
		int border=(right-left)/20;

		SearchResultListView.measure(100,100);
		SearchResultListView.layout(left+border,top+border,right-border,bottom-border);
	}

	protected abstract void OnTrackSelected(int stationId,int streamId,int timeOffset);

	public class MySearchResultListAdapter extends BaseAdapter {
		ArrayList<MyStationDatabaseHandler.SuggestionResult> SuggestionResultArray=null;

		public MySearchResultListAdapter(ArrayList<MyStationDatabaseHandler.SuggestionResult> suggestionResultArray) {
			SuggestionResultArray=suggestionResultArray;
		}

		@Override
		public int getCount() {
			return SuggestionResultArray.size();
		}

		@Override
		public MyStationDatabaseHandler.SuggestionResult getItem(int position) {
			return SuggestionResultArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, so ids are not stable across result updates.
			return position;
		}

		@Override
		public View getView(int position,View convertView,ViewGroup parent) {
			MySearchResultView streamView;
			
			// Reuses a recycled row when one is offered; every row is a MySearchResultView, so the
			// cast holds.
			if(convertView==null) {
				streamView=new MySearchResultView(getContext());
				streamView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
			}
			else {
				streamView=(MySearchResultView) convertView;
			}

			// Final so that the click listener below can capture this suggestion.
			final MyStationDatabaseHandler.SuggestionResult currentSuggestionResult=SuggestionResultArray.get(position);

			streamView.SetInfo(currentSuggestionResult.HostName,currentSuggestionResult.StreamName,currentSuggestionResult.ArtistName,currentSuggestionResult.TrackName,currentSuggestionResult.Type);

			// A new listener is set on every bind, so a recycled row reports the suggestion it now
			// shows rather than the one it showed before.
			streamView.setOnClickListener(new View.OnClickListener() {
				@Override
					public void onClick(View v) {
						OnTrackSelected(currentSuggestionResult.StationId,currentSuggestionResult.StreamId,currentSuggestionResult.TimeOffset);
					}
			});

			return streamView;
		}
	}

	class MySearchResultView extends View {
		String HostName;
		String StreamName;
		String ArtistName;
		String TrackName;
		int Type;

		/**
		 * Fixed 48 dp row height; it is also the size of the square icon column and the left edge
		 * of the text.
		 */
		int Height=(int) (48.0 * Scale);
		Paint MyPaint=null;
		TextPaint MyTextPaint=null;
		Rect BitmapRect=new Rect();
		Rect TextBounds=new Rect();

		public MySearchResultView(Context context) {
			super(context);

			MyPaint=new Paint();
			MyTextPaint=new TextPaint();
			MyTextPaint.setARGB(255,0,0,0);
			MyTextPaint.setTextSize(14 * Scale);
			MyTextPaint.setAntiAlias(true);
		}

		public void SetInfo(String hostName,String streamName,String artistName,String trackName,int type) {
			HostName=hostName;
			StreamName=streamName;
			ArtistName=artistName;
			TrackName=trackName;
			Type=type;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec,heightMeasureSpec);

			// Rows take the list's current width rather than the width spec, so a row measured
			// before the list is laid out gets width 0.
			final int width=SearchResultListView.getWidth();
			final int height=Height;

			setMeasuredDimension(width,height);

			int Border=(int)(3.0F * Scale);
			// The icon square sits 3 dp inside the row height; for example, 96-pixel rows at
			// density 2 give a box from 6 to 90.
			BitmapRect.set(Border,Border,height-Border,height-Border);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(0xffd0d0d0);

			// Measures the sample text to find the ascent; FontYdelta is the distance from the top
			// of the glyphs down to the baseline.
			MyTextPaint.getTextBounds("Aj",0,2,TextBounds);
			int FontYdelta=-TextBounds.top;

			// A track draws two lines and a show one; any other type shows only the background.
			if(Type==MyStationDatabaseHandler.SuggestionResult.TRACK) {
				if(TrackBitmap==null) TrackBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.note);
				canvas.drawBitmap(TrackBitmap,null,BitmapRect,null);

				String textString=ArtistName+" - "+TrackName;
				// The text is cut with an ellipsis to fit the width left after the icon column and
				// a 5 dp margin.
				CharSequence text=TextUtils.ellipsize(textString,MyTextPaint,(getWidth()-Height-(5.0F*Scale)),TextUtils.TruncateAt.END);
				// With Height 96 and FontYdelta 28, the baselines fall at 38 and 86; a show uses
				// 96-20*1.5=66.
				canvas.drawText(text.toString(),Height,Height/2-(Height/2-FontYdelta)*0.5F,MyTextPaint);

				textString=HostName+" - "+StreamName;
				text=TextUtils.ellipsize(textString,MyTextPaint,(getWidth()-Height-(5.0F*Scale)),TextUtils.TruncateAt.END);
				canvas.drawText(text.toString(),Height,Height-(Height/2-FontYdelta)*0.5F,MyTextPaint);
			}
			else if(Type==MyStationDatabaseHandler.SuggestionResult.SHOW) {
				if(ShowBitmap==null) ShowBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.show);
				canvas.drawBitmap(ShowBitmap,null,BitmapRect,null);

				String textString=HostName+" - "+StreamName;
				CharSequence text=TextUtils.ellipsize(textString,MyTextPaint,(getWidth()-Height-(5.0F*Scale)),TextUtils.TruncateAt.END);
				canvas.drawText(text.toString(),Height,Height-(Height/2-FontYdelta)*1.5F,MyTextPaint);
			}
		}
	}
}
