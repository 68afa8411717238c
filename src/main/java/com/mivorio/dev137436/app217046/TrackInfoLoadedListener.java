package com.mivorio.dev137436.app217046;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Radio10948 outer;
	final AudioItem track;

	TrackInfoLoadedListener(Radio10948 outer, AudioItem track) {
		this.outer = outer;
		this.track = track;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// dismiss the "getting track info" dialog
		outer.removeDialog(3);

		outer.hideTrackInfo();

		// use the track's own song title
		outer.trackInfoTitle = track.title;
		// A null result still opens dialog 2, with artist, album and year blank.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The Shoutcast field is always blank on this path.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = track.description;
		
		outer.setTrackInfoLabels();
		outer.showingTrackInfo = true;
		outer.resetLastBadHtml();
		// show the track info dialog
		outer.showDialog(2);
	}
}
