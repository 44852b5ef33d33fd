// Stand-in for the platform: one row of a DataSet; field names are case-insensitive.
package kd.bos.algo;

import java.util.Map;
import java.util.TreeMap;

public class Row {
	private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public Row(Map<String, Object> values) {
		this.values.putAll(values);
	}

	public Object get(String field) {
		return values.get(field);
	}

	public String getString(String field) {
		Object value = get(field);
		return value == null ? null : value.toString();
	}

	public Long getLong(String field) {
		Object value = get(field);
		return value == null ? null : ((Number) value).longValue();
	}
}
