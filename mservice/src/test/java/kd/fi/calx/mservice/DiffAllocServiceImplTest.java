/*
 * Covers the standard cost difference allocation service. It checks the G bills stored per
 * material in the fixture period and the cal_dbparam switches that stop allocation or add
 * materials. It also checks circular groups with their own allocation records, the parallel path
 * and its per-account lock, bill deletion and the count of bills still in balance calculation.
 */
package kd.fi.calx.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.StubStore;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.mservice.api.IDiffAlloc;

class DiffAllocServiceImplTest extends ServiceTestBase {
	private final IDiffAlloc service = new DiffAllocServiceImpl();

	/** Dimension values of the given materials. */
	private List<Map<String, Object>> dims(int... indexes) {
		List<Map<String, Object>> dims = new ArrayList<>();
		for (int index : indexes) {
			// Each dimension map carries only the material id.
			dims.add(map("material", mats.get(index)));
		}
		return dims;
	}

	/**
	 * keyValues become extra range keys; the fixture cost account is always added, and the list
	 * holds this one range.
	 */
	private List<Map<String, Object>> range(Object... keyValues) {
		Map<String, Object> range = map(keyValues);
		range.put("costaccount", accountId);
		return List.of(range);
	}

	/** Material id to alloc record of every bill. */
	private static Map<Long, Long> bills() {
		Map<Long, Long> bills = new HashMap<>();
		// Keyed by material id, so a later bill for the same material replaces an earlier one in
		// the map.
		for (DynamicObject bill : QueryServiceHelper.query("cal_stdcostdiffbill", "material,allocrecord", null)) {
			bills.put(bill.getLong("material"), bill.getLong("allocrecord"));
		}
		return bills;
	}

	private static void param(String key, String value) {
		save("cal_dbparam", "number", key, "value", value);
	}

	@Test
	void diffAllocStoresAGBillPerMaterialInThePeriod() {
		service.diffAlloc(new HashMap<>(), range("materials", dims(0, 1)));
		assertEquals(mats(0, 1), bills().keySet());
		// Each bill has create type G and is dated 2026-12-31, the end date of the fixture period.
		assertEquals(Set.of("G"), new HashSet<>(column("cal_stdcostdiffbill", "createtype")));
		assertEquals(Set.of(Date.valueOf("2026-12-31")), new HashSet<>(column("cal_stdcostdiffbill", "bookdate")));
	}

	@Test
	void diffAllocDoesNothingWhenOutBillsAreNotItsJob() {
		// With this parameter false, diffAlloc stores no bill.
		param(CalDbParamConstant.ISDO_DIFFALLOC_BY_OUTBILL, "false");
		service.diffAlloc(new HashMap<>(), range("materials", dims(0, 1)));
		assertTrue(bills().isEmpty());
	}

	@Test
	void circularGroupsAreAllocatedWithTheirOwnRecords() {
		// No plain materials, and two circular groups: M1 alone, and M2 with M3.
		service.diffAlloc(new HashMap<>(), range("materials", dims(), "circlemats", List.of(dims(0), dims(1, 2))));
		Map<Long, Long> bills = bills();
		assertEquals(mats(0, 1, 2), bills.keySet());
		// Each group gets its own allocation record, shared by all materials within it.
		assertNotEquals(bills.get(mats.get(0)), bills.get(mats.get(1)));
		assertEquals(bills.get(mats.get(1)), bills.get(mats.get(2)));
		// The record read first carries rework true and the second carries circle true.
		List<Object> tags = column("calx_diffallocrc", "param_tag");
		assertTrue(tags.get(0).toString().contains("\"rework\":true"));
		assertTrue(tags.get(1).toString().contains("\"circle\":true"));
	}

	@ParameterizedTest
	@ValueSource(strings = { "true", "false" })
	void parallelAllocationDispatchesBatches(String byMaterial) {
		param(CalDbParamConstant.DIFFALLOC_MAT_BATCHSIZE, "1");
		save("cal_dbparam", "number", CalDbParamConstant.DIFF_ALLOC_DIMS_ISMAT, "value", byMaterial, "org", 1001L);
		service.diffAlloc(map("isParallel", true), range("materials", dims(0), "circlemats", List.of(dims(1, 2))));
		assertEquals(mats(0, 1, 2), bills().keySet());
		assertEquals(List.of("COMPLETED"), column("sch_task", "status"));
		// The lock name is calx_diffalloc# plus the account id; taking it here proves the run
		// released it.
		DLock lock = DLock.create("calx_diffalloc#" + accountId);
		assertTrue(lock.tryLock());
		lock.close();
	}

	@Test
	void parallelAllocationFailsWhileTheCostAccountIsLocked() {
		DLock lock = DLock.create("calx_diffalloc#" + accountId);
		// Holding the account's lock first makes the parallel run throw KDBizException and store
		// nothing.
		lock.tryLock();
		try {
			assertThrows(KDBizException.class,
					() -> service.diffAlloc(map("isParallel", true), range("materials", dims(0))));
		} finally {
			// Released in finally so the lock is not left held when the assertion fails.
			lock.close();
		}
		assertTrue(bills().isEmpty());
	}

	@Test
	void diffAllocForCalAllocatesTheOtherPurchaseDifferenceMaterials() {
		// Without ISDO_NOMFMAT_DIFFALLOC the call stores nothing; once it is true, bills appear
		// for M2 and M3, the materials besides the named M1.
		service.diffAllocForCal(new HashMap<>(), range("materials", dims(0)));
		assertTrue(bills().isEmpty());
		param(CalDbParamConstant.ISDO_NOMFMAT_DIFFALLOC, "true");
		service.diffAllocForCal(new HashMap<>(), range("materials", dims(0)));
		assertEquals(mats(1, 2), bills().keySet());
	}

	@Test
	void deleteDiffBillRemovesOnlyTheGivenMaterialsBills() {
		service.diffAlloc(new HashMap<>(), range("materials", dims(0, 1)));
		// Only M1's bill is removed; M2's bill stays.
		service.deleteDiffBill(map("costaccount", accountId, "materials", mats(0)));
		assertEquals(mats(1), bills().keySet());
	}

	@Test
	void getBalIsUpdatingCountsBillsInBalanceCalculation() {
		service.diffAlloc(new HashMap<>(), range("materials", dims(0, 1, 2)));
		// No bill is in balance calculation yet, and the count must close every data set it opens.
		assertEquals(0, service.getBalIsUpdating(map("costaccount", accountId)));
		assertTrue(StubStore.OPEN_DATASETS.isEmpty());
		List<Object> billIds = column("cal_stdcostdiffbill", "id");
		// One bill goes into t_bal_async_info and another into t_cal_bal_tp, so the count of 2
		// takes bills from both tables.
		DB.executeBatch(new DBRoute("cal"), "insert into t_bal_async_info(fbillid) values(?)",
				List.<Object[]>of(new Object[] { billIds.get(0) }));
		DB.executeBatch(new DBRoute("cal"), "insert into t_cal_bal_tp(fbillid) values(?)",
				List.<Object[]>of(new Object[] { billIds.get(1) }));
		assertEquals(2, service.getBalIsUpdating(map("costaccount", accountId)));
		assertTrue(StubStore.OPEN_DATASETS.isEmpty());
		// An account with no bills counts 0.
		assertEquals(0, service.getBalIsUpdating(map("costaccount", 1L)));
	}
}
