/*
 * Draws a horizontally scrolling seek strip for a stream. Each 10 units of time offset become one
 * pixel, and tracks become alternating dark and light green spans, pre-rendered into
 * 512-pixel-wide bitmap tiles. AddNewTrackInfoArray stores the track list and rebuilds the tiles,
 * and SetPlayPos moves the strip while no drag is under way. draw() shifts the tiles so that the
 * current position sits under a fixed centre cursor. A drag works through StartX and CurrentX,
 * shows a popup above the bar with the time and track under the cursor, and on release commits the
 * position and reports it through the abstract OnSeek.
 */
package net.alletor.reLiveV1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

abstract class MyShowSeekBar extends View 
{
	final float Scale = getResources().getDisplayMetrics().density;
	
	/**
	 * At density 2.0 this is 96 px; it serves both as the measured view height and as the height
	 * of every tile.
	 */
	final int Height = (int)(48 * Scale); 
	/**
	 * Each strip pixel stands for 10 units of time offset, so an offset of 1234 maps to pixel 123
	 * by integer division.
	 */
	final int TimeScale = 10;
	/**
	 * Strip pixel p lies in tile p / 512, at column p % 512 of that tile.
	 */
	final int BitmapWidth = 512;
	
	/**
	 * The committed position and its upper bound, both in strip pixels; each place that writes
	 * StreamXPos clamps it to 0..StreamXMax.
	 */
	int StreamXPos = 0;
	int StreamXMax = 0;

	Paint TempPaint = new Paint();

	/**
	 * StartX is the touch-down x, or -1 when no drag is under way, which SetPlayPos checks;
	 * CurrentX is the clamped drag offset in pixels, added to StreamXPos while dragging.
	 */
	float StartX = -1;
	float CurrentX = 0;
	
	ArrayList<TrackInfo> CurrentTrackInfoArray = null;
	int CurrentStreamLength = 0;
	int CurrentStationId = 0;
	int CurrentStreamId  = 0;
	int CurrentPlayPosSecond = 0;
	
	ArrayList<Bitmap> StreamTracksBitmapArray = new ArrayList<Bitmap>();
	Bitmap SeekBarCursorBitmap = null;

	MyShowSeekBarPopup ShowSeekBarPopup = null;

	public MyShowSeekBar(Context context) 
	{
		super(context);
		
		ShowSeekBarPopup = new MyShowSeekBarPopup(context);
		SeekBarCursorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.seekbarcursor);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		setMeasuredDimension(widthMeasureSpec, Height);
	}
	
	public void AddNewTrackInfoArray(int _StationId, int _StreamId, int _StreamLength, ArrayList<TrackInfo> _TrackInfoArray)
	{
		// These fields must be set before CreateStreamTracksBitmap runs, since it reads them,
		// together with CurrentPlayPosSecond from the last SetPlayPos, to place the strip.
		CurrentTrackInfoArray = _TrackInfoArray;
		CurrentStreamLength = _StreamLength;
		
		CurrentStationId = _StationId;
		CurrentStreamId  = _StreamId;

		CreateStreamTracksBitmap();
		
		invalidate();
	}
	
	public void SetPlayPos(int _PlayPosSecond)
	{
		CurrentPlayPosSecond = _PlayPosSecond;
		
		// During a drag only the stored position changes, so playback progress does not move the
		// strip under the finger.
		if (StartX == -1)
		{
			int PlayXPos = _PlayPosSecond / TimeScale;
			if (PlayXPos < 0) PlayXPos = 0;
			if (PlayXPos > StreamXMax) PlayXPos = StreamXMax;
			
			// Redraws only when the pixel changes; offsets 1230 and 1235 both give pixel 123, so
			// the second call draws nothing.
			if (PlayXPos != StreamXPos)
			{
				StreamXPos = PlayXPos;
				invalidate();
			}
		}
	}

	
	
	private void CreateStreamTracksBitmap()
	{
		// Old tiles are dropped first, so a null track list leaves no tiles and StreamXMax 0,
		// which draw() and ACTION_DOWN then treat as no stream.
		StreamTracksBitmapArray.clear();
		StreamXMax = 0;

		if (CurrentTrackInfoArray != null)
		{
			StreamXMax = CurrentStreamLength / TimeScale;
			StreamXPos = CurrentPlayPosSecond / TimeScale;
			if (StreamXPos < 0) StreamXPos = 0;
			else if (StreamXPos > StreamXMax) StreamXPos = StreamXMax;

			Paint DarkSpanPaint = new Paint();  DarkSpanPaint.setARGB(255, 0, 75, 50);
			Paint LightSpanPaint = new Paint();  LightSpanPaint.setARGB(255, 0,  150, 100);
			// A vertical gradient from transparent at the top to translucent black at the bottom,
			// laid over each finished tile.
			Paint ShadePaint = new Paint();  ShadePaint.setShader(new LinearGradient(0, 0, 0, Height, 0x00000000, 0x60000000, Shader.TileMode.CLAMP));
			
			// XBitmapend is the strip x where the current tile ends, OldXPos is where the
			// unpainted span starts, and LightSpan is the colour of the span being closed.
			int XBitmapend = BitmapWidth;
			int OldXPos = 0;
			boolean LightSpan = true;
			
			Bitmap StreamTrackBitmap = Bitmap.createBitmap(BitmapWidth, Height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(StreamTrackBitmap);
			canvas.drawRGB(0, 0, 0);
			
			for (TrackInfo CurrentItem : CurrentTrackInfoArray)
			{
				// Tracks are read in list order; each track start closes the span that runs from
				// the previous start.
				int NewXPos = CurrentItem.TimeOffset / TimeScale;      
				
				if (NewXPos != OldXPos)
				{
					// The colour flips only when a start lands on a new pixel, so tracks less than
					// 10 units apart use no colour. Because LightSpan starts true, the first
					// track's span comes out dark.
					LightSpan = !LightSpan;
					
					// A span reaching past the tile's end fills the rest of the tile, shades it,
					// stores it and opens a blank tile, repeating until the span's end falls in
					// the current tile; a start exactly on the edge, e.g. 512, stays on this tile.
					while (NewXPos > XBitmapend)
					{
						int LastPaintX = OldXPos % BitmapWidth; 
						// For OldXPos at a positive multiple of 512 this gives 512 and the fill is
						// skipped, as when the previous span already ended on the tile edge. For
						// OldXPos 0, Java's % yields -1, giving 0, so the fill runs.
						if ((OldXPos - 1) % BitmapWidth + 1 < BitmapWidth)
						{
							if (LightSpan == false)
								canvas.drawRect(LastPaintX, 0.0f, BitmapWidth, Height, DarkSpanPaint);
							else
								canvas.drawRect(LastPaintX, 0.0f, BitmapWidth, Height, LightSpanPaint);
						}

						canvas.drawRect(0.0f, 0.0f, BitmapWidth, Height, ShadePaint);

						StreamTracksBitmapArray.add(StreamTrackBitmap);
						StreamTrackBitmap = Bitmap.createBitmap(BitmapWidth, Height, Bitmap.Config.ARGB_8888);
						canvas = new Canvas(StreamTrackBitmap);
						canvas.drawRGB(0, 0, 0);

						OldXPos = XBitmapend;
						XBitmapend += BitmapWidth;
					}
					
					// The end column (NewXPos-1)%512+1 maps a span ending on a tile edge to 512
					// instead of 0: NewXPos 512 gives 512, and NewXPos 600 gives 88 on the second
					// tile.
					if (LightSpan == false)
						canvas.drawRect(OldXPos % BitmapWidth, 0.0f, (NewXPos -1) % BitmapWidth + 1, Height, DarkSpanPaint);
					else
						canvas.drawRect(OldXPos % BitmapWidth, 0.0f, (NewXPos -1) % BitmapWidth + 1, Height, LightSpanPaint);

					OldXPos = NewXPos;
				}
			}

			// Last
			LightSpan = !LightSpan;
			// The last track runs to the stream end. StreamXMax+1 is used because pixel StreamXMax
			// itself is a position the cursor can reach and must be painted.
			while (StreamXMax +1 > XBitmapend)
			{
				// A last track that starts on this tile's right edge leaves the tile as it is.
				if (OldXPos < XBitmapend)
				{
					if (LightSpan == false)
						canvas.drawRect(OldXPos % BitmapWidth, 0.0f, BitmapWidth, Height, DarkSpanPaint);
					else
						canvas.drawRect(OldXPos % BitmapWidth, 0.0f, BitmapWidth, Height, LightSpanPaint);
				}

				canvas.drawRect(0.0f, 0.0f, BitmapWidth, Height, ShadePaint);

				StreamTracksBitmapArray.add(StreamTrackBitmap);
				StreamTrackBitmap = Bitmap.createBitmap(BitmapWidth, Height, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(StreamTrackBitmap);
				canvas.drawRGB(0, 0, 0);
				
				OldXPos = XBitmapend;
				XBitmapend += BitmapWidth;
			}
			
			// The end column (StreamXMax-1)%512+2 is one past pixel StreamXMax: StreamXMax 360
			// gives 361, covering columns 0..360.
			if (LightSpan == false)
				canvas.drawRect(OldXPos % BitmapWidth, 0.0f, (StreamXMax -1) % BitmapWidth + 2, Height, DarkSpanPaint);
			else
				canvas.drawRect(OldXPos % BitmapWidth, 0.0f, (StreamXMax -1) % BitmapWidth + 2, Height, LightSpanPaint);

			canvas.drawRect(0.0f, 0.0f, BitmapWidth, Height, ShadePaint);
			StreamTracksBitmapArray.add(StreamTrackBitmap);
		}

		invalidate();
	}
	
	@Override
	public void draw(Canvas canvas) 
	{
		TempPaint.setColor(Color.BLACK);
		
		// Places strip pixel StreamXPos+CurrentX under the centre column. With width 400,
		// StreamXPos 100 and CurrentX 0, the first tile starts at x 100 and columns 0..100 are
		// painted black.
		int Center = canvas.getWidth() / 2;
		int DrawPos = 0;
		
		int BitmapPos = 0; 
		
		if (!StreamTracksBitmapArray.isEmpty())
		{
			DrawPos = (int)(Center - StreamXPos - CurrentX + BitmapPos);
			if (DrawPos > 0) 
				canvas.drawRect(0, 0, DrawPos, getHeight(), TempPaint);
			
			for (Bitmap CurrentBitmap: StreamTracksBitmapArray)
			{
				// Visible Bitmap only
				if (((DrawPos + BitmapWidth) > 0) && (DrawPos < getWidth())) 
				{
					canvas.drawBitmap(CurrentBitmap, DrawPos, 0, null);
				}

				// Off-screen tiles are not drawn, but DrawPos still advances by each tile's width
				// so later tiles land correctly.
				BitmapPos += CurrentBitmap.getWidth();
				DrawPos = (int)(Center - StreamXPos - CurrentX + BitmapPos);
			}
			
			// Everything to the right of the last tile, i.e. past the stream end, is painted
			// black.
			if (DrawPos < getWidth())
				canvas.drawRect(DrawPos, 0, getWidth(), getHeight(), TempPaint);
		}

		// The cursor image is centred horizontally and bottom-aligned in the bar, and it is drawn
		// even when there are no tiles.
		canvas.drawBitmap(SeekBarCursorBitmap, Center - (SeekBarCursorBitmap.getWidth() / 2) , Height - SeekBarCursorBitmap.getHeight(), null);
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		boolean handled = false; 

		if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			// Dragging left makes CurrentX positive, which means a later time. With StreamXPos 100
			// and StreamXMax 360, a 300-pixel leftward drag is clamped to CurrentX 260.
			CurrentX = (int)(StartX - event.getX());

			if ((StreamXPos + CurrentX) < 0) CurrentX = -StreamXPos;
			else if ((StreamXPos + CurrentX) > StreamXMax) CurrentX = StreamXMax - StreamXPos;
			
			invalidate();

			if (ShowSeekBarPopup.isShowing())
			{
				// The text is the offset under the cursor, plus artist and track name when
				// FindTrackAt returns a track.
				int PopupTimeOffset = (StreamXPos + (int)CurrentX) * TimeScale;
				String NewText = MyGlobals.TimeOffsetToString(PopupTimeOffset);
				TrackAtOffsetInfo NewTrackAtOffset = FindTrackAt(PopupTimeOffset, CurrentTrackInfoArray, CurrentStreamLength);
				if (NewTrackAtOffset != null)
				{
					NewText = NewText + " - " + NewTrackAtOffset.CurrentTrackInfo.ArtistName + " - " + NewTrackAtOffset.CurrentTrackInfo.TrackName;
				}
				ShowSeekBarPopup.SetText(NewText);
			}
			
			handled = true;
		}
		else if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// Stops a scrolling parent from taking over the horizontal drag.
			getParent().requestDisallowInterceptTouchEvent(true);
		
			StartX = event.getX();
			
			// With no stream (StreamXMax 0) the drag still works, but no popup is shown.
			if (StreamXMax > 0)
			{
				ShowSeekBarPopup.setWidth(getWidth());
				ShowSeekBarPopup.ShowMyPopup(this);
				int PopupTimeOffset = (StreamXPos + (int)CurrentX) * TimeScale;
				String NewText = MyGlobals.TimeOffsetToString(PopupTimeOffset);
				TrackAtOffsetInfo NewTrackAtOffset = FindTrackAt(PopupTimeOffset, CurrentTrackInfoArray, CurrentStreamLength);
				if (NewTrackAtOffset != null)
				{
					NewText = NewText + " - " + NewTrackAtOffset.CurrentTrackInfo.ArtistName + " - " + NewTrackAtOffset.CurrentTrackInfo.TrackName;
				}
				ShowSeekBarPopup.SetText(NewText);
			}
			
			handled = true;
		}
		else if (event.getAction() == MotionEvent.ACTION_CANCEL)
		{
			// Cancel drops the drag offset without seeking.
			StartX = -1;
			CurrentX = 0;
			ShowSeekBarPopup.MyDismiss();

			handled = true;
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			// The final offset is recomputed from the lift position and clamped. For example,
			// StreamXPos 100, touch-down x 300 and lift at 250 give 150 and OnSeek(1500).
			StreamXPos += (int)(StartX - event.getX());

			if (StreamXPos < 0) StreamXPos = 0;
			else if (StreamXPos > StreamXMax) StreamXPos = StreamXMax;

			StartX = -1;
			CurrentX = 0;
			ShowSeekBarPopup.MyDismiss();
			invalidate();

			OnSeek(StreamXPos * TimeScale);
			
			handled = true;
		}
		
		
		return handled;
	}
	
	/**
	 * Called once per completed drag with StreamXPos times 10.
	 */
	public abstract void OnSeek(int _Timeoffset);
	

	/**
	 * This expects TrackInfoArray in ascending TimeOffset order. It returns the last track
	 * starting at or before TimeOffset, or the first track if TimeOffset lies before it. A null
	 * or empty list gives null.
	 */
	public TrackAtOffsetInfo FindTrackAt(int TimeOffset, ArrayList<TrackInfo> TrackInfoArray, int StreamLength)
	{
		TrackAtOffsetInfo result = null;
		
		if (TrackInfoArray != null && !TrackInfoArray.isEmpty())
		{
	        TrackInfo LastInfo = null;
	        // TrackNr counts the tracks passed so far, so TrackNr-1 is the zero-based index of
	        // LastInfo.
	        int TrackNr = 0;
	        
	        for (TrackInfo CurrentInfo : TrackInfoArray)
	        {
	            // Example: with starts 0, 200, 500 and TimeOffset 300, the loop stops at 500 and
	            // returns the track at 200 with index 1 and end 499. With starts 50, 200 and
	            // offset 10, the first hit is passed over because LastInfo is null, and the result
	            // is the track at 50 with index 0 and end 199.
	            if (CurrentInfo.TimeOffset > TimeOffset)
	            {
	                if (LastInfo != null)
	                {
	                    result = new TrackAtOffsetInfo();
	                    result.CurrentTrackInfo = LastInfo;
	                    result.TrackNr = TrackNr - 1;
	                    result.CurrentTrackEndSecond = CurrentInfo.TimeOffset -1;
	                    return result;
	                }
	            }
	            LastInfo = CurrentInfo;
	            TrackNr++;
	        }

	        // This is reached when no later track starts after TimeOffset.
	        result = new TrackAtOffsetInfo();
	        result.CurrentTrackInfo = LastInfo;
	        result.TrackNr = TrackNr - 1;
	        
	        // A non-positive stream length is treated as unknown, which leaves the last track
	        // open-ended.
	        if (StreamLength > 0)
	        	result.CurrentTrackEndSecond = StreamLength;
	        else
	        	result.CurrentTrackEndSecond = Integer.MAX_VALUE;
	        
	    }
	    
	    return result;
	}

	
	/**
	 * The popup is a vertical stack of a top border image, a one-line ellipsised text row, and a
	 * bottom border with a centred arrow.
	 */
	public class MyShowSeekBarPopup extends PopupWindow
	{
		LinearLayout MyLinearLayout = null;
		TextView ContentsContainer = null;

		/**
		 * Holds the on-screen y (not x) of the seek bar's top, taken in ShowMyPopup; the popup's
		 * top is placed at this value minus the popup's own height, so its bottom meets the bar.
		 */
		int Xpos = 0;
		
		public class EdgeContents extends View
		{
			final float Scale = getResources().getDisplayMetrics().density;
			
			/**
			 * The row height comes from the top border image or, for the bottom edge, from the
			 * arrow image.
			 */
			int Height = 0; 
			
			boolean IsTop = true;
			boolean IsActive = true;
			
			Bitmap ImageBorderOver = null;
			Bitmap ImageBorderUnder = null;
			Bitmap ImageArrow       = null;

			public EdgeContents(Context context, boolean _IsTop) 
			{
				super(context);
				
				IsTop = _IsTop;
				
				if (IsTop)
				{
					ImageBorderOver = BitmapFactory.decodeResource(getResources(), R.drawable.seekbarpopupback1);
					Height = ImageBorderOver.getHeight();
				}
				else
				{
					ImageBorderUnder = BitmapFactory.decodeResource(getResources(), R.drawable.seekbarpopupback2);
					ImageArrow = BitmapFactory.decodeResource(getResources(), R.drawable.seekbarpopupback3);
					Height = ImageArrow.getHeight();
				}
			}
			
			
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);

				// Takes whatever width the layout offers and fixes the height to the image height.
				int newwidth = MeasureSpec.getSize(widthMeasureSpec);

				setMeasuredDimension(newwidth, Height);
			}
			
			@Override
			protected void onDraw(Canvas canvas) 
			{
				if (IsTop)
				{
					int width = getWidth();
					Rect rect = new Rect();
			    rect.set(0, 0, width, ImageBorderOver.getHeight());
					// The border image is stretched horizontally to the row width and kept at its
					// own height.
					canvas.drawBitmap(ImageBorderOver, null, rect, null);
				}
				else
				{
					int width = getWidth();
					Rect rect = new Rect();
			    rect.set(0, 0, width, ImageBorderUnder.getHeight());
					canvas.drawBitmap(ImageBorderUnder, null, rect, null);
					
					// The arrow is drawn at its own size, centred horizontally over the stretched
					// border.
					canvas.drawBitmap(ImageArrow,  (width - ImageArrow.getWidth()) / 2, 0f, null);
				}
				
			}
		}
		
		public MyShowSeekBarPopup(Context context) 
		{
			super(context);

			setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
			setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);

			ContentsContainer = new TextView(context);
			ContentsContainer.setLines(1);
			ContentsContainer.setBackgroundColor(0xFF003322);
			ContentsContainer.setTextColor(Color.WHITE);
			ContentsContainer.setPadding(10, 3, 10, 3);
			ContentsContainer.setSingleLine();
			ContentsContainer.setEllipsize(TextUtils.TruncateAt.END);
			
			MyLinearLayout = new LinearLayout(context)
			{
				@Override 
				protected void onSizeChanged(int w, int h, int oldw, int oldh) 
				{
					// Re-positions the popup whenever its layout size changes, since the measured
					// height read in ShowMyPopup may be 0 or stale before layout; -1 keeps the
					// current width and height.
					MyShowSeekBarPopup.this.update(0, Xpos - MyLinearLayout.getMeasuredHeight(), -1, -1);
				}
				
			};

			MyLinearLayout.setOrientation(LinearLayout.VERTICAL);
			
			EdgeContents TopContents  = new EdgeContents(context, true);
			EdgeContents BottomContents  = new EdgeContents(context, false);
			
			MyLinearLayout.addView(TopContents);
			MyLinearLayout.addView(ContentsContainer);
			MyLinearLayout.addView(BottomContents);
			
			setContentView(MyLinearLayout);

			MyLinearLayout.requestLayout();
		}

		public void ShowMyPopup(View _parent)
		{
			int[] location = new int[2];
		  _parent.getLocationOnScreen(location);
		  
			Xpos = location[1]; 
			
			// The caller sets the real text right after the popup is shown.
			ContentsContainer.setText("");

			showAtLocation(_parent, Gravity.NO_GRAVITY,  0, Xpos - MyLinearLayout.getMeasuredHeight());

			// Fades in over 200 ms.
			AlphaAnimation animAlpha = new AlphaAnimation(0.0f, 1.0f);
			animAlpha.setDuration(200);
			MyLinearLayout.startAnimation(animAlpha);
		}

		public void SetText(String _Text)
		{
			ContentsContainer.setText(_Text);
		}
		
		protected void MyDismiss()
		{
			// Fades out over one second and dismisses the window only when the animation ends, so
			// isShowing() stays true during the fade.
			AlphaAnimation animAlpha = new AlphaAnimation(1.0f, 0.0f);
	    animAlpha.setDuration(1000); 
	    animAlpha.setAnimationListener(new Animation.AnimationListener() 
	    {
				@Override public void onAnimationStart(Animation animation) {}
				@Override public void onAnimationRepeat(Animation animation) {}
				@Override public void onAnimationEnd(Animation animation)
				{
					MyShowSeekBarPopup.this.dismiss();
				}
			});
	    
	    MyLinearLayout.startAnimation(animAlpha);
		}
	}
	
}
