/*
 * Single-value enum; adding a constant before STREAM would change its ordinal.
 */
package com.mivorio.dev677517.app697167;

/** How tracks are played. STREAM is first: the play intents send its ordinal as PLAYER_TYPE 0. */
public enum PlaybackMode
{
	STREAM
}
