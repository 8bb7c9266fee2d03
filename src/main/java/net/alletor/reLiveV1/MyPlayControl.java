/*
 * A player control bar that holds a seek bar and three buttons (previous, play/pause, next) and
 * passes their events to abstract callbacks that a subclass implements. The seek callback calls
 * OnStartPlayStream with the station and stream ids last stored by SetTrackInfo, so those ids stay
 * 0 until SetTrackInfo has been called. onMeasure picks one or two rows from the screen width and
 * stores the choice in DoubleRow and Height, which onLayout then reads, so measuring must come
 * before layout.
 */
package net.alletor.reLiveV1;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

abstract class MyPlayControl extends ViewGroup {
	/**
	 * Density factor that converts dp to pixels; for example, 2.0 turns 48 dp into 96 px.
	 */
	final float Scale=getResources().getDisplayMetrics().density;
	/**
	 * Preferred pixel height chosen in onMeasure; DoubleRow tells onLayout whether to stack the
	 * seek bar above the buttons.
	 */
	int Height=0;
	boolean DoubleRow=false;

	/**
	 * Ids stored by SetTrackInfo and read by the seek callback; they remain 0 until SetTrackInfo
	 * is called.
	 */
	int StationId=0;
	int StreamId=0;
	int TrackNr=0;

	MyShowSeekBar ShowSeekBar=null;
	MyPlayControlButton PrevButton=null;
	MyPlayControlButton PlayPauseButton=null;
	MyPlayControlButton NextButton=null;

	public MyPlayControl(Context context) {
		super(context);

		ShowSeekBar=new MyShowSeekBar(context) {
			@Override
			public void OnSeek(int playPos) {
				// Sends the seek position together with the stored ids, so a seek goes to whatever
				// stream SetTrackInfo last set.
				MyPlayControl.this.OnStartPlayStream(MyPlayControl.this.StationId,MyPlayControl.this.StreamId,playPos);
			}
		};
		addView(ShowSeekBar);

		PrevButton=new MyPlayControlButton(context,R.drawable.prev1v2);
		PrevButton.setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View v) {
					OnPlayPrevTrack();
				}
			});
		addView(PrevButton);
		PlayPauseButton=new MyPlayControlButton(context,R.drawable.playpause1v2);
		PlayPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View v) {
					OnTogglePauseResume();
				}
			});
		addView(PlayPauseButton);
		NextButton=new MyPlayControlButton(context,R.drawable.next1v2);
		NextButton.setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View v) {
					OnPlayNextTrack();
				}
			});
		addView(NextButton);
	}

	protected abstract void OnPlayPrevTrack();
	protected abstract void OnPlayNextTrack();
	protected abstract void OnTogglePauseResume();
	protected abstract void OnStartPlayStream(int stationId,int streamId,int playPos);

	/**
	 * Hands the track data straight to the seek bar; this class keeps none of it.
	 */
	public void AddNewTrackInfoArray(int stationId,int streamId,int streamLength,ArrayList<TrackInfo> trackInfoArray) {
		ShowSeekBar.AddNewTrackInfoArray(stationId,streamId,streamLength,trackInfoArray);
	}

	public void SetPlayStatus(byte playStatus) {
		// Only PLAYSTATUS_Play shows the play/pause button as active; every other value shows it
		// inactive.
		if(playStatus==MyGlobals.PLAYSTATUS_Play) PlayPauseButton.setActive(true);
		else PlayPauseButton.setActive(false);
	}

	public void SetPlayPos(int playPos) {
		ShowSeekBar.SetPlayPos(playPos);
	}

	public void SetTrackInfo(int stationId,int streamId,int trackNr) {
		StationId=stationId;
		StreamId=streamId;
		TrackNr=trackNr;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
		DisplayMetrics dm=getResources().getDisplayMetrics();
		// Screens narrower than 400 dp get two 48 dp rows; for example, a 720 px wide screen at
		// density 2 is 360 dp, so DoubleRow is set and Height becomes 192 px.
		if(dm.widthPixels<(400.0 * Scale)) {
			DoubleRow=true;
			Height=(int) (48.0F * Scale * 2.0F);
		} else {
			DoubleRow=false;
			Height=(int) (48.0F * Scale);
		}
		// With a preferred width of 1, only an EXACTLY spec gives a real width; AT_MOST and
		// UNSPECIFIED both yield 1 pixel.
		widthMeasureSpec=getMeasurement(widthMeasureSpec,1);
		heightMeasureSpec=getMeasurement(heightMeasureSpec,Height);
		setMeasuredDimension(widthMeasureSpec,heightMeasureSpec);
	}


	/**
	 * Resolves a spec against a preferred size: an exact size wins, AT_MOST caps the preferred
	 * size, and UNSPECIFIED keeps it as is.
	 */
	private int getMeasurement(int measureSpec,int preferred) {
		int specSize=MeasureSpec.getSize(measureSpec);
		int measurement=0;
		switch(MeasureSpec.getMode(measureSpec)) {
			case(MeasureSpec.EXACTLY):
				// This means the size of this view has been given.
				measurement=specSize;
				break;
			case(MeasureSpec.AT_MOST):
				// Take the minimum of the preferred size and what we were told to be.
				measurement=Math.min(preferred,specSize);
				break;
			default:
				measurement=preferred;
				break;
		}
		return measurement;
	}

	@Override
	protected void onLayout(boolean changed,int left,int top,int right,int bottom) {
		// Turns the parent-relative bounds into this view's own width and height, because children
		// are placed relative to this view.
		right=right-left;
		bottom=bottom-top;
		if(DoubleRow) {
			// The seek bar fills the top half and the buttons split the bottom half into thirds;
			// for example, 360 by 192 gives buttons 120 wide and 96 tall.
			ShowSeekBar.layout(0,0,right,bottom/2);
			PrevButton.layout(0,bottom/2,right/3,bottom);
			PlayPauseButton.layout(right/3,bottom/2,right*2/3,bottom);
			NextButton.layout(right*2/3,bottom/2,right,bottom);
		} else {
			// Buttons are placed from right to left, each 1.5 times the row height wide, and the
			// seek bar takes what is left; for example, 1080 by 96 gives three 144-wide buttons
			// and a 648-wide seek bar.
			int currentXpos=right;
			int buttonWidth=bottom+bottom/2;

			NextButton.layout(currentXpos-buttonWidth,0,currentXpos,bottom);
			currentXpos-=buttonWidth;

			buttonWidth=bottom+bottom/2;
			PlayPauseButton.layout(currentXpos-buttonWidth,0,currentXpos,bottom);
			currentXpos-=buttonWidth;

			buttonWidth=bottom+bottom/2;
			PrevButton.layout(currentXpos-buttonWidth,0,currentXpos,bottom);
			currentXpos-=buttonWidth;

			ShowSeekBar.layout(0,0,currentXpos,bottom);
		}
	}
}
