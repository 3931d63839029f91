package com.talvalia.anna.tamer.hossny2018;

/**
 * <p>
 * Handles the result of loading track information.
 * </p>
 */
final class Audio131261Closure17 implements ResultListener {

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
	Audio131261Closure17(final Audio131261 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	//////////////////////////////////////////////////////////////////////////
	// Methods
	//////////////////////////////////////////////////////////////////////////

	@Override
	public final void onResult(final TrackInfo trackInfo) {
		// close the "connecting" dialog
		this.owner.removeDialog(3);
		
		// The lookup is finished, so the task reference is dropped before the dialog opens.
		this.owner.trackInfoLoaderTask = null;
		this.owner.trackInfoTitle = this.item.title;
		
		// Use metadata if available.
		if (trackInfo != null) {
			// Without metadata the fields become empty strings rather than null.
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		// Always empty for this result, whatever trackInfo holds.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// Resets the scroll so the dialog opens at the top for the new track.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.trackInfoItem = null;
		// show the track info dialog
		this.owner.showDialog(2);
	}}
