/*
 * A Runnable that removes the "getting track info" dialog from the given Radio10948 and shows a
 * long toast saying track info could not be fetched.
 */
package com.mivorio.dev137436.app217046;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Radio10948 radio;

	TrackInfoFailedRunnable(Radio10948 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// dismiss the "getting track info" dialog
		radio.removeDialog(Radio10948.DIALOG_GET_TRACK_INFO);

		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
