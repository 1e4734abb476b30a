/*
 * Interface the screens call to change the progress, state and flag of entries, found by file name
 * or by source URI.
 */
package com.mivorio.dev677517.app697167;

import com.mivorio.dev677517.app697167.CacheItem.CacheItemState;

/**
 * What the screens change in the cache service's current cache.
 */
public interface CacheBinding {
	void setProgress2(String file, int progress);
	void setProgressAndStatus(String file, int progress, CacheItemState state);
	void setItemStatus(String sourceUri, CacheItemState state);
	void setItemFlag(String sourceUri, boolean flag);
}
