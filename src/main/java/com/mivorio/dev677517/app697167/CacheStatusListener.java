/*
 * Callback told when the entry for source moves to a new state.
 */
package com.mivorio.dev677517.app697167;

import com.mivorio.dev677517.app697167.CacheItem.CacheItemState;

public interface CacheStatusListener {
	void onStatusChanged(String source, CacheItemState newState);
}
