package com.mivorio.dev137436.app217046;

final class TrackMetadataListener implements MetadataFetcher.Listener {
	final Radio10948 outer;
	final AudioItem track;

	TrackMetadataListener(Radio10948 outer, AudioItem track) {
		this.outer = outer;
		this.track = track;
	}
	
	@Override
	public final void onFetched(TrackMetadata trackMetadata) {
		outer.showTrackInfo(track, trackMetadata);
	}
	
	@Override
	public final void onError(String httpResponse, int errorCode) {
		// Only codes -3 and -1 keep the raw response in lastBadHtml; other errors are dropped.
		switch (errorCode) {
			case -3:
				// fall through...
			case -1:
				outer.lastBadHtml = httpResponse;
				break;
			default:
				break;
		}
	}
}
