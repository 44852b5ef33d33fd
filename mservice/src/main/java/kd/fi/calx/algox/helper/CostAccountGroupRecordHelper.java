package kd.fi.calx.algox.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Plain stand-in for the group record refresh: it only stores a cal_grouprecord row with the refresh
 * time.
 */
public class CostAccountGroupRecordHelper {

	public static void refreshGroupRecordByTime() {
		DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cal_grouprecord");
		record.set("refreshtime", TimeServiceHelper.now());
		SaveServiceHelper.save(new DynamicObject[] { record });
	}
}
