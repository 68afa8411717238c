/*
 * Fills the radio's track info fields from a lookup and opens dialog 2 in place of the waiting
 * dialog 3. The title and description always come from the item, never from the lookup.
 */
package com.mivorio.dev137436.app217046;

/**
 * Turns a track info lookup into the track info fields, closes dialog 3 and then shows dialog 2.
 */
final class Radio92185TrackInfoLoadedListener implements TrackInfoListener
{
	final Radio92185 radio;
	final AudioItem item;

	Radio92185TrackInfoLoadedListener( Radio92185 radio, AudioItem item )
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded( TrackInfo trackInfo )
	{
		radio.removeDialog( 3 );
		// Clearing these before showDialog leaves no lookup recorded while dialog 2 is up.
		radio.infoTask = null;
		radio.pendingTrack = null;
		radio.trackInfoTitle = item.title;
		// A null result gives empty strings for artist, album and year, never nulls.
		if ( trackInfo != null )
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// trackInfoShoutcast is blanked whatever the lookup returned.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Reset to 0 so that each new track info starts from 0 and does not keep the previous
		// value.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog( 2 );
	}
}
