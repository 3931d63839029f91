/*
 * Runs a caller's action around an interstitial ad. show stores the action and either runs it at
 * once, when no ad can be shown, or leaves it for the subclass's dismiss or close callback.
 * Subclasses supply the display state and readiness checks. A static broadcast receiver,
 * registered once per process, listens for playback-state broadcasts. When a Paused state arrives
 * while awaitingItem is set, it saves the current audio item into shared static fields.
 */
package com.talvalia.anna.tamer.hossny2018;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase
{
	/**
	 * Shared by every helper instance; only the receiver below writes it.
	 */
	static AudioItem currentItem;
	static boolean isPlayingAd, awaitingItem;

	boolean enabled = true;

	static Context appContext;
	private static AudioServiceReceiver stateReceiver;

	static void registerStateReceiver(Context context)
	{
		// The null check means repeated calls register only one receiver. A sender must hold the
		// given permission for its broadcast to be delivered.
		if(stateReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.talvalia.anna.tamer.hossny2018.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			context.registerReceiver(stateReceiver, filter, "com.talvalia.anna.tamer.hossny2018.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

	static void unregisterStateReceiver(Context context)
	{
		if(stateReceiver != null)
		{
			// Clearing the field below happens even when unregistering throws, so a later register
			// call creates a new receiver.
			try
			{
				context.unregisterReceiver(stateReceiver);
			}
			catch(IllegalArgumentException e)
			{
				new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
				e.printStackTrace();
			}
			stateReceiver = null;
		}
	}

	private Runnable pendingAction;
	private void runPendingAction()
	{
		if(pendingAction != null)
		{
			pendingAction.run();
			pendingAction = null;
		}
	}

	protected abstract boolean canShow();
	protected abstract boolean isActivityEligible(Activity activity);
	protected abstract boolean isReadyFor(Activity activity);
	protected void onShown(Activity activity) {}
	protected abstract int getState();

	protected final void onDismissed()
	{
		// In any other state the action stays pending. AdManager is still told the interstitial
		// finished.
		if(getState() == DisplayState.SHOWING || getState() == DisplayState.CLOSED)
			runPendingAction();
		AdManager.onInterstitialFinished();
	}
	protected final void onClosed()
	{
		if(getState() == DisplayState.CLOSED)
			runPendingAction();
		AdManager.onInterstitialFinished();
	}

	/**
	 * For example, IDLE runs the action now and returns false. Not ready, or LOADING, runs it now
	 * and returns the readiness. Ready and not loading defers it to onDismissed or onClosed.
	 */
	public final boolean show(Activity activity, Runnable action)
	{
		// Stored before any state check, replacing any action still pending from an earlier call.
		pendingAction = action;

		if(getState() == DisplayState.IDLE)
		{
			runPendingAction();
			AdManager.onInterstitialFinished();
			return false;
		}
		boolean ready = isReadyFor(activity);
		if(!ready || getState() == DisplayState.LOADING)
		{
			runPendingAction();
			AdManager.onInterstitialFinished();
		}
		return ready;
	}

	public static class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent != null && "com.talvalia.anna.tamer.hossny2018.broadcast.STATE_CHANGED".equals(intent.getAction()))
			{
				final String value = intent.getStringExtra("com.talvalia.anna.tamer.hossny2018.extra.STATE");
				// valueOf needs the extra to hold the exact name of a PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
				switch(state)
				{
					case Paused:
						// Clearing awaitingItem makes the capture happen once until the flag is
						// set again.
						if(awaitingItem)
						{
							currentItem = intent.getParcelableExtra("com.talvalia.anna.tamer.hossny2018.extra.CURRENT_ITEM");
							awaitingItem = false;
						}
						break;
				}
			}
		}
	}
}
