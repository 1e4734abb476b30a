package com.mivorio.dev677517.app697167;

final class TrackDownloadListener implements DownloadListener
{
	private final AudioItem item;
	private final Audio598348 outer;

	TrackDownloadListener(Audio598348 audio, AudioItem audioItem)
	{
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackLoaded(TrackMetadata metadata)
	{
      outer.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String url, int errorType)
	{
      // Only error types -3 and -1 keep the url in lastBadHtml. Other types are ignored.
      if (errorType == -3 || errorType == -1)
         outer.lastBadHtml = url;
    }
}
