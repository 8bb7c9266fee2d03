/*
 * Shows a popup with a header and three buttons for sharing a show link. Each button builds a
 * different link from the constructor arguments through MyGlobals.CreateLink, sends it as plain
 * text through an ACTION_SEND intent, and then closes the popup. The arguments are final because
 * the anonymous click listeners capture them. The constructor only builds the content; the caller
 * still has to show the popup.
 */
package net.alletor.reLiveV1;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

class MySharePopup extends PopupWindow
{
  LinearLayout MyLinearLayout = null;

  /**
   * context is also used to start the share activity. No new-task flag is added, so it is expected
   * to be an Activity.
   */
  public MySharePopup(final Context context, final int stationId, final int streamId, final int trackStartPos, final int playPos)
  {
    super(context);

    this.setWidth(LayoutParams.WRAP_CONTENT);
    this.setHeight(LayoutParams.WRAP_CONTENT);
    this.setTouchable(true);
    this.setOutsideTouchable(true);
    // Touchable, outside-touchable and focusable together let the popup take touches and focus
    // while it is open.
    this.setFocusable(true);

    // Create main layout
    this.MyLinearLayout = new LinearLayout(context);
    this.MyLinearLayout.setOrientation(LinearLayout.VERTICAL);
    this.MyLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

    // Create and add header
    TextView Header = new TextView(context); 
    Header.setText("What do you want to share?");
    Header.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    Header.setGravity(Gravity.CENTER);
    Header.setTextSize(20.0f);
    Header.setTextColor(Color.WHITE);
    this.MyLinearLayout.addView(Header);

    // Create share station button and add it
    Button Button_ShareStation = new Button(context);
    Button_ShareStation.setText("I want to share this show\n(link to the start of the show)");
    Button_ShareStation.setOnClickListener(new View.OnClickListener() 
    {
      public void onClick(View v)
      {
        // The two-argument CreateLink gives a link to the show itself; this intent is started
        // directly, without a chooser.
        String Link = "http://share.showlink.example/" + MyGlobals.CreateLink(stationId, streamId);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, Link);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "I am sharing a link to a show via reLive");
        sendIntent.setType("text/plain");
        context.startActivity(sendIntent);
        // Dismissing right after startActivity closes the popup whether or not the share is
        // completed.
        MySharePopup.this.dismiss();
      }
    });
    this.MyLinearLayout.addView(Button_ShareStation);
    
    // Create share track button and add it
    Button Button_ShareTrack = new Button(context);
    Button_ShareTrack.setText("I want to share this track\n(link to the start of this track)");
    Button_ShareTrack.setOnClickListener(new View.OnClickListener() 
    {
      public void onClick(View v)
      {
        // Passes trackStartPos, so the link points at the start of the current track. Unlike the
        // other two buttons, this one wraps the intent in a chooser titled "Share via:", so the
        // system share picker is always shown.
        String Link = "http://share.showlink.example/" + MyGlobals.CreateLink(stationId, streamId, trackStartPos);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, Link);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "I am sharing a link to a track via reLive");
        sendIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(sendIntent, "Share via:"));
        MySharePopup.this.dismiss();
      }
    });
    this.MyLinearLayout.addView(Button_ShareTrack);
    
    // Create share moment button and add it
    Button Button_ShareMoment = new Button(context);
    Button_ShareMoment.setText("I want to share this moment in the show\n(link to this position in the show)");
    Button_ShareMoment.setOnClickListener(new View.OnClickListener() 
    {
      public void onClick(View v)
      {
        // Same three-argument CreateLink as the track button, but with playPos, so the link points
        // at the current playback position.
        String Link = "http://share.showlink.example/" + MyGlobals.CreateLink(stationId, streamId, playPos);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, Link);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "I am sharing a link to a special moment via reLive");
        sendIntent.setType("text/plain");
        context.startActivity(sendIntent);
        MySharePopup.this.dismiss();
      }
    });
    this.MyLinearLayout.addView(Button_ShareMoment);

    // Finally add main layout to the popup window
    this.setContentView(this.MyLinearLayout);

    return;
  }
}
