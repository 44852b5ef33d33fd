package kd.fi.calx.algox.diff;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;

/**
 * Plain stand-in for the partition service: it splits "partialDm" into batches of "batchSize". The
 * first batch runs in the calling thread, which stands for the task running this code (id 12321412);
 * each further batch is dispatched as a "taskClass" job.
 */
public class PartitionTaskService {

	public Set<String> execute(Map<String, Object> paramMap) {
		List<Object> dims = new ArrayList<>((Collection<?>) paramMap.get("partialDm"));
		int batchSize = (Integer) paramMap.get("batchSize");
		String taskClass = (String) paramMap.get("taskClass");
		String fixedParam = SerializationUtils.toJsonString(paramMap.get("fixedParam"));
		Set<String> taskIds = new HashSet<>(16);
		for (int from = 0; from < dims.size(); from += batchSize) {
			Map<String, Object> params = new HashMap<>(2);
			params.put("fixedParam", fixedParam);
			params.put("partialDm", new HashSet<>(dims.subList(from, Math.min(from + batchSize, dims.size()))));
			if (from == 0) {
				try {
					((AbstractTask) Class.forName(taskClass).getDeclaredConstructor().newInstance())
							.execute(RequestContext.get(), params);
				} catch (ReflectiveOperationException e) {
					throw new KDBizException(e.getMessage());
				}
				taskIds.add("12321412");
			} else {
				JobInfo job = new JobInfo();
				job.setName((String) paramMap.get("taskName"));
				job.setTaskDefineId((String) paramMap.get("taskdefineid"));
				job.setAppId((String) paramMap.get("appId"));
				job.setJobType(JobType.REALTIME);
				job.setParams(params);
				job.setTaskClassname(taskClass);
				taskIds.add(JobClient.dispatch(job));
			}
		}
		return taskIds;
	}
}
