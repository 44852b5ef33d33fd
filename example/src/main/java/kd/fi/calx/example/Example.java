/*
 * Saves a small costing data set, then calls each calculate-out, diff allocation, recalculation
 * and group record service once and hands a hand-built report message to CalReportConsumer,
 * printing numbered results after each step. Setup saves a period, a cost account whose policy
 * embeds a currency of precision 2, a control row tying the account to that period, and four
 * materials, each with a balance row and a price difference row. Steps share state: step 4 reuses
 * the form saved for step 2, and step 8 needs a diff bill left by steps 5 to 7. Helpers build maps
 * and objects from alternating keys and values.
 */
package kd.fi.calx.example;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.report.CalOutRptHolder;
import kd.fi.calx.mservice.CalculateOutServiceImpl;
import kd.fi.calx.mservice.DiffAllocServiceImpl;
import kd.fi.calx.mservice.ReCalcBalanceServiceImpl;
import kd.fi.calx.mservice.RefreshGroupRecordServiceImpl;
import kd.fi.calx.mservice.api.ICalculateOut;
import kd.fi.calx.mservice.api.IDiffAlloc;
import kd.fi.calx.mservice.api.IReCalcBalanceService;
import kd.fi.calx.mservice.api.IRefreshGroupRecordService;
import kd.fi.calx.mservice.mq.CalReportConsumer;

/**
 * Does the host's part: sets the request user, saves a small data set through the platform stand-in,
 * calls every job once and prints what came back or was stored.
 */
public class Example {

	public static void main(String[] args) {
		// Set before any save, so every later save and service call runs under this user.
		RequestContext.get().setUserName("demo");
		RequestContext.get().setCurrUserId(1L);
		DynamicObject period = save("bd_period", "periodyear", 2026, "periodnumber", 12, "begindate",
				Date.valueOf("2026-12-01"), "enddate", Date.valueOf("2026-12-31"));
		// Not saved on its own; it is stored only inside the calpolicy.
		DynamicObject currency = new DynamicObject("bd_currency");
		currency.set("amtprecision", 2);
		DynamicObject account = save("cal_bd_costaccount", "name", "CA-01", "calorg", 1001L, "calpolicy",
				save("cal_bd_calpolicy", "currency", currency));
		Long accountId = account.getLong("id");
		DynamicObjectCollection ctrlRows = new DynamicObjectCollection();
		ctrlRows.add(row("costaccount", account, "currentperiod", period));
		save("cal_sysctrlentity", "entry", ctrlRows);
		List<Long> mats = new ArrayList<>();
		// The quantities hit each case of CalculateOutService's rule: 5 and 3 give A, 0 gives C,
		// -2 gives B.
		int[] qtys = { 5, 0, -2, 3 };
		for (int i = 0; i < qtys.length; i++) {
			DynamicObject mat = save("bd_material", "number", "M" + (i + 1));
			mats.add(mat.getLong("id"));
			// The period number must equal periodyear * 100 + periodnumber of the saved period,
			// since CalculateOutService filters balances on that value.
			save("cal_balance", "costaccount", account, "material", mat, "period", 202612, "qty", qtys[i]);
			save("cal_purpricediff", "costaccount", account, "material", mat, "period", 202612, "endperiod", 202612,
					"costsubelement", 773175233367685120L);
		}
		System.out.println("materials M1..M4 " + mats + ", balance qty 5, 0, -2, 3");

		ICalculateOut calculateOut = new CalculateOutServiceImpl();
		// Step 1 covers only M1 and M2, the A and C cases.
		calculateOut.calculateOut(map("writeRpt", true), List.of(range(accountId, Set.of(mats.get(0), mats.get(1)))));
		System.out.println("1 calculateOut, reports: " + reports());
		List<Map<String, Object>> ranges = List.of(range(accountId, Set.of(mats.get(0), mats.get(1), mats.get(2))));
		System.out.println("2 calculateOutForResult: " + calculateOut.calculateOutForResult(map("writeRpt", true), ranges));
		DynamicObjectCollection formRows = new DynamicObjectCollection();
		formRows.add(row("costaccount", account, "calrange", 0L));
		DynamicObject form = save("cal_calculateout", "writeerrrpt", true, "entryentity", formRows);
		// List.of fixes the list but not its HashMap element, so calscheme can be put in; it
		// carries the saved form's id.
		ranges.get(0).put("calscheme", form.getLong("id"));
		System.out.println("2 with query scheme: " + calculateOut.calculateOutForResult(map("writeRpt", true), ranges));
		// Removed so that step 3 runs on the plain range.
		ranges.get(0).remove("calscheme");
		System.out.println("3 concurrent: " + calculateOut.calculateOutForResult(map("writeRpt", true, "isConcurrency", true), ranges)
				+ ", cal_task " + rows("cal_task", "status") + ", sch_task " + rows("sch_task", "status"));
		// subList(before, size) prints only the rows past this count; for example, 5 earlier rows
		// and 7 after shows the last 2.
		int before = reports().size();
		// calculateOutDyc is not on ICalculateOut, so a concrete instance is used; the form's id
		// goes in as querySchemeId.
		new CalculateOutServiceImpl().calculateOutDyc(form, map("querySchemeId", form.getLong("id")));
		System.out.println("4 calculateOutDyc, new reports: " + reports().subList(before, reports().size()));

		// Values are stored as text; CalDbParamServiceHelper turns them into numbers or flags with
		// Integer.valueOf and Boolean.valueOf, so only "true", ignoring case, reads as on.
		save("cal_dbparam", "number", CalDbParamConstant.DIFFALLOC_MAT_BATCHSIZE, "value", "1");
		save("cal_dbparam", "number", CalDbParamConstant.DIFF_ALLOC_DIMS_ISMAT, "value", "true");
		save("cal_dbparam", "number", CalDbParamConstant.ISDO_NOMFMAT_DIFFALLOC, "value", "true");
		IDiffAlloc diffAlloc = new DiffAllocServiceImpl();
		// range() stores null under materials; the next line replaces it with maps holding one
		// material each.
		Map<String, Object> range = range(accountId, null);
		range.put("materials", List.of(map("material", mats.get(0))));
		// Two groups: M2 alone, and M3 with M4.
		range.put("circlemats", List.of(List.of(map("material", mats.get(1))),
				List.of(map("material", mats.get(2)), map("material", mats.get(3)))));
		diffAlloc.diffAlloc(map("isParallel", true), List.of(range));
		System.out.println("5 diffAlloc, bills (material, alloc record): " + bills() + ", alloc records "
				+ rows("calx_diffallocrc", "id") + ", scheduled tasks " + rows("sch_task", "status"));
		diffAlloc.diffAllocForCal(new HashMap<>(), List.of(range));
		System.out.println("6 diffAllocForCal, bills: " + bills());
		diffAlloc.deleteDiffBill(map("costaccount", accountId, "materials", Set.of(mats.get(0))));
		System.out.println("7 deleteDiffBill of M1, bills: " + bills());
		// If steps 5 to 7 left no bill, get(0) throws IndexOutOfBoundsException.
		Object billId = QueryServiceHelper.query("cal_stdcostdiffbill", "id", null).get(0).get("id");
		// Writes that bill id into t_bal_async_info before step 8 calls getBalIsUpdating for the
		// account.
		DB.executeBatch(new DBRoute("cal"), "insert into t_bal_async_info(fbillid) values(?)", List.<Object[]>of(new Object[] { billId }));
		System.out.println("8 getBalIsUpdating: " + diffAlloc.getBalIsUpdating(map("costaccount", accountId)));

		IReCalcBalanceService reCalc = new ReCalcBalanceServiceImpl();
		// Recalculation takes the period's id, not the period number used on balance rows.
		reCalc.recalCalcBalanceBatch(accountId, period.getLong("id"), Set.of(mats.get(0)));
		reCalc.recalPurDiffBatch(accountId, period.getLong("id"), Set.of(mats.get(0)));
		reCalc.recalCalcBalanceByTask(accountId, period.getLong("id"), Set.of(mats.get(0)));
		System.out.println("9 recalculation calls returned");
		IRefreshGroupRecordService groupRecord = new RefreshGroupRecordServiceImpl();
		groupRecord.refreshGroupRecord(Set.of(accountId));
		System.out.println("10 refreshGroupRecord: " + rows("cal_grouprecord", "refreshtime"));
		// Caches every material's id and number; the loop reads the number column of whatever is
		// cached under the returned id.
		String cacheId = Algo.putCacheDataSet(QueryServiceHelper.queryDataSet("example", "bd_material", "id,number", null, null));
		String newCacheId = groupRecord.replaceSrcBill(cacheId);
		StringBuilder numbers = new StringBuilder();
		for (Row row : Algo.getCacheDataSet(newCacheId)) {
			numbers.append(row.getString("number")).append(' ');
		}
		System.out.println("11 replaceSrcBill: " + cacheId + " -> " + newCacheId + ": " + numbers);

		// Only the slots set below are filled in the head, entry and detail arrays; all other
		// slots stay null.
		Object[] head = new Object[23];
		head[0] = 1L;
		head[1] = accountId;
		head[2] = mats.get(0);
		head[8] = period.getLong("id");
		head[9] = new Timestamp(System.currentTimeMillis());
		head[10] = "A";
		head[14] = "abc";
		head[16] = false;
		List<Object[]> entries = List.of(new Object[] { 1L, 11L, 1, null, null, null, null, "XSCK-1", null, null, null,
				null, null, null, null }, new Object[] { 1L, 12L, 2, null, null, null, null, "XSCK-2", null, null, null,
				null, null, null, null });
		Object[] dtl = new Object[26];
		dtl[0] = 21L;
		dtl[1] = 1L;
		MessageConsumer consumer = new CalReportConsumer();
		// The lambda passed last prints whatever id it is called with.
		consumer.onMessage(new CalOutRptHolder(head, entries, List.<Object[]>of(dtl)), "msg-1", false,
				id -> System.out.println("12 onMessage acknowledged " + id));
		// Dumps every row of the three report tables; only the head table also prints fnextseq and
		// flog.
		for (String table : new String[] { "t_cal_caloutrpt", "t_cal_caloutrptentry", "t_cal_caloutrpt_dtl" }) {
			for (Row row : DB.queryDataSet("example", new DBRoute("cal"), "select * from " + table)) {
				System.out.println("   " + table + ": fid " + row.get("fid")
						+ ("t_cal_caloutrpt".equals(table) ? ", fnextseq " + row.get("fnextseq") + ", flog " + row.get("flog") : ""));
			}
		}
	}

	private static List<String> reports() {
		return rows("cal_calculateoutrpt", "material.number", "calstatus");
	}

	private static List<String> bills() {
		return rows("cal_stdcostdiffbill", "material", "allocrecord");
	}

	/**
	 * Queries all rows (null filter) and joins each row's fields with spaces, giving one string
	 * per row.
	 */
	private static List<String> rows(String entityName, String... fields) {
		List<String> rows = new ArrayList<>();
		for (DynamicObject object : QueryServiceHelper.query(entityName, String.join(",", fields), null)) {
			StringBuilder row = new StringBuilder();
			for (String field : fields) {
				// No separator is added while the builder is empty, so the first value has no
				// leading space.
				row.append(row.length() == 0 ? "" : " ").append(object.get(field));
			}
			rows.add(row.toString());
		}
		return rows;
	}

	private static Map<String, Object> range(Long accountId, Set<Long> mats) {
		// Every range uses calrange 0L; a null mats is kept as a null value.
		return map("costaccount", accountId, "calrange", 0L, "materials", mats);
	}

	private static DynamicObject row(Object... keyValues) {
		return fill(new DynamicObject("entry"), keyValues);
	}

	private static DynamicObject save(String entityName, Object... keyValues) {
		// Saves one object and returns element 0 of the result, whose id callers then read.
		return SaveServiceHelper.save(new DynamicObject[] { fill(new DynamicObject(entityName), keyValues) })[0];
	}

	private static DynamicObject fill(DynamicObject object, Object... keyValues) {
		// Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException at
		// keyValues[i + 1], and a non-String key throws ClassCastException.
		for (int i = 0; i < keyValues.length; i += 2) {
			object.set((String) keyValues[i], keyValues[i + 1]);
		}
		return object;
	}

	@SuppressWarnings("unchecked")
	private static <V> Map<String, V> map(Object... keyValues) {
		Map<String, V> map = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			// The cast to V is unchecked and erased, so values are not checked here; the returned
			// HashMap is mutable, which lets step 2 put and remove calscheme.
			map.put((String) keyValues[i], (V) keyValues[i + 1]);
		}
		return map;
	}
}
