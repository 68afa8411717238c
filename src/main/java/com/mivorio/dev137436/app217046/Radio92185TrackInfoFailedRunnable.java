/*
 * Runs when a track info lookup fails, leaving infoTask and pendingTrack as they are. The toast
 * uses the radio as its Context.
 */
package com.mivorio.dev137436.app217046;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Radio92185TrackInfoFailedRunnable implements Runnable
{
	final Radio92185 radio;

	Radio92185TrackInfoFailedRunnable( Radio92185 radio )
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog( 3 );
		Toast.makeText( radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
