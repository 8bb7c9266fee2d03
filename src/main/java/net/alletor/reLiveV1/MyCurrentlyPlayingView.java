/*
 * An abstract ViewGroup for a slide-up now-playing panel: a top row with an info bar and three
 * play buttons, the track art filling the middle, a seek bar and a track list drawn over the art,
 * and a play control pinned to the bottom. Playback actions are left to a subclass: button clicks,
 * seeks, list taps and the inner PlayControl's callbacks all end in the abstract On* methods. The
 * slide-up panel drives SetExpanded and Sliding, which shift the top buttons right by
 * TopPlayButtonWidth and widen the info bar, and that width is only known after onLayout has run.
 * Callers push state through SetCurrentlyPlaying, SetCurrentPlayPos, SetTrackInfoArray and the
 * status setters. The track art is scaled once into a cached bitmap, which is rebuilt after new
 * art arrives or the art area changes size.
 */
package net.alletor.reLiveV1;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

public abstract class MyCurrentlyPlayingView extends ViewGroup implements MySlideUpPanel.MySlideUpPanelSlideViewEvents {

	/**
	 * MyPlayControlInfo picks a row by its StateColor (0, 1 or 2). It draws the empty part of its
	 * buffer strip with column 0 and the filled part with column 2.
	 */
	final static int[][] Colors = { { 0xFF008040, 0xFF006030, 0xFF00C000 }, { 0xFFA0A000, 0xFF909000, 0xFFFFFF00 },
			{ 0xFF900000, 0xFF600000, 0xFFC00000 }, { 0xFF005090, 0xFF002070, 0xFF0040B0 } };
	/**
	 * Display density, used to turn dp into pixels. For example, at density 2.0 CollapsedHeight
	 * becomes 96 px. It is usable here because field initializers run after the super constructor
	 * has set up resources.
	 */
	final float Scale = getResources().getDisplayMetrics().density;
	
	
	/**
	 * The station and stream ids are reused by seeks and list taps to restart the same stream.
	 * CurrentTrackNr decides which list row is highlighted.
	 */
	int CurrentStationId = 0;
	int CurrentStreamId = 0;
	int CurrentTrackNr = 0;

	// track art for the full screen art
	Bitmap TrackArt = null;
	/**
	 * Copy of TrackArt scaled to the size of TrackArtRect. When it is null, the next onDraw
	 * rebuilds it.
	 */
	Bitmap TrackArtCache = null;
	Rect LeftOversRect = new Rect();
	/**
	 * TempRect holds the source crop in CreateTrackArtCache. TrackArtRect is the art area between
	 * the top row and PlayControl, set in onLayout.
	 */
	Rect TempRect = new Rect(), TrackArtRect = new Rect();
	Paint TempPaint = new Paint();
	
	MyPlayControlInfo InfoBar;
	MyPlayControlButton PrevButton;
	MyPlayControlButton PlayPauseButton;
	MyPlayControlButton NextButton;
	
	
	// used when in not in full screen mode
	boolean TopPlayButtonIsShowing = true;
	/**
	 * Combined width of the three top buttons, computed in onLayout. It stays 0 until the first
	 * layout, so slides before then move the buttons nowhere.
	 */
	int TopPlayButtonWidth = 0;
	/**
	 * 48 dp. This is the height of the top row and the height reported to the panel when
	 * collapsed.
	 */
	int CollapsedHeight = (int) (48.0 * Scale);

	MyPlayControl PlayControl;
	MyTrackSeekBar TrackSeekBar;
	
	MyTrackListAdapter TrackListAdapter;
	ListView TrackListView;
	/**
	 * This view owns the list, and the adapter keeps the same reference. For that reason
	 * SetTrackInfoArray refills it in place instead of replacing it.
	 */
	ArrayList<TrackInfo> TrackInfoArray = new ArrayList<TrackInfo>();
	
	public MyCurrentlyPlayingView(Context context)
	{
		// Children are added in this order, which is also their drawing order. onDraw paints the
		// track art beneath all of them.
		super(context);
		
        InfoBar = new MyPlayControlInfo(getContext());
        // Tapping the info bar asks the subclass to open or close the slide panel.
        InfoBar.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { OnToggleSlide(); } });
        addView(InfoBar);
		
        // Play Control buttons
        PrevButton = new MyPlayControlButton(getContext(), R.drawable.prev1v2);
        PrevButton.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { OnPlayPrevTrack(); } });
        addView(PrevButton);
        
        PlayPauseButton = new MyPlayControlButton(getContext(), R.drawable.playpause1v2);
        PlayPauseButton.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { OnTogglePauseResume(); } });
        addView(PlayPauseButton);
        
        NextButton = new MyPlayControlButton(getContext(), R.drawable.next1v2);
        NextButton.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { OnPlayNextTrack(); } });
        addView(NextButton);
		
		// Each PlayControl callback is forwarded to the outer abstract method, so every playback
		// request reaches the same subclass.
		PlayControl = new MyPlayControl(getContext()) 
		{
			@Override
			protected void OnPlayPrevTrack()
			{
				MyCurrentlyPlayingView.this.OnPlayPrevTrack();
			}

			@Override
			protected void OnTogglePauseResume() {
				MyCurrentlyPlayingView.this.OnTogglePauseResume();
			}

			@Override
			protected void OnPlayNextTrack()
			{
				MyCurrentlyPlayingView.this.OnPlayNextTrack();
			}

			@Override
			protected void OnStartPlayStream(int stationId, int streamId, int playPos) 
			{
				MyCurrentlyPlayingView.this.OnStartPlayStream(stationId, streamId, playPos);
			}
					
		};       
		PlayControl.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		addView(PlayControl);
		
        TrackSeekBar = new MyTrackSeekBar(getContext()) 
        		{
        			@Override
        			public void OnSeek(int playPos)
        			{
        				// A seek restarts the current station and stream at the chosen position.
        				MyCurrentlyPlayingView.this.OnStartPlayStream(MyCurrentlyPlayingView.this.CurrentStationId, MyCurrentlyPlayingView.this.CurrentStreamId, playPos);
        			}
        			
        		};
        TrackSeekBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(TrackSeekBar);
		
        TrackListAdapter = new MyTrackListAdapter(TrackInfoArray);
        TrackListView = new ListView(getContext());
        // Without dividers, the rows sit back to back at their fixed 48 dp height.
        TrackListView.setDivider(null);
        TrackListView.setDividerHeight(0);
        TrackListView.setAdapter(TrackListAdapter);
        addView(TrackListView);
        
        // ViewGroups skip onDraw by default. Clearing this flag lets the track art background be
        // painted.
        setWillNotDraw(false);
	}

	/**
	 * Hooks the subclass implements. The views in this file call them but never act on playback
	 * themselves.
	 */
	protected abstract void OnPlayPrevTrack();
	protected abstract void OnPlayNextTrack();
	protected abstract void OnTogglePauseResume();
	protected abstract void OnStartPlayStream(int stationId, int streamId, int playPos);
	protected abstract void OnToggleSlide();
	
	
	/**
	 * Jumps to the final state without animation. Expanded shifts the right-aligned buttons by
	 * their full width, off the right edge. Only the button offsets change here; the info bar
	 * width follows on the next onLayout, which reads TopPlayButtonIsShowing.
	 */
	@Override
	public void SetExpanded(boolean isExpanded) 
	{
		TopPlayButtonIsShowing = !isExpanded;
		
		if (TopPlayButtonIsShowing)
		{
			PrevButton.setTranslationX(0);
			PlayPauseButton.setTranslationX(0);
			NextButton.setTranslationX(0);
		}
		else
		{
			PrevButton.setTranslationX(TopPlayButtonWidth);
			PlayPauseButton.setTranslationX(TopPlayButtonWidth);
			NextButton.setTranslationX(TopPlayButtonWidth);
		}
		
	}

	/**
	 * When a slide starts with the buttons showing, the info bar is widened to full width at once
	 * and the buttons accelerate out over 300 ms. When a slide stops with pos at or below 0.5 and
	 * the buttons are hidden, they decelerate back in. For example, a release at 0.3 brings them
	 * back, while one at 0.7 leaves them hidden. The flag flips before the animations start, so
	 * repeated calls during a slide start nothing new.
	 */
	@Override
	public void Sliding(float pos, boolean isSliding)
	{
		ObjectAnimator anim;
				
		if (isSliding && TopPlayButtonIsShowing)
		{
			InfoBar.layout(0, 0, getWidth(), CollapsedHeight);
			TopPlayButtonIsShowing = false;
			
			anim = ObjectAnimator.ofFloat(PrevButton, "translationX", 0, TopPlayButtonWidth);
			anim.setDuration(300).setInterpolator(new AccelerateInterpolator());
			anim.start(); 

			anim = ObjectAnimator.ofFloat(PlayPauseButton, "translationX", 0, TopPlayButtonWidth);
			anim.setDuration(300).setInterpolator(new AccelerateInterpolator());
			anim.start(); 
			
			anim = ObjectAnimator.ofFloat(NextButton, "translationX", 0, TopPlayButtonWidth);
			anim.setDuration(300).setInterpolator(new AccelerateInterpolator());
			anim.start();
		}
		else if (!isSliding && pos <= 0.5f && !TopPlayButtonIsShowing)
		{
			TopPlayButtonIsShowing = true;
			
			anim = ObjectAnimator.ofFloat(PrevButton, "translationX", TopPlayButtonWidth, 0);
			anim.setDuration(300).setInterpolator(new DecelerateInterpolator());
			anim.addListener(new Animator.AnimatorListener() 
					{
						@Override
						public void onAnimationCancel(Animator animation) {}
						@Override
						public void onAnimationEnd(Animator animation) 
						{
							// The info bar shrinks only after the buttons have returned. The flag
							// is checked again because a slide starting within those 300 ms would
							// have hidden the buttons and widened the bar already.
							if (TopPlayButtonIsShowing)
								InfoBar.layout(0, 0, getWidth() - TopPlayButtonWidth, CollapsedHeight);
						}
						@Override
						public void onAnimationRepeat(Animator animation) {}
						@Override
						public void onAnimationStart(Animator animation) {}
				});
			anim.start(); 

			anim = ObjectAnimator.ofFloat(PlayPauseButton, "translationX", TopPlayButtonWidth, 0);
			anim.setDuration(300).setInterpolator(new DecelerateInterpolator());
			anim.start(); 
			
			anim = ObjectAnimator.ofFloat(NextButton, "translationX", TopPlayButtonWidth, 0);
			anim.setDuration(300).setInterpolator(new DecelerateInterpolator());
			anim.start();

		}
		
	}

	@Override
	public int GetCollapsedHeight() 
	{
		// Returned to the slide panel as the height of the collapsed state.
		return CollapsedHeight;
	}


	@Override
	public boolean IsTouchArea(int x, int y)
	{
		// touches on the track list keep the parent from intercepting, so the list can scroll
		if ((x >= TrackListView.getLeft()) && (x <= TrackListView.getRight()) && (y >= TrackListView.getTop()) && (y <= TrackListView.getBottom()))
		{
			// The point is compared with the list's position inside this view, edges included. The
			// method returns false in every case, so its only effect is this disallow request.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return false;
	}
	
	public void SetCurrentlyPlaying(int stationId, int streamId, int trackNr, String stationName, String streamName, String trackName, String artistName, int trackStartPos, int trackLength, Bitmap trackArt)
	{
		// Ids are stored before PlayControl is told, so later seeks and list taps use the new
		// stream.
		CurrentStationId = stationId;
		CurrentStreamId = streamId;
		CurrentTrackNr = trackNr;
		TrackArt = trackArt;
		// Dropping the cache makes the next onDraw scale the new bitmap. notifyDataSetChanged
		// redraws the rows so the highlight moves to the new CurrentTrackNr.
		TrackArtCache = null;
		InfoBar.SetInfo(stationName, streamName, artistName, trackName);
		PlayControl.SetTrackInfo(CurrentStationId, CurrentStreamId, CurrentTrackNr);
		TrackSeekBar.SetTrackInfo(trackStartPos, trackLength);
		
		invalidate();
		TrackListAdapter.notifyDataSetChanged();
	}

	public void SetCurrentPlayPos(int newPlayPos)
	{
		// The same position feeds both PlayControl and the seek bar so the two stay in step.
		PlayControl.SetPlayPos(newPlayPos);
		TrackSeekBar.SetPlayPos(newPlayPos);
	}
	
	public void SetTrackInfoArray(int stationId, int streamId, int streamLength, ArrayList<TrackInfo> trackInfoArray)
	{
		// The shared list is cleared and refilled. A null argument leaves it empty.
		TrackInfoArray.clear();
		if (trackInfoArray != null)
			TrackInfoArray.addAll(trackInfoArray);
		TrackListAdapter.notifyDataSetChanged();
		
		// PlayControl receives this view's list, not the caller's.
		PlayControl.AddNewTrackInfoArray(stationId, streamId, streamLength, TrackInfoArray);
	}
	
	public void SetCurrentMediaBufferStatus(float bufferLevel)
	{
        InfoBar.SetCurrentMediaBufferStatus(bufferLevel);
	}

	public void SetCurrentMediaDownloadStatus(boolean requestingAudioData)
	{
        InfoBar.SetCurrentMediaDownloadStatus(requestingAudioData);
	}
	
	
	public void SetPlayStatus(byte playStatus)
	{
        // Only PLAYSTATUS_Play shows the button as active; every other value shows it inactive.
        if (playStatus == MyGlobals.PLAYSTATUS_Play)
        	PlayPauseButton.setActive(true);
        else
        	PlayPauseButton.setActive(false);
        
        // The raw status is also passed on, so PlayControl can react to values other than play.
        PlayControl.SetPlayStatus(playStatus);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{	
		// Buttons are placed right to left: Next and Prev are CollapsedHeight wide and PlayPause
		// is 1.5 times that. All three share the top row with InfoBar. Children are placed in this
		// view's own coordinates, so the edges are taken relative to its top left corner.
		r -= l; b -= t; l = 0; t = 0;
		// After the shift above, r is the view's width, so placement starts at the right edge.
		// With CollapsedHeight 96 and width 1080: Next spans 984–1080, PlayPause 840–984, Prev
		// 744–840, and TopPlayButtonWidth becomes 336.
		int currentXpos = r - l, currentYpos = t;
		int buttonWidth = CollapsedHeight;

		NextButton.layout(currentXpos - buttonWidth, currentYpos, currentXpos, currentYpos + CollapsedHeight);
		currentXpos -= buttonWidth;
		
		buttonWidth = CollapsedHeight + CollapsedHeight / 2;
		PlayPauseButton.layout(currentXpos - buttonWidth, currentYpos, currentXpos, currentYpos + CollapsedHeight);
		currentXpos -= buttonWidth;
		
		buttonWidth = CollapsedHeight;
		PrevButton.layout(currentXpos - buttonWidth, currentYpos, currentXpos, currentYpos + CollapsedHeight);
		currentXpos -= buttonWidth;
		
		TopPlayButtonWidth = (r - l) - currentXpos;
		
		// A relayout while collapsed would otherwise put the hidden buttons back on screen. Their
		// offset is reapplied, and the info bar keeps the full width.
		if (TopPlayButtonIsShowing == false)
		{
			PrevButton.setTranslationX(TopPlayButtonWidth);
			PlayPauseButton.setTranslationX(TopPlayButtonWidth);
			NextButton.setTranslationX(TopPlayButtonWidth);
			InfoBar.layout(0, t, (r - l), currentYpos + CollapsedHeight);
		}
		else
		{
			InfoBar.layout(0, t, currentXpos, currentYpos + CollapsedHeight);
		}
		currentYpos += CollapsedHeight;

		// PlayControl gets the exact width and at most the height left under the top row. It is
		// then aligned to the bottom edge.
		PlayControl.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(b - currentYpos, MeasureSpec.AT_MOST));
		
		PlayControl.layout(l, b - PlayControl.getMeasuredHeight(), r, b);
		
		// The cache is dropped only when the art area changes size. A relayout at the same size
		// keeps the scaled bitmap.
		if ((TrackArtRect.width() != r-l) || (TrackArtRect.height() != (b - PlayControl.getMeasuredHeight()) - currentYpos))
		{
			TrackArtCache = null;
		}
		TrackArtRect.set(l, currentYpos, r, b - PlayControl.getMeasuredHeight());

		// put the track seekbar in clear view
		final int Offset = (int)(10 * Scale);
		
		// The seek bar gets the width minus a 10 dp margin on each side. Its height is capped at
		// the art area minus the margins, and it sits one margin above PlayControl's top.
		TrackSeekBar.measure(MeasureSpec.makeMeasureSpec(r - l - Offset * 2, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec((b - PlayControl.getMeasuredHeight() - currentYpos) - (2 * Offset), MeasureSpec.AT_MOST));
		final int SeekBarWidth = TrackSeekBar.getMeasuredWidth(), SeekBarHeight = TrackSeekBar.getMeasuredHeight();
		TrackSeekBar.layout(Offset, b - PlayControl.getMeasuredHeight() - SeekBarHeight - Offset, Offset + SeekBarWidth, b - PlayControl.getMeasuredHeight() - Offset);
		// The list ends just above the seek bar. It is laid out to fill from one margin below the
		// top row to one margin above this line, whatever height it measured. For example, with 96
		// px rows, a 200 px PlayControl, a 60 px seek bar and a 20 px margin on a 1920 px screen,
		// the list spans 116 to 1620.
		int TrackListViewBottom = b - PlayControl.getMeasuredHeight() - (SeekBarHeight + Offset);
		
		TrackListView.measure(MeasureSpec.makeMeasureSpec((r - l) - Offset * 2, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec((TrackListViewBottom - currentYpos) - (2 * Offset), MeasureSpec.AT_MOST));
		final int TrackListViewWidth = TrackListView.getMeasuredWidth();
		TrackListView.layout(Offset, currentYpos + Offset, Offset + TrackListViewWidth, TrackListViewBottom - Offset);
		
		LeftOversRect.setEmpty();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// The cache is built lazily here, because only after layout is the size of TrackArtRect
		// known.
		if (TrackArtCache == null)
			CreateTrackArtCache();
		
		// Drawn at the art area's position. Children such as the seek bar and list paint over it
		// afterwards.
		canvas.drawBitmap(TrackArtCache, TrackArtRect.left, TrackArtRect.top, null);
	}

	
	private void CreateTrackArtCache()
	{
		// The bitmap is exactly the art area's size, and a dark fill covers it before any art is
		// drawn.
		TrackArtCache = Bitmap.createBitmap(TrackArtRect.width(), TrackArtRect.height(), Bitmap.Config.ARGB_8888);
		Canvas TempCanvas = new Canvas(TrackArtCache);

		TempCanvas.drawColor(0xFF445566);
		
		if (TrackArt != null)
		{
			int border;
						
			TempPaint.setColor(0xFFFFFFFF);

			// The crop is taken in a 512 by 512 square centred on 256,256 and matches the art
			// area's aspect ratio. Wide example, area 1080x540: the ratio is 2, border 128, and
			// rows 128–384 are used. Tall example, area 1080x1200: the ratio is about 1.11, border
			// 230, and columns 26–486 are used.
			if (TrackArtRect.width() > TrackArtRect.height())
			{
				float aspectRatio = ((float)TrackArtRect.width() / TrackArtRect.height());
				
				border = (int)(256 / aspectRatio);								
				TempRect.set(0, 256 - border, 512, border + 256);
				
			}
			else
			{
				float aspectRatio = ((float)TrackArtRect.height() / TrackArtRect.width());
				
				border = (int)(256 / aspectRatio);								
				TempRect.set(256 - border, 0, border + 256, 512);
				
			}
			// The crop is stretched over the whole cache bitmap.
			TempCanvas.drawBitmap(TrackArt, TempRect, new Rect(0, 0, TrackArtRect.width(), TrackArtRect.height()), TempPaint);
			TempPaint.setColorFilter(null);
		}

	}
	

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		boolean Consumed = false;
			
		// Claiming ACTION_DOWN keeps the gesture in this view, so touches on the art area do not
		// reach views behind it. Moves and other actions return false.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			Consumed = true;
		}
		else if (event.getAction() == MotionEvent.ACTION_CANCEL)
		{
			Consumed = true;
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			Consumed = true;
		}
		
		return Consumed;
	}

	
	public void TrackSelected(int trackNr, int playPos)
	{
		// trackNr is not passed on. The current stream restarts at the tapped row's time offset.
		OnStartPlayStream(CurrentStationId, CurrentStreamId, playPos);
		
	}
	
	/**
	 * Top-row bar with a coloured buffer strip on its left and two lines of text. Touch drives a
	 * pressed look, and releasing calls performClick, which reaches OnToggleSlide through the
	 * listener set in the outer constructor.
	 */
	public class MyPlayControlInfo extends View
	{
		boolean Pressed = false;
		String StationName = null, StreamName = null, ArtistName = null, TrackName = null;
        Paint Paint1 = new Paint(), Paint2 = new Paint(), Paint3 = new Paint(), Paint2Pressed = new Paint(), Paint3Pressed = new Paint();
        TextPaint TextPaint1 = new TextPaint();
        boolean ShaderSet = false;
        /**
         * -1 means no strip is drawn and the text starts at the left edge. Any other value takes a
         * row of Colors and reserves 5 dp for the strip.
         */
        int StateColor = -1;
        float StateProgress = 0;
	
		public MyPlayControlInfo(Context context) 
		{
			super(context);

            TextPaint1.setARGB(255, 255, 255, 255);
            TextPaint1.setAntiAlias(true);
           
		}
		
		public void SetInfo(String stationName, String streamName, String artistName, String trackName)
		{
			StationName = stationName;
			StreamName = streamName;
			ArtistName = artistName;
			TrackName = trackName;
			invalidate();
		}

		public void SetCurrentMediaBufferStatus(float bufferLevel)
		{
			// Clamped to 0..1, so the strip's split point stays inside the bar.
			StateProgress = Math.max(0, Math.min(1, bufferLevel));
			invalidate();

		}
		
		public void SetCurrentMediaDownloadStatus(boolean requestingAudioData)
		{
			// This reads StateProgress, so its result depends on the last buffer level set.
			// Requesting gives 1; otherwise a level below 0.01 gives 2, and for example 0.5 gives
			// 0.
			StateColor = (requestingAudioData) ? 1 : ((StateProgress < 0.01f) ? 2 : 0);
			invalidate();
		}
		
		
		
		@Override
		public boolean onTouchEvent(MotionEvent event) 
		{
			boolean Consumed = false;
				
			// Pressed only changes the gradient pair used by onDraw. Only a release clicks, so a
			// cancelled gesture does nothing.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				Pressed = true;
				invalidate();
				Consumed = true;
			}
			else if (event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				Pressed = false;
				Consumed = true;
				invalidate();
			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				Pressed = false;
				Consumed = true;
				invalidate();
				performClick();
			}
			
			return Consumed;
		}
	
		@Override
		protected void onDraw(Canvas canvas)
		{	
           int MyHeight = this.getHeight(), MyWidth = getWidth();
           Paint Pnt2, Pnt3;
           int xPos = 0;

			// The gradients are built once from the height at the first draw and kept for later
			// draws.
			if (!ShaderSet)
			{
				ShaderSet = true;
	            Paint2.setShader(new LinearGradient(0, 0, 0, MyHeight / 2, 0xFF383838, 0xFF303030, Shader.TileMode.CLAMP));
	            Paint3.setShader(new LinearGradient(0, MyHeight / 2, 0, MyHeight, 0xFF202020, 0xFF101010, Shader.TileMode.CLAMP));
				Paint2Pressed.setShader(new LinearGradient(0, 0, 0, MyHeight / 2, 0xFF484848, 0xFF404040, Shader.TileMode.CLAMP));
				Paint3Pressed.setShader(new LinearGradient(0, MyHeight / 2, 0, MyHeight, 0xFF282828, 0xFF181818, Shader.TileMode.CLAMP));
			}

			if (Pressed)
				{ Pnt2 = Paint2Pressed; Pnt3 = Paint3Pressed; }
			else
				{ Pnt2 = Paint2; Pnt3 = Paint3; }
			
            // A progress of exactly 0 paints the whole strip with column 0, and exactly 1 paints
            // it with column 2. Otherwise the bottom fraction is filled. For example, height 96
            // and progress 0.25 give yPos 72: rows 0–72 get column 0 and 72–96 get column 2.
            if (StateColor >= 0)
            {
            	xPos = (int)(5.0 * Scale);
            	if (StateProgress == 0)
            	{
            		Paint1.setColor(Colors[StateColor][0]);
                    canvas.drawRect(0, 0, xPos, MyHeight, Paint1);
            	}
            	else if (StateProgress == 1)
            	{
            		Paint1.setColor(Colors[StateColor][2]);
                    canvas.drawRect(0, 0, xPos, MyHeight, Paint1);
            	}
            	else
            	{
                	int yPos = (int)(MyHeight * (1.0f - StateProgress));
            		Paint1.setColor(Colors[StateColor][0]);
                    canvas.drawRect(0, 0, xPos, yPos, Paint1);
            		Paint1.setColor(Colors[StateColor][2]);
                    canvas.drawRect(0, yPos, xPos, MyHeight, Paint1);
            	}
            }

            // The background starts right of the strip, so the strip stays visible.
            canvas.drawRect(xPos, 0, MyWidth + 1, MyHeight / 2, Pnt2);
            canvas.drawRect(xPos, MyHeight / 2, MyWidth + 1, MyHeight + 1, Pnt3);

            Paint1.setARGB(0xFF, 0x40, 0x40, 0x40);
            canvas.drawLine(xPos, MyHeight, xPos, 0, Paint1);
            canvas.drawLine(xPos, 0, MyWidth, 0, Paint1);
            canvas.drawLine(xPos, MyHeight + 1, MyWidth, MyHeight + 1, Paint1);
            canvas.drawLine(MyWidth + 1, 0, MyWidth + 1, MyHeight + 1, Paint1);
            
            Paint1.setARGB(0xFF, 0x00, 0x00, 0x00);
            canvas.drawLine(MyWidth, 0, MyWidth, MyHeight, Paint1);
            canvas.drawLine(MyWidth, MyHeight, xPos, MyHeight, Paint1);
            canvas.drawLine(xPos, 0, MyWidth, 0, Paint1);
            canvas.drawLine(xPos, 0, xPos, MyHeight + 1, Paint1);
			
			String FirstLine = "";
			String SecondLine = "";

			// Above 400 dp wide, the first line reads "station - stream" and the second "artist -
			// track", each only when both halves are non-null. Narrower bars show the artist and
			// the track alone.
			if (MyWidth > 400.0 * Scale)
			{
				if ((StationName != null) && (StreamName != null))
				FirstLine = StationName + " - " + StreamName;
				
				if ((ArtistName != null) && (TrackName != null))
				SecondLine = ArtistName + " - " + TrackName;
			}
			else
			{
				if (ArtistName != null)
				FirstLine = ArtistName;
				
				if (TrackName != null)
				SecondLine = TrackName;
			}
				
			TextPaint1.setTextSize(Scale * 15);
			// The width is reduced by the strip and by 10 dp of padding, so long text ends in an
			// ellipsis instead of running under the edge.
			CharSequence ShortFirstLine = TextUtils.ellipsize(FirstLine, TextPaint1, MyWidth - (Scale * 10) - xPos, TextUtils.TruncateAt.END);
			// Integer math places the baseline at a third of the height. For example, height 96
			// gives 32 for this line and 80 for the second.
			canvas.drawText(ShortFirstLine.toString(), xPos + (int)(5.0 * Scale), MyHeight / 2 * 2 / 3, TextPaint1);

			TextPaint1.setTextSize(Scale * 12);
			canvas.drawText(TextUtils.ellipsize(SecondLine, TextPaint1, MyWidth - (Scale * 10) - xPos, TextUtils.TruncateAt.END).toString(),
					xPos + (int)(5.0 * Scale), MyHeight / 2 * 2 / 3 + MyHeight / 2, TextPaint1);
		}
	}


	/**
	 * Square-edged button that draws a resource bitmap centred over a two-part gradient. Active
	 * selects the green gradients and Pressed the lighter ones. The bitmap is decoded once, when
	 * the button is created.
	 */
	public class MyPlayControlButton extends View
	{
		Bitmap Image;
		int ImageResource = 0;
		boolean Pressed = false;
		boolean Active = false;
		Paint paint1 = new Paint(), paint2 = new Paint(), paint3 = new Paint();
		
		public MyPlayControlButton(Context context, int resource) 
		{
			super(context);
			setFocusable(true);
			setClickable(true);
			setImageResource(resource);
		}

		private void setImageResource(int resource)
		{
			ImageResource = resource;
			Image = BitmapFactory.decodeResource(getResources(), ImageResource);
		}

		
		public void setActive(boolean isActive)
		{
			// Redraws only when the state really changes.
			if (isActive != Active)
			{
				Active = isActive;
				invalidate();
			}
		}
		
		@Override
		protected void onDraw(Canvas canvas)
		{
			int MyWidth = getWidth(), MyHeight = getHeight();
			
			// Four gradient pairs cover the pressed and active combinations. They are recreated on
			// every draw, so a change of size is picked up.
			if (Pressed)
			{
				if (Active)
				{
		            paint2.setShader(new LinearGradient(0, 0, 0, MyHeight / 2, 0xFF006040, 0xFF004830, Shader.TileMode.CLAMP));
		            paint3.setShader(new LinearGradient(0, MyHeight / 2, 0, MyHeight, 0xFF003020, 0xFF001810, Shader.TileMode.CLAMP));
				}
				else
				{
		            paint2.setShader(new LinearGradient(0, 0, 0, MyHeight / 2, 0xFF484848, 0xFF404040, Shader.TileMode.CLAMP));
		            paint3.setShader(new LinearGradient(0, MyHeight / 2, 0, MyHeight, 0xFF282828, 0xFF181818, Shader.TileMode.CLAMP));
				}
			}
			else
			{
				if (Active)
				{
		            paint2.setShader(new LinearGradient(0, 0, 0, MyHeight / 2, 0xFF008050, 0xFF006040, Shader.TileMode.CLAMP));
		            paint3.setShader(new LinearGradient(0, MyHeight / 2, 0, MyHeight, 0xFF004028, 0xFF002018, Shader.TileMode.CLAMP));					
				}
				else
				{
		            paint2.setShader(new LinearGradient(0, 0, 0, MyHeight / 2, 0xFF383838, 0xFF303030, Shader.TileMode.CLAMP));
		            paint3.setShader(new LinearGradient(0, MyHeight / 2, 0, MyHeight, 0xFF202020, 0xFF101010, Shader.TileMode.CLAMP));
				}
			}

        canvas.drawRect(0, 0, MyWidth + 1, MyHeight / 2, paint2);
        canvas.drawRect(0, MyHeight / 2, MyWidth + 1, MyHeight + 1, paint3);

        paint1.setARGB(0xFF, 0x40, 0x40, 0x40);
        canvas.drawLine(0, MyHeight, 0, 0, paint1);
        canvas.drawLine(0, 0, MyWidth, 0, paint1);
        canvas.drawLine(0, MyHeight + 1, MyWidth, MyHeight + 1, paint1);
        canvas.drawLine(MyWidth + 1, 0, MyWidth + 1, MyHeight + 1, paint1);
        
        paint1.setARGB(0xFF, 0x00, 0x00, 0x00);
        canvas.drawLine(MyWidth, 0, MyWidth, MyHeight, paint1);
        canvas.drawLine(MyWidth, MyHeight, 0, MyHeight, paint1);
        canvas.drawLine(0, 0, MyWidth, 0, paint1);
        canvas.drawLine(0, 0, 0, MyHeight + 1, paint1);
	
			// Integer division centres the image; odd leftovers shift it by a pixel.
			canvas.drawBitmap(Image, (MyWidth - Image.getWidth()) / 2 + 0, (MyHeight - Image.getHeight()) / 2 + 0, null);
		}



		
		@Override
		public boolean onTouchEvent(MotionEvent event) 
		{
			boolean Consumed = false;
				
			// Pressed drives the look only. A release calls performClick, which runs the listener
			// set in the outer constructor.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				Pressed = true;
				invalidate();
				Consumed = true;
			}
			else if (event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				Pressed = false;
				Consumed = true;
				invalidate();
			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				Pressed = false;
				Consumed = true;
				invalidate();
				performClick();
			}
			
			return Consumed;
		}
		
	}

	
	
	/**
	 * Reads the outer view's shared list directly, and item ids are simply positions.
	 */
	public class MyTrackListAdapter extends BaseAdapter
	{
		ArrayList<TrackInfo> TrackInfoArray = null;
		
		public MyTrackListAdapter(ArrayList<TrackInfo> trackInfoArray)
		{
			TrackInfoArray = trackInfoArray;
		}

        @Override public int getCount() { return TrackInfoArray.size(); }
        @Override public TrackInfo getItem(int position) { return TrackInfoArray.get(position); }
        @Override public long getItemId(int position) { return position; }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {       
        	MyTrackListView TrackView = null;
            
            // Recycled rows are reused as they are; SetInfo below overwrites all their text.
            if (convertView == null)
            {
            	TrackView = new MyTrackListView(parent.getContext());
            	TrackView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            else
                TrackView = (MyTrackListView)convertView;
            
        	TrackInfo CurrentTrackInfo = TrackInfoArray.get(position);
        
            // The list position is passed as the track number, so the current-row highlight
            // compares list positions with CurrentTrackNr.
            TrackView.SetInfo(position, CurrentTrackInfo.TimeOffset, CurrentTrackInfo.ArtistName, CurrentTrackInfo.TrackName);
            
            return TrackView;
        }	

	}
	
	/**
	 * Fixed-height row showing a time offset in a left column, with the artist and track stacked
	 * to its right. Tapping it restarts the stream at that offset.
	 */
	public class MyTrackListView extends View
	{
		int TrackNr, Height = (int) (48.0 * Scale);
		int TimeOffset = 0;
		String ArtistName = "", TrackName = "";
	    Paint MyPaint = new Paint();
		TextPaint MyTextPaint = new TextPaint();
		boolean IsButtonPressed = false;
	
		public MyTrackListView(Context context) 
		{
			super(context);
		}
		
		public void SetInfo(int trackNr, int timeOffset, String artistName, String trackName)
		{
			TrackNr = trackNr;
			TimeOffset = timeOffset;
			// Nulls become "", so drawText and the isEmpty check in onDraw never receive null.
			ArtistName = artistName != null ? artistName : "";
			TrackName = trackName != null ? trackName : "";
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean Consumed = false;

			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				IsButtonPressed = true;
				invalidate();
				Consumed = true;
			}
			else if (event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				IsButtonPressed = false;
				Consumed = true;
				invalidate();
			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				IsButtonPressed = false;
				Consumed = true;
				// Every release starts playback at this row's offset, and the row then redraws
				// without the pressed look.
				TrackSelected(TrackNr, TimeOffset);
				invalidate();
			}

			return Consumed;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			
			// Takes the width from the spec and ignores the height spec, so every row is 48 dp
			// high.
			int MyWidth = MeasureSpec.getSize(widthMeasureSpec);
	        setMeasuredDimension(MyWidth, Height);
		}
	
		@Override
		protected void onDraw(Canvas canvas)
		{	
       	int MyHeight = this.getHeight();
       	int HeightDiff;

       	MyPaint.setAntiAlias(false);
          	
       	// A pressed row gets a brighter fill than the current track's row. Both get bracket marks
       	// half the row height long at each end, and other rows get a translucent black fill.
       	if (IsButtonPressed)
       	{
       		int MyWidth = getWidth() - 1;
       				
       		MyPaint.setARGB(90, 0, 180, 120);
       		canvas.drawRect(0, 0, getWidth(), MyHeight, MyPaint);

       		MyPaint.setARGB(200, 0, 240, 160);

       		HeightDiff = MyHeight / 2;
       		canvas.drawLine(0, 0, HeightDiff, 0, MyPaint);
       		canvas.drawLine(0, 0, 0, MyHeight, MyPaint);
       		canvas.drawLine(0, MyHeight - 1, HeightDiff, MyHeight - 1, MyPaint);
       		
       		canvas.drawLine(MyWidth, 0, MyWidth - HeightDiff, 0, MyPaint);
       		canvas.drawLine(MyWidth, 0, MyWidth, MyHeight, MyPaint);
       		canvas.drawLine(MyWidth, MyHeight - 1, MyWidth - HeightDiff, MyHeight - 1, MyPaint);
       
       	}
       	else if (TrackNr == CurrentTrackNr)
		{
	   		int MyWidth = getWidth() - 1;
	   				
	   		MyPaint.setARGB(90, 0, 120, 80);
	   		canvas.drawRect(0, 0, getWidth(), MyHeight, MyPaint);

	   		MyPaint.setARGB(200, 0, 240, 160);

	   		HeightDiff = MyHeight / 2;
	   		canvas.drawLine(0, 0, HeightDiff, 0, MyPaint);
	   		canvas.drawLine(0, 0, 0, MyHeight, MyPaint);
	   		canvas.drawLine(0, MyHeight - 1, HeightDiff, MyHeight - 1, MyPaint);
	   		
	   		canvas.drawLine(MyWidth, 0, MyWidth - HeightDiff, 0, MyPaint);
	   		canvas.drawLine(MyWidth, 0, MyWidth, MyHeight, MyPaint);
	   		canvas.drawLine(MyWidth, MyHeight - 1, MyWidth - HeightDiff, MyHeight - 1, MyPaint);
		}
		else
		{
			canvas.drawARGB(90, 0, 0, 0);
		}

       	MyPaint.setARGB(255, 255, 255, 255);

       	MyPaint.setTextSize(Scale * 13);
		MyPaint.setAntiAlias(true);
		Rect Bounds = new Rect();
		// Only the first character is measured to get the ascent used as the baseline offset;
		// an empty ArtistName is measured by "A" instead.
		MyPaint.getTextBounds(ArtistName.isEmpty() ? "A" : ArtistName, 0, 1, Bounds);

		// The ascent of the first character sets the layout. For example, at height 96 with an
		// ascent of 24: TextBorderTop is (int)(24*0.4)=9, the upper baseline is 39 and the lower
		// is 81.
		int Baseline = -Bounds.top;
		int CenterHeight = MyHeight / 2;
		int TextBorderLeft = (int)(4.0f * Scale), TextBorderLeft2 = TextBorderLeft + (int)(65.0f * Scale);
		int TextBorderTop = (int)((CenterHeight - Baseline) * 0.4);
		
		int TimeY = CenterHeight - TextBorderTop;
		int ArtistY = CenterHeight - TextBorderTop;
		int TrackY = CenterHeight + TextBorderTop + Baseline;

		// The time and the artist share the upper baseline. The artist and track start 65 dp
		// further right than the time.
		canvas.drawText(MyGlobals.TimeOffsetToString(TimeOffset), TextBorderLeft, TimeY, MyPaint);
		canvas.drawText(ArtistName, TextBorderLeft2, ArtistY, MyPaint);
		canvas.drawText(TrackName, TextBorderLeft2, TrackY, MyPaint);
   }
 }

}
