/*
 * Shows a full-screen, transparent popup hosting a MySelectStreamViewGroup for one station, and
 * relays the group's select, download, delete and cancel actions to abstract methods that a
 * subclass implements. The station id is fixed at construction and filters download progress
 * before it reaches the content. Dismissal fades the content out over 200 ms and then closes the
 * popup through DismissWithoutFade. IsDismissing keeps repeated dismiss calls from starting
 * another fade.
 */
package net.alletor.reLiveV1;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.PopupWindow;

abstract class MySelectStreamPopup extends PopupWindow
{
    /**
     * The popup's only content view; also the target of the fade-out.
     */
    MySelectStreamViewGroup Content=null;
    /**
     * Set on the first dismiss and never cleared, so later dismiss calls do nothing while the fade
     * runs.
     */
    boolean IsDismissing=false;
    /**
     * Station this popup was built for; UpdateStationInfo does not change it.
     */
    int StationId=0;

    //******************************************************************************************************************        
    //Setting, constructor, dismiss.
    //******************************************************************************************************************    
    //Prepare popup.
    public MySelectStreamPopup(Context a_Context,StationInfo a_StationInfo,boolean GotStationInfo)
    {
        super(a_Context);
        StationId=a_StationInfo.StationId;
        
        //Popup take up entire screen to allow close by touching outside.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Covering the whole screen lets a touch on the transparent area outside the content close
        // the popup.
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setTouchable(true);
        setOutsideTouchable(true);
        setFocusable(true);
        
        //Transparent outside.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        

        // Anonymous subclass that forwards each content callback unchanged to this popup's
        // abstract method of the same name.
        Content=new MySelectStreamViewGroup(a_Context,a_StationInfo,GotStationInfo)
        {
            @Override protected void OnStreamSelected(int StationId,int StreamId){MySelectStreamPopup.this.OnStreamSelected(StationId, StreamId);}
            @Override protected void OnDownloadStream(int StationId,int StreamId){MySelectStreamPopup.this.OnDownloadStream(StationId, StreamId);}
            @Override protected void OnDeleteDownloadedStream(int StationId,int StreamId){MySelectStreamPopup.this.OnDeleteDownloadedStream(StationId, StreamId);}
            @Override protected void OnCancelDownloadStream(int StationId,int StreamId){MySelectStreamPopup.this.OnCancelDownloadStream(StationId,StreamId);}
            
        };
        
       setContentView(Content);
        
   }        

    //Fade out once, then dismiss when the animation ends.
    @Override public void dismiss()
    {
        // Only the first call starts the animation; the popup really closes only when the
        // animation ends.
        if(IsDismissing==false)
        {
            IsDismissing=true;
            ObjectAnimator a_ObjectAnimator=ObjectAnimator.ofFloat(Content,"alpha",1.0f,0.0f);
            a_ObjectAnimator.setDuration(200);
            a_ObjectAnimator.addListener(new Animator.AnimatorListener()
            {
                @Override public void onAnimationStart(Animator animation) {}
                @Override public void onAnimationRepeat(Animator animation){}
                @Override public void onAnimationEnd(Animator animation)
                {
                    // Goes to the base dismiss, because calling the overridden dismiss here would
                    // hit the IsDismissing guard and do nothing.
                    DismissWithoutFade();
                }
                
                @Override public void onAnimationCancel(Animator animation) {}
            });
            a_ObjectAnimator.start();
        }
    }
    
    //******************************************************************************************************************        
    //Callback, command.
    //******************************************************************************************************************
    public int GetStationId(){return StationId;}
    
    protected abstract void OnStreamSelected(int StationId,int StreamId);
    
    protected abstract void OnDownloadStream(int StationId,int StreamId);
    
    protected abstract void OnDeleteDownloadedStream(int StationId,int StreamId);
    
    protected abstract void OnCancelDownloadStream(int StationId,int StreamId);
    
    /**
     * Refreshes the stream list in place without rebuilding the content.
     */
    public void UpdateStationInfo(StationInfo a_StationInfo,boolean GotStationInfo)
    {
        Content.UpdateStreamList(a_StationInfo, GotStationInfo);
    }    

    //Dismisses the popup without the fade animation.
    public void DismissWithoutFade()
    {
        // Bypasses the fade and the IsDismissing guard, closing the popup immediately.
        super.dismiss();
    }    

    //Forward download progress if it belongs to this station.
    public void DownloadProgressUpdated(int StationId,int StreamId,StreamInfo a_StreamInfo)
    {
        // Progress for other stations is ignored, so callers may broadcast updates to this popup
        // for every station.
        if(this.StationId==StationId)
        {
            Content.DownloadProgressUpdated(StreamId,a_StreamInfo);
        }
    }
}
