/*
 * Carries one outbound calculation report as raw rows: a head array, its entry rows and its
 * matrix-detail rows, with named access to two head slots.
 */
package kd.fi.calx.algox.report;

import java.util.List;

/**
 * 出库核算报告消息：表头（t_cal_caloutrpt的列）、分录及方程组明细
 */
public class CalOutRptHolder {
	/**
	 * Head slots are fixed positions, log text at 14 and the matrix flag at 16, so the head array
	 * needs at least 17 slots.
	 */
	private static final int LOG_INDEX = 14;
	private static final int MATRIX_INDEX = 16;
	private final Object[] rptHead;
	private final List<Object[]> entrys;
	private final List<Object[]> matrixDtls;

	public CalOutRptHolder(Object[] rptHead, List<Object[]> entrys, List<Object[]> matrixDtls) {
		this.rptHead = rptHead;
		this.entrys = entrys;
		this.matrixDtls = matrixDtls;
	}

	public Object[] getRptHead() {
		return rptHead;
	}

	public List<Object[]> getEntrys() {
		return entrys;
	}

	public List<Object[]> getMatrixDtls() {
		return matrixDtls;
	}

	public String getLog() {
		return (String) rptHead[LOG_INDEX];
	}

	public Boolean getMatrix() {
		return (Boolean) rptHead[MATRIX_INDEX];
	}

	/**
	 * Writes into the head array held by reference, so getRptHead and getLog afterwards both see
	 * the new log.
	 */
	public void setNewLog(String newLog) {
		rptHead[LOG_INDEX] = newLog;
	}
}
