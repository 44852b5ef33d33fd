// Stand-in for the platform: JSON of an object, as JSONUtils writes it.
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.io.UncheckedIOException;

import kd.bos.util.JSONUtils;

public class SerializationUtils {

	public static String toJsonString(Object object) {
		try {
			return JSONUtils.toString(object);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
