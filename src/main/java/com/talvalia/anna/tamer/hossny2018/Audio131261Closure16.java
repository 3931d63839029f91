package com.talvalia.anna.tamer.hossny2018;

/**
 * <p>
 * Handles track information loading events.
 * </p>
 */
final class Audio131261Closure16 implements MetadataTask.LoadListener {

	/**
	 * Reference to the outer <code>Audio131261</code> object.
	 */
	final Audio131261 owner;

	/**
	 * The <code>AudioItem</code> being loaded.
	 */
	final AudioItem item;


	//////////////////////////////////////////////////////////////////////////
	// Constructors
	//////////////////////////////////////////////////////////////////////////

	/**
	 * <p>
	 * Constructor.
	 * </p>
	 * 
	 * @param owner Reference to the outer <code>Audio131261</code> object.
	 * @param item The <code>AudioItem</code> being loaded.
	 */
	Audio131261Closure16(final Audio131261 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	

	//////////////////////////////////////////////////////////////////////////
	// Implemented Methods
	//////////////////////////////////////////////////////////////////////////

	@Override
	public final void onLoaded(final StreamStatus result) {
		// Passes the loaded status straight to the owner for display.
		this.owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(final String message, final int errorCode) {
		// Only HTTP-status and not-a-status-page errors store the message in lastBadHtml. All
		// other codes are ignored.
		switch (errorCode) {
		case MetadataTask.ERROR_HTTP_STATUS:
		case MetadataTask.ERROR_NOT_STATUS_PAGE:
			// remember the stream for these errors
			this.owner.lastBadHtml = message;
			break;
		default:
			break;
		}
	}
}
