package com.w2.impl.utils;

import android.util.Log;

import com.w2.logging.LoggingHelper;
import com.w2.utils.Clock;
import com.w2.utils.TimeFormatUtils;

/**
 * Log timings using LoggingHelper.logLargeString(). The log message includes a time delta since the previous timing.
 */
@SuppressWarnings("UnusedDeclaration")
public class Timings {

	/**
	 * Compile-time switch. While it is false, no instance ever records or logs, whatever the
	 * constructor is given.
	 */
	public final static boolean ENABLED = false;

	private final boolean enabled;

	private Clock clock = new Clock();
	private long time;
	private int logLevel = Log.INFO;

	private String tag;

	/**
	 * Create a timing logger. To include a time delta in a log message call {@link #record(String)}. The log message is output at
	 * {@code info} level, or at the level given to {@link #init(Clock, int)}.
	 * @param tag the tag for the log message
	 * @param debug whether timings are recorded; only takes effect when {@link #ENABLED} is set.
	 */
	public Timings(String tag, boolean debug) {
		// Timings are recorded only when the caller asks for them and ENABLED is also set.
		enabled = debug && ENABLED;
		this.tag = tag;
	}

	public void init(Clock clock, int level) {
		this.clock = clock;
		this.logLevel = level;
		if (!enabled) return;
		// Sets the baseline for the first record() delta. Without init, the first delta is
		// measured from zero.
		time = clock.nanoTime();
	}

	public void record(String message) {
		if (!enabled) return;
		long previousTime = time;
		time = clock.nanoTime();
		long delta = time - previousTime;
		String deltaString = TimeFormatUtils.formatDurationNanos(delta);
		message = "After " + deltaString + ": " + message;
		LoggingHelper.logLargeString(tag, logLevel, message);
	}

}
