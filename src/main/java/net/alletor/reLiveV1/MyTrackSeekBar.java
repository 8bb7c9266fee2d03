/*
 * Draws a fixed-height seek bar for one track and turns a tap into a seek position. The bar is
 * built from six bitmaps: a left cap, stretched middle and right cap for the unplayed part, and
 * another three for the played part. These are composed once into two full-width cache bitmaps
 * that are rebuilt after each size change. Each draw splits the bar at the play position and
 * labels the elapsed time and the track length. SetTrackInfo and SetPlayPos update the seconds and
 * redraw. A finger lift converts its x position to seconds and hands it to the abstract OnSeek.
 */
package net.alletor.reLiveV1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

abstract class MyTrackSeekBar extends View
{
	/**
	 * Display density, used to turn dp values (40 for height, 13 for text size, 14 for text inset)
	 * into pixels.
	 */
	final float Scale;
	final int Height;
	int Width = 0;
	/**
	 * Pixel distance from the top of a digit to its baseline, used as the text y so the labels
	 * touch the top edge.
	 */
	int TextHeight = 0;

	Paint MyPaint = new Paint();

	Bitmap SeekBarBitmap1 = null;
	Bitmap SeekBarBitmap2 = null;
	Bitmap SeekBarBitmap3 = null;

	Bitmap SeekBarBitmap4 = null;
	Bitmap SeekBarBitmap5 = null;
	Bitmap SeekBarBitmap6 = null;

	Bitmap SeekBarCacheBitmap1 = null;
	Bitmap SeekBarCacheBitmap2 = null;

	/**
	 * Play position and track start are absolute seconds; the bar shows their difference against
	 * CurrentTrackLength.
	 */
	int CurrentPlayPosSecond = 0;
	int CurrentTrackStartPos = 0;
	int CurrentTrackLength = 0;

	public MyTrackSeekBar(Context context)
	{
		super(context);
		Scale = getResources().getDisplayMetrics().density;
		Height = (int) (40 * Scale);

		SeekBarBitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.trackseekbar1);
		SeekBarBitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.trackseekbar2);
		SeekBarBitmap3 = BitmapFactory.decodeResource(getResources(), R.drawable.trackseekbar3);
		SeekBarBitmap4 = BitmapFactory.decodeResource(getResources(), R.drawable.trackseekbar4);
		SeekBarBitmap5 = BitmapFactory.decodeResource(getResources(), R.drawable.trackseekbar5);
		SeekBarBitmap6 = BitmapFactory.decodeResource(getResources(), R.drawable.trackseekbar6);
	}

	public void SetTrackInfo(int StartPos, int TrackLength)
	{
		CurrentTrackStartPos = StartPos;
		CurrentTrackLength = TrackLength;

		invalidate();
	}

	public void SetPlayPos(int PlayPos)
	{
		CurrentPlayPosSecond = PlayPos;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

		//fix height
		int desiredWidth = parentWidth;
		int desiredHeight = Height;
		// The parent's width is taken whatever the measure mode, and the height is always 40dp.
		setMeasuredDimension(desiredWidth, desiredHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		Width = w;
		// Dropping the caches makes the next draw rebuild them at the new width.
		SeekBarCacheBitmap1 = null;
		SeekBarCacheBitmap2 = null;
	}

	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);

		//cache two bitmap for better speed
		if (SeekBarCacheBitmap1 == null || SeekBarCacheBitmap2 == null)
		{
			SeekBarCacheBitmap1 = Bitmap.createBitmap(Width, SeekBarBitmap1.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas cachecanvas1 = new Canvas(SeekBarCacheBitmap1);

			SeekBarCacheBitmap2 = Bitmap.createBitmap(Width, SeekBarBitmap1.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas cachecanvas2 = new Canvas(SeekBarCacheBitmap2);

			cachecanvas1.drawBitmap(SeekBarBitmap1, 0, 0, null);
			cachecanvas2.drawBitmap(SeekBarBitmap4, 0, 0, null);

			cachecanvas1.drawBitmap(SeekBarBitmap3, SeekBarCacheBitmap1.getWidth() - SeekBarBitmap3.getWidth(), 0, null);
			cachecanvas2.drawBitmap(SeekBarBitmap6, SeekBarCacheBitmap1.getWidth() - SeekBarBitmap3.getWidth(), 0, null);

			Rect r = new Rect();

			r.set(SeekBarBitmap1.getWidth(), 0, SeekBarCacheBitmap1.getWidth() - SeekBarBitmap3.getWidth(), SeekBarBitmap1.getHeight());
			cachecanvas1.drawBitmap(SeekBarBitmap2, null, r, null);
			cachecanvas2.drawBitmap(SeekBarBitmap5, null, r, null);

			MyPaint.setARGB(255, 255, 255, 255);
			MyPaint.setTextSize(13 * Scale);
			MyPaint.setAntiAlias(true);

			MyPaint.getTextBounds("0", 0, 1, r);
			TextHeight = -r.top;
		}

		// Maps elapsed seconds onto the bar with a 6-pixel margin at each end. Example: start 100,
		// length 200, play 150 and width 312 give 50 / 200 * 300 + 6 = 81.
		int Pos = (int) ((CurrentPlayPosSecond - CurrentTrackStartPos) / (float)CurrentTrackLength * (SeekBarCacheBitmap1.getWidth() - 12)) + 6;
		if (Pos < 0)
			Pos = 0;

		Rect SourceRect = new Rect();
		Rect DestRect = new Rect();

		SourceRect.set(0, 0, Pos, SeekBarCacheBitmap1.getHeight());
		DestRect.set(0, Height - SeekBarCacheBitmap1.getHeight(), Pos, Height);
		// Played bitmap left of Pos and unplayed bitmap right of it, both bottom-aligned within
		// the view height.
		canvas.drawBitmap(SeekBarCacheBitmap2, SourceRect, DestRect, null);

		SourceRect.set(Pos, 0, SeekBarCacheBitmap1.getWidth(), SeekBarCacheBitmap1.getHeight());
		DestRect.set(Pos, Height - SeekBarCacheBitmap1.getHeight(), SeekBarCacheBitmap1.getWidth(), Height);
		canvas.drawBitmap(SeekBarCacheBitmap1, SourceRect, DestRect, null);

		MyPaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(MyGlobals.TimeOffsetToString(CurrentPlayPosSecond - CurrentTrackStartPos), 14 * Scale, TextHeight, MyPaint);
		MyPaint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(MyGlobals.TimeOffsetToString(CurrentTrackLength), SeekBarCacheBitmap1.getWidth() - 14 * Scale, TextHeight, MyPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			return true;
		else
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				// Example: a lift at x 150 on a 300-pixel view with start 100 and length 200 gives
				// 150 / 300 * 200 + 100 = 200.
				int Pos = (int) (event.getX() / getWidth() * CurrentTrackLength) + CurrentTrackStartPos;
				// A lift past either end seeks to that end of the track.
				Pos = Math.max(CurrentTrackStartPos, Math.min(Pos, CurrentTrackStartPos + CurrentTrackLength));

				//set seek position
				OnSeek(Pos);
			}
			else
			{
				return false;
			}

		return true;
	}

	public abstract void OnSeek(int Pos);
}
