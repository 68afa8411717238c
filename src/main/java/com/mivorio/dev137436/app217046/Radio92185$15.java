package com.mivorio.dev137436.app217046;

/**
 * Receives fetched metadata for one item and hands it, with that item, to the radio.
 */
final class Radio92185$15 implements MetadataFetchTask.Listener
{
	final Radio92185 radio;
	final AudioItem item;

	Radio92185$15( Radio92185 radio2, AudioItem audioItem )
	{
		radio = radio2;
		item = audioItem;
	}

	@Override
	public final void onMetadata( TrackMetadata metadata )
	{
		Radio92185.access$2900( radio, item, metadata );
	}

	@Override
	public final void onError( String msg, int err )
	{
		// Only codes -3 and -1 store the message in metadataError; any other code is dropped
		// without a trace.
		switch ( err )
		{
		case -3:
		case -1:
			radio.metadataError = msg;
			break;

		default:
			break;
		}
	}
}
