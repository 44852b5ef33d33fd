/*
 * Reads the stored value of one application parameter from cal_dbparam, matching it by number and
 * org.
 */
package kd.fi.calx.algox.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ParamsHelper {

	/**
	 * 组织的应用参数，未设置时为null；orgId为null时读不分组织的参数
	 */
	public static Object getAppParam(Long orgId, String key) {
		DynamicObject param = QueryServiceHelper.queryOne("cal_dbparam", "value",
				new QFilter("number", "=", key).and("org", "=", orgId).toArray());
		// queryOne gives null when no row matches, so a missing parameter yields null, not an
		// exception.
		return param == null ? null : param.get("value");
	}
}
