/*
 * Builds a scrollable settings screen entirely in code, fills it from the "SettingsValues" extra
 * of the launching intent, and hands the edited values back as the activity result. onCreate reads
 * that extra into SettingsValues, then adds rows to one vertical layout in this order: three
 * checkboxes, three color spinners sharing one ColorSelectionAdapter, a buffer-size spinner, a
 * cache-clearing button and a version footer. Every widget listener writes its new value into the
 * same SettingsValues object and calls setResult with a fresh intent holding the whole object, so
 * the caller receives the latest state when the user leaves with back. ColorSelectionAdapter shows
 * each color choice in the closed spinner as a ColorSelectionView square.
 */
package net.alletor.reLiveV1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MySettingsActivity extends Activity
{
  /**
   * Display density in pixels per dp, set in onCreate. Sizes below are written in dp and
   * multiplied by it, e.g. 10 dp at density 2.0 becomes 20 px after the int cast.
   */
  float Scale = 1;
  LinearLayout SettingsLinearLayout = null;
  ScrollView SettingsScroller = null;
  CheckBox CheckBox_ShowNarration = null;
  CheckBox CheckBox_ShowCachedShowsAtTop = null;
  CheckBox CheckBox_ResumePlayFromLastPos = null;
  Spinner Spinner_OnlineShowColor = null;
  Spinner Spinner_UnavailableShowColor = null;
  Spinner Spinner_DownloadedShowColor = null;
  Spinner Spinner_StreamBufferSize = null;
  Button Button_CacheDirSize = null;
  /**
   * Settings object shared by all listeners; each change is written here, and the whole object is
   * what goes back to the caller.
   */
  MySettingsValues SettingsValues = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // Must run before any padding is computed, since every dp value below is multiplied by
        // Scale.
        this.Scale = this.getResources().getDisplayMetrics().density;

        // Precondition: the caller must put a MySettingsValues under "SettingsValues". If it is
        // missing this stays null, and the first setChecked call below throws.
        this.SettingsValues = (MySettingsValues)this.getIntent().getSerializableExtra("SettingsValues");

        // Body container
        this.SettingsLinearLayout = new LinearLayout(this);
        this.SettingsLinearLayout.setOrientation(LinearLayout.VERTICAL);

        // Scroller around the body container
        this.SettingsScroller = new ScrollView(this);
        this.SettingsScroller.addView(this.SettingsLinearLayout);

        // The scroller becomes the root view while rows are still being added to the inner layout;
        // this works because layout happens only after onCreate returns.
        this.setContentView(this.SettingsScroller);


        // ------------------------------------------------------------------------------------------------------------------------------------------
        // Show narration (checkbox)
        this.CheckBox_ShowNarration = new CheckBox(this);
        this.CheckBox_ShowNarration.setText("Show narration in track list\n(not available in all shows)");
        this.CheckBox_ShowNarration.setBackgroundColor(0x60006040);
        // Keeps the checkbox's own left padding, which makes room for the box, and adds 5 dp to
        // it; the other three sides are replaced with 10 dp.
        this.CheckBox_ShowNarration.setPadding(this.CheckBox_ShowNarration.getPaddingLeft() + (int)(5 * this.Scale), (int)(10 * this.Scale), (int)(10 * this.Scale), (int)(10 * this.Scale));
        this.CheckBox_ShowNarration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
          {
            // Writes the new state, then rebuilds the result intent with the entire settings
            // object, so the caller gets whatever the user leaves the screen with. If no listener
            // ever runs, no result is set and the caller gets the activity's default result.
            MySettingsActivity.this.SettingsValues.ShowNarration = isChecked;

            // Return values to caller after pressing back
            Intent intent = new Intent();
            intent.putExtra("SettingsValues", MySettingsActivity.this.SettingsValues);
            MySettingsActivity.this.setResult(RESULT_OK, intent);
          }
        });
        // The listener is attached before this call, so restoring a true value flips the box, runs
        // the listener, and already sets a result holding the unchanged values.
        this.CheckBox_ShowNarration.setChecked(this.SettingsValues.ShowNarration);

        this.SettingsLinearLayout.addView(this.CheckBox_ShowNarration);


        // ------------------------------------------------------------------------------------------------------------------------------------------
        // Show cached shows at top (checkbox)
        this.CheckBox_ShowCachedShowsAtTop = new CheckBox(this);
        this.CheckBox_ShowCachedShowsAtTop.setText("Sort downloaded shows topmost in shows list");
        this.CheckBox_ShowCachedShowsAtTop.setBackgroundColor(0x60006040);
        this.CheckBox_ShowCachedShowsAtTop.setPadding(this.CheckBox_ShowCachedShowsAtTop.getPaddingLeft() + (int)(5 * this.Scale), (int)(10 * this.Scale), (int)(10 * this.Scale), (int)(10 * this.Scale));
        this.CheckBox_ShowCachedShowsAtTop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
          {
            // Same write-then-setResult pattern as the narration checkbox, here for the show-list
            // ordering flag.
            MySettingsActivity.this.SettingsValues.ShowCachedShowsAtTop = isChecked;

            // Return values to caller after pressing back
            Intent intent = new Intent();
            intent.putExtra("SettingsValues", MySettingsActivity.this.SettingsValues);
            MySettingsActivity.this.setResult(RESULT_OK, intent);
          }
        });
        this.CheckBox_ShowCachedShowsAtTop.setChecked(this.SettingsValues.ShowCachedShowsAtTop);

        this.SettingsLinearLayout.addView(this.CheckBox_ShowCachedShowsAtTop);


        // ------------------------------------------------------------------------------------------------------------------------------------------
        // Resume play from last position (checkbox)
        this.CheckBox_ResumePlayFromLastPos = new CheckBox(this);
        // The trailing newline gives the label an empty second line, so this row is two lines tall
        // like the narration row.
        this.CheckBox_ResumePlayFromLastPos.setText("Resume playing from last position on startup\n");
        this.CheckBox_ResumePlayFromLastPos.setBackgroundColor(0x60006040);
        this.CheckBox_ResumePlayFromLastPos.setPadding(this.CheckBox_ResumePlayFromLastPos.getPaddingLeft() + (int)(5 * this.Scale), (int)(10 * this.Scale), (int)(10 * this.Scale), (int)(10 * this.Scale));
        this.CheckBox_ResumePlayFromLastPos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
          {
            // Stores the resume flag; the result intent again carries the whole object, not just
            // this field.
            MySettingsActivity.this.SettingsValues.ResumePlayFromLastPos = isChecked;

            // Return values to caller after pressing back
            Intent intent = new Intent();
            intent.putExtra("SettingsValues", MySettingsActivity.this.SettingsValues);
            MySettingsActivity.this.setResult(RESULT_OK, intent);
          }
        });
        this.CheckBox_ResumePlayFromLastPos.setChecked(this.SettingsValues.ResumePlayFromLastPos);

        this.SettingsLinearLayout.addView(this.CheckBox_ResumePlayFromLastPos);


        // ------------------------------------------------------------------------------------------------------------------------------------------
        String[] items = 
        {
          "Green",
          "Yellow",
          "Red",
          "Blue"
        };
 
        // One adapter serves all three color spinners. Its four item strings appear only in the
        // dropdown, because ColorSelectionAdapter overrides getView alone and the closed spinner
        // shows a color square instead. The spinner position 0 to 3 is what gets stored, and the
        // same index picks the square's color in getView.
        ColorSelectionAdapter ShowColorAdapter = new ColorSelectionAdapter(this, android.R.layout.simple_spinner_item, items);
        ShowColorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        LinearLayout TempLayout;
        TextView TempText;
        RelativeLayout SpinnerLayout;

        // OnlineShowColor
        TempLayout = new LinearLayout(this);
        TempLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Same translucent background as the checkboxes, so the spinner rows match them.
        TempLayout.setBackgroundColor(0x60006040);

        this.Spinner_OnlineShowColor = new Spinner(this);
        this.Spinner_OnlineShowColor.setAdapter(ShowColorAdapter);
        this.Spinner_OnlineShowColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
          public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
          {
            // Stores the position, not a color value; e.g. choosing "Red" stores 2.
            MySettingsActivity.this.SettingsValues.OnlineShowColor = pos;

            // Return values to caller after pressing back
            Intent intent = new Intent();
            intent.putExtra("SettingsValues", MySettingsActivity.this.SettingsValues);
            MySettingsActivity.this.setResult(RESULT_OK, intent);
          }
          // Nothing is stored when the selection is cleared, so the last chosen index stays in
          // SettingsValues.
          public void onNothingSelected(AdapterView<?> parent) { return; }
        });
        // Restores the saved index; it must lie in 0..3, the range of the four color items.
        this.Spinner_OnlineShowColor.setSelection(this.SettingsValues.OnlineShowColor);

        SpinnerLayout = new RelativeLayout(this);
        // Wrapping the spinner in a full-height RelativeLayout with centered gravity keeps it
        // vertically centered against the two-line label beside it.
        SpinnerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        SpinnerLayout.setGravity(Gravity.CENTER);
        SpinnerLayout.addView(this.Spinner_OnlineShowColor);
        TempLayout.addView(SpinnerLayout);

        TempText = new TextView(this);
        // Left keeps the default padding plus 5 dp; top is 3 dp, right 5 dp and bottom 8 dp, all
        // scaled by density.
        TempText.setPadding(TempText.getPaddingLeft() + (int)(5 * this.Scale), (int)(3 * this.Scale), (int)(5 * this.Scale), (int)(8 * this.Scale));
        TempText.setTextColor(Color.WHITE); 
        // getTextSize returns pixels, so the unit must be COMPLEX_UNIT_PX. With the default sp
        // unit the size would be scaled a second time, e.g. 16 px at density 2 would grow to about
        // 32 px.
        TempText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.CheckBox_ShowNarration.getTextSize());
        TempText.setText("Online shows\n(available via streaming)");
        TempLayout.addView(TempText);

        this.SettingsLinearLayout.addView(TempLayout);

        // ------------------------------------------------------------------------------------------------------------------------------------------

        // UnavailableShowColor
        TempLayout = new LinearLayout(this);
        TempLayout.setOrientation(LinearLayout.HORIZONTAL);
        TempLayout.setBackgroundColor(0x60006040);

        this.Spinner_UnavailableShowColor = new Spinner(this);
        this.Spinner_UnavailableShowColor.setAdapter(ShowColorAdapter);
        this.Spinner_UnavailableShowColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
          public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
          {
            // Same index scheme as the online color: 0 to 3 in item order.
            MySettingsActivity.this.SettingsValues.UnavailableShowColor = pos;

            // Return values to caller after pressing back
            Intent intent = new Intent();
            intent.putExtra("SettingsValues", MySettingsActivity.this.SettingsValues);
            MySettingsActivity.this.setResult(RESULT_OK, intent);
          }
          public void onNothingSelected(AdapterView<?> parent) { return; }
        });
        // Restored after the listener is attached, like the other spinners, so restoring a nonzero
        // index can already set a result.
        this.Spinner_UnavailableShowColor.setSelection(this.SettingsValues.UnavailableShowColor);

        SpinnerLayout = new RelativeLayout(this);
        SpinnerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        SpinnerLayout.setGravity(Gravity.CENTER);
        SpinnerLayout.addView(this.Spinner_UnavailableShowColor);
        TempLayout.addView(SpinnerLayout);

        TempText = new TextView(this);
        TempText.setPadding(TempText.getPaddingLeft() + (int)(5 * this.Scale), (int)(3 * this.Scale), (int)(5 * this.Scale), (int)(8 * this.Scale));
        TempText.setTextColor(Color.WHITE); 
        TempText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.CheckBox_ShowNarration.getTextSize());
        TempText.setText("Unavailable shows\n(not available offline)");
        TempLayout.addView(TempText);

        this.SettingsLinearLayout.addView(TempLayout);

        // ------------------------------------------------------------------------------------------------------------------------------------------

        // DownloadedShowColor
        TempLayout = new LinearLayout(this);
        TempLayout.setOrientation(LinearLayout.HORIZONTAL);
        TempLayout.setBackgroundColor(0x60006040);

        this.Spinner_DownloadedShowColor = new Spinner(this);
        this.Spinner_DownloadedShowColor.setAdapter(ShowColorAdapter);
        this.Spinner_DownloadedShowColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
          public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
          {
            MySettingsActivity.this.SettingsValues.DownloadedShowColor = pos;

            // Return values to caller after pressing back
            Intent intent = new Intent();
            intent.putExtra("SettingsValues", MySettingsActivity.this.SettingsValues);
            MySettingsActivity.this.setResult(RESULT_OK, intent);
          }
          public void onNothingSelected(AdapterView<?> parent) { return; }
        });
        // Index 0 to 3 again, restored after the listener is attached.
        this.Spinner_DownloadedShowColor.setSelection(this.SettingsValues.DownloadedShowColor);

        SpinnerLayout = new RelativeLayout(this);
        SpinnerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        SpinnerLayout.setGravity(Gravity.CENTER);
        SpinnerLayout.addView(this.Spinner_DownloadedShowColor);
        TempLayout.addView(SpinnerLayout);

        TempText = new TextView(this);
        TempText.setPadding(TempText.getPaddingLeft() + (int)(5 * this.Scale), (int)(3 * this.Scale), (int)(5 * this.Scale), (int)(8 * this.Scale));
        TempText.setTextColor(Color.WHITE); 
        TempText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.CheckBox_ShowNarration.getTextSize());
        TempText.setText("Downloaded shows\n(always available)");
        TempLayout.addView(TempText);

        this.SettingsLinearLayout.addView(TempLayout);

        // ------------------------------------------------------------------------------------------------------------------------------------------

        // StreamBufferSize
        TempLayout = new LinearLayout(this);
        TempLayout.setOrientation(LinearLayout.HORIZONTAL);
        TempLayout.setBackgroundColor(0x60006040);

        // Three choices. Each label pairs a total buffer size with the level at which more data is
        // requested, as the row's text says.
        List<String> BufferSizeItems = new ArrayList<String>();
        BufferSizeItems.add("1 MB/512 KB");
        BufferSizeItems.add("2 MB/1 MB");
        BufferSizeItems.add("4 MB/2 MB");

        this.Spinner_StreamBufferSize = new Spinner(this);
        // Plain ArrayAdapter, so both the closed spinner and the dropdown show these text labels,
        // unlike the color spinners.
        ArrayAdapter<String> BufferSizeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, BufferSizeItems);
        BufferSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.Spinner_StreamBufferSize.setAdapter(BufferSizeAdapter);
        this.Spinner_StreamBufferSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
          public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
          {
            // Stores the position 0 to 2, not a byte count; turning it into a buffer size is left
            // to whatever code reads SettingsValues.
            MySettingsActivity.this.SettingsValues.StreamBufferSize = pos;

            // Return values to caller after pressing back
            Intent intent = new Intent();
            intent.putExtra("SettingsValues", MySettingsActivity.this.SettingsValues);
            MySettingsActivity.this.setResult(RESULT_OK, intent);
          }
          public void onNothingSelected(AdapterView<?> parent) { return; }
        });
        // The saved index must lie in 0..2 to match the three items.
        this.Spinner_StreamBufferSize.setSelection(this.SettingsValues.StreamBufferSize);

        SpinnerLayout = new RelativeLayout(this);
        SpinnerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        SpinnerLayout.setGravity(Gravity.CENTER);
        SpinnerLayout.addView(this.Spinner_StreamBufferSize);
        TempLayout.addView(SpinnerLayout);

        TempText = new TextView(this);
        TempText.setPadding(TempText.getPaddingLeft() + (int)(5 * this.Scale), (int)(3 * this.Scale), (int)(5 * this.Scale), (int)(8 * this.Scale));
        TempText.setTextColor(Color.WHITE); 
        TempText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.CheckBox_ShowNarration.getTextSize());
        TempText.setText("Size of stream buffer\n(total size / request more at)");
        TempLayout.addView(TempText);

        this.SettingsLinearLayout.addView(TempLayout);

        // ------------------------------------------------------------------------------------------------------------------------------------------
        // Cache folder size (button)
        this.Button_CacheDirSize = new Button(this);
        // Uses the same pixel text size as the checkboxes, for the same reason the unit is
        // COMPLEX_UNIT_PX.
        this.Button_CacheDirSize.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.CheckBox_ShowNarration.getTextSize());
        // Integer division floors to whole megabytes: 5,767,168 bytes (5.5 MB) shows as 5 MB, and
        // anything under 1 MB shows as 0 MB. The figure is computed once here from the value
        // passed in.
        this.Button_CacheDirSize.setText("Clear cache dir (" + Long.toString(this.SettingsValues.CacheDirSize / (1024 * 1024)) + " MB)");
        this.Button_CacheDirSize.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            AlertDialog.Builder AlertBuilder = new AlertDialog.Builder(MySettingsActivity.this);
            AlertBuilder.setMessage("Do you want to clear cache dir?");
            // Not cancelable, so back or an outside touch does not close the dialog; the user has
            // to pick Yes or No.
            AlertBuilder.setCancelable(false);
            AlertBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int id)
              {
                // This only sends a broadcast for the clear-cache action; deleting the files is
                // done by whatever receiver is registered for that action.
                MySettingsActivity.this.sendBroadcast(new Intent("net.alletor.reLiveV1.action.CLEAR_CACHE"));
              }
            });
            AlertBuilder.setNegativeButton("No", new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int id)
              {
                   // Closes the dialog without sending anything.
                   dialog.cancel();
              }
            });

            AlertDialog Alert = AlertBuilder.create();
            Alert.show();
          }
        });
        this.SettingsLinearLayout.addView(this.Button_CacheDirSize);


        // ------------------------------------------------------------------------------------------------------------------------------------------
        // Create version and info text
        String Text = "reLive\n";
        // Replaces the plain title with one that carries the installed version name; if the
        // package lookup fails, the title stays without a version.
        try { Text = "reLive v " + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName + "\n"; }
        catch (PackageManager.NameNotFoundException e) { }
        Text += "by Alex 'Nimbus' Berg\n";
        Text += "\n";
        Text += "reLive is a replayer for re-experience liveshows from the past.\n";
        Text += "\n";
        Text += "From an idea by Sam 'Quill' Norden, reLive streams audio from past shows.";

        // Create footer
        TextView Footer = new TextView(this);
        // Full width, so the dark background spans the screen under the last row.
        Footer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        Footer.setTextColor(Color.WHITE); 
        Footer.setBackgroundColor(0x60000000);
        Footer.setText(Text);
        // The 25 dp top padding separates the text from the cache button above it.
        Footer.setPadding((int)(10 * this.Scale), (int)(25 * this.Scale), (int)(10 * this.Scale), (int)(10 * this.Scale));
        this.SettingsLinearLayout.addView(Footer);
	}


  // ******************************************************************************************************************************************************************
  public class ColorSelectionView extends View 
  {
    /**
     * Field initializers run after the View constructor, so getResources already works here; the
     * value is the display density.
     */
    final float Scale = this.getResources().getDisplayMetrics().density;
    /**
     * ARGB color that fills the whole view. The one-argument constructor leaves it 0, which draws
     * fully transparent.
     */
    int Color;

    public ColorSelectionView(Context context)
    { 
      super(context);
    }

    public ColorSelectionView(Context context, int color) 
    { 
      super(context);
      this.Color = color;
    }
        
    public void setColor(int color)
    {
      this.Color = color;
    }


    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      // Overrides whatever super.onMeasure decided and always reports a 24 dp square, ignoring the
      // parent's limits; e.g. 36 px at density 1.5.
      int Size = (int)(24.0 * this.Scale);
      setMeasuredDimension(Size, Size);
    }

    @Override
    protected void onDraw(Canvas canvas) 
    {
      // Fills the whole canvas with the stored color; no border or text is drawn.
      canvas.drawColor(this.Color);
    }
  }


  // ******************************************************************************************************************************************************************
  public class ColorSelectionAdapter extends ArrayAdapter<String>
  { 
    public ColorSelectionAdapter(Context context, int textViewResourceId, String[] objects)
    {
      super(context, textViewResourceId, objects);
    } 
 
    /**
     * Builds a new swatch on every call and never reuses convertView. Positions 0 to 3 get a color
     * that matches the item text at the same index, and any other position gets a fallback color.
     * Only the closed spinner uses this method; dropdown rows come from ArrayAdapter's
     * getDropDownView and show the item text.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    { 
      ColorSelectionView MyColorSelectionView;

      if(position == 0)
        MyColorSelectionView = new ColorSelectionView(parent.getContext(), 0xFF008000);
      else if(position == 1)
        MyColorSelectionView = new ColorSelectionView(parent.getContext(), 0xFFB0B000);
      else if(position == 2)
        MyColorSelectionView = new ColorSelectionView(parent.getContext(), 0xFFB00000);
      else if(position == 3)
        MyColorSelectionView = new ColorSelectionView(parent.getContext(), 0xFF4040B0);
      else
        MyColorSelectionView = new ColorSelectionView(parent.getContext(), 0xFF808080);
      return MyColorSelectionView;
    }
  }
}
