/*
 * When track info arrives, fills the Radio10948 track-info fields and shows its track-info dialog.
 * The title and description always come from the track. Artist, album and year come from
 * trackInfo, or are set empty when it is null. The shoutcast field is always cleared.
 */
package com.mivorio.dev137436.app217046;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Radio10948 radio;
	final AudioItem track;

	TrackInfoLoadedListener(Radio10948 radio, AudioItem track) {
		this.radio = radio;
		this.track = track;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// dismiss the "getting track info" dialog
		radio.removeDialog(Radio10948.DIALOG_GET_TRACK_INFO);

		radio.clearTrackInfoTask();

		// use the track's own song title
		radio.trackInfoTitle = track.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		radio.resetLastBadStatusUrl();
		// show the track info dialog
		radio.showDialog(Radio10948.DIALOG_TRACK_INFO);
	}
}
