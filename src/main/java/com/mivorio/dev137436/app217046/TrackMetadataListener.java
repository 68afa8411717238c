package com.mivorio.dev137436.app217046;

final class TrackMetadataListener implements MetadataTask.Callback {
	final Radio10948 radio;
	final AudioItem track;

	TrackMetadataListener(Radio10948 radio, AudioItem track) {
		this.radio = radio;
		this.track = track;
	}
	
	@Override
	public final void onSuccess(TrackMetadata trackMetadata) {
		radio.showTrackInfo(track, trackMetadata);
	}
	
	@Override
	public final void onError(int errorCode) {
		// Only ERROR_HTTP and ERROR_INVALID_PAGE (no status page there) keep the track's URL in
		// lastBadStatusUrl, so it is not asked again; every error shows the title alone.
		switch (errorCode) {
			case StreamMetadataTask.ERROR_HTTP:
				// fall through...
			case StreamMetadataTask.ERROR_INVALID_PAGE:
				radio.lastBadStatusUrl = track.uri;
				break;
			default:
				break;
		}
		radio.showTrackInfo(track, TrackMetadata.empty());
	}

	@Override
	public final void onCancelled() {
		radio.clearTrackInfoTask();
		radio.removeDialog(Radio10948.DIALOG_GET_TRACK_INFO);
	}
}
