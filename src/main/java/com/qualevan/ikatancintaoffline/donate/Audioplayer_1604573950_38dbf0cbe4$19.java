package com.qualevan.ikatancintaoffline.donate;

import android.widget.Toast;

final class Audioplayer_1604573950_38dbf0cbe4$19 implements Runnable {
	final Audioplayer_1604573950_38dbf0cbe4 this$0;

	 Audioplayer_1604573950_38dbf0cbe4$19(final Audioplayer_1604573950_38dbf0cbe4 audioplayer)
	{
		super();
		this$0 = audioplayer;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
