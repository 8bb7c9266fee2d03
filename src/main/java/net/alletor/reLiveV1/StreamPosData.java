/*
 * Carries a request to play one stream of a station from Offset; the three-argument constructor
 * sets ForceRefresh and StartPaused to false.
 */
package net.alletor.reLiveV1;

public class StreamPosData {
    public StreamPosData(int newStationId, int newStreamId, int newOffset, boolean newForceRefresh, boolean startPaused) {
        StationId = newStationId;
        StreamId = newStreamId;
        Offset = newOffset;
        ForceRefresh = newForceRefresh;
        StartPaused = startPaused;
    }

    public StreamPosData(int newStationId, int newStreamId, int newOffset) {
        StationId = newStationId;
        StreamId = newStreamId;
        Offset = newOffset;
        ForceRefresh = false;
        StartPaused = false;
    }

    public int StationId;
    public int StreamId;
    public int Offset;
    public boolean ForceRefresh;
    public boolean StartPaused;
}
