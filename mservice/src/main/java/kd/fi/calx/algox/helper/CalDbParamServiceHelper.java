/*
 * Gives typed access to costing parameters through getString, the only method that looks values
 * up; getLong, getInteger and the one-argument getBoolean skip the org step.
 */
package kd.fi.calx.algox.helper;

import java.util.Map;

import kd.fi.calx.algox.constant.CalDbParamConstant;

/**
 * 读取核算参数（cal_dbparam）：组织的参数，否则不分组织的参数，否则默认值
 */
public class CalDbParamServiceHelper {

	private static final Map<String, String> DEFAULTS = Map.of(CalDbParamConstant.DIFFALLOC_WAITTIME, "0",
			CalDbParamConstant.DIFFALLOC_MAT_BATCHSIZE, "1000", CalDbParamConstant.EQUATION_DIMS, "material");

	public static String getString(String key, String orgId) {
		// orgId must be numeric text, else Long.valueOf throws NumberFormatException.
		Object value = orgId == null ? null : ParamsHelper.getAppParam(Long.valueOf(orgId), key);
		if (value == null) {
			value = ParamsHelper.getAppParam(null, key);
		}
		// With no value and no default the result is null: getBoolean then gives false, while
		// getLong and getInteger throw NumberFormatException.
		return value == null ? DEFAULTS.get(key) : value.toString();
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
