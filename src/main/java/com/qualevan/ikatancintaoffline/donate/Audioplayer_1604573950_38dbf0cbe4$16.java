package com.qualevan.ikatancintaoffline.donate;

/**
 * Download listener bound to a single item.
 */
final class Audioplayer_1604573950_38dbf0cbe4$16 implements TrackDownloader.DownloadListener {
	final Audioplayer_1604573950_38dbf0cbe4 this$0;
	final AudioItem val$item;

	 Audioplayer_1604573950_38dbf0cbe4$16(final Audioplayer_1604573950_38dbf0cbe4 audioplayer, final AudioItem audioitem)
	{
		super();
		this$0 = audioplayer;
		val$item = audioitem;
	}

	@Override
	public final void onError(final String message, final int errorCode) {
		// Only codes -3 and -1 record the message. Any other code is ignored here.
		if(errorCode == -3 || errorCode == -1){
			this$0.downloadErrorMessage = message;
		}
	}

	@Override
	public final void onResult(final DownloadResult result) {
		// Passes the captured item along with the result.
		Audioplayer_1604573950_38dbf0cbe4.access$3300(this$0, val$item, result);
	}
}
