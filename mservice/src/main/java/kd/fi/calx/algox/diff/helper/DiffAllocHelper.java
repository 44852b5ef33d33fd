/*
 * Merges comma-separated dimension lists, and deletes the G-type diff bills of one entry's
 * materials booked within its period.
 */
package kd.fi.calx.algox.diff.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;

public class DiffAllocHelper {

	/**
	 * 合并两组以逗号分隔的维度，先a后b，去重
	 */
	public static String mergDiffAllocDims(String a, String b) {
		// Keeps first-seen order and drops blanks: " lot, material" and "material,project" give
		// "lot,material,project", and two nulls give an empty string.
		Set<String> dims = new LinkedHashSet<>();
		for (String dimText : new String[] { a, b }) {
			if (dimText != null) {
				for (String dim : dimText.split(",")) {
					if (!dim.trim().isEmpty()) {
						dims.add(dim.trim());
					}
				}
			}
		}
		return String.join(",", dims);
	}

	/**
	 * 删除分录成本账簿当前期间内其物料的分摊结果（G类差异单）
	 */
	public static void deleteAllocResultByNewBal(DiffAllocParamter param, DiffAllocParamterEntry entry) {
		QFilter filter = new QFilter("costaccount", "=", entry.getCostAccountId());
		filter.and("createtype", "=", "G");
		filter.and("material", "in", entry.getMatIdSet());
		// Both bounds are inclusive, so bills dated on endDate by DiffAllocService are removed.
		filter.and("bookdate", ">=", entry.getStartDate());
		filter.and("bookdate", "<=", entry.getEndDate());
		DeleteServiceHelper.delete("cal_stdcostdiffbill", filter.toArray());
	}
}
