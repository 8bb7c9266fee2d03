/*
 * Shows radio stations as a scrollable grid of square tiles, with dark fades drawn over the top
 * and bottom edges. A caller passes a TreeMap of StationInfo to UpdateStationList. The nested
 * scroll view turns each entry into a tile view, sorts the tiles by name and requests a layout.
 * Its onLayout sizes the inner grid group, and that group places the tiles in two or three
 * columns. Tapping a tile calls the abstract OnStationSelect with that station's id.
 */
package net.alletor.reLiveV1;

import android.content.Context;
import android.content.res.Configuration;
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
import android.widget.FrameLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TreeMap;

public abstract class MyStationsView extends FrameLayout {

    MyStationsScrollView StationsScrollView = null;

    /**
     * Display density, used to turn dp sizes such as the 10dp fade height into pixels.
     */
    final float Scale = this.getResources().getDisplayMetrics().density;

    /**
     * Kept from the last layout so the fade shaders are rebuilt only on a size change and draw()
     * can paint across the full view.
     */
    int Width = 0;
    int Height = 0;

    Paint MyPaintTopGradient = new Paint();
    Paint MyPaintBottomGradient = new Paint();

    LinearGradient GradientTop = null;
    LinearGradient GradientBottom = null;

    public MyStationsView(Context context) {
        super(context);

        StationsScrollView = new MyStationsScrollView(context);
        StationsScrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(StationsScrollView);

        // Without this the FrameLayout skips its own draw pass, so the edge fades would never
        // appear.
        setWillNotDraw(false);
    }

    /**
     * Forwards to the scroll view, which owns the tile list and its layout.
     */
    public void UpdateStationList(TreeMap<Integer, StationInfo> list) {
        StationsScrollView.UpdateStationList(list);
    }

    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int newWidth = right - left;
        int newHeight = bottom - top;
        if (Width != newWidth || Height != newHeight) {
            Width = newWidth;
            Height = newHeight;
            // The top fade goes from alpha 0x60 black at y=0 to transparent at 10dp. The bottom
            // fade goes from transparent to alpha 0x80 black over the last 10dp, so it depends on
            // Height.
            GradientTop = new LinearGradient(0, 0, 0, Scale * 10, 0x60000000, 0x00000000, Shader.TileMode.CLAMP);
            GradientBottom = new LinearGradient(0, Height - Scale * 10, 0, Height, 0x00000000, 0x80000000, Shader.TileMode.CLAMP);
            MyPaintTopGradient.setShader(GradientTop);
            MyPaintBottomGradient.setShader(GradientBottom);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The children are drawn first, so the two fade rectangles overlay the scrolled tiles, not
        // the other way round.
        super.draw(canvas);
        canvas.drawRect(0, 0, Width, Scale * 10, MyPaintTopGradient);
        canvas.drawRect(0, Height - Scale * 10, Width, Height, MyPaintBottomGradient);
    }

    /**
     * Called from a tile's ACTION_UP handler with the StationId given to that tile in SetInfo.
     */
    abstract public void OnStationSelect(int StationId);

    public class MyStationsScrollView extends ScrollView {

        final float Scale = this.getResources().getDisplayMetrics().density;

        /**
         * Tiles in display order. Rebuilt by UpdateStationList and read by both the scroll view
         * and the grid group when they lay out.
         */
        public ArrayList<View> MyStationItems = new ArrayList<View>();

        MyStationsViewGroup Contents;

        /**
         * Column count. The scroll view's onLayout sets it to 3 in landscape or 2 otherwise,
         * before it lays out Contents, which reads the same field.
         */
        int NumberOfPanelsInWidth = 2;

        /**
         * Lets a list update force a grid relayout even when the scroll view's bounds did not
         * change.
         */
        boolean MustUpdateLayout = true;

        /**
         * Draws a bitmap resource stretched to fill the whole view.
         */
        public class MyStationDummyView extends View {

            Bitmap BackgroundImage = null;
            Rect SizeRect = new Rect();
            Rect LogoRect = new Rect();

            public MyStationDummyView(Context context, int drawableId) {
                super(context);
                BackgroundImage = BitmapFactory.decodeResource(context.getResources(), drawableId);
                // Source rectangle covering the full bitmap, so drawBitmap scales all of it into
                // SizeRect.
                LogoRect.set(0, 0, BackgroundImage.getWidth(), BackgroundImage.getHeight());
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                final int newWidth = right - left;
                final int newHeight = bottom - top;
                SizeRect.set(0, 0, newWidth, newHeight);
            }

            @Override
            public void draw(Canvas canvas) {
                canvas.drawBitmap(BackgroundImage, LogoRect, SizeRect, null);
            }
        }

        public class MyStationItemView extends View {

            int StationId;
            String StationName;
            /**
             * Status line shown under the name. It shadows the StationInfo type inside this class.
             */
            String StationInfo;

            Rect StationNameBounds = new Rect();
            Rect StationInfoBounds = new Rect();

            Bitmap CacheBitmap = null;

            Rect SizeRect = new Rect();
            Rect LogoRect = new Rect();

            int Width = 0;
            int Height = 0;

            Paint MyPaint = null;
            TextPaint MyTextPaint = null;

            LinearGradient GradientBack = null;
            LinearGradient GradientFront = null;
            LinearGradient GradientFrontPressed = null;

            Bitmap LogoBitmap = null;

            /**
             * Set on touch-down and cleared on cancel or release. It picks the brighter overlay in
             * onDraw and guards the selection callback.
             */
            boolean IsStationButtonPressed = false;

            public MyStationItemView(Context context) {
                super(context);

                StationName = "";
                StationInfo = "";

                MyPaint = new Paint();

                MyTextPaint = new TextPaint();
                MyTextPaint.setARGB(0xff, 0xff, 0xff, 0xff);
                MyTextPaint.setAntiAlias(true);
                MyTextPaint.setTextSize(20 * Scale);
                // Measures "Aj" once at each text size. The negative top of each bounds gives the
                // ascent used in onDraw to size the bottom caption band.
                MyTextPaint.getTextBounds("Aj", 0, 2, StationNameBounds);
                MyTextPaint.setTextSize(15 * Scale);
                MyTextPaint.getTextBounds("Aj", 0, 2, StationInfoBounds);
            }

            public void SetInfo(int id, String name, String info, Bitmap bitmap) {
                this.StationId = id;
                this.StationName = name;
                this.StationInfo = info;
                this.LogoBitmap = bitmap;
                // The logo is drawn stretched over the whole tile, so its source rectangle is its
                // full size.
                if (LogoBitmap != null) LogoRect.set(0, 0, LogoBitmap.getWidth(), LogoBitmap.getHeight());
            }

            public boolean onTouchEvent(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    IsStationButtonPressed = true;
                    invalidate();
                }
                else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    IsStationButtonPressed = false;
                    invalidate();
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Only a release that follows a press still marked as pressed selects the
                    // station.
                    if (IsStationButtonPressed) {
                        IsStationButtonPressed = false;
                        invalidate();
                        OnStationSelect(StationId);
                    }
                }
                else return false;
                return true;
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                final int newWidth = right - left;
                final int newHeight = bottom - top;
                if (Width != newWidth || Height != newHeight) {
                    Width = newWidth;
                    Height = newHeight;
                    // Background runs horizontally from 0xff202020 to 0xff101010. The two overlays
                    // run vertically, the pressed one with much higher alpha.
                    GradientBack = new LinearGradient(0f, 0f, Width, 0f, 0xff202020, 0xff101010, Shader.TileMode.CLAMP);
                    GradientFront = new LinearGradient(0, 0, 0, Height, 0x20ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
                    GradientFrontPressed = new LinearGradient(0, 0, 0, Height, 0x80ffffff, 0x60ffffff, Shader.TileMode.CLAMP);
                    CacheBitmap = null;
                }
                // Destination for the stretched logo, refreshed on every layout even when the size
                // is unchanged.
                SizeRect.set(0, 0, Width, Height);
            }

            @Override
            protected void onDraw(Canvas canvas) {
                MyPaint.setShader(GradientBack);
                canvas.drawRect(0, 0, Width, Height, MyPaint);

                if (LogoBitmap != null) canvas.drawBitmap(LogoBitmap, LogoRect, SizeRect, null);

                if (IsStationButtonPressed) MyPaint.setShader(GradientFrontPressed) ;
                else MyPaint.setShader(GradientFront);
                canvas.drawRect(0, 0, Width, Height, MyPaint);

                int StationNameHeight = - StationNameBounds.top;
                int StationInfoHeight = - StationInfoBounds.top;

                // Caption band height is 1.8 times both ascents together. For example, ascents of
                // 28 and 21 px give (int)(1.8*49) = 88 px.
                int ButtonHeight = (int) (1.8 * (StationNameHeight + StationInfoHeight));

                MyPaint.setShader(null);
                MyPaint.setARGB(0x80, 0, 0, 0);
                canvas.drawRect(0, Height - ButtonHeight, Width, Height, MyPaint);

                // The single TextPaint serves both lines, so the size must be set again before
                // each ellipsize and drawText.
                MyTextPaint.setTextSize(20 * Scale);
                // Width minus 10dp leaves a 5dp margin on each side, matching the 5dp x offset.
                CharSequence StationNameShort = TextUtils.ellipsize(StationName, MyTextPaint, getWidth() - 10 * Scale, TextUtils.TruncateAt.END);
                // Baselines sit at 7/15 and 13/15 of the band. With an 88 px band the name is at
                // Height-88+41 and the info at Height-88+76.
                canvas.drawText(StationNameShort.toString(), 5 * Scale, (Height - ButtonHeight) + ButtonHeight * 7 / 15, MyTextPaint);

                MyTextPaint.setTextSize(15 * Scale);
                CharSequence StationInfoShort = TextUtils.ellipsize(StationInfo, MyTextPaint, getWidth() - 10 * Scale, TextUtils.TruncateAt.END);
                canvas.drawText(StationInfoShort.toString(), 5 * Scale, (Height - ButtonHeight) + ButtonHeight * 13 / 15, MyTextPaint);
            }
        }

        public class MyStationsViewGroup extends ViewGroup {

            int Width = 0;
            int Height = 0;

            public MyStationsViewGroup(Context context) {
                super(context);
            }

            public void ClearViewGroup() {
                this.removeAllViews();
            }

            @Override
            protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
                // Every layout detaches all children and re-adds the current MyStationItems, so
                // the group always mirrors the list.
                removeAllViews();
                final int Separator = (int) (4 * Scale);
                // Ceiling division by the column count. An empty list still gives (0-1)/2+1 = 1
                // line, because Java integer division truncates toward zero.
                int NumberOfLines = (MyStationItems.size() - 1) / NumberOfPanelsInWidth + 1;
                int xPos = 0;
                int yPos = 0;
                // Each cell is inset by Separator only on its left and top, and one Separator is
                // taken off the total. With width 1080 and Separator 8 in two columns, the tiles
                // span 8-536 and 544-1072, leaving 8 px gaps and an 8 px right margin.
                int FinalWidth = right - left - Separator;
                int FinalHeight = bottom - top - Separator;
                for (View v : MyStationItems) {
                    addView(v);
                    v.layout(Separator + FinalWidth * xPos / NumberOfPanelsInWidth, Separator + FinalHeight * yPos / NumberOfLines, FinalWidth * (xPos + 1) / NumberOfPanelsInWidth, FinalHeight * (yPos + 1) / NumberOfLines);
                    xPos++;
                    if (xPos >= NumberOfPanelsInWidth) {
                        xPos = 0;
                        yPos++;
                    }
                }
            }
        }

        public MyStationsScrollView(Context context) {
            super(context);
            Contents = new MyStationsViewGroup(context);
            Contents.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            Contents.setFadingEdgeLength(0);
            addView(Contents);
        }

        /**
         * Clears both the attached children and the item list first, so tiles from an earlier call
         * never stay behind.
         */
        public void UpdateStationList(TreeMap<Integer, StationInfo> list) {
            Contents.ClearViewGroup();
            MyStationItems.clear();
            if (list.size() > 0) {
                for (StationInfo currentStationInfo : list.values()) {
                    MyStationItemView newStationItem = new MyStationItemView(getContext());

                    String StationInfoText;
                    // Any status other than a data error or a completed stream update shows
                    // "Updating...".
                    if (currentStationInfo.StationInfoStatus == StationInfo.STATIONINFOSTATUS_DataError) StationInfoText = "Server error";
                    else if (currentStationInfo.StationInfoStatus != StationInfo.STATIONINFOSTATUS_StreamInfoUpdated) StationInfoText = "Updating...";
                    else {
                        StationInfoText = Integer.toString(currentStationInfo.StreamInfoMap.size()) + " shows";
                        // The age is appended only when LastShowDate is above this threshold. It
                        // is compared with the current time in seconds.
                        if (currentStationInfo.LastShowDate > -2100000000) {
                            Date d = new Date();
                            long CurrentTime = d.getTime() / 1000;
                            int StationSilence = (int) (CurrentTime - currentStationInfo.LastShowDate);
                            StationInfoText += ", ";
                            // The unit is picked by age bracket and rounded. For example, 5400 s
                            // is under a day, and 5400/3600 = 1.5 rounds to "2 hours ago". 10 days
                            // is under 14 days and gives "10 days ago".
                            if (StationSilence < 1 * 24 * 3600) {
                                StationInfoText += Integer.toString(Math.round(StationSilence / 3600f)) + " hours ago";
                            }
                            else if (StationSilence < 14 * 24 * 3600) {
                                StationInfoText += Integer.toString(Math.round(StationSilence / 86400f)) + " days ago";
                            }
                            else if (StationSilence < 90 * 24 * 3600) {
                                StationInfoText += Integer.toString(Math.round(StationSilence / 604800f)) + " weeks ago";
                            }
                            else if (StationSilence < 700 * 24 * 3600) {
                                // Months use 2629744 s and years use 31557600 s (365.25 days), so
                                // the rounding follows average calendar lengths.
                                StationInfoText += Integer.toString(Math.round(StationSilence / 2629744f)) + " months ago";
                            }
                            else {
                                StationInfoText += Integer.toString(Math.round(StationSilence / 31557600f)) + " years ago";
                            }
                        }
                    }
                    Bitmap LogoBitmap = null;
                    // Only the 512x512 logo is used. When it is absent, the item draws without
                    // a logo.
                    StationInfo.Logo currentStationLogo = currentStationInfo.Logos.get(StationInfo.Logo.LOGO_512x512);
                    if (currentStationLogo != null) {
                        LogoBitmap = currentStationLogo.LogoBitmap;
                    }
                    newStationItem.SetInfo(currentStationInfo.StationId, currentStationInfo.StationName, StationInfoText, LogoBitmap);


                    MyStationItems.add(newStationItem);
                }
                // Case-insensitive name order replaces the TreeMap's key order for display. The
                // cast holds because this method adds only MyStationItemView tiles.
                Collections.sort(MyStationItems, new Comparator<View>() {
                    @Override
                    public int compare(View si1, View si2) {
                        return ((MyStationItemView) si1).StationName.compareToIgnoreCase(((MyStationItemView) si2).StationName);
                    }
                });
            }
            // Forces the scroll view to recompute the content height even when its own bounds
            // did not change, an emptied list included.
            MustUpdateLayout = true;
            requestLayout();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Runs only on a bounds change or after a list update. Note that super.onLayout is not
            // called, so the scroll view's own child placement is replaced here.
            if (changed || MustUpdateLayout) {
                Boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                if (isLandscape) NumberOfPanelsInWidth = 3;
                else NumberOfPanelsInWidth = 2;
                int NumberOfLines = (MyStationItems.size() - 1) / NumberOfPanelsInWidth + 1;
                // Cells are square, each as tall as one column is wide. In portrait at 1080 px
                // with 5 tiles there are 3 lines, so the height is 540*3 = 1620.
                int Height = (right - left) / NumberOfPanelsInWidth * NumberOfLines;
                Contents.layout(0, 0, right - left, Height);
                MustUpdateLayout = false;
            }
        }
    }
}
