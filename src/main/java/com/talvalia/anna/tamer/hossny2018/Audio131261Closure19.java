package com.talvalia.anna.tamer.hossny2018;

import android.widget.Toast;

/**
 * <p>
 * Reports that track information could not be loaded.
 * </p>
 */
final class Audio131261Closure19 implements Runnable {

	/**
	 * Reference to the outer <code>Audio131261</code> object.
	 */
	final Audio131261 owner;


	//////////////////////////////////////////////////////////////////////////
	// Constructors
	//////////////////////////////////////////////////////////////////////////

	/**
	 * <p>
	 * Constructor.
	 * </p>
	 * 
	 * @param owner Reference to the outer <code>Audio131261</code> object.
	 */
	Audio131261Closure19(final Audio131261 owner) {
		super();
		this.owner = owner;
	}
	
	//////////////////////////////////////////////////////////////////////////
	// Methods
	//////////////////////////////////////////////////////////////////////////

	@Override
	public final void run() {
		// close the "connecting" dialog
		this.owner.removeDialog(3);
		// Only the connecting dialog is closed. The track-info fields are left as they were, and
		// dialog 2 is not shown.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
