package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.os.Handler;

/**
 * Runs a tick about twice a second while started: the screens blink the
 * current time while paused.
 */
public class BlinkController {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler();
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(loop, INTERVAL_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
