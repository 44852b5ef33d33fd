package kd.fi.calx.formplugin.calculate.out;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.calx.algox.CalCulateOutParams;
import kd.fi.calx.algox.CalculateOutService;
import kd.fi.calx.algox.helper.CalculateParamHelper;

/**
 * Plain stand-in for the calc form's task dispatcher: it calculates every range row of the form,
 * with all its materials, in the calling thread.
 */
public class CalculateOutCostTaskDispatcher {
	private final DynamicObject calOutDyc;
	private Long querySchemeId;

	public CalculateOutCostTaskDispatcher(DynamicObject calOutDyc) {
		this.calOutDyc = calOutDyc;
	}

	public void setQuerySchemeId(Long querySchemeId) {
		this.querySchemeId = querySchemeId;
	}

	public void dispatch() {
		CalCulateOutParams param = CalculateParamHelper.buildDistributedParam(true, false, calOutDyc, querySchemeId);
		for (DynamicObject row : (DynamicObjectCollection) calOutDyc.get("entryentity")) {
			param.addEntry(row.getLong("costaccount"), row.getLong("calrange"), null);
		}
		new CalculateOutService().calCulateOut(param);
	}
}
