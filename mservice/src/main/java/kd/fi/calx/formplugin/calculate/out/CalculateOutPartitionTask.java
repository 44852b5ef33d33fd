/*
 * Runs an outbound cost calculation as a scheduled job and records it in a cal_task main row. The
 * row is saved at B before the work starts. It is saved again in finally with A or D, so every
 * run, failed or not, ends with a final status.
 */
package kd.fi.calx.formplugin.calculate.out;

import java.io.IOException;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.calx.algox.CalCulateOutParams;
import kd.fi.calx.algox.CalculateOutService;

/**
 * Plain stand-in for the outbound calculation job: it keeps the cal_task main row (B running, A
 * finished, D failed) and runs the whole "params" calculation itself, without partitions.
 */
public class CalculateOutPartitionTask extends AbstractTask {

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) {
		DynamicObject mainTask = BusinessDataServiceHelper.newDynamicObject("cal_task");
		mainTask.set("calnumber", params.get("calnumber"));
		mainTask.set("ismaintask", true);
		mainTask.set("status", "B");
		SaveServiceHelper.save(new DynamicObject[] { mainTask });
		// Starts at D so that any exception leaves the row saved at D by the finally block.
		String status = "D";
		try {
			CalculateOutService calService = new CalculateOutService();
			// The params entry holds the calculation parameters as a JSON string; a malformed
			// string raises IOException, rethrown as KDBizException.
			calService.calCulateOut(JSONUtils.cast((String) params.get("params"), CalCulateOutParams.class));
			// A check status of B counts as failure (D) even though nothing was thrown; any other
			// check status gives A.
			status = "B".equals(calService.getCheckStatus()) ? "D" : "A";
		} catch (IOException e) {
			throw new KDBizException(e.getMessage());
		} finally {
			// Runs after the rethrow too, so the row never stays at B.
			mainTask.set("status", status);
			SaveServiceHelper.save(new DynamicObject[] { mainTask });
		}
	}
}
