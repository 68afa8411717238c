package com.mivorio.dev137436.app217046;

/**
 * Shows dialog 2 with only the item's title and URL set and the other fields blank. Unlike the
 * lookup listener, access$5200 runs before the fields are filled.
 */
final class Radio92185$17 implements Runnable
{
	final Radio92185 radio;
	final AudioItem item;

	Radio92185$17( Radio92185 radio2, AudioItem audioItem )
	{
		radio = radio2;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog( 3 );
		Radio92185.access$5000( radio );
		Radio92185.access$5200( radio );
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoGenre = "";
		radio.trackInfoComment = "";
		radio.trackInfoUrl = item.url;
		Radio92185.access$4800( radio );
		radio.trackInfoReady = true;
		radio.showDialog( 2 );
	}
}
