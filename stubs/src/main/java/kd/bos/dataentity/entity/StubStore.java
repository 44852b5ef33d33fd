// Stand-in for the platform: the in-memory stores behind the ORM, the cached and open data sets and the SQL routes.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public final class StubStore {
	private static final Map<String, Map<Object, DynamicObject>> OBJECTS = new HashMap<>();
	private static final AtomicLong IDS = new AtomicLong(100000L);
	public static final Map<String, DataSet> DATASETS = new HashMap<>();
	public static final Set<DataSet> OPEN_DATASETS = new HashSet<>();
	public static final Map<String, Connection> CONNECTIONS = new HashMap<>();

	private StubStore() {
	}

	/** Empties the stores: objects, cached and open data sets and the SQL routes' tables. */
	public static void reset() throws SQLException {
		OBJECTS.clear();
		DATASETS.clear();
		OPEN_DATASETS.clear();
		for (Connection connection : CONNECTIONS.values()) {
			connection.close();
		}
		CONNECTIONS.clear();
	}

	private static Map<Object, DynamicObject> table(String entityName) {
		return OBJECTS.computeIfAbsent(entityName, k -> new LinkedHashMap<>());
	}

	private static Object key(Object id) {
		return id instanceof Number ? (Object) ((Number) id).longValue() : id;
	}

	public static DynamicObject load(String entityName, Object pk) {
		return table(entityName).get(key(pk));
	}

	public static DynamicObject save(DynamicObject object) {
		if (object.get("id") == null) {
			object.set("id", IDS.incrementAndGet());
		}
		table(object.entityName).put(key(object.get("id")), object);
		return object;
	}

	public static int delete(String entityName, QFilter[] filters) {
		int size = table(entityName).size();
		table(entityName).values().removeIf(object -> matches(object, filters));
		return size - table(entityName).size();
	}

	/** Fields are "path", "path alias" or "path as alias"; a path through an entry gives a row per entry row. */
	public static DynamicObjectCollection query(String entityName, String fields, QFilter[] filters) {
		DynamicObjectCollection result = new DynamicObjectCollection();
		for (DynamicObject object : table(entityName).values()) {
			for (DynamicObject row : flatten(object)) {
				if (matches(row, filters)) {
					DynamicObject out = new DynamicObject(entityName);
					for (String field : fields.split(",")) {
						out.set(alias(field), value(row, field.trim().split("\\s+")[0]));
					}
					result.add(out);
				}
			}
		}
		return result;
	}

	/** The key a selected field is read back under: its alias, else its path. */
	public static String alias(String field) {
		String[] words = field.trim().split("\\s+");
		return words[words.length - 1];
	}

	private static List<DynamicObject> flatten(DynamicObject object) {
		for (Map.Entry<String, Object> property : object.values.entrySet()) {
			if (property.getValue() instanceof DynamicObjectCollection) {
				List<DynamicObject> rows = new ArrayList<>();
				for (DynamicObject entryRow : (DynamicObjectCollection) property.getValue()) {
					DynamicObject row = new DynamicObject(object.entityName);
					row.values.putAll(object.values);
					row.set(property.getKey(), entryRow);
					rows.addAll(flatten(row));
				}
				return rows;
			}
		}
		return List.of(object);
	}

	private static boolean matches(DynamicObject row, QFilter[] filters) {
		for (QFilter filter : filters == null ? new QFilter[0] : filters) {
			if (filter != null && !filter.match(row)) {
				return false;
			}
		}
		return true;
	}

	/** Follows a dotted path through references; a reference stored as a bare id knows only its id. */
	public static Object value(Object object, String path) {
		for (String part : path.split("\\.")) {
			if (object instanceof DynamicObject) {
				object = ((DynamicObject) object).get(part);
			} else if (!"id".equals(part)) {
				return null;
			}
		}
		return object instanceof DynamicObject ? ((DynamicObject) object).get("id") : object;
	}

	private static Object normalize(Object value) {
		value = value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value;
		value = value instanceof Date ? ((Date) value).getTime() : value;
		return value instanceof Number ? new BigDecimal(value.toString()) : value;
	}

	/** Numbers by value, references by id, dates by time. */
	public static boolean same(Object a, Object b) {
		a = normalize(a);
		b = normalize(b);
		return a instanceof BigDecimal && b instanceof BigDecimal ? ((BigDecimal) a).compareTo((BigDecimal) b) == 0
				: Objects.equals(a, b);
	}

	@SuppressWarnings("unchecked")
	public static int compare(Object a, Object b) {
		return ((Comparable<Object>) normalize(a)).compareTo(normalize(b));
	}
}
