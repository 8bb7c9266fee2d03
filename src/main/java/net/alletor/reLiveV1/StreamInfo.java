/*
 * Holds what is known about one stream of a station: ids, date, length, total and cached size,
 * download status, audio format code, chat availability and descriptive strings.
 */
package net.alletor.reLiveV1;

class StreamInfo {
    public static final byte STREAMDOWNLOADINGSTATUS_NotDownloading = 0;
    public static final byte STREAMDOWNLOADINGSTATUS_Downloading = 1;


    public static final byte STREAMDATAFORMAT_MP3 = 0;
    public static final byte STREAMDATAFORMAT_VORBIS = 1;
    public static final byte STREAMDATAFORMAT_AAC = 2;

    /**
     * Only the station id is set; StreamId and the other numbers stay 0, and the strings and
     * ChatAvailable stay null until filled in.
     */
    StreamInfo(int NewStationId) {
        StationId = NewStationId;
        StreamDownloadingStatus = STREAMDOWNLOADINGSTATUS_NotDownloading;
    }

    /**
     * Copies field by field; all the fields are primitives or immutable String and Boolean values,
     * so the copy is fully independent.
     */
    public StreamInfo(StreamInfo CurrentInfo) {
        StationId = CurrentInfo.StationId;
        StreamId = CurrentInfo.StreamId;
        Date = CurrentInfo.Date;
        StreamLength = CurrentInfo.StreamLength;
        StreamSize = CurrentInfo.StreamSize;
        StreamCached = CurrentInfo.StreamCached;
        StreamDownloadingStatus = CurrentInfo.StreamDownloadingStatus;

        StreamDataFormat = CurrentInfo.StreamDataFormat;
        ChatAvailable = CurrentInfo.ChatAvailable;
        CrcStreamChatRowList = CurrentInfo.CrcStreamChatRowList;
        StreamName = CurrentInfo.StreamName;
        HostName = CurrentInfo.HostName;
        Info = CurrentInfo.Info;
    }

    int StationId;
    int StreamId;
    int Date;
    int StreamLength;
    long StreamSize;
    long StreamCached = 0;
    byte StreamDownloadingStatus = STREAMDOWNLOADINGSTATUS_NotDownloading;
    byte StreamDataFormat;
    Boolean ChatAvailable;
    int CrcStreamChatRowList;
    String StreamName;
    String HostName;
    String Info;
}
