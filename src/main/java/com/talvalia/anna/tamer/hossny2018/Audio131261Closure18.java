package com.talvalia.anna.tamer.hossny2018;

/**
 * <p>
 * Shows track information without metadata.
 * </p>
 */
final class Audio131261Closure18 implements Runnable {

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
	Audio131261Closure18(final Audio131261 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	//////////////////////////////////////////////////////////////////////////
	// Methods
	//////////////////////////////////////////////////////////////////////////

	@Override
	public final void run() {
		// close the "connecting" dialog
		this.owner.removeDialog(3);
				
		// Same state as a lookup with no metadata: title and description come from the item and
		// the other fields are emptied.
		this.owner.trackInfoLoaderTask = null;
		this.owner.trackInfoItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		// Set before showDialog(2) so the flag is true when the dialog is built.
		this.owner.showingTrackInfo = true;
		// show the track info dialog
		this.owner.showDialog(2);
	}
}
