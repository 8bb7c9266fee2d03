/*
 * A full-screen transparent popup that hosts the search result list and passes a chosen result on
 * to its own abstract OnTrackSelected. Each popup stores the search counter it was created with,
 * and SetSearchResult drops result sets that carry a different counter, so a late, stale search
 * cannot replace the current list.
 */
package net.alletor.reLiveV1;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.ArrayList;

abstract class MySearchResultPopup extends PopupWindow {
	MySearchResultViewGroup Content=null;
	int SearchCounter;

	public MySearchResultPopup(Context context,int searchCounter) {
		super(context);

		SearchCounter=searchCounter;
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setTouchable(true);
		setOutsideTouchable(true);
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		Content=new MySearchResultViewGroup(context) {
			@Override
			protected void OnTrackSelected(int stationId,int streamId,int timeOffset) {
				MySearchResultPopup.this.OnTrackSelected(stationId,streamId,timeOffset);
			}
		};
		setContentView(Content);
	}

	public void SetSearchResult(ArrayList<MyStationDatabaseHandler.SuggestionResult> resultArray,int searchCounter) {
		// For example, a popup built with counter 3 ignores results delivered with counter 2.
		if(searchCounter==SearchCounter) {
			Content.SetSearchResult(resultArray);
		}
	}

	protected abstract void OnTrackSelected(int stationId,int streamId,int timeOffset);
}
