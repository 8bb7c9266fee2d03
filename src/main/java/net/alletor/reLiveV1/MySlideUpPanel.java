/*
 * Hosts a main view and a slide-up panel, moving the panel vertically with translationY between 0
 * (expanded) and height minus its collapsed strip (collapsed), or the full height while hidden.
 * The main child comes in through addView and the panel through AddSlideView, which must run
 * before layout, touch or state calls. onInterceptTouchEvent decides on down and move whether a
 * drag starts, and onTouchEvent follows the finger and on release picks a target. ScrollSlidePanel
 * then animates there, and its end listener commits the state flags. As the panel expands, the
 * main view fades to alpha 0.2 and shrinks to scale 0.9.
 */
package net.alletor.reLiveV1;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

class MySlideUpPanel extends ViewGroup {
	/**
	 * Converts SWIPE_MIN_DISTANCE from dp to pixels in onInterceptTouchEvent.
	 */
	private final float Scale = getResources().getDisplayMetrics().density;

	private View MainView = null;
	private View SlideView = null;

	private MySlideUpPanelSlideViewEvents SlideViewEvents = null;

	/**
	 * Read from the slide view on each layout, so it is 0 until the first onLayout.
	 */
	private int SlideViewCollapsedHeight = 0;
	/**
	 * Stays true until ShowSlideView or RestoreState. While true the panel sits below the bottom
	 * edge and the main view gets the full height.
	 */
	private boolean SlideViewHidden = true;
	/**
	 * Set when a drag or SetSlideViewExpanded begins and cleared only in onAnimationEnd. While
	 * this or SlideViewIsScrolling is set, no new gesture is intercepted.
	 */
	private boolean SlideViewIsSliding = false;
	private boolean SlideViewIsScrolling = false;
	private boolean SlideViewExpanded = false;
	/**
	 * Resting translation of the panel, 0 or TotalSlideViewScrollHeight. Drag offsets are added to
	 * it and it is updated only on release or animation end.
	 */
	private int SlideViewScrollPos = 0;
	private int TotalSlideViewScrollHeight = 0;

	private static final int SWIPE_MIN_DISTANCE = 10;
	/**
	 * Pixels per second, matching computeCurrentVelocity(1000).
	 */
	private static final int SWIPE_THRESHOLD_VELOCITY = 300;

	/**
	 * Recorded on ACTION_DOWN in onInterceptTouchEvent. onTouchEvent measures the drag from
	 * StartY.
	 */
	private float StartX = -1;
	private float StartY = -1;
	private boolean CheckIfStartSlide = false;

	private VelocityTracker SwipeVelocityTracker = null;

	public MySlideUpPanel(final Context context) {
		super(context);
	}

	public void SaveState(final Bundle toBundle) {
		toBundle.putBoolean("SlideUpPanelExpanded", SlideViewExpanded);
	}

	/**
	 * Jumps without animation when the flag differs. SlideViewHidden is cleared either way, so the
	 * panel becomes visible even if the flag already matched.
	 */
	public void RestoreState(final Bundle fromBundle) {
		boolean expanded = fromBundle.getBoolean("SlideUpPanelExpanded", false);
		if (expanded != SlideViewExpanded) {
			SlideView.clearAnimation();
			SlideViewIsSliding = false;
			SlideViewIsScrolling = false;
			SlideViewExpanded = expanded;
			SlideViewScrollPos = SlideViewExpanded ? 0 : TotalSlideViewScrollHeight;
			SlideView.setTranslationY(SlideViewScrollPos);
			SlideViewEvents.SetExpanded(SlideViewExpanded);
			MainView.setClickable(!SlideViewExpanded);
		}
		SlideViewHidden = false;
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		// The panel is measured at the full size of this view before GetCollapsedHeight is asked,
		// so it can derive the strip from its own measurement.
		SlideView.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
		SlideViewCollapsedHeight = SlideViewEvents.GetCollapsedHeight();
		// For example, height 1000 and strip 300 give a travel of 700, which is the collapsed
		// translation.
		TotalSlideViewScrollHeight = (bottom - top) - SlideViewCollapsedHeight;

		// SlideViewScrollPos is recomputed from the flags on every layout, not only when the
		// bounds change.
		if (SlideViewHidden) {
			SlideViewScrollPos = bottom - top;
		} else {
			if (SlideViewExpanded) {
				SlideViewScrollPos = 0;
			} else {
				SlideViewScrollPos = TotalSlideViewScrollHeight;
			}
		}

		SlideView.layout(0, 0, right - left, bottom - top);
		// Translation is applied only when the bounds changed, so an ordinary relayout does not
		// jump a panel mid-drag or mid-animation.
		if (changed) {
			SlideView.setTranslationY(SlideViewScrollPos);
		}

		// The main view is shortened by the strip unless the panel is hidden, for example 1000
		// minus 300 gives 700.
		int s = SlideViewHidden ? 0 : SlideViewCollapsedHeight;
		MainView.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((bottom - top) - s, MeasureSpec.EXACTLY));
		s = (bottom - top) - s;
		MainView.layout(0, 0, MainView.getMeasuredWidth(), s);
	}

	/**
	 * Every single-argument addView call makes the child the main view. The panel must go through
	 * AddSlideView.
	 */
	@Override
	public void addView(final View child) {
		// Main
		MainView = child;
		super.addView(MainView);
	}

	public void AddSlideView(final View child) {
		// Slide
		SlideView = child;
		// Throws ClassCastException if the child does not implement MySlideUpPanelSlideViewEvents.
		SlideViewEvents = (MySlideUpPanelSlideViewEvents) SlideView;
		super.addView(SlideView);
	}

	public void ShowSlideView() {
		if (SlideViewHidden) {
			SlideViewHidden = false;
			SlideViewScrollPos = getHeight() - SlideViewCollapsedHeight;
			SlideView.setTranslationY(SlideViewScrollPos);
			// The main view is laid out again to leave room for the collapsed strip.
			requestLayout();
		}
	}

	public boolean IsSlideViewExpanded() {
		return SlideViewExpanded;
	}

	/**
	 * Ignored while a slide is in progress. The flag set here is cleared by the animation's end
	 * listener.
	 */
	public void SetSlideViewExpanded(final boolean expand) {
		if (SlideViewIsSliding) {
			return;
		}

		SlideViewIsSliding = true;
		if (expand) {
			ScrollSlidePanel(SlideViewScrollPos, 0, true);
		} else {
			ScrollSlidePanel(SlideViewScrollPos, TotalSlideViewScrollHeight, true);
		}
	}

	public void ToggleSlideView() {
		SetSlideViewExpanded(!IsSlideViewExpanded());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// After this view intercepts, the rest of the gesture goes straight to onTouchEvent, so
		// this check only blocks new gestures during a drag or animation.
		if (SlideViewIsSliding || SlideViewIsScrolling) {
			return false;
		}

		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE: {
			if (CheckIfStartSlide) {
				float xdiff = Math.abs(ev.getX() - StartX);
				float ydiff = Math.abs(ev.getY() - StartY);
				// Compares squared distances to avoid a square root. At density 2 the threshold is
				// 20 px, compared against 400.
				if (((xdiff * xdiff) + (ydiff * ydiff)) > ((SWIPE_MIN_DISTANCE * Scale) * (SWIPE_MIN_DISTANCE * Scale))) {
					SlideViewIsSliding = true;
					// The main view may be INVISIBLE after a finished expand and must show while
					// it is uncovered.
					MainView.setVisibility(View.VISIBLE);
					return true;
				}
			}
			break;
		}

		case MotionEvent.ACTION_DOWN: {
			StartX = ev.getX();
			StartY = ev.getY();

			// When collapsed, only a touch in the bottom strip can start a drag. When expanded, a
			// touch in the panel's touch area is taken at once, and any other touch needs the
			// minimum distance. Collapsed touches above the strip go to the main view.
			if (!SlideViewExpanded && StartY > (getHeight() - SlideViewCollapsedHeight)) {
				CheckIfStartSlide = true;
			} else if (SlideViewExpanded) {
				boolean inTouchArea = SlideViewEvents.IsTouchArea((int) ev.getX(), (int) ev.getY());
				if (inTouchArea) {
					return true;
				} else {
					CheckIfStartSlide = true;
				}
			} else {
				CheckIfStartSlide = false;
			}
			break;
		}
		}

		return false;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (SlideViewIsScrolling) {
			return false;
		}

		// Obtained lazily per gesture and recycled on up or cancel.
		if (SwipeVelocityTracker == null) {
			SwipeVelocityTracker = VelocityTracker.obtain();
		}

		SwipeVelocityTracker.addMovement(event);

		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE: {
			// For example, resting at 700 and dragged up 200 gives 500, so expandedFraction is
			// about 0.29, alpha about 0.77 and scale about 0.97.
			float dragDistance = event.getY() - StartY;
			float translation = SlideViewScrollPos + dragDistance;
			if (translation < 0) {
				translation = 0;
			} else if (translation > TotalSlideViewScrollHeight) {
				translation = TotalSlideViewScrollHeight;
			}
			SlideView.setTranslationY(translation);
			// expandedFraction runs from 0 when collapsed to 1 when expanded. At 1 the main view
			// has alpha 0.2 and scale 0.9.
			float expandedFraction = 1.0f - (translation / TotalSlideViewScrollHeight);
			SlideViewEvents.Sliding(expandedFraction, true);
			MainView.setAlpha(1 - (0.8f * expandedFraction));
			MainView.setScaleX(1 - (expandedFraction * 0.1f));
			MainView.setScaleY(1 - (expandedFraction * 0.1f));
			return true;
		}

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			// Positive values mean the finger moved down.
			SwipeVelocityTracker.computeCurrentVelocity(1000);
			float yVelocity = SwipeVelocityTracker.getYVelocity();
			SwipeVelocityTracker.recycle();
			SwipeVelocityTracker = null;

			float dragDistance = event.getY() - StartY;
			float translation = SlideViewScrollPos + dragDistance;
			if (translation < 0) {
				translation = 0;
			} else if (translation > TotalSlideViewScrollHeight) {
				translation = TotalSlideViewScrollHeight;
			}
			// Committing the released position lets the animation start exactly where the finger
			// left the panel.
			SlideViewScrollPos = (int) translation;

			float collapsedFraction = translation / TotalSlideViewScrollHeight;
			// A fling faster than 300 px/s collapses or expands with a decelerating curve.
			// Otherwise the nearer end wins, so at travel 700 a release at 300 (0.43) expands.
			if (yVelocity > SWIPE_THRESHOLD_VELOCITY) {
				ScrollSlidePanel(SlideViewScrollPos, TotalSlideViewScrollHeight, false);
			} else if (yVelocity < -SWIPE_THRESHOLD_VELOCITY) {
				ScrollSlidePanel(SlideViewScrollPos, 0, false);
			} else if (collapsedFraction < 0.5f) {
				ScrollSlidePanel(SlideViewScrollPos, 0, true);
			} else {
				ScrollSlidePanel(SlideViewScrollPos, TotalSlideViewScrollHeight, true);
			}
		}
		}

		return true;
	}

	/**
	 * Sets SlideViewIsScrolling, which blocks touch until the end listener commits
	 * SlideViewExpanded and SlideViewScrollPos.
	 */
	public void ScrollSlidePanel(int from, int to, boolean accelerated) {
		SlideViewIsScrolling = true;
		MainView.setVisibility(View.VISIBLE);
		// Reports the state from before the animation, with sliding set to true.
		SlideViewEvents.Sliding(SlideViewExpanded ? 1.0f : 0.0f, true);
		float distance = to - from;
		distance = Math.abs(distance);
		final float TravelFraction = distance / TotalSlideViewScrollHeight;
		// The alphas map the panel position to main view alpha, 0.2 when expanded and 1.0 when
		// collapsed. The scales map it to 0.9 to 1.0. These match the values set while dragging
		// in onTouchEvent. For example, with a travel of 700, from = 350 gives FromAlpha = 0.6
		// and FromScale = 0.95.
		final float FromAlpha = 0.2f + (((float) from / TotalSlideViewScrollHeight) * 0.8f);
		final float ToAlpha = 0.2f + (((float) to / TotalSlideViewScrollHeight) * 0.8f);
		final float FromScale = 0.9f + (((float) from / TotalSlideViewScrollHeight) * 0.1f);
		final float ToScale = 0.9f + (((float) to / TotalSlideViewScrollHeight) * 0.1f);

		AnimatorSet FinalSet = new AnimatorSet();
		// Duration scales with travel: full travel 400 ms, half 250 ms, no travel 100 ms.
		FinalSet.setDuration(100 + (int) (300 * TravelFraction)).setInterpolator(accelerated ? new AccelerateDecelerateInterpolator() : new DecelerateInterpolator());
		FinalSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(final Animator animation) {
			}

			@Override
			public void onAnimationRepeat(final Animator animation) {
			}

			@Override
			public void onAnimationEnd(final Animator animation) {
				SlideView.clearAnimation();
				SlideViewIsSliding = false;
				SlideViewIsScrolling = false;
				// Only a target of 0 counts as expanded. Any other target is treated as collapsed.
				SlideViewExpanded = to == 0;
				SlideViewScrollPos = to;
				SlideView.setTranslationY(SlideViewScrollPos);
				SlideViewEvents.Sliding(SlideViewExpanded ? 1.0f : 0.0f, false);
				// The fully covered main view is made invisible so it is not drawn.
				if (SlideViewExpanded) {
					MainView.setVisibility(View.INVISIBLE);
				} else {
					MainView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationCancel(final Animator animation) {
			}
		});
		// Animates the translationY property directly. SlideViewScrollPos is not updated until the
		// end.
		ObjectAnimator anim = ObjectAnimator.ofFloat(SlideView, "translationY", from, to);
		ObjectAnimator alphaanim = ObjectAnimator.ofFloat(MainView, "alpha", FromAlpha, ToAlpha);
		ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(MainView, "scaleX", FromScale, ToScale);
		ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(MainView, "scaleY", FromScale, ToScale);
		FinalSet.playTogether(anim, alphaanim, scaleXAnim, scaleYAnim);
		FinalSet.start();

		// Set at the start from the target, so the main view stops taking clicks as soon as an
		// expand begins.
		MainView.setClickable(to != 0);
	}

	/**
	 * Contract the panel view must implement for AddSlideView's cast.
	 */
	public interface MySlideUpPanelSlideViewEvents {
		int GetCollapsedHeight();

		/**
		 * Coordinates are in this panel's space, taken from the down event.
		 */
		boolean IsTouchArea(int x, int y);

		/**
		 * Called only from RestoreState, where the state changes without animation.
		 */
		void SetExpanded(boolean exp);

		/**
		 * p is the expanded fraction from 0 to 1. sliding is false only on the final call at
		 * animation end.
		 */
		void Sliding(float p, boolean sliding);
	}
}
