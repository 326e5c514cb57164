/*
 * Forwards java.util.logging records to Android logcat. install makes this handler the root
 * logger's only handler, on a low-priority background thread. publish prints only when
 * AppLog.debugEnabled is set and the logger name contains neither "jaudiotagger" nor "id3".
 */
package unnamed;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogcatHandler extends Handler {

	private LogcatHandler() {

	}

	/**
	 * Maps levels to logcat priorities: SEVERE and above give 6 (error), WARNING gives 5, INFO
	 * gives 4, and anything lower, such as CONFIG, gives 3 (debug).
	 */
	static int toLogPriority(Level level) {
		int value = level.intValue();
		return value >= Level.SEVERE.intValue() ? 6 : value >= Level.WARNING.intValue() ? 5 : value >= Level.INFO.intValue() ? 4 : 3;
	}

	public static void install() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					// replace all handlers of the root logger with this one.
					synchronized (LogManager.getLogManager()) {
						Logger logger = LogManager.getLogManager().getLogger("");
						Handler[] handlers = logger.getHandlers();

						for (Handler h : handlers) {
							logger.removeHandler(h);
						}

						LogManager.getLogManager().getLogger("").addHandler(new LogcatHandler());
					}
				} catch (Throwable t) {
					AppLog.logException(t);
				}
			}
		};

		// Priority 3 is below the normal thread priority of 5.
		thread.setPriority(3);
		thread.start();

	}

	@Override
	public void close() {
		// nop
	}

	@Override
	public void flush() {

	}

	@Override
	public boolean isLoggable(LogRecord record) {

		// not logging the logger entries for jaudiotagger and id3.

		if (record != null) {
			String name = record.getLoggerName();
			if (name != null && (name.contains("jaudiotagger") || name.contains("id3"))) {
				return false;
			}

			return super.isLoggable(record);
		}

		return false;
	}

	@Override
	public void publish(LogRecord record) {
		if (AppLog.debugEnabled && isLoggable(record)) {
			String name = record.getLoggerName();

			// Keeps only the last 30 characters of long logger names for the tag.
			if (name != null && name.length() > 30) {
				name = name.substring(name.length() - 30);
			}

			try {
				int level = toLogPriority(record.getLevel());
				Log.println(level, name, record.getMessage());

				// The stack trace is printed as a second entry at the same priority.
				if (record.getThrown() != null) {
					Log.println(level, name, Log.getStackTraceString(record.getThrown()));
				}

			} catch (Throwable t) {
				Log.e("LoggerHandler", "Error when logging message: ", t);
			}
		}
	}
}
