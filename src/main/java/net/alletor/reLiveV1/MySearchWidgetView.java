/*
 * Turns typed text into a suggestion dropdown fed by an asynchronous lookup, and turns a submit or
 * a suggestion tap into either a direct station link or a new search. onQueryTextChange installs
 * an empty cursor and asks the subclass for suggestions through OnGetSuggestion. The reply comes
 * back through SetSuggestion, which rebuilds a MatrixCursor only if its counter still matches.
 * MyCursorAdapter binds each cursor row to a MySuggestionView that draws an icon, ellipsized text
 * and a match count. SearchCounter is bumped by submit, by text change and by a suggestion click,
 * so any reply to an earlier request is dropped.
 */
package net.alletor.reLiveV1;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.SearchView;

import java.util.ArrayList;

abstract class MySearchWidgetView extends SearchView implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener
{
    /**
     * Column order matters: bindView, convertToString and onSuggestionClick read these columns by
     * index (1 Type, 2 Text, 3 NumberOfMatches, 4 to 6 link fields), so reordering them breaks
     * those reads.
     */
    private static final String[] ColumnNames={"_ID","Type","Text","NumberOfMatches","StationId","StreamId","TimeOffset"};
    /**
     * Shared by every instance and decoded lazily the first time a row of that type is drawn, so
     * each icon is decoded at most once per process.
     */
    static Bitmap ArtistBitmap=null;
    static Bitmap HostBitmap=null;
    static Bitmap TrackBitmap=null;
    static Bitmap ShowBitmap=null;    
    
    /**
     * Display density, used to turn the fixed sizes below into pixels; at density 2.0 a 32 unit
     * row becomes 64 px.
     */
    float  Scale=1.0f;
        
    /**
     * One adapter for the widget's lifetime; only its cursor is swapped with changeCursor.
     */
    private MyCursorAdapter CurrentCursorAdapter=null;

    /**
     * Request tag handed out with each suggestion or search request and compared when suggestions
     * come back.
     */
    int SearchCounter=0;

    
    public MySearchWidgetView(android.content.Context a_Context)
    {
        super(a_Context);
        setOnQueryTextListener(this);
        setOnSuggestionListener(this);        
        Scale=getResources().getDisplayMetrics().density;
        
        
        //Initialize cursor adapter once.
        CurrentCursorAdapter=new MyCursorAdapter(getContext(),null);
    }
    
    /**
     * Submitting always passes the fixed type value 15, whereas a suggestion click passes the
     * row's own Type; returning true tells SearchView the submit is handled.
     */
    @Override public boolean onQueryTextSubmit(String query) 
    {
        SearchCounter++;
        OnSearch(query,15,SearchCounter);
        return true;
    }
    
    //*************************************************************************************************************  
    //Suggestions
    //*************************************************************************************************************      
    //Called when user changes text.
    @Override public boolean onQueryTextChange(String a_NewText)
    {
        // Below two characters no lookup is made and the adapter is detached, which hides the
        // dropdown.
        if(a_NewText.length()>=2)
        {
            // An empty cursor is installed first so suggestions for the previous text are not
            // shown while the new request is pending.
            MatrixCursor a_Cursor=new MatrixCursor(ColumnNames);
            CurrentCursorAdapter.changeCursor(a_Cursor);
            setSuggestionsAdapter(CurrentCursorAdapter);
            
            SearchCounter++;
            OnGetSuggestion(a_NewText,SearchCounter);
        }
        else
        {
            setSuggestionsAdapter(null);
        }
        return true;
    }

    /**
     * Builds one cursor row per result, keeping the result order; the three link columns are
     * filled only for single-match shows and single-match artists or tracks, and stay null
     * otherwise so a click on that row triggers a search. For example, an ARTIST result with 1
     * match becomes a TRACK row "Artist - Track" with its station link, while one with 3 matches
     * becomes an ARTIST row holding just the artist name.
     */
    public void SetSuggestion(ArrayList<MyStationDatabaseHandler.SuggestionResult> SearchResult,int ReceivedSearchCounter)
    {
        //Results of older queries may arrive late; ignore them.
        //Only accept most recent one (with most characters).  Otherwise NumberOfMatches data might be wrong.
        if(ReceivedSearchCounter==SearchCounter)
        {
            MatrixCursor a_Cursor=new MatrixCursor(ColumnNames);
            
            // _ID values run 0, 1, 2 and so on in result order.
            int CursorId=0;
            for(MyStationDatabaseHandler.SuggestionResult a_SuggestionResult:SearchResult)
            {
                //Type=2 Host Autocomplete.
                if(a_SuggestionResult.Type==MyStationDatabaseHandler.SuggestionResult.HOST)
                {
                    Object[] Values={CursorId++,Byte.valueOf(MyStationDatabaseHandler.SuggestionResult.HOST),a_SuggestionResult.HostName,a_SuggestionResult.NumberOfMatches,null,null,null};
                    a_Cursor.addRow(Values);
                }
                
                
                //Type=8 Program Autocomplete.
                else if(a_SuggestionResult.Type==MyStationDatabaseHandler.SuggestionResult.SHOW && a_SuggestionResult.NumberOfMatches==1)
                {
                    Object[] Values={CursorId++,Byte.valueOf(MyStationDatabaseHandler.SuggestionResult.SHOW),a_SuggestionResult.HostName+" - "+a_SuggestionResult.StreamName,a_SuggestionResult.NumberOfMatches,a_SuggestionResult.StationId,a_SuggestionResult.StreamId,a_SuggestionResult.TimeOffset};
                    a_Cursor.addRow(Values);
                }                        
                else if(a_SuggestionResult.Type==MyStationDatabaseHandler.SuggestionResult.SHOW && a_SuggestionResult.NumberOfMatches>1)
                {
                    Object[] Values={CursorId++,Byte.valueOf(MyStationDatabaseHandler.SuggestionResult.SHOW),a_SuggestionResult.StreamName,a_SuggestionResult.NumberOfMatches,null,null,null};
                    a_Cursor.addRow(Values);
                }                   
                         
                
                
                //Type=1, Artist Autocomplete.  With NumberOfMatches= 1, this artist has only 1 song hit.
                else if(a_SuggestionResult.Type==MyStationDatabaseHandler.SuggestionResult.ARTIST && a_SuggestionResult.NumberOfMatches==1)
                {
                    // A single-hit artist is shown as a TRACK row, so it gets the note icon and
                    // links straight to that one track.
                    Object[] Values={CursorId++,Byte.valueOf(MyStationDatabaseHandler.SuggestionResult.TRACK),a_SuggestionResult.ArtistName+" - "+a_SuggestionResult.TrackName,a_SuggestionResult.NumberOfMatches,a_SuggestionResult.StationId,a_SuggestionResult.StreamId,a_SuggestionResult.TimeOffset};
                    a_Cursor.addRow(Values);
                }                                
                else if(a_SuggestionResult.Type==MyStationDatabaseHandler.SuggestionResult.ARTIST && a_SuggestionResult.NumberOfMatches>1)
                {
                    Object[] Values={CursorId++,Byte.valueOf(MyStationDatabaseHandler.SuggestionResult.ARTIST),a_SuggestionResult.ArtistName,a_SuggestionResult.NumberOfMatches,null,null,null};
                    a_Cursor.addRow(Values);
                }                    
                
                //Type=4, Track, Autocomplete.
                else if(a_SuggestionResult.Type==MyStationDatabaseHandler.SuggestionResult.TRACK && a_SuggestionResult.NumberOfMatches==1)
                {
                    Object[] Values={CursorId++,Byte.valueOf(MyStationDatabaseHandler.SuggestionResult.TRACK),a_SuggestionResult.ArtistName+" - "+a_SuggestionResult.TrackName,a_SuggestionResult.NumberOfMatches,a_SuggestionResult.StationId,a_SuggestionResult.StreamId,a_SuggestionResult.TimeOffset};
                    a_Cursor.addRow(Values);
                }                                
                else
                {
                    //Any other result is shown as a track name.
                    Object[] Values={CursorId++,Byte.valueOf(MyStationDatabaseHandler.SuggestionResult.TRACK),a_SuggestionResult.TrackName,a_SuggestionResult.NumberOfMatches,null,null,null};
                    a_Cursor.addRow(Values);
                }
            }
            
            // changeCursor also closes the cursor it replaces.
            CurrentCursorAdapter.changeCursor(a_Cursor);            
        }
    }
    
    /**
     * The implementation is expected to answer through SetSuggestion with the same counter it was
     * given; any other counter is ignored.
     */
    public abstract void OnGetSuggestion(String Query,int SearchCounter);
    //Cursor adapter.
    class MyCursorAdapter extends CursorAdapter
    {

        public MyCursorAdapter(Context context, Cursor c)
        {
            super(context, c);
        }

        @Override public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            MySuggestionView a_MySuggestionView=new MySuggestionView(context);
            return a_MySuggestionView;
        }
        
        @Override public void bindView(View view,Context context,Cursor cursor)
        {
            MySuggestionView a_MySuggestionView=(MySuggestionView)view;
            // Fills the recycled row from Type, Text and NumberOfMatches, columns 1 to 3.
            a_MySuggestionView.SetInfo(cursor.getInt(1), cursor.getString(2),cursor.getInt(3));
            
        }
        
        /**
         * The Text column is what the adapter reports as the string form of a row.
         */
        @Override public CharSequence convertToString(Cursor cursor)
        {
            return cursor.getString(2);
        }            
        
    } 
        

    /**
     * One fixed-height suggestion row: a square icon on the left sized to the row height, then the
     * text, and a right-aligned "(n)" count when n is above 1.
     */
    public class MySuggestionView extends View
    {
        
        int Type;
        String Text;
        int NumberOfHits;
        
        int Height;
        
        Paint MyPaint=null;
        TextPaint MyTextPaint=null;

        Rect BitmapRect=new Rect();
        Rect TextBounds=new Rect();
        
        public MySuggestionView(Context context)
        {
            super(context);
            
            // Row height in pixels; the icon column is also this wide.
            Height=(int)(32.0f*Scale);
            
            MyPaint=new Paint();

            MyTextPaint=new TextPaint();
            MyTextPaint.setARGB(255, 0, 0, 0);//***THEME
            MyTextPaint.setTextSize(18.0f*Scale);
            MyTextPaint.setAntiAlias(true);                        
        }
        
        public void SetInfo(int Type,String Text,int NumberOfHits)
        {
            this.Type=Type;
            this.Text=Text;
            this.NumberOfHits=NumberOfHits;
        }
        
        @Override  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {   
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Takes the full width offered by the parent but forces the fixed Height.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),Height);
            
            int BitmapPadding=(int)(3.0f*Scale);
            // The icon is a square inset by 3 units on every side; with Scale 2, Height 64 gives a
            // rectangle from (6,6) to (58,58).
            BitmapRect.set(BitmapPadding,BitmapPadding,Height-BitmapPadding,Height-BitmapPadding);
        }
    
        @Override protected void onDraw(Canvas canvas)
        {
            canvas.drawColor(0xFFD0D0D0);//***THEME
            // Rows whose Type is none of these four values get no icon but keep the empty icon
            // column.
            if(Type==MyStationDatabaseHandler.SuggestionResult.ARTIST)
            {
                if(ArtistBitmap==null) ArtistBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.artist);
                canvas.drawBitmap(ArtistBitmap,null,BitmapRect,null);         
            }
            else if(Type==MyStationDatabaseHandler.SuggestionResult.HOST)
            {
                if(HostBitmap==null) HostBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.host);
                canvas.drawBitmap(HostBitmap,null,BitmapRect, null);
            }
            else if(Type==MyStationDatabaseHandler.SuggestionResult.TRACK)
            {
                if(TrackBitmap==null) TrackBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.note);                    
                canvas.drawBitmap(TrackBitmap,null,BitmapRect, null);
            }
            else if(Type==MyStationDatabaseHandler.SuggestionResult.SHOW)
            {
                if(ShowBitmap==null) ShowBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.show);                    
                canvas.drawBitmap(ShowBitmap,null,BitmapRect, null);
            }

            
            
            //Text.
            MyTextPaint.getTextBounds(Text, 0,1,TextBounds);
            // Height above the baseline of the first character only, used to centre the text
            // vertically: with Height 64 and TextY 26 the baseline is 64-(64-26)*0.5 = 45, leaving
            // 19 px above the glyph top and 19 px below the baseline.
            int TextY=-TextBounds.top;
            
            //Deal with hits number.
            String NumberOfHitsText=null;
            // Counts of 0 or 1 are not drawn.
            if(NumberOfHits>1)
            {
                NumberOfHitsText="("+Integer.toString(NumberOfHits)+")";
                MyTextPaint.getTextBounds(NumberOfHitsText, 0,NumberOfHitsText.length(),TextBounds);
                // The right edge of the measured bounds serves as the count's width.
                int NumberOfHitsWidth=TextBounds.right;

                // Text space is the view width less the icon column, a 10 unit gap and the count,
                // so long names end with an ellipsis instead of running under the count.
                CharSequence CurrentText=TextUtils.ellipsize(Text,MyTextPaint,getWidth()-Height-10.0f*Scale-NumberOfHitsWidth,TextUtils.TruncateAt.END);
                canvas.drawText(CurrentText.toString(),Height,Height-(Height-TextY)*0.5f,MyTextPaint);//***THEME - Centered

                // The count ends 5 units from the right edge, on the same baseline as the text.
                canvas.drawText(NumberOfHitsText,getWidth()-5.0f*Scale-NumberOfHitsWidth,Height-(Height-TextY)*0.5f,MyTextPaint);//***THEME - Centered
            
            }
            else
            {
                // Without a count the text may run to 5 units from the right edge.
                CharSequence CurrentText=TextUtils.ellipsize(Text,MyTextPaint,getWidth()-Height-5.0f*Scale,TextUtils.TruncateAt.END);
                canvas.drawText(CurrentText.toString(),Height,Height-(Height-TextY)*0.5f,MyTextPaint);//***THEME - Centered                
            }
           
        }
            
    }    
    
    //Handle click.
    @Override public boolean onSuggestionSelect(int position){return false;}    
    /**
     * Rows with a station link open it directly; any other row starts a full search using the
     * row's text and its Type as the search type.
     */
    @Override public boolean onSuggestionClick(int position)
    {
        MatrixCursor a_Cursor=(MatrixCursor)CurrentCursorAdapter.getItem(position);
        
        //If don't have StationId, do another search.
        int StationId=a_Cursor.getInt(4);
        // Link columns are null for multi-match rows, and MatrixCursor.getInt returns 0 for null,
        // so those rows fall to the search branch.
        if(StationId>0)
        {
            int StreamId=a_Cursor.getInt(5);
            int TimeOffset=a_Cursor.getInt(6);
            OnSuggestionWithLink(StationId,StreamId,TimeOffset);            
        }
        else
        {
            // Bumped so that suggestion replies still pending are discarded.
            SearchCounter++;
            OnSearch(a_Cursor.getString(2),a_Cursor.getInt(1),SearchCounter);
        }          
        
        return true;
    }    
    
    public abstract void OnSuggestionWithLink(int StationId,int StreamId,int TimeOffset);  
    
    public abstract void OnSearch(String QueryText,int Type,int SearchCounter);
    
}
