package com.mivorio.dev137436.app217046;

/**
 * Same result as TrackInfoLoadedListener given a null TrackInfo, except lastBadHtml is reset
 * before the fields are set.
 */
final class TrackInfoReadyRunnable implements Runnable {
	final Radio10948 outer;
	final AudioItem track;

	TrackInfoReadyRunnable(Radio10948 outer, AudioItem track) {
		this.outer = outer;
		this.track = track;
	}
	
	@Override
	public final void run() {
		// dismiss the "getting track info" dialog
		outer.removeDialog(3);

		outer.hideTrackInfo();

		outer.resetLastBadHtml();
		
		// no song info available, only the track's own title and description
		outer.trackInfoTitle = track.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = track.description;
		
		outer.setTrackInfoLabels();
		outer.showingTrackInfo = true;
		// show the track info dialog
		outer.showDialog(2);
	}
}
