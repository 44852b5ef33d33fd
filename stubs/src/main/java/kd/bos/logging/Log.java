// Stand-in for the platform: logging over java.util.logging; "{}" takes the next argument, and a
// trailing Throwable is logged with its stack.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
	private final Logger logger;

	Log(String name) {
		logger = Logger.getLogger(name);
	}

	public void info(String message) {
		log(Level.INFO, message, null);
	}

	public void info(String format, Object... args) {
		Throwable thrown = args.length > 0 && args[args.length - 1] instanceof Throwable
				? (Throwable) args[args.length - 1] : null;
		StringBuilder message = new StringBuilder(format);
		for (Object arg : args) {
			int at = message.indexOf("{}");
			if (arg != thrown && at >= 0) {
				message.replace(at, at + 2, String.valueOf(arg));
			}
		}
		log(Level.INFO, message.toString(), thrown);
	}

	public void error(String message) {
		log(Level.SEVERE, message, null);
	}

	public void error(String message, Throwable thrown) {
		log(Level.SEVERE, message, thrown);
	}

	public void error(Throwable thrown) {
		log(Level.SEVERE, thrown.getMessage(), thrown);
	}

	private void log(Level level, String message, Throwable thrown) {
		logger.logp(level, logger.getName(), null, message, thrown);
	}
}
