/*
 * Callback taking a player, channel, status and duration when playback starts.
 */
package com.galreto.androidsoundlib;

public interface OnStartedPlayback
{
	void onStarted(int player, int chanel, int status, long duration);
}
