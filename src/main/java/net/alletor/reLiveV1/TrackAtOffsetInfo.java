/*
 * Groups a track number, the second that track ends, and its TrackInfo.
 */
package net.alletor.reLiveV1;

class TrackAtOffsetInfo {
    int TrackNr;
    int CurrentTrackEndSecond;
    TrackInfo CurrentTrackInfo;
}
