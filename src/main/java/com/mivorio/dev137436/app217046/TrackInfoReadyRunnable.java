package com.mivorio.dev137436.app217046;

/**
 * Same result as TrackInfoLoadedListener given a null TrackInfo, except lastBadStatusUrl is reset
 * before the fields are set.
 */
final class TrackInfoReadyRunnable implements Runnable {
	final Radio10948 radio;
	final AudioItem track;

	TrackInfoReadyRunnable(Radio10948 radio, AudioItem track) {
		this.radio = radio;
		this.track = track;
	}
	
	@Override
	public final void run() {
		// dismiss the "getting track info" dialog
		radio.removeDialog(Radio10948.DIALOG_GET_TRACK_INFO);

		radio.clearTrackInfoTask();

		radio.resetLastBadStatusUrl();
		
		// no song info available, only the track's own title and description
		radio.trackInfoTitle = track.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		// show the track info dialog
		radio.showDialog(Radio10948.DIALOG_TRACK_INFO);
	}
}
