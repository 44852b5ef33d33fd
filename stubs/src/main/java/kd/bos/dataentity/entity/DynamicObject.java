// Stand-in for the platform: an entity's data, a property map.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DynamicObject {
	final String entityName;
	final Map<String, Object> values = new HashMap<>();

	public DynamicObject(String entityName) {
		this.entityName = entityName;
	}

	/**
	 * Unknown names give null here, while the platform throws for a property its entity type
	 * lacks.
	 */
	public Object get(String name) {
		return values.get(name);
	}

	public void set(String name, Object value) {
		values.put(name, value);
	}

	/** A reference gives its id; a missing value gives 0. */
	public long getLong(String name) {
		Object value = get(name);
		value = value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value;
		return value == null ? 0L : ((Number) value).longValue();
	}

	public int getInt(String name) {
		Object value = get(name);
		return value == null ? 0 : ((Number) value).intValue();
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}
}
