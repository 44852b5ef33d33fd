/*
 * Exercises the outbound calculation service on the base fixture. It checks per-material report
 * statuses, the calculateOutForResult map (overall status, warned and failed materials, start and
 * end times), the failed period check, the scheduled-job path and the form-driven calculateOutDyc.
 */
package kd.fi.calx.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.mservice.api.ICalculateOut;

class CalculateOutServiceImplTest extends ServiceTestBase {
	private final ICalculateOut service = new CalculateOutServiceImpl();

	/**
	 * One range row with calrange 0. Null materials is stored as a null value, and a test expects
	 * such a run to reach M2 and M3 as well.
	 */
	private static List<Map<String, Object>> range(Long costAccountId, Set<Object> materials) {
		return List.of(map("costaccount", costAccountId, "calrange", 0L, "materials", materials));
	}

	/** Material number to report status. */
	private static Map<Object, Object> reports() {
		Map<Object, Object> statuses = new HashMap<>();
		// Keyed by material number, so a later report for the same material replaces the earlier
		// one; comparing the whole map also proves no other material got a report.
		for (DynamicObject rpt : QueryServiceHelper.query("cal_calculateoutrpt", "material.number,calstatus", null)) {
			statuses.put(rpt.get("material.number"), rpt.get("calstatus"));
		}
		return statuses;
	}

	/**
	 * Expected outcome of any run over all three materials: overall B, M2 (balance 0) warned, M3
	 * (balance -2) failed, and the start time not after the end time.
	 */
	private void assertWarnedAndFailed(Map<Object, Object> result) {
		assertEquals("B", result.get("calStatus"));
		assertEquals(Map.of(mats.get(1), Map.of("number", "M2")), result.get("warrMatInfos"));
		assertEquals(Map.of(mats.get(2), Map.of("number", "M3")), result.get("failMatInfos"));
		assertFalse(((Date) result.get("startTime")).after((Date) result.get("endTime")));
	}

	/**
	 * Has no cal_sysctrlentity row, so this account has no current period.
	 */
	private Long accountWithoutPeriod() {
		return save("cal_bd_costaccount", "name", "CA-02", "calorg", 1001L).getLong("id");
	}

	@Test
	void calculateOutReportsEachMaterialByItsBalance() {
		service.calculateOut(map("writeRpt", true), range(accountId, mats(0, 1)));
		// Balance 5 gives report status A and balance 0 gives C; M3 lies outside the range and
		// gets no report.
		assertEquals(Map.of("M1", "A", "M2", "C"), reports());
	}

	@Test
	void conditionBCalculatesTheOtherBalanceMaterials() {
		// With condition type B, M1 is the one named, yet M2 and M3 are the ones reported, M3 with
		// status B for its negative balance.
		service.calculateOut(map("writeRpt", true, "matConditionType", "B"), range(accountId, mats(0)));
		assertEquals(Map.of("M2", "C", "M3", "B"), reports());
	}

	@Test
	void resultWithoutReportIsAAtOnce() {
		Map<Object, Object> result = service.calculateOutForResult(map("writeRpt", false), range(accountId, mats(2)));
		// Without reports the result is A with empty maps even for M3, and the exact match shows
		// it carries no time entries.
		assertEquals(Map.of("calStatus", "A", "warrMatInfos", Map.of(), "failMatInfos", Map.of()), result);
		assertTrue(reports().isEmpty());
	}

	@Test
	void resultNamesWarnedAndFailedMaterials() {
		assertWarnedAndFailed(service.calculateOutForResult(map("writeRpt", true), range(accountId, mats(0, 1, 2))));
	}

	@Test
	void resultReadsTheMaterialsThatWereCalculated() {
		assertWarnedAndFailed(service.calculateOutForResult(map("writeRpt", true, "matConditionType", "B"),
				range(accountId, mats(0))));
		// Null materials also yields M2 warned and M3 failed.
		assertWarnedAndFailed(service.calculateOutForResult(map("writeRpt", true), range(accountId, null)));
	}

	@Test
	void resultTakesTheSavedQueryScheme() {
		DynamicObject form = save("cal_calculateout", "writeerrrpt", false, "calintime", true);
		List<Map<String, Object>> ranges = range(accountId, mats(0, 1, 2));
		// range wraps a HashMap in List.of, so the row itself stays mutable and can take the
		// calscheme id.
		ranges.get(0).put("calscheme", form.getLong("id"));
		assertWarnedAndFailed(service.calculateOutForResult(map("writeRpt", true), ranges));
	}

	@Test
	void resultFailsTheCheckWithoutCurrentPeriod() {
		// The check throws before any report is written.
		assertThrows(KDBizException.class,
				() -> service.calculateOutForResult(map("writeRpt", true), range(accountWithoutPeriod(), mats(0))));
		assertTrue(reports().isEmpty());
	}

	@Test
	void concurrentResultRunsAsAScheduledJob() {
		assertWarnedAndFailed(service.calculateOutForResult(map("writeRpt", true, "isConcurrency", true),
				range(accountId, mats(0, 1, 2))));
		// Exactly one scheduled task, completed, and one cal_task main row, finished at A.
		assertEquals(List.of("COMPLETED"), column("sch_task", "status"));
		assertEquals(List.of("A"), column("cal_task", "status"));
	}

	@Test
	void concurrentResultFailsWhenTheJobFails() {
		assertThrows(KDBizException.class, () -> service.calculateOutForResult(
				map("writeRpt", true, "isConcurrency", true), range(accountWithoutPeriod(), mats(0))));
		// The failing job still leaves its main row at D.
		assertEquals(List.of("D"), column("cal_task", "status"));
	}

	@Test
	void calculateOutDycCalculatesTheFormsRanges() {
		DynamicObjectCollection rows = new DynamicObjectCollection();
		rows.add(object("entryentity", "costaccount", accountId));
		DynamicObject form = save("cal_calculateout", "entryentity", rows);
		// The form row names only the cost account, so all three materials are reported, M3 with
		// B.
		new CalculateOutServiceImpl().calculateOutDyc(form, map("querySchemeId", form.getLong("id")));
		assertEquals(Map.of("M1", "A", "M2", "C", "M3", "B"), reports());
	}
}
