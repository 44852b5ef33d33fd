/*
 * Joins key and value with a colon and logs the result at info level on a logger named for this
 * class.
 */
package kd.fi.calx.algox.helper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CalLogHelper {

	private static final Log logger = LogFactory.getLog(CalLogHelper.class);

	public static void alwaysPrintLog(String key, String value) {
		logger.info(key + ":" + value);
	}
}
