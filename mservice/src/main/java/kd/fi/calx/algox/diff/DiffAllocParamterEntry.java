/*
 * Holds what one cost account needs for an allocation: its id, name and calc org, the current
 * period's id and date bounds, and the material ids, dimension keys and dimension value rows to
 * allocate.
 */
package kd.fi.calx.algox.diff;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 差异分摊参数分录：一个成本账簿当前期间的分摊物料及分摊维度值
 */
public class DiffAllocParamterEntry {
	private Long costAccountId;
	private String costAccountName;
	/**
	 * Its text is the org id that DiffAllocNewTask checks DIFF_ALLOC_DIMS_ISMAT for, and
	 * DiffAllocService adds it to the key for a calorg dimension.
	 */
	private Long calOrgId;
	private long periodId;
	private Date startDate;
	/**
	 * Becomes the bookdate of each stored bill; deleteAllocResultByNewBal removes bills dated from
	 * startDate to endDate inclusive.
	 */
	private Date endDate;
	/**
	 * DiffAllocService compares these ids as strings, so Long 7 and "7" match.
	 */
	private Set<Object> matIdSet;
	/**
	 * Holds SHA-256 Base64 keys in the form DiffAllocService.getDimKey builds them.
	 */
	private Set<String> allocDimKeyCols;
	private List<Map<String, Object>> allocDimsList;

	public Long getCostAccountId() {
		return costAccountId;
	}

	public void setCostAccountId(Long costAccountId) {
		this.costAccountId = costAccountId;
	}

	public String getCostAccountName() {
		return costAccountName;
	}

	public void setCostAccountName(String costAccountName) {
		this.costAccountName = costAccountName;
	}

	public Long getCalOrgId() {
		return calOrgId;
	}

	public void setCalOrgId(Long calOrgId) {
		this.calOrgId = calOrgId;
	}

	public void setPeriodId(long periodId) {
		this.periodId = periodId;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Set<Object> getMatIdSet() {
		return matIdSet;
	}

	public void setMatIdSet(Set<Object> matIdSet) {
		this.matIdSet = matIdSet;
	}

	public Set<String> getAllocDimKeyCols() {
		return allocDimKeyCols;
	}

	public void setAllocDimKeyCols(Set<String> allocDimKeyCols) {
		this.allocDimKeyCols = allocDimKeyCols;
	}

	public List<Map<String, Object>> getAllocDimsList() {
		return allocDimsList;
	}

	public void setAllocDimsList(List<Map<String, Object>> allocDimsList) {
		this.allocDimsList = allocDimsList;
	}
}
