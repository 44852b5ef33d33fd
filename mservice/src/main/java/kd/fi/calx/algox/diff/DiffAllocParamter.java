/*
 * Carries the settings of one diff allocation run, plus a map of per-account entries keyed
 * "costAccountId@calRangeId". addEntry builds each entry from the cost account's name and calc org
 * and from its current period's id and date bounds. DiffAllocService reads the merged dims, the
 * alloc record id and each entry. DiffAllocNewTask reads the object back from the JSON text in
 * fixedParam and narrows each entry to its batch before allocating.
 */
package kd.fi.calx.algox.diff;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.helper.PeriodHelper;

/**
 * 差异分摊参数，分录按“成本账簿@核算范围”存放
 */
public class DiffAllocParamter {
	/**
	 * This class has no setter for it, so it stays A.
	 */
	private String matConditionType = "A";
	/**
	 * Merged after equationSetDims by mergDiffAllocDims before DiffAllocService builds dimension
	 * keys.
	 */
	private String allocDims = "material";
	private String equationSetDims;
	private String allocModel;
	private String carryRule;
	private Date startTime;
	private long alloctor;
	/**
	 * Stamped on every bill that DiffAllocService stores for this run.
	 */
	private long allocRecordId;
	private int precision;
	private boolean allocByCostSys;
	private boolean onlyAdjustDiff;
	private boolean writerpt;
	private boolean writeErrRpt;
	private boolean runJob;
	private boolean parallel;
	private boolean lastLevel;
	private boolean circle;
	private boolean rework;
	private String nestPreDiffDsCache;
	private String nestMatUseQtyDsCache;
	/**
	 * A second addEntry with the same key replaces the earlier entry.
	 */
	private Map<String, DiffAllocParamterEntry> entityEntry = new HashMap<>();

	/**
	 * 按成本账簿及其当前期间构造分录
	 * 
	 * @param key 成本账簿id@核算范围id
	 */
	public void addEntry(String key, Set<Object> matIds, Set<String> allocDimKeyCols,
			List<Map<String, Object>> allocDimsList) {
		// Only the text before the first @ is parsed; a key without @ is parsed whole, and
		// non-numeric text throws NumberFormatException.
		Long costAccountId = Long.valueOf(key.split("@")[0]);
		// If the account is not found, costAccount is null and its use below throws
		// NullPointerException; a missing current period likewise fails at period.getLong.
		DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "name,calorg",
				new QFilter("id", "=", costAccountId).toArray());
		DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
		DiffAllocParamterEntry entry = new DiffAllocParamterEntry();
		entry.setCostAccountId(costAccountId);
		entry.setCostAccountName(costAccount.getString("name"));
		entry.setCalOrgId(costAccount.getLong("calorg"));
		entry.setPeriodId(period.getLong("id"));
		entry.setStartDate(period.getDate("begindate"));
		entry.setEndDate(period.getDate("enddate"));
		// The sets and the list are stored by reference, not copied.
		entry.setMatIdSet(matIds);
		entry.setAllocDimKeyCols(allocDimKeyCols);
		entry.setAllocDimsList(allocDimsList);
		entityEntry.put(key, entry);
	}

	public Map<String, DiffAllocParamterEntry> getEntityEntry() {
		return entityEntry;
	}

	public String getMatConditionType() {
		return matConditionType;
	}

	public String getAllocDims() {
		return allocDims;
	}

	public void setAllocDims(String allocDims) {
		this.allocDims = allocDims;
	}

	public String getEquationSetDims() {
		return equationSetDims;
	}

	public void setEquationSetDims(String equationSetDims) {
		this.equationSetDims = equationSetDims;
	}

	public String getAllocModel() {
		return allocModel;
	}

	public void setAllocModel(String allocModel) {
		this.allocModel = allocModel;
	}

	public void setCarryRule(String carryRule) {
		this.carryRule = carryRule;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public void setAlloctor(long alloctor) {
		this.alloctor = alloctor;
	}

	public long getAllocRecordId() {
		return allocRecordId;
	}

	public void setAllocRecordId(long allocRecordId) {
		this.allocRecordId = allocRecordId;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public void setAllocByCostSys(boolean allocByCostSys) {
		this.allocByCostSys = allocByCostSys;
	}

	public void setOnlyAdjustDiff(boolean onlyAdjustDiff) {
		this.onlyAdjustDiff = onlyAdjustDiff;
	}

	public void setWriterpt(boolean writerpt) {
		this.writerpt = writerpt;
	}

	public void setWriteErrRpt(boolean writeErrRpt) {
		this.writeErrRpt = writeErrRpt;
	}

	public void setRunJob(boolean runJob) {
		this.runJob = runJob;
	}

	public boolean isParallel() {
		return parallel;
	}

	public void setParallel(boolean parallel) {
		this.parallel = parallel;
	}

	public void setLastLevel(boolean lastLevel) {
		this.lastLevel = lastLevel;
	}

	public boolean isCircle() {
		return circle;
	}

	public void setCircle(boolean circle) {
		this.circle = circle;
	}

	public void setRework(boolean rework) {
		this.rework = rework;
	}

	public void setNestPreDiffDsCache(String nestPreDiffDsCache) {
		this.nestPreDiffDsCache = nestPreDiffDsCache;
	}

	public void setNestMatUseQtyDsCache(String nestMatUseQtyDsCache) {
		this.nestMatUseQtyDsCache = nestMatUseQtyDsCache;
	}
}
