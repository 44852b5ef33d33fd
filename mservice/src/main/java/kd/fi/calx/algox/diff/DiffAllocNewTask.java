package kd.fi.calx.algox.diff;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.JSONUtils;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;

/**
 * Plain stand-in for the allocation task: it narrows each entry of "fixedParam" to its batch
 * ("partialDm": material ids when the org's DIFF_ALLOC_DIMS_ISMAT is on, else dimension keys) and
 * runs DiffAllocService on it.
 */
public class DiffAllocNewTask extends AbstractTask {

	@Override
	@SuppressWarnings("unchecked")
	public void execute(RequestContext requestContext, Map<String, Object> params) {
		DiffAllocParamter param;
		try {
			param = JSONUtils.cast((String) params.get("fixedParam"), DiffAllocParamter.class);
		} catch (IOException e) {
			throw new KDBizException(e.getMessage());
		}
		Set<Object> partialDm = (Set<Object>) params.get("partialDm");
		for (DiffAllocParamterEntry entry : param.getEntityEntry().values()) {
			if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DIFF_ALLOC_DIMS_ISMAT,
					entry.getCalOrgId().toString())) {
				entry.setMatIdSet(partialDm);
				entry.setAllocDimKeyCols(new HashSet<>());
			} else {
				entry.getAllocDimKeyCols().retainAll(partialDm);
			}
		}
		new DiffAllocService().alloc(param);
	}
}
