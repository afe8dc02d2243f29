/*
 * Stand-in for Media3's IMediaController proxy: a MediaControllerInterface over a remote binder.
 */
package unnamed;

import android.os.IBinder;

public class MediaControllerProxy implements MediaControllerInterface {
  public IBinder remote;

  @Override
  public IBinder asBinder() {
    return remote;
  }
}
