package kd.fi.calx.algox.diff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.util.CommonUtils;

/**
 * Plain stand-in for the allocation engine. It allocates no amounts: for each entry it stores one
 * cal_stdcostdiffbill of create type G, dated on the period's end, for each dimension value whose
 * material is in the entry's material set or whose dimension key is in its key set.
 */
public class DiffAllocService {
	/** 参与分摊维度键的维度，与DiffAllocServiceImpl相同 */
	private static final Set<String> DIMS = Set.of("configuredcode", "assist", "tracknumber", "project", "lot",
			"material");

	public void alloc(DiffAllocParamter param) {
		List<String> dims = Arrays.asList(
				DiffAllocHelper.mergDiffAllocDims(param.getEquationSetDims(), param.getAllocDims()).split(","));
		Collections.sort(dims);
		List<DynamicObject> bills = new ArrayList<>();
		for (DiffAllocParamterEntry entry : param.getEntityEntry().values()) {
			Set<String> matIds = new HashSet<>();
			for (Object matId : entry.getMatIdSet()) {
				matIds.add(String.valueOf(matId));
			}
			for (Map<String, Object> dimVals : entry.getAllocDimsList()) {
				if (matIds.contains(String.valueOf(dimVals.get("material")))
						|| entry.getAllocDimKeyCols().contains(getDimKey(dims, entry, dimVals))) {
					DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
					bill.set("costaccount", entry.getCostAccountId());
					bill.set("material", dimVals.get("material"));
					bill.set("bookdate", entry.getEndDate());
					bill.set("createtype", "G");
					bill.set("allocrecord", param.getAllocRecordId());
					bills.add(bill);
				}
			}
		}
		SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
	}

	/**
	 * 分摊维度键：按排序后的维度拼接维度值后取SHA-256
	 */
	private String getDimKey(List<String> dims, DiffAllocParamterEntry entry, Map<String, Object> dimVals) {
		StringBuilder key = new StringBuilder();
		for (String dim : dims) {
			if ("calorg".equals(dim)) {
				key.append(entry.getCalOrgId());
			} else if ("costaccount".equals(dim)) {
				key.append(entry.getCostAccountId());
			} else if (DIMS.contains(dim)) {
				key.append(dimVals.get(dim));
			}
		}
		return CommonUtils.getSHA256Base64Str(key.toString());
	}
}
