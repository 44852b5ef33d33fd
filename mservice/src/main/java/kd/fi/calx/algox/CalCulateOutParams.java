/*
 * Collects the report flags, run settings and per-range entries for one outbound costing run.
 * addEntry folds a range into an existing entry with the same cost account and range, while
 * addEntryNoHandle always appends. A null material set widens a merged entry to all materials.
 * CalculateOutService reads the entries in list order, together with the two report flags.
 */
package kd.fi.calx.algox;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * 出库核算参数，可转为JSON交给核算任务
 */
public class CalCulateOutParams {
	private boolean writeRpt;
	private boolean writeErrRpt;
	private boolean invockCostprice4Rework;
	private int concurrency;
	private int movedavgRunningMode;
	private int fifoRunningMode;
	private Boolean costatenddateenable;
	private Date costatenddate;
	private List<Entry> entries = new ArrayList<>();

	/**
	 * 核算范围分录：成本账簿、核算范围及物料，物料为null时核算全部物料
	 */
	public static class Entry {
		Long costAccountId;
		Long calRangeId;
		Set<Object> materialIds;
	}

	public boolean isWriteRpt() {
		return writeRpt;
	}

	public void setWriteRpt(boolean writeRpt) {
		this.writeRpt = writeRpt;
	}

	public boolean isWriteErrRpt() {
		return writeErrRpt;
	}

	public void setWriteErrRpt(boolean writeErrRpt) {
		this.writeErrRpt = writeErrRpt;
	}

	public void setInvockCostprice4Rework(boolean invockCostprice4Rework) {
		this.invockCostprice4Rework = invockCostprice4Rework;
	}

	public void setConcurrency(int concurrency) {
		this.concurrency = concurrency;
	}

	public void setMovedavgRunningMode(int movedavgRunningMode) {
		this.movedavgRunningMode = movedavgRunningMode;
	}

	public void setFifoRunningMode(int fifoRunningMode) {
		this.fifoRunningMode = fifoRunningMode;
	}

	public void setCostatenddateenable(Boolean costatenddateenable) {
		this.costatenddateenable = costatenddateenable;
	}

	public void setCostatenddate(Date costatenddate) {
		this.costatenddate = costatenddate;
	}

	public List<Entry> getEntries() {
		return entries;
	}

	/**
	 * 同一成本账簿和核算范围的物料合并到一个分录
	 */
	public void addEntry(Long costAccountId, Long calRangeId, Set<Object> materialIds) {
		for (Entry entry : entries) {
			// Only the first entry with an equal cost account and range is merged; calRangeId goes
			// through Objects.equals, so two null ranges match, while a null costAccountId on a
			// stored entry throws NullPointerException.
			if (entry.costAccountId.equals(costAccountId) && Objects.equals(entry.calRangeId, calRangeId)) {
				// Either side null yields null: {1, 2} merged with null stays null, while {1, 2}
				// merged with {3} becomes {1, 2, 3}.
				if (entry.materialIds == null || materialIds == null) {
					entry.materialIds = null;
				} else {
					entry.materialIds.addAll(materialIds);
				}
				return;
			}
		}
		addEntryNoHandle(costAccountId, calRangeId, materialIds);
	}

	public void addEntryNoHandle(Long costAccountId, Long calRangeId, Set<Object> materialIds) {
		Entry entry = new Entry();
		entry.costAccountId = costAccountId;
		entry.calRangeId = calRangeId;
		// Copies the caller's set into a HashSet, so addAll in a later merge neither changes the
		// caller's set nor fails on an immutable one such as Set.of.
		entry.materialIds = materialIds == null ? null : new HashSet<>(materialIds);
		entries.add(entry);
	}
}
