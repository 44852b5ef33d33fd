/*
 * Reads the IS_NEW_BALANCE switch without an org, and maps the choice to the balance entity:
 * cal_bal when true, cal_balance otherwise.
 */
package kd.fi.calx.algox.helper;

import kd.fi.calx.algox.constant.CalDbParamConstant;

public class CalBalanceModelHelper {

	public static boolean isNewBalance() {
		return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.IS_NEW_BALANCE);
	}

	public static String getBalanceEntityName(boolean isNew) {
		return isNew ? "cal_bal" : "cal_balance";
	}
}
