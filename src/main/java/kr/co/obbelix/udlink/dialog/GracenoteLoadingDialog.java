/*
 * Loading dialog that pulses a logo image while it is showing. onCreate finds the image. Each
 * onStart starts an endless fade between transparent and opaque, and onStop clears that animation.
 * Touches outside the dialog do not close it.
 */
package kr.co.obbelix.udlink.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import kr.co.obbelix.udlink.R;

public class GracenoteLoadingDialog extends ContainerDialog {

	ImageView logoView;

	public GracenoteLoadingDialog(Context context) {
		super(context);
		setCanceledOnTouchOutside(false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_gracenote_loading);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		logoView = (ImageView) findViewById(R.id.logo_gracenote);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AlphaAnimation anim = new AlphaAnimation(0, 1);
		// Each fade takes one second. With REVERSE and INFINITE it goes from 0 to 1, then from 1
		// to 0, and repeats, a two-second cycle.
		anim.setDuration(1000);
		anim.setFillAfter(true);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setRepeatCount(Animation.INFINITE);
		logoView.startAnimation(anim);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clearing the animation on stop means the next onStart begins a fresh one.
		logoView.clearAnimation();
	}
}
