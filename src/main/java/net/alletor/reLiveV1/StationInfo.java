/*
 * Mutable record for one radio station: how to reach it (domain, port, path, protocol version),
 * its display data, its logos keyed by size code, its languages, and the streams it offers keyed
 * by stream id. StationInfoStatus records how far the station and stream data have been refreshed.
 * The copy constructor builds new containers holding new Logo and, optionally, StreamInfo objects,
 * so adding to or removing from one object's collections does not change the other's.
 * ParseLogoString adds a logo from a text record.
 */
package net.alletor.reLiveV1;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.TreeMap;

//
// Struct for Station Infos
//

class StationInfo {
    /**
     * Values for StationInfoStatus: 0 means not yet updated, 1 to 4 are the named station and
     * stream update stages, and 5 marks a data error.
     */
    public static final byte STATIONINFOSTATUS_NotUpdated = 0;
    public static final byte STATIONINFOSTATUS_UpdatingStationInfo = 1;
    public static final byte STATIONINFOSTATUS_StationInfoUpdated = 2;
    public static final byte STATIONINFOSTATUS_UpdatingStreamInfo = 3;
    public static final byte STATIONINFOSTATUS_StreamInfoUpdated = 4;
    public static final byte STATIONINFOSTATUS_DataError = 5;

    byte StationInfoStatus = STATIONINFOSTATUS_NotUpdated;

    StationInfo() {
        StationId = 0;
        Domain = null;
        Port = 0;
        Path = null;
        ProtocolVersion = 0;
        StationName = null;
        WebsiteUrl = null;
        LiveStreamUrl = null;
        Language = new ArrayList<>();
        Description = null;
        LastChangeDate = -2100000000;
        LastShowDate = -2100000000;
    }

    /**
     * Uses the same defaults as the no-argument constructor but sets the station id; the logo and
     * stream maps start empty from their field initializers.
     */
    StationInfo(int NewStationId) {
        StationId = NewStationId;
        Domain = null;
        Port = 0;
        Path = null;
        ProtocolVersion = 0;
        StationName = null;
        WebsiteUrl = null;
        LiveStreamUrl = null;
        Language = new ArrayList<>();
        Description = null;
        LastChangeDate = -2100000000;
        LastShowDate = -2100000000;
    }

    /**
     * With CopyStreamInfo false the copy keeps an empty StreamInfoMap, yet StationInfoStatus is
     * still copied from the source.
     */
    StationInfo(StationInfo NewStationInfo, boolean CopyStreamInfo) {
        StationId = NewStationInfo.StationId;
        Domain = NewStationInfo.Domain;
        Port = NewStationInfo.Port;
        Path = NewStationInfo.Path;
        ProtocolVersion = NewStationInfo.ProtocolVersion;
        StationName = NewStationInfo.StationName;
        WebsiteUrl = NewStationInfo.WebsiteUrl;
        LiveStreamUrl = NewStationInfo.LiveStreamUrl;

        // Each logo is copied into a new Logo under its Size code, but the copy shares the
        // source's LogoBitmap reference.
        for (Logo CurrentLogo : NewStationInfo.Logos.values()) {
            Logos.put(CurrentLogo.Size, new Logo(CurrentLogo));
        }
        // Create local copy !!!
        Language = new ArrayList<>();
        // Strings are immutable, so a separate list is what keeps the two language lists
        // independent.
        for (String CurrentLanguage : NewStationInfo.Language) {
            Language.add(new String(CurrentLanguage));
        }
        Description = NewStationInfo.Description;
        LastChangeDate = NewStationInfo.LastChangeDate;
        LastShowDate = NewStationInfo.LastShowDate;

        StationInfoStatus = NewStationInfo.StationInfoStatus;

        if (CopyStreamInfo) {
            // Each StreamInfo is copied field by field and keyed by its StreamId.
            for (StreamInfo CurrentInfo : NewStationInfo.StreamInfoMap.values()) {
                StreamInfoMap.put(CurrentInfo.StreamId, new StreamInfo(CurrentInfo));
            }
        }
    }


     /**
      * Non-static inner class, so every Logo is tied to an enclosing StationInfo; Size holds a
      * LOGO_ code, not a pixel count.
      */
     class Logo {
        int Size;
        String Url;
        Bitmap LogoBitmap = null;

        Logo() {
            LogoBitmap = null;
        }

        Logo(int Size, String Url) {
            this.Size = Size;
            this.Url = Url;
            LogoBitmap = null;
        }

        /**
         * Turns pixel dimensions into a size code: 512 by 128 gives LOGO_512x128, and any shape
         * other than the two supported ones gives LOGO_UNKNOWN.
         */
        Logo(int LogoWidth, int LogoHeight, String Url) {
            this.Size = GetSize(LogoWidth, LogoHeight);
            this.Url = Url;
            LogoBitmap = null;
        }

        public Logo(Logo CurrentLogo) {
            this.Size = CurrentLogo.Size;
            this.Url = CurrentLogo.Url;
            this.LogoBitmap = CurrentLogo.LogoBitmap;
        }

        // Possible Sizes:
        public static final int LOGO_UNKNOWN = 0;
        public static final int LOGO_512x512 = 1;
        public static final int LOGO_512x128 = 2;

        public int GetSize(int LogoWidth, int LogoHeight) {
            if (LogoWidth == 512 && LogoHeight == 512) {
                return LOGO_512x512;
            } else if (LogoWidth == 512 && LogoHeight == 128) {
                return LOGO_512x128;
            } else {
                return LOGO_UNKNOWN;
            }
        }

        /**
         * GetWidth and GetHeight map a size code back to pixels, so GetHeight(LOGO_512x128)
         * returns 128, and unknown codes give 0.
         */
        public int GetWidth(int LogoSize) {
            if (LogoSize == LOGO_512x512 || LogoSize == LOGO_512x128) {
                return 512;
            } else {
                return 0;
            }
        }

        public int GetHeight(int LogoSize) {
            if (LogoSize == LOGO_512x512) {
                return 512;
            } else if (LogoSize == LOGO_512x128) {
                return 128;
            } else {
                return 0;
            }
        }

    }

    /**
     * Expects "width;height;url". For example, "512;128;" plus a url replaces any logo under
     * LOGO_512x128. "512;512;" splits into two tokens, because split drops trailing empty strings,
     * so nothing is added. A url containing ';', an unsupported size, a non-numeric size or a null
     * string also adds nothing, since any exception is swallowed.
     */
    void ParseLogoString(String LogoString) {
        try {
            String[] LogoTok = LogoString.split(";");

            if (LogoTok.length == 3) {
                int LogoWidth = Integer.parseInt(LogoTok[0]);
                int LogoHeight = Integer.parseInt(LogoTok[1]);

                if (LogoWidth == 512 && LogoHeight == 512) {
                    Logos.put(Logo.LOGO_512x512, new Logo(Logo.LOGO_512x512, LogoTok[2]));
                } else if (LogoWidth == 512 && LogoHeight == 128) {
                    Logos.put(Logo.LOGO_512x128, new Logo(Logo.LOGO_512x128, LogoTok[2]));
                }
            }
        } catch (Exception ex) {

        }
    }

    int StationId;
    String Domain;
    int Port;
    String Path;
    byte ProtocolVersion;
    String StationName;
    String WebsiteUrl;
    String LiveStreamUrl;
    /**
     * Keyed by LOGO_ code, so it holds at most one logo per supported shape, iterated in code
     * order.
     */
    TreeMap<Integer, Logo> Logos = new TreeMap<>();
    ArrayList<String> Language;
    String Description;
    int LastChangeDate;
    int LastShowDate;

    /**
     * Keyed by StreamId; a later put with the same id replaces the earlier entry.
     */
    TreeMap<Integer, StreamInfo> StreamInfoMap = new TreeMap<>();
}
