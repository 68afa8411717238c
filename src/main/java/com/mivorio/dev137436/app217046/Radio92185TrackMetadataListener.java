/*
 * Connects one metadata fetch to the radio. Success and error both end in radio.showTrackInfo, an
 * error with TrackMetadata.empty(), while a cancel only clears the pending lookup.
 */
package com.mivorio.dev137436.app217046;

/**
 * Receives fetched metadata for one item and hands it, with that item, to the radio.
 */
final class Radio92185TrackMetadataListener implements MetadataTask.Callback
{
	final Radio92185 radio;
	final AudioItem item;

	Radio92185TrackMetadataListener( Radio92185 radio, AudioItem item )
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onSuccess( TrackMetadata metadata )
	{
		radio.showTrackInfo( item, metadata );
	}

	@Override
	public final void onError( int code )
	{
		// Only ERROR_HTTP and ERROR_INVALID_PAGE (no status page there) store the item's URL in
		// lastBadStatusUrl, so it is not asked again; every error shows the title alone.
		switch ( code )
		{
		case StreamMetadataTask.ERROR_HTTP:
		case StreamMetadataTask.ERROR_INVALID_PAGE:
			radio.lastBadStatusUrl = item.uri;
			break;

		default:
			break;
		}
		radio.showTrackInfo( item, TrackMetadata.empty() );
	}

	@Override
	public final void onCancelled()
	{
		// A cancel clears the lookup state and closes dialog 3 without calling showTrackInfo, so
		// no info is shown and lastBadStatusUrl is unchanged.
		radio.infoTask = null;
		radio.pendingTrack = null;
		radio.removeDialog( 3 );
	}
}
