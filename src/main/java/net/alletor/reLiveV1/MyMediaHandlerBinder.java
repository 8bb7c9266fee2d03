/*
 * Binder that creates one MyMediaHandler and forwards start, stop and activity attachment to it.
 * GetMediaHandler returns that same instance to each caller.
 */
package net.alletor.reLiveV1;

import android.app.Service;
import android.content.Context;
import android.os.Binder;

public class MyMediaHandlerBinder extends Binder {
  private MyMediaHandler MediaHandler = null;
    
  public MyMediaHandlerBinder() {
    MediaHandler = new MyMediaHandler();
  }

  public void Start(Context context, Service service) { MediaHandler.Start(context, service); }
  
  public void Stop() { MediaHandler.Stop(); }

  public void SetConnectedActivity(MyMainActivity mainActivity) { MediaHandler.SetConnectedActivity(mainActivity); }
  
  public MyMediaHandler GetMediaHandler() { return MediaHandler; }
}
