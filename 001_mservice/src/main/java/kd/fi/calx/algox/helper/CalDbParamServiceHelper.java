package kd.fi.calx.algox.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.constant.CalDbParamConstant;

/**
 * 读取核算参数（cal_dbparam）：组织的参数，否则不分组织的参数，否则默认值
 */
public class CalDbParamServiceHelper {

	private static final Map<String, String> DEFAULTS = Map.of(CalDbParamConstant.DIFFALLOC_WAITTIME, "0",
			CalDbParamConstant.DIFFALLOC_MAT_BATCHSIZE, "1000", CalDbParamConstant.EQUATION_DIMS, "material");

	public static String getString(String key, String orgId) {
		DynamicObject param = null;
		if (orgId != null) {
			param = QueryServiceHelper.queryOne("cal_dbparam", "value",
					new QFilter("number", "=", key).and("org", "=", Long.valueOf(orgId)).toArray());
		}
		if (param == null) {
			param = QueryServiceHelper.queryOne("cal_dbparam", "value",
					new QFilter("number", "=", key).and("org", "=", null).toArray());
		}
		return param == null ? DEFAULTS.get(key) : param.getString("value");
	}

	public static Long getLong(String key) {
		return Long.valueOf(getString(key, null));
	}

	public static Integer getInteger(String key) {
		return Integer.valueOf(getString(key, null));
	}

	public static Boolean getBoolean(String key) {
		return getBoolean(key, null);
	}

	public static Boolean getBoolean(String key, String orgId) {
		return Boolean.valueOf(getString(key, orgId));
	}
}
