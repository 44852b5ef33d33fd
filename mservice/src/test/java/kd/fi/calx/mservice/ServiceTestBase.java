/*
 * Gives each service test a fresh in-memory store and helpers to build, save and read entity rows.
 * saveDataSet runs before every test, so accountId and mats point at that test's own rows. mats
 * keeps material ids in creation order, so index 0 is M1, 1 is M2 and 2 is M3.
 */
package kd.fi.calx.mservice;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.StubStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * One cost account (org 1001, amount precision 2) in period 2026-12, and materials M1..M3 whose
 * balance quantities are 5, 0 and -2, each with a purchase price difference row.
 */
abstract class ServiceTestBase {
	Long accountId;
	List<Long> mats = new ArrayList<>();

	@BeforeEach
	void saveDataSet() throws Exception {
		// Reset comes first so rows, cached data sets and SQL tables from an earlier test cannot
		// leak in.
		StubStore.reset();
		RequestContext.get().setUserName("tester");
		DynamicObject period = save("bd_period", "periodyear", 2026, "periodnumber", 12, "begindate",
				Date.valueOf("2026-12-01"), "enddate", Date.valueOf("2026-12-31"));
		DynamicObject account = save("cal_bd_costaccount", "name", "CA-01", "calorg", 1001L, "calpolicy",
				save("cal_bd_calpolicy", "currency", save("bd_currency", "amtprecision", 2)));
		accountId = account.getLong("id");
		DynamicObjectCollection ctrlRows = new DynamicObjectCollection();
		// This control row links the account to its current period; an account without one has no
		// current period.
		ctrlRows.add(object("entry", "costaccount", account, "currentperiod", period));
		save("cal_sysctrlentity", "entry", ctrlRows);
		for (int qty : new int[] { 5, 0, -2 }) {
			// The number comes from the list size before the add, giving M1, M2, M3 in turn.
			DynamicObject mat = save("bd_material", "number", "M" + (mats.size() + 1));
			mats.add(mat.getLong("id"));
			// Balance and price difference rows store the period as the number 202612, not as a
			// reference to the period row.
			save("cal_balance", "costaccount", account, "material", mat, "period", 202612, "qty", qty);
			save("cal_purpricediff", "costaccount", account, "material", mat, "period", 202612, "endperiod",
					202612, "costsubelement", 773175233367685120L);
		}
	}

	/**
	 * keyValues alternate name and value; an odd count throws ArrayIndexOutOfBoundsException when
	 * reading the last value.
	 */
	static DynamicObject object(String entityName, Object... keyValues) {
		DynamicObject object = new DynamicObject(entityName);
		for (int i = 0; i < keyValues.length; i += 2) {
			object.set((String) keyValues[i], keyValues[i + 1]);
		}
		return object;
	}

	static DynamicObject save(String entityName, Object... keyValues) {
		// Returns the first saved object, which is where the fixture reads generated ids from.
		return SaveServiceHelper.save(new DynamicObject[] { object(entityName, keyValues) })[0];
	}

	@SuppressWarnings("unchecked")
	static <V> Map<String, V> map(Object... keyValues) {
		Map<String, V> map = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], (V) keyValues[i + 1]);
		}
		return map;
	}

	/** The values of one field in every row of an entity. */
	static List<Object> column(String entityName, String field) {
		List<Object> values = new ArrayList<>();
		// Values come in the query's row order, which list comparisons in the tests depend on.
		for (DynamicObject row : QueryServiceHelper.query(entityName, field, null)) {
			values.add(row.get(field));
		}
		return values;
	}

	/**
	 * A set, so order is lost and repeated indexes collapse to one id.
	 */
	Set<Object> mats(int... indexes) {
		Set<Object> ids = new HashSet<>();
		for (int index : indexes) {
			ids.add(mats.get(index));
		}
		return ids;
	}
}
