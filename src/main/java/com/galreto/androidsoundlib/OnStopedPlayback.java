/*
 * Callback taking a player, channel and duration when playback stops.
 */
package com.galreto.androidsoundlib;

public interface OnStopedPlayback
{
	void onStoped(int player, int chanel, long duration);
}
