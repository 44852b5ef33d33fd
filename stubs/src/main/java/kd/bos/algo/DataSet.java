// Stand-in for the platform: an in-memory row set.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.StubStore;

public class DataSet implements Iterable<Row> {
	private final String[] fields;
	private final List<Row> rows;

	public DataSet(String[] fields, List<Row> rows) {
		this.fields = fields;
		this.rows = rows;
		StubStore.OPEN_DATASETS.add(this);
	}

	/** Releases the data set; the store keeps the ones not yet released. */
	public void close() {
		StubStore.OPEN_DATASETS.remove(this);
	}

	@Override
	public Iterator<Row> iterator() {
		// Rows here can be iterated any number of times, and finish walks the right set once per
		// left row, while a platform DataSet can be read only once.
		return rows.iterator();
	}

	public DataSet union(DataSet other) {
		List<Row> all = new ArrayList<>(rows);
		all.addAll(other.rows);
		return new DataSet(fields, all);
	}

	public boolean isEmpty() {
		return rows.isEmpty();
	}

	public int count(String field, boolean distinct) {
		if (!distinct) {
			return rows.size();
		}
		Set<Object> values = new HashSet<>();
		for (Row row : rows) {
			values.add(row.get(field));
		}
		return values.size();
	}

	public RowMeta getRowMeta() {
		return new RowMeta(fields);
	}

	public JoinDataSet join(DataSet right) {
		return new JoinDataSet(this, right);
	}

	public static class RowMeta {
		private final String[] fieldNames;

		RowMeta(String[] fieldNames) {
			this.fieldNames = fieldNames;
		}

		public String[] getFieldNames() {
			return fieldNames;
		}
	}

	/** An inner join. */
	public static class JoinDataSet {
		private final DataSet left;
		private final DataSet right;
		private String leftField;
		private String rightField;
		private String[] leftFields;
		private String[] rightFields;

		JoinDataSet(DataSet left, DataSet right) {
			this.left = left;
			this.right = right;
		}

		public JoinDataSet on(String leftField, String rightField) {
			this.leftField = leftField;
			this.rightField = rightField;
			return this;
		}

		public JoinDataSet select(String[] leftFields, String[] rightFields) {
			this.leftFields = leftFields;
			this.rightFields = rightFields;
			return this;
		}

		public DataSet finish() {
			List<Row> rows = new ArrayList<>();
			for (Row l : left) {
				for (Row r : right) {
					if (StubStore.same(l.get(leftField), r.get(rightField))) {
						Map<String, Object> values = new HashMap<>();
						for (String field : leftFields) {
							values.put(field, l.get(field));
						}
						for (String field : rightFields) {
							values.put(field, r.get(field));
						}
						rows.add(new Row(values));
					}
				}
			}
			List<String> fields = new ArrayList<>(List.of(leftFields));
			fields.addAll(List.of(rightFields));
			return new DataSet(fields.toArray(new String[0]), rows);
		}
	}
}
