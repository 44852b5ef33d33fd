// Stand-in for the platform: the scheduler. It runs the job before it returns, and keeps its state in
// an sch_task row: RUNNING, then COMPLETED, or FAILED when the task threw.
package kd.bos.schedule.executor;

import java.util.Date;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class JobClient {

	public static String dispatch(JobInfo job) {
		DynamicObject task = new DynamicObject("sch_task");
		task.set("id", UUID.randomUUID().toString());
		task.set("name", job.getName());
		task.set("status", "RUNNING");
		task.set("runtime", new Date());
		SaveServiceHelper.save(new DynamicObject[] { task });
		try {
			AbstractTask executor = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor()
					.newInstance();
			executor.execute(RequestContext.get(), job.getParams());
			task.set("status", "COMPLETED");
		} catch (Exception e) {
			LogFactory.getLog(JobClient.class).error(job.getName(), e);
			task.set("status", "FAILED");
		}
		return task.getString("id");
	}
}
