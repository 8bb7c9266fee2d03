package net.alletor.reLiveV1;

/**
 * Stream fields as received in an update, plus CrcStreamData, for which StreamInfo has no field.
 */
class UpdateStreamInfo {
    int StreamId;
    int Date;
    int StreamLength;
    long StreamSize;
    int CrcStreamData;
    byte StreamDataFormat;
    int CrcStreamChatRowList;
    Boolean ChatAvailable;
    String StreamName;
    String HostName;
    String Info;
}
