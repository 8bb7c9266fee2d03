/*
 * Rebroadcasts system media-button intents under the app's own action, copying the key event extra
 * across so other receivers see the same press.
 */
package net.alletor.reLiveV1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

public class BroadcastListenerClass extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(android.content.Intent.ACTION_MEDIA_BUTTON))
		{
			//We grab the KeyEvent
			Intent i = new Intent();
		    i.setAction("net.alletor.relive.intent.action.MEDIA_BUTTON");
		    // The extra is passed on unchanged, or as null if the incoming intent carried none.
		    i.putExtra("android.intent.extra.KEY_EVENT", (Parcelable) intent.getParcelableExtra("android.intent.extra.KEY_EVENT"));
		    context.sendBroadcast(i);
		}
	}
}
