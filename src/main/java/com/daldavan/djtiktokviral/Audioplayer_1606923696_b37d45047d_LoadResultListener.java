/*
 * Passes load results for one audio item back to the outer player. Results go to its static
 * handleLoadResult together with the item, and storage-not-writable or download-failed messages
 * become its errorMessage.
 */
package com.daldavan.djtiktokviral;

final class Audioplayer_1606923696_b37d45047d_LoadResultListener
		implements
		    LoadRequest.ResultListener
{
	/**
	 * Captured when the listener is created, so each result is handled for the item that was
	 * requested.
	 */
	final AudioItem item;
	final Audioplayer_1606923696_b37d45047d outer;

	Audioplayer_1606923696_b37d45047d_LoadResultListener(Audioplayer_1606923696_b37d45047d outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result)
	{
		Audioplayer_1606923696_b37d45047d.handleLoadResult(outer, item, result);
	}

	@Override
	public final void onMessage(String message, int id)
	{
		// Only ids STORAGE_NOT_WRITABLE and DOWNLOAD_FAILED record the message; all other ids are
		// dropped.
		if ((id == TrackLoader.STORAGE_NOT_WRITABLE) || (id == TrackLoader.DOWNLOAD_FAILED))
		{
			outer.errorMessage = message;
		}
	}
}
