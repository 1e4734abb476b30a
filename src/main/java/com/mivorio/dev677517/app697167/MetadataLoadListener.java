/*
 * Forwards metadata download results for one item to the owning Audio598353: loaded metadata is
 * applied to that item, and for error codes -3 and -1 the failing URL is stored in lastError.
 */
package com.mivorio.dev677517.app697167;

final class MetadataLoadListener implements DownloadListener {
	MetadataLoadListener(Audio598353 act, AudioItem item) { m_parent = act; m_item = item; }

	@Override
	public final void onTrackLoaded(TrackMetadata ti) {
		Audio598353.applyTrackMetadata(m_parent, m_item, ti);
	}

	@Override
	public final void onError(String url, int p_HTTPLoadError) {
		// Remember the URL only for these error codes
		if (p_HTTPLoadError == -3 || p_HTTPLoadError == -1) {
			m_parent.lastError = url;
		}
	}

	private final Audio598353 		m_parent;
	final AudioItem 		m_item;
}
