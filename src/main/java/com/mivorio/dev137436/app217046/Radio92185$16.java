package com.mivorio.dev137436.app217046;

/**
 * Turns a track info lookup into the track info fields, closes dialog 3 and then shows dialog 2.
 */
final class Radio92185$16 implements TrackInfoListener
{
	final Radio92185 radio;
	final AudioItem item;

	Radio92185$16( Radio92185 radio2, AudioItem audioItem )
	{
		radio = radio2;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo )
	{
		radio.removeDialog( 3 );
		Radio92185.access$5000( radio );
		radio.trackInfoTitle = item.title;
		// A null result gives empty strings for artist, album and genre, never nulls.
		if ( trackInfo != null )
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoGenre = trackInfo.genre;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoGenre = "";
		}
		radio.trackInfoComment = "";
		radio.trackInfoUrl = item.url;
		Radio92185.access$4800( radio );
		radio.trackInfoReady = true;
		Radio92185.access$5200( radio );
		radio.showDialog( 2 );
	}
}
