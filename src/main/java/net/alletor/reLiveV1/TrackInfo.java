/*
 * Describes one track: id, names, time offset, and a TRACKTYPE_ code for default, music,
 * conversation, jingle or narration.
 */
package net.alletor.reLiveV1;

public class TrackInfo
{
    public static final byte TRACKTYPE_DEFAULT = 0;
    public static final byte TRACKTYPE_MUSIC = 1;
    public static final byte TRACKTYPE_CONVERSATION = 2;
    public static final byte TRACKTYPE_JINGLE = 3;
    public static final byte TRACKTYPE_NARRATION = 4;

    int TrackId;
    String TrackName;
    String ArtistName;
    Boolean InfoAvailable;
    int TimeOffset;
    byte TrackType;
}
