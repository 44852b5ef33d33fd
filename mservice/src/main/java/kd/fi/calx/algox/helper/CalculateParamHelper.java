/*
 * Builds a CalCulateOutParams from the saved outbound calculation form's flags; the caller then
 * adds the range entries. A flag counts as on only when it is exactly Boolean.TRUE, so a null flag
 * leaves its running mode at the default.
 */
package kd.fi.calx.algox.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.calx.algox.CalCulateOutParams;

public class CalculateParamHelper {

	/**
	 * 按出库核算表单的设置构造核算参数，不含核算范围分录
	 */
	public static CalCulateOutParams buildDistributedParam(boolean writeRpt, boolean isConcurrency,
			DynamicObject calOutDyc, Long querySchemeId) {
		CalCulateOutParams param = new CalCulateOutParams();
		param.setWriteRpt(writeRpt);
		param.setWriteErrRpt(Boolean.TRUE.equals(calOutDyc.get("writeerrrpt")));
		param.setConcurrency(2000);
		if (Boolean.TRUE.equals(calOutDyc.get("calintime"))) {// 实时记账
			param.setMovedavgRunningMode(1);
		}
		if (Boolean.TRUE.equals(calOutDyc.get("calfifo"))) {
			param.setFifoRunningMode(1);
		}
		param.setCostatenddateenable(Boolean.TRUE.equals(calOutDyc.get("costenddateenable")));
		// The end date is copied whether or not the enable flag is on.
		param.setCostatenddate(calOutDyc.getDate("costenddate"));
		return param;
	}
}
