/*
 * Shared constants and helpers for stream links: base-62 number encoding, building and parsing
 * track, stream and station links, and formatting dates and time offsets. CreateLink writes ids
 * with UIntToBase62 and ParseLink reads them back with Base62ToUInt, so both sides depend on the
 * same digit order 0-9, A-Z, a-z.
 */
package net.alletor.reLiveV1;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyGlobals {
  public static final int ProtocolVersion = 9;

  public static final int MP3BUFFERSIZE = 8192; 
  public static final byte STREAMBUFFERSIZE_128_64 = 0;
  public static final byte STREAMBUFFERSIZE_256_128 = 1;
  public static final byte STREAMBUFFERSIZE_512_256 = 2;
  
  public static final byte PLAYSTATUS_Stop = 0;
  public static final byte PLAYSTATUS_Play = 1;
  public static final byte PLAYSTATUS_Pause = 2;

  public static final byte STATIONCONNECTIONDATASTATUS_Idle = 0;
  public static final byte STATIONCONNECTIONDATASTATUS_NotDownloaded = 1;
  public static final byte STATIONCONNECTIONDATASTATUS_Downloading = 2;
  public static final byte STATIONCONNECTIONDATASTATUS_Downloaded = 3;
  public static final byte STATIONCONNECTIONDATASTATUS_DataError = 4;

  /**
   * Also used as row indices into MyDownloadedStreamsViewGroup.Colors.
   */
  public static final byte COLOR_Green = 0;
  public static final byte COLOR_Yellow = 1;
  public static final byte COLOR_Red = 2;
  public static final byte COLOR_Blue = 3;
      
  /**
   * Reads digits from the right, weighting each by the next power of 62 held in curpos, e.g. "1A"
   * gives 10 * 1 + 1 * 62 = 72. Null or empty input, any character outside 0-9, A-Z and a-z, or
   * too many digits yield 0, so a result of 0 can also mean invalid input.
   */
  public static int Base62ToUInt(String base62string) {
    int count = 0;
    int curpos = 1;
      
    if (base62string == null) return 0;
    int i = base62string.length();
    if (i == 0) return 0;
      
    while (i > 0) {
      i--;
      
      // Too many digits
      if (curpos > 69273666) return 0;
      
      final char curchar = base62string.charAt(i);
      
      if (curchar < '0') return 0;
      else if (curchar <= '9') {// '0' <= curchar <= '9'
          count += (curchar - '0') * curpos;
      } else if (curchar < 'A') return 0;
      else if (curchar <= 'Z') {// 'A' <= curchar <= 'Z'
          count += (curchar - 'A' + 10) * curpos;
      } else if (curchar < 'a') return 0;
      else if (curchar <= 'z') {// 'a' <= curchar <= 'z'
          count += (curchar - 'a' + 10 + 26) * curpos;
      } else return 0;

      curpos = curpos * 62;
    }
    
    return count;
  }
  
  /**
   * Prepends each remainder mod 62, e.g. 72 gives remainder 10 ("A"), then 1, so "1A". The
   * do-while makes 0 come out as "0" rather than an empty string.
   */
  public static String UIntToBase62(int i) {
      String IntString = new String();
      int pos;
      final String base62string = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

      do {
          pos = i % 62;
          IntString = base62string.substring(pos, pos + 1) + IntString;
          i /= 62;
      } while (i > 0);

      return IntString;
  }
  
  /**
   * Prefixes are tried in a fixed order (track, then stream, then station) and parsing starts at
   * the first match. The tail is split on ':' or '-' into at most 5 parts, e.g. "track-1-2-A"
   * gives StreamPosData(1, 2, 10). No prefix, or a matched prefix with too few parts, returns
   * null.
   */
  public static StreamPosData ParseLink(String link) {
    int linkPos;
    String[] part;
    
    linkPos = link.indexOf("track-");
    if (linkPos == -1) {
      linkPos = link.indexOf("track:");
      if (linkPos == -1) {
        linkPos = link.indexOf("stream-");
        if (linkPos == -1) {
          linkPos = link.indexOf("stream:");
          if (linkPos == -1) {
            linkPos = link.indexOf("station-");
            if (linkPos == -1) {
              linkPos = link.indexOf("station:");
              if (linkPos == -1) return null;
            }
          }
        }
      }
    }
    
    part = link.substring(linkPos).split(":|-", 5);
    if (part.length >= 4) {
      if (part[0].contentEquals("track")) return new StreamPosData(MyGlobals.Base62ToUInt(part[1]), MyGlobals.Base62ToUInt(part[2]), MyGlobals.Base62ToUInt(part[3]));
    }
    if (part.length >= 3) {
      if (part[0].contentEquals("stream")) return new StreamPosData(MyGlobals.Base62ToUInt(part[1]), MyGlobals.Base62ToUInt(part[2]), 0);
    }
    if (part.length >= 2) {
      if (part[0].contentEquals("station")) return new StreamPosData(MyGlobals.Base62ToUInt(part[1]), 0, 0);
    }
    return null;
  }
  
  public static String DateToString(Integer date) {
    // The value is in seconds; widening it to long before multiplying by 1000 keeps large values
    // from overflowing int. Formatting uses the default time zone.
    return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date((long)date * 1000));
  }

  /**
   * E.g. 3725 seconds gives "1:02:05"; hours are neither padded nor capped at 24.
   */
  public static String TimeOffsetToString(Integer timeOffset) {
    Integer hours = timeOffset / 3600;
    Integer minutes = (timeOffset / 60) % 60;
    Integer seconds = timeOffset % 60;
    return hours.toString() + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
  }

  /**
   * Produces the form ParseLink reads as a track link; the two shorter overloads below produce the
   * stream and station forms.
   */
  public static String CreateLink(int stationId, int streamId, int timeInStream) {
    String link = "track-";
    link += UIntToBase62(stationId);
    link += "-";
    link += UIntToBase62(streamId);
    link += "-";
    link += UIntToBase62(timeInStream);
    
    return link;
  }
  
  public static String CreateLink(int stationId, int streamId) {
    String link = "stream-";
    link += UIntToBase62(stationId);
    link += "-";
    link += UIntToBase62(streamId);
    
    return link;
  }

  public static String CreateLink(int stationId) {
    String link = "station-";
    link += UIntToBase62(stationId);
    
    return link;
  }
}
