/*
 * A full-screen popup with a transparent background that shows the downloaded streams, grouped by
 * station and then by stream. Its content view's select, delete and cancel callbacks go to this
 * class's abstract methods, and progress updates pass down to that view. dismiss() fades the
 * content out before the window closes.
 */
package net.alletor.reLiveV1;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.TreeMap;

public abstract class MyDownloadedStreamsPopup extends PopupWindow
{
	MyDownloadedStreamsViewGroup Content = null;

	boolean IsDismissing = false;
	
	protected abstract void OnStreamSelected(int StationId, int StreamId);

	protected abstract void OnDeleteDownloadedStream(int StationId, int StreamId);

	protected abstract void OnCancelDownloadStream(int StationId, int streamId);

	public MyDownloadedStreamsPopup(Context Context, TreeMap<Integer, TreeMap<Integer, StreamInfo>> DownloadedStreamsMap)
	{
		super(Context);

		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setTouchable(true);
		setOutsideTouchable(true);
		setFocusable(true);
		// PopupWindow needs a background drawable to handle outside touches and the back key by
		// dismissing.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		Content = new MyDownloadedStreamsViewGroup(Context, DownloadedStreamsMap) {
			protected void OnStreamSelected(int StationId, int StreamId)
			{
				MyDownloadedStreamsPopup.this.OnStreamSelected(StationId, StreamId);
			};

			protected void OnDeleteDownloadedStream(int StationId, int StreamId)
			{
				MyDownloadedStreamsPopup.this.OnDeleteDownloadedStream(StationId, StreamId);
			};

			protected void OnCancelDownloadStream(int StationId, int StreamId)
			{
				MyDownloadedStreamsPopup.this.OnCancelDownloadStream(StationId, StreamId);
			};

		};

		setContentView(Content);
	}

	@Override
	public void dismiss()
	{
		// The flag is never reset, so repeated dismiss calls during or after the 200 ms fade do
		// not start another animation.
		if (!IsDismissing)
		{
			IsDismissing = true;

			ObjectAnimator Anim = ObjectAnimator.ofFloat(Content, "alpha", 1f, 0f);
			Anim.setDuration(200);
			
			Anim.addListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator anim)
				{
				}
				
				@Override
				public void onAnimationRepeat(Animator anim)
				{
				}
				
				@Override
				public void onAnimationEnd(Animator anim)
				{
					DismissWithoutFade();
				}
				
				@Override
				public void onAnimationCancel(Animator anim)
				{
				}
			});
			
			Anim.start();
		}
	}

	/**
	 * Closes the window at once through PopupWindow's own dismiss; it is also called when the fade
	 * ends.
	 */
	public void DismissWithoutFade()
	{
		super.dismiss();
	}

	public void DownloadProgressUpdated(int StationId, int StreamId, StreamInfo CurrentStream)
	{
		Content.DownloadProgressUpdated(StationId, StreamId, CurrentStream);
	}
}
