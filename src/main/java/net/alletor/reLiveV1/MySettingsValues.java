/*
 * Carries the settings between the caller and MySettingsActivity as one Serializable intent extra.
 * The color fields hold spinner positions 0 to 3, StreamBufferSize holds a position 0 to 2, and
 * CacheDirSize holds a byte count shown in whole megabytes.
 */
package net.alletor.reLiveV1;

import java.io.Serializable;

// *********************************************************************************************************************************************************************************
// MySettingsValues class
// *********************************************************************************************************************************************************************************
class MySettingsValues implements Serializable
{
  private static final long serialVersionUID = 1L;

  public boolean ShowNarration;
  public boolean ShowCachedShowsAtTop;
  public boolean ResumePlayFromLastPos;
  public int OnlineShowColor;
  public int UnavailableShowColor;
  public int DownloadedShowColor;
  public int StreamBufferSize;
  public long CacheDirSize;
}
