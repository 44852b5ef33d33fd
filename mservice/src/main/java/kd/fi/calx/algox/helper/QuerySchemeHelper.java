/*
 * Loads a saved outbound calculation form by id, limited to the flags CalculateParamHelper reads
 * plus the entryentity range rows.
 */
package kd.fi.calx.algox.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class QuerySchemeHelper {

	/**
	 * 按方案保存的出库核算表单，没有时为null
	 */
	public static DynamicObject getFormDycBySchemeId(Object schemeId) {
		return BusinessDataServiceHelper.loadSingle(schemeId, "cal_calculateout",
				"writeerrrpt,calintime,calfifo,costenddateenable,costenddate,entryentity");
	}
}
