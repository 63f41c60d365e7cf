package com.qualevan.ikatancintaoffline.donate;

final class Audioplayer_1604573950_38dbf0cbe4$17 implements TrackInfoListener {
	final Audioplayer_1604573950_38dbf0cbe4 this$0;
	final AudioItem val$item;

	 Audioplayer_1604573950_38dbf0cbe4$17(final Audioplayer_1604573950_38dbf0cbe4 audioplayer, final AudioItem audioitem)
	{
		super();
		this$0 = audioplayer;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Audioplayer_1604573950_38dbf0cbe4.access$5300(this$0);
		this$0.trackTitle = val$item.title;
		if(trackInfo != null){
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackYear = trackInfo.year;
		} else{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackComment = "";
		this$0.trackDescription = val$item.description;
		Audioplayer_1604573950_38dbf0cbe4.access$5100(this$0);
		this$0.trackInfoReady = true;
		Audioplayer_1604573950_38dbf0cbe4.access$5500(this$0);
		this$0.showDialog(2);
	}
}
