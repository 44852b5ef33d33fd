/*
 * Derives a report status per material in two passes over the params' entries. The first pass
 * resolves every entry's current period and stops with status B before writing anything if one is
 * missing. The second pass reads each account's balances for that period and builds a report per
 * material that passes the report flags. All reports are saved in one call, after which
 * getCheckStatus returns A.
 */
package kd.fi.calx.algox;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.helper.PeriodHelper;

/**
 * Plain stand-in for the costing engine. It costs nothing: each material's report status comes from
 * its cal_balance quantity in the cost account's current period (A above 0, C at 0, B below 0 or
 * without a balance). Check status B when a cost account has no current period.
 */
public class CalculateOutService {
	/**
	 * Null until the first run; each run overwrites it.
	 */
	private String checkStatus;

	public void calCulateOut(CalCulateOutParams param) {
		List<DynamicObject> periods = new ArrayList<>();
		for (CalCulateOutParams.Entry entry : param.getEntries()) {
			DynamicObject period = PeriodHelper.getCurrentPeriod(entry.costAccountId);
			if (period == null) {
				checkStatus = "B";
				return;
			}
			periods.add(period);
		}
		List<DynamicObject> rpts = new ArrayList<>();
		for (int i = 0; i < periods.size(); i++) {
			CalCulateOutParams.Entry entry = param.getEntries().get(i);
			DynamicObject period = periods.get(i);
			QFilter filter = new QFilter("costaccount", "=", entry.costAccountId);
			// Balance rows are keyed by periodyear * 100 + periodnumber, so periodnumber 12 adds
			// 12 to the year times 100.
			filter.and("period", "=", period.getInt("periodyear") * 100 + period.getInt("periodnumber"));
			Map<Long, Object> qtys = new HashMap<>();
			for (DynamicObject balance : QueryServiceHelper.query("cal_balance", "material,qty", filter.toArray())) {
				// A second balance row for the same material overwrites the first quantity.
				qtys.put(balance.getLong("material"), balance.get("qty"));
			}
			// With no material set, only materials that have a balance row are checked, so none of
			// them reach the missing-balance case.
			Set<?> materialIds = entry.materialIds == null ? qtys.keySet() : entry.materialIds;
			for (Object materialId : materialIds) {
				// Ids are compared as long values to match the Long keys from getLong, so Integer
				// 5 and Long 5 find the same balance; a non-Number id throws ClassCastException.
				Object qty = qtys.get(((Number) materialId).longValue());
				double value = qty == null ? -1 : ((Number) qty).doubleValue();
				String calStatus = value > 0 ? "A" : value == 0 ? "C" : "B";
				// && binds before ||: writeRpt writes every material, otherwise writeErrRpt writes
				// only the non-A ones, so statuses A, C and B with only writeErrRpt set give two
				// reports.
				if (param.isWriteRpt() || param.isWriteErrRpt() && !"A".equals(calStatus)) {
					DynamicObject rpt = BusinessDataServiceHelper.newDynamicObject("cal_calculateoutrpt");
					rpt.set("costaccount", entry.costAccountId);
					rpt.set("calrange", entry.calRangeId);
					rpt.set("material", BusinessDataServiceHelper.loadSingle(materialId, "bd_material", "id,number"));
					rpt.set("calstatus", calStatus);
					rpt.set("caltime", new Date());
					rpts.add(rpt);
				}
			}
		}
		SaveServiceHelper.save(rpts.toArray(new DynamicObject[0]));
		checkStatus = "A";
	}

	public String getCheckStatus() {
		return checkStatus;
	}
}
