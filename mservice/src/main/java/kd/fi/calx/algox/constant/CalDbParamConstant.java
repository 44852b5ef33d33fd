/*
 * Holds the code strings of costing parameters; only three of them have defaults in
 * CalDbParamServiceHelper, and the others read as null text when unset, so getBoolean gives false.
 */
package kd.fi.calx.algox.constant;

/**
 * 核算参数（cal_dbparam）的编码
 */
public class CalDbParamConstant {
	public static final String ISDO_DIFFALLOC_BY_OUTBILL = "isdo_diffalloc_by_outbill";
	public static final String DIFFALLOC_WAITTIME = "diffalloc_waittime";
	public static final String ISDO_NOMFMAT_DIFFALLOC = "isdo_nomfmat_diffalloc";
	public static final String IS_WRITERPT_BY_CALSYS = "is_writerpt_by_calsys";
	public static final String EQUATION_DIMS = "equation_dims";
	/**
	 * Defaults to "1000" when unset.
	 */
	public static final String DIFFALLOC_MAT_BATCHSIZE = "diffalloc_mat_batchsize";
	public static final String DIFF_ALLOC_DIMS_ISMAT = "diff_alloc_dims_ismat";
	public static final String STAY_CONNECTED = "stay_connected";
	public static final String DIFFALLOC_IS_DEBUG = "diffalloc_is_debug";
	public static final String IS_NEW_BALANCE = "is_new_balance";
	public static final String IS_NEW_GROUP_MODEL = "is_new_group_model";
}
