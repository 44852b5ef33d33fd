// Stand-in for the platform: queries on the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.StubStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return StubStore.query(entityName, selectFields, filters);
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entityName, selectFields, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * orderBys is ignored, so rows keep the store's query order. The platform's queryDataSet sorts
	 * them by orderBys.
	 */
	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys) {
		String[] fields = selectFields.split(",");
		for (int i = 0; i < fields.length; i++) {
			fields[i] = StubStore.alias(fields[i]);
		}
		List<Row> rows = new ArrayList<>();
		for (DynamicObject object : query(entityName, selectFields, filters)) {
			Map<String, Object> values = new HashMap<>();
			for (String field : fields) {
				values.put(field, object.get(field));
			}
			rows.add(new Row(values));
		}
		return new DataSet(fields, rows);
	}
}
