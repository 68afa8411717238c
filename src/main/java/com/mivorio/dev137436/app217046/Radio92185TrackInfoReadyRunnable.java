/*
 * Fills the same fields as Radio92185TrackInfoLoadedListener does for a null lookup result, and in
 * the same order, then opens dialog 2.
 */
package com.mivorio.dev137436.app217046;

/**
 * Shows dialog 2 with only the item's title and description set and the other fields blank.
 */
final class Radio92185TrackInfoReadyRunnable implements Runnable
{
	final Radio92185 radio;
	final AudioItem item;

	Radio92185TrackInfoReadyRunnable( Radio92185 radio, AudioItem item )
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog( 3 );
		radio.infoTask = null;
		radio.pendingTrack = null;
		radio.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are always blank here, never null.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog( 2 );
	}
}
