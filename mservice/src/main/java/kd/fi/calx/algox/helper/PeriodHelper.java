/*
 * Finds a cost account's current period in two steps: the period control row gives the period id,
 * then that period is loaded with its year, number and date range.
 */
package kd.fi.calx.algox.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PeriodHelper {

	/**
	 * 成本账簿的当前期间（期间控制中设置），没有时为null
	 */
	public static DynamicObject getCurrentPeriod(Long costAccountId) {
		// The alias periodid is the key the id is read back under on the next line.
		DynamicObject sysCtrl = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod.id periodid",
				new QFilter("entry.costaccount.id", "=", costAccountId).toArray());
		return sysCtrl == null ? null
				: BusinessDataServiceHelper.loadSingle(sysCtrl.get("periodid"), "bd_period",
						"id,periodyear,periodnumber,begindate,enddate");
	}
}
