/*
 * Reads the IS_NEW_GROUP_MODEL parameter without an org, so an unset value means false.
 */
package kd.fi.calx.algox.helper;

import kd.fi.calx.algox.constant.CalDbParamConstant;

public class AcctGroupModelHelper {

	public static boolean isNewGroupModel() {
		return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.IS_NEW_GROUP_MODEL);
	}
}
