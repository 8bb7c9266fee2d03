package net.alletor.reLiveV1;

/**
 * Track fields from an update, tagged with the StreamId they belong to.
 */
class UpdateTrackInfo {
    int StreamId;
    int TrackId;
    int TimeOffset;
    String TrackName;
    String ArtistName;
    Boolean InfoAvailable;
    byte TrackType;
}
