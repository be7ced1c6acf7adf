/*
 * Turns a media button key-down broadcast into a launch of ContainerActivity, with the key code in
 * the "keyCode" extra; other actions, a missing key event and key-up events are ignored.
 */
package kr.co.obbelix.udlink.audiocdplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;

public class RemoteControlReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		String intentAction = intent.getAction();

		if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
			return;
		}

		KeyEvent event = (KeyEvent) intent
				.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

		if (event == null) {
			return;
		}

		int action = event.getAction();

		if (action == KeyEvent.ACTION_DOWN) {

			int keycode = event.getKeyCode();

			Intent i = new Intent(HLDS.getAppContext(), ContainerActivity.class);
			i.putExtra("keyCode", keycode);
			// Needed because the activity is started from the application context rather than from
			// an activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			HLDS.getAppContext().startActivity(i);
		}
	}

}
