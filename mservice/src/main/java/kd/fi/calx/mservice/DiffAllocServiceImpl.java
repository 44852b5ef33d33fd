/*
 * Runs cost-difference allocation for one or more business ranges and reports whether balance
 * updates are still running for a cost account. For each range, buildDiffAllocParam builds a
 * DiffAllocParamter from system parameters, the cost account's org and the currency precision, and
 * setCalcMatId turns each set of dimension values into a hashed key. doAlloc then either runs
 * DiffAllocService in the calling thread or splits the work into scheduled partition tasks under a
 * per-cost-account distributed lock. Circular materials are handled afterwards by doCircleAlloc,
 * which writes an allocation record, submits tasks, polls the task table until they finish, and
 * then clears the cached data sets. The only state shared across calls is the two static constant
 * sets.
 */
package kd.fi.calx.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;
import kd.fi.calx.algox.diff.DiffAllocService;
import kd.fi.calx.algox.diff.PartitionTaskService;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.helper.CalBalanceModelHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.CalLogHelper;
import kd.fi.calx.algox.helper.ParamsHelper;
import kd.fi.calx.algox.helper.PeriodHelper;
import kd.fi.calx.algox.util.CommonUtils;
import kd.fi.calx.mservice.api.IDiffAlloc;

public class DiffAllocServiceImpl implements IDiffAlloc {

	/**
	 * Prefix of the distributed lock name. diffAllocByTask appends the cost account id, so a
	 * second task run on the same cost account is refused while runs on other accounts can still
	 * proceed.
	 */
	private static final String DLOCK_KEY = "calx_diffalloc#";

	private static final Log logger = LogFactory.getLog(DiffAllocServiceImpl.class);
	/**
	 * Fields whose values go into a dimension key. calorg and costaccount are in this set, but the
	 * key builders match them first and append the passed-in ids, so only the other six fields are
	 * read from the data.
	 */
	private static final Set<String> CAlSYS_DIFFALLOC_DIMS = new HashSet<String>(16) {
		private static final long serialVersionUID = 1L;
		{
			add("configuredcode");
			add("assist");
			add("tracknumber");
			add("project");
			add("lot");
			add("costaccount");
			add("material");
			add("calorg");
		}
	};

	/**
	 * Scheduler statuses that doCircleAlloc treats as finished when it polls sch_task. A task in
	 * any other status counts as still running.
	 */
	static final Set<String> completedTaskStatus = new HashSet<String>(16) {
		private static final long serialVersionUID = 1L;
		{
			add("COMPLETED");
			add("FAILED");
			add("TIMEOUT");
			add("ABORTED");
			add("SKIP");
		}
	};

	/**
	 * 执行存货差异分摊。允许入参有多个核算范围，对于每个核算范围，各自独立执行差异分摊，计算过程彼此隔离。
	 * 
	 * @param commonParam
	 * @param bizRangeParam 核算范围参数。包含核算范围、成本账簿、分摊维度值等参数
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void diffAlloc(Map<String, Object> commonParam, List<Map<String, Object>> bizRangeParam) {
		//判断业务外系统单据参与差异的分摊是否由差异分摊单完成
		if ("false".equals(CalDbParamServiceHelper.getString(CalDbParamConstant.ISDO_DIFFALLOC_BY_OUTBILL, null)) ) {
			// Only the exact string false stops the run. A missing or different value lets
			// allocation go on.
			return;
		}
		// Waits for the configured number of milliseconds before any data is read. If the thread
		// is interrupted, the error is logged and the run continues without finishing the wait.
		try {
			Long wartTime = CalDbParamServiceHelper.getLong(CalDbParamConstant.DIFFALLOC_WAITTIME);
			Thread.sleep(wartTime);
		} catch (InterruptedException e) {
			logger.error("DiffAllocServiceImpl.sleep_fail:" + commonParam);
		}
		CalLogHelper.alwaysPrintLog(this.getClass().getName() + "_diffAlloc_commonParam", commonParam.toString());
		CalLogHelper.alwaysPrintLog(this.getClass().getName() + "_diffAlloc_bizRangeParam", bizRangeParam.toString());
		//包含物料
		commonParam.put("matconditiontype", "A");//库存物料包含数据  A 不包含 B
		// Each range is allocated on its own, first the non-circular pass and then the circular
		// pass. With matconditiontype set to A above, buildDiffAllocParam uses include mode, so
		// only the listed dimension values are allocated.
		for (Map<String, Object> bizRange : bizRangeParam) {
			List<Map<String, Object>> allocDimValsList = (List<Map<String, Object>>) bizRange.get("materials");//分摊维度值
			DiffAllocParamter param = buildDiffAllocParam(commonParam, bizRange, false, allocDimValsList);
			//如何物料条件为包含非库存物料，只有参数控制 非库存物料参与差异分摊为true时，才允许单据参与差异计算
			if(!CalDbParamServiceHelper.getBoolean( CalDbParamConstant.ISDO_NOMFMAT_DIFFALLOC) && "B".equals(param.getMatConditionType())) {
				return;
			}
			// Runs with isSynchronous true. In parallel mode the returned task ids are dropped
			// here, so this pass does not wait for its tasks.
			doAlloc(param, true);//执行分摊  非环形
			// Reads circlemats from the same range and may block while it polls for the circular
			// tasks to finish.
			doCircleAlloc(commonParam, bizRange);//处理环形分摊
		}
	}
	
	/**
	 * 执行存货差异分摊。允许入参有多个核算范围，对于每个核算范围，各自独立执行差异分摊，计算过程彼此隔离。
	 * 非库存物料参与差异分摊时调用
	 * 
	 * @param commonParam
	 * @param bizRangeParam 核算范围参数。包含核算范围、成本账簿、分摊维度值等参数
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void diffAllocForCal(Map<String, Object> commonParam, List<Map<String, Object>> bizRangeParam) {
		CalLogHelper.alwaysPrintLog(this.getClass().getName() + "_diffAllocForCal_commonParam", commonParam.toString());
		CalLogHelper.alwaysPrintLog(this.getClass().getName() + "_diffAllocForCal_bizRangeParam", bizRangeParam.toString());
		//判断业务外系统单据参与差异的分摊是否由差异分摊单完成
		if("false".equals(CalDbParamServiceHelper.getString(CalDbParamConstant.ISDO_DIFFALLOC_BY_OUTBILL,null)) ) {
			return;
		}
		//如何参数控制 非库存物料参与差异分摊为true时，才允许单据参与差异计算
		if(!CalDbParamServiceHelper.getBoolean( CalDbParamConstant.ISDO_NOMFMAT_DIFFALLOC) ) {
			// Both the outbill switch and the non-stock-material switch must allow allocation.
			// Otherwise this method allocates nothing.
			return;
		}
		//1、排除物料
		commonParam.put("matconditiontype", "B");//非库存物料是否进行差异分摊  A 不包含 B
		// With matconditiontype B, buildDiffAllocParam sets isReverse, so setCalcMatId builds each
		// entry from standard-cost balance rows whose keys are not in the given list. No circular
		// pass runs on this path.
		for (Map<String, Object> bizRange : bizRangeParam) {
			List<Map<String, Object>> allocDimValsList = (List<Map<String, Object>>) bizRange.get("materials");//分摊维度值
			DiffAllocParamter param = buildDiffAllocParam(commonParam, bizRange, false, allocDimValsList);
			doAlloc(param, true);//执行分摊  非环形
		}
	}
	
	/**
	 * Deletes allocation results for one cost account, limited to its current period and the given
	 * materials. params must hold costaccount as a Long and materials as a Set. The period id,
	 * begin date and end date come from PeriodHelper.getCurrentPeriod, and a single entry with no
	 * org or dimension keys is passed to DiffAllocHelper.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void deleteDiffBill(Map<String, Object> params) {
		DiffAllocParamter param = new DiffAllocParamter();
		param.setAllocByCostSys(Boolean.TRUE);

		Long costaccount = (Long) params.get("costaccount");
		DynamicObject period = PeriodHelper.getCurrentPeriod(costaccount);
		DiffAllocParamterEntry paramEntry = new DiffAllocParamterEntry();
		paramEntry.setPeriodId(period.getLong("id"));
		paramEntry.setEndDate(period.getDate("enddate"));
		paramEntry.setStartDate(period.getDate("begindate"));
		paramEntry.setCostAccountId(costaccount);
		paramEntry.setMatIdSet((Set)params.get("materials"));
		DiffAllocHelper.deleteAllocResultByNewBal(param, paramEntry);
	}

	/**
	 * Counts cal_stdcostdiffbill rows in the cost account's current period whose createtype is one
	 * of getCreateTypes and whose id also appears as fbillid in t_bal_async_info or t_cal_bal_tp.
	 * For example, three bills in range, two of which are listed once in t_cal_bal_tp, give 2.
	 */
	@Override
	public Integer getBalIsUpdating(Map<String, Object> params) {
		logger.info("kd.fi.calx.mservice.DiffAllocServiceImpl.getBalIsUpdating start params==>{}", params);
		long start = System.currentTimeMillis();
		int returnStatus = 0;        //返回正在计算的单据数量，0表示没有
		Long costAccountId = (Long) params.get("costaccount");

		//查询当前核算期间
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("cal_sysctrlentity",
				"entry.currentperiod period,"
					+ "entry.currentperiod.begindate begindate,"
					+ "entry.currentperiod.enddate enddate", new QFilter[] { new QFilter("entry.costaccount.id", "=", costAccountId)});
		// Without a current-period row for the account there is no date range, so 0 is returned
		// before any bill is queried.
		if (dynamicObject == null) {
			return returnStatus;
		}
		//待判断单据过滤条件,[成本账簿=入参成本账簿、日期在核算日期内、单据类型在指定类型内]
		QFilter filter = new QFilter("costaccount","=",costAccountId);
		filter.and("bookdate",">=",dynamicObject.getDate("begindate"));
		filter.and("bookdate","<=",dynamicObject.getDate("enddate"));
		filter.and("createtype","in",getCreateTypes());
		//查询成本账簿下，日期在核算日期内的指定类型单据
		DataSet dataSet = QueryServiceHelper.queryDataSet("DiffAllocServiceImpl.getBalIsUpdating",
			"cal_stdcostdiffbill", "id", new QFilter[] { filter }, null);
		//查询临时余额表中正在计算的单据
		SqlBuilder balSql = new SqlBuilder();
		balSql.append("select fbillid from t_bal_async_info");
		DataSet asyncDs = DB.queryDataSet(this.getClass().getName(),new DBRoute("cal"),balSql);
		SqlBuilder balTpSql = new SqlBuilder();
		balTpSql.append("select fbillid from t_cal_bal_tp");
		DataSet balTpDs = DB.queryDataSet(this.getClass().getName(),new DBRoute("cal"),balTpSql);
		// Bill ids from both tables are combined, so a bill listed in either table counts as being
		// updated.
		DataSet balDataset = asyncDs.union(balTpDs);
		DataSet result = null;
		// The finally block closes every data set, including on the early return when both balance
		// tables are empty.
		try {
			if(balDataset.isEmpty()) {
				return returnStatus;
			}
			// The inner join keeps only bills whose id matches an fbillid. The field lists of both
			// sides are passed so that the selected columns cover both inputs.
			result = dataSet.join(balDataset).on("id", "fbillid").select(dataSet.getRowMeta().getFieldNames(), balDataset.getRowMeta().getFieldNames()).finish();
			//筛选结果数>0，则说明有单据正在计算
			returnStatus = result.count("id",false);
		} finally {
			dataSet.close();
			asyncDs.close();
			balTpDs.close();
			balDataset.close();
			if (result != null) {
				result.close();
			}
		}
		logger.info("kd.fi.calx.mservice.DiffAllocServiceImpl.getBalIsUpdating,time consuming==>{} 毫秒,return result==>{}",System.currentTimeMillis() - start, returnStatus);
		return returnStatus;
	}

	/**
	 * Parallel parameters go to diffAllocByTask, and the scheduled task ids are returned.
	 * Otherwise DiffAllocService.alloc runs in the calling thread and an empty set is returned, so
	 * callers get no ids to wait for.
	 */
	private Set<String> doAlloc(DiffAllocParamter param, Boolean isSynchronous) {
		DiffAllocService service = new DiffAllocService();
		if (param.isParallel()) {
			return diffAllocByTask(param, isSynchronous);
		} else {
			service.alloc(param);
			return new HashSet<String>(1);
		}

	}

	/**
	 * Builds the parameter for one range. The defaults are allocmodel A, carryrule A, runjob true,
	 * isParallel false, isLastLevel false and onlyAdjustDiff false. It returns null only when
	 * isCircleMats is true and either the list is empty or no entry was added. Callers that pass
	 * false always get a parameter object back.
	 */
	private DiffAllocParamter buildDiffAllocParam(Map<String, Object> commonParam, Map<String, Object> bizRange,
			Boolean isCircleMats, List<Map<String, Object>> allocDimValsList) {
		DiffAllocParamter param = new DiffAllocParamter();
		param.setStartTime(new Date());
		param.setAlloctor(RequestContext.get().getCurrUserId());
		Object onlyAdjustDiff = commonParam.get("onlyAdjustDiff");
		if(onlyAdjustDiff != null) {
			param.setOnlyAdjustDiff((Boolean)onlyAdjustDiff);
		}else {
			param.setOnlyAdjustDiff(false);
		}

		commonParam = commonParam == null ? new HashMap<String, Object>(16) : commonParam;
		String allocmodel = (String) commonParam.get("allocmodel");
		param.setAllocModel(allocmodel == null ? "A" : allocmodel);

		String carryrule = (String) commonParam.get("carryrule");
		param.setCarryRule(carryrule == null ? "A" : carryrule);

		// The report is written only when the system parameter is exactly the string true, while
		// the error report is always switched on.
		String iswriterpt = CalDbParamServiceHelper.getString(CalDbParamConstant.IS_WRITERPT_BY_CALSYS, null);
		param.setWriterpt("true".equals(iswriterpt));
		param.setWriteErrRpt(true);

		Boolean runjob = (Boolean) commonParam.get("runjob");
		param.setRunJob(runjob == null ? true : runjob);

		Boolean isParallel = (Boolean) commonParam.get("isParallel");
		param.setParallel(isParallel == null ? false : isParallel);

		Boolean isLastLevel = (Boolean) commonParam.get("isLastLevel");
		param.setLastLevel(isLastLevel == null ? false : isLastLevel);

		param.setAllocByCostSys(true);

		Long costAccountId = (Long) bizRange.get("costaccount");
		Long calRangeId = (Long) bizRange.get("calrange");
		// A missing calrange becomes 0, so the entry key built in setCalcMatId reads, for example,
		// 100@0.
		calRangeId = calRangeId == null ? Long.valueOf(0L) : calRangeId;

		//限定分摊物料。环形物料，本次重算不需要计算
		if (isCircleMats &&(allocDimValsList == null || allocDimValsList.isEmpty())) {
			// A circular call without dimension values yields no parameter, and doCircleAlloc
			// skips null results.
			return null;
		}

		//临时余额表Id
		String nestPreDiffDsCacheId = (String) bizRange.get("nestPreDiffDsCache");
		// Missing cache ids become empty strings, which closeDataSetCache later skips.
		param.setNestPreDiffDsCache(nestPreDiffDsCacheId == null ? "" : nestPreDiffDsCacheId);
		//物料耗用量表Id
		String nestMatUseQtyDsCacheId = (String) bizRange.get("nestMatUseQtyDsCache");
		param.setNestMatUseQtyDsCache(nestMatUseQtyDsCacheId == null ? "" : nestMatUseQtyDsCacheId);

		// The cost account's calorg drives the dimension and equation settings below, and its
		// calpolicy.id drives the precision.
		DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount",
				"id,calorg,calpolicy.id", new QFilter[] { new QFilter("id", "=", costAccountId) });
		Long calOrgId = costAccount.getLong("calorg");
		Object diffAllocDims = ParamsHelper.getAppParam(calOrgId,"diffalloccols");
		// When the org has no diffalloccols app parameter, or it is empty, allocDims is not set
		// here.
		if(diffAllocDims != null && !diffAllocDims.toString().isEmpty()) {	//设置分摊维度  
			param.setAllocDims(diffAllocDims.toString());
		}

		param.setEquationSetDims(CalDbParamServiceHelper.getString(CalDbParamConstant.EQUATION_DIMS, calOrgId.toString()));

		if (allocDimValsList != null && !allocDimValsList.isEmpty() && isCircleMats) {
			param.setCircle(Boolean.TRUE);
		}
		Long calpolicyId = costAccount.getLong("calpolicy.id");
		DynamicObject currencyDyc = QueryServiceHelper.queryOne("cal_bd_calpolicy","currency.amtprecision",new QFilter("id", "=", calpolicyId).toArray());
		// The amount precision comes from the currency of the cost account's calculation policy.
		param.setPrecision(currencyDyc.getInt("currency.amtprecision"));
		
		String matConditionType = (String)commonParam.get("matconditiontype");
		Boolean isReverse = Boolean.TRUE;
		// A missing value or A means include mode (isReverse false). Any other value, such as B,
		// means exclude mode.
		if("A".equals(matConditionType)|| matConditionType == null) {
			isReverse = Boolean.FALSE;
		}
		setCalcMatId(allocDimValsList, costAccountId, calRangeId, calOrgId, param, isReverse);

		// For circular calls, a parameter that received no entry is discarded as null.
		return isCircleMats && param.getEntityEntry().isEmpty() ? null : param;
	}

	/**
	 * 从余额拿物料维度
	 * @param allocDimsList
	 * @param costAccountId
	 * @param calRangeId
	 * @param calOrgId
	 * @param param
	 * @param isReverse
	 */
	private void setCalcMatId(List<Map<String, Object>> allocDimsList, Long costAccountId, Long calRangeId,
			Long calOrgId, DiffAllocParamter param, Boolean isReverse) {
		// An entry is added only when dimension values were given or exclude mode is on. Otherwise
		// the parameter gets no entry at all.
		if ((allocDimsList != null && !allocDimsList.isEmpty()) || isReverse) {
			//获取配置的分摊维度
			Set<String> allocDimKeyCols = getAllocDimKeyCols(allocDimsList, param, costAccountId, calOrgId);
			Set<String> allocDimKeyColsParam = new HashSet<>();
			List<Map<String, Object>> allocDimsListParam = new ArrayList<>();
			Set<Object> matIds = new HashSet<Object>(16);
			if (allocDimsList != null) {
				for (Map<String, Object> allocDims : allocDimsList) {
					matIds.add(allocDims.get("material"));
				}
			}
			Set<Object> matIdsParam = new HashSet<>();
			if(isReverse) {	//如果是排除，则使用全量的分摊维度构建分摊
				DynamicObject period=PeriodHelper.getCurrentPeriod(costAccountId);
				// The period is encoded as year*100+number, so period 5 of year N becomes N*100+5.
				// This ordering is what the period and endperiod range check below relies on.
				int periodNum = period.getInt("periodyear")*100 + period.getInt("periodnumber");
				// Selects balance rows valid in the current period (period <= current <=
				// endperiod) for this cost account and a fixed costsubelement id.
				QFilter filter = new QFilter("period","<=",periodNum);
				filter.and(new QFilter("endperiod",">=",periodNum));
				filter.and("costaccount.id","=",costAccountId);
				filter.and("costsubelement.id","=",773175233367685120L);	
				// Reads cal_standcost_bal under the new balance model and cal_purpricediff
				// otherwise.
				boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
				String entityName = "cal_purpricediff";
				if(isNewBalance) {
					entityName = "cal_standcost_bal";
				}
				DataSet stdCostBalanceData = QueryServiceHelper.queryDataSet("kd.fi.calx.mservice.DiffAllocServiceImpl",
						entityName, DiffAllocHelper.mergDiffAllocDims(param.getAllocDims(), param.getEquationSetDims()),filter.toArray(),null);
				for(Row row : stdCostBalanceData) {
					StringBuilder costDomainStr = new StringBuilder();
					Map<String, Object> dimVals = new HashMap<>(); //分摊维度值
					String allDims = DiffAllocHelper.mergDiffAllocDims(param.getEquationSetDims(), param.getAllocDims());
					// The fields are sorted before their values are concatenated, so the key does
					// not depend on the configured order. For example, material,lot sorts to
					// lot,material, so the lot value is appended first, the same as in
					// getAllocDimKeyCols.
					String[] dims = allDims.split(",");
					List<String> dimsKeys = Arrays.asList(dims);
					Collections.sort(dimsKeys);
					for (String field : dimsKeys) {
						if("calorg".equals(field)) {
							costDomainStr.append(calOrgId);
						}else if("costaccount".equals(field)) {
							costDomainStr.append(costAccountId);
						}else if (CAlSYS_DIFFALLOC_DIMS.contains(field) ) {
							dimVals.put(field, row.get(field));
							costDomainStr.append(row.get(field));
						}
					}
					// The concatenated values are hashed with SHA-256 and Base64-encoded, which
					// gives fixed-length keys that can be compared with those built by
					// getAllocDimKeyCols.
					String keyCol = CommonUtils.getSHA256Base64Str(costDomainStr.toString());
					// Only rows whose key is not in the caller's list are kept, which gives the
					// complement. A repeated key is stored once in the key set, but every matching
					// row adds its dimension map to the list again.
					if(!allocDimKeyCols.contains(keyCol)) {//本次没有被分配到的物料
						allocDimKeyColsParam.add(keyCol);
						allocDimsListParam.add(dimVals);
						matIdsParam.add(row.get("material"));
					}
				}
				stdCostBalanceData.close();
			}else {
				// Include mode uses the caller's keys, list and material ids directly.
				allocDimKeyColsParam = allocDimKeyCols;
				allocDimsListParam = allocDimsList;
				matIdsParam = matIds;
			}
			// Entries are keyed as costAccountId@calRangeId.
			param.addEntry(costAccountId + "@" + calRangeId, matIdsParam, allocDimKeyColsParam, allocDimsListParam);
		}
	}
	
	/**
	 * Builds one hashed key per dimension-value map, the same way the exclude loop in setCalcMatId
	 * does, with calorg and costaccount replaced by the given ids. A null list yields an empty
	 * set. A missing field value is appended as the text null by StringBuilder.append(Object).
	 */
	private Set<String> getAllocDimKeyCols(List<Map<String, Object>> allocDimsList, DiffAllocParamter param, Long costAccountId, Long calOrgId) {
		Set<String> allocDimKeyCols = new HashSet<String>(16);
		if (allocDimsList == null) {
			return allocDimKeyCols;
		}
		for (Map<String, Object> allocDims : allocDimsList) {
			StringBuilder costDomainStr = new StringBuilder();
			String allDims = DiffAllocHelper.mergDiffAllocDims(param.getEquationSetDims(), param.getAllocDims());
			String[] dims = allDims.split(",");
			List<String> dimsKeys = Arrays.asList(dims);
			Collections.sort(dimsKeys);
			logger.info("DiffAllocServiceImpl.getAllocDimKeyCols——dimsKeys:" + dimsKeys + " \n");
			for (String field : dimsKeys) {
				if("calorg".equals(field)) {
					costDomainStr.append(calOrgId);
				}else if("costaccount".equals(field)) {
					costDomainStr.append(costAccountId);
				}else if (CAlSYS_DIFFALLOC_DIMS.contains(field)) {
					costDomainStr.append(allocDims.get(field));
				}
			}
			logger.info("DiffAllocServiceImpl.getAllocDimKeyCols:" + costDomainStr + " \n");
			allocDimKeyCols.add(CommonUtils.getSHA256Base64Str(costDomainStr.toString()));
		}
		return allocDimKeyCols;
	}

	/**
	 * Saves a calx_diffallocrc record with status A, the current user, the start time and the
	 * parameter serialized to JSON, then stores the saved id on the parameter. The JSON is taken
	 * before the id is set, so it does not contain the record id.
	 */
	private void genAllocRecord(DiffAllocParamter param) {
		DynamicObject allocRecord = BusinessDataServiceHelper.newDynamicObject("calx_diffallocrc");
		allocRecord.set("user", RequestContext.get().getCurrUserId());
		allocRecord.set("starttime", new Date());
		allocRecord.set("status", "A");
		allocRecord.set("allocmodel", param.getAllocModel());
		allocRecord.set("param_tag", SerializationUtils.toJsonString(param));
		Object[] result = SaveServiceHelper.save(new DynamicObject[] { allocRecord });
		param.setAllocRecordId(((DynamicObject) result[0]).getLong("id"));
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Set<String> diffAllocByTask(DiffAllocParamter param, Boolean isSynchronous) {
		PartitionTaskService taskService = new PartitionTaskService();
		List<DLock> lockList = new ArrayList<DLock>(param.getEntityEntry().size());
		Set<String> taskIds = new HashSet<>(16);
		int batchSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.DIFFALLOC_MAT_BATCHSIZE);
		try {
			Map<String, DiffAllocParamterEntry> entrys = param.getEntityEntry();
			Set<Long> costAccountIDs = new HashSet<>(entrys.size());
			for (Map.Entry<String, DiffAllocParamterEntry> entry : entrys.entrySet()) {
				costAccountIDs.add(entry.getValue().getCostAccountId());
			}
			for (Map.Entry<String, DiffAllocParamterEntry> entry : param.getEntityEntry().entrySet()) {
				DLock lock = DLock.create(DLOCK_KEY + entry.getValue().getCostAccountId());
				lockList.add(lock);
				if (!lock.tryLock()) {
					String msg = String.format(
							ResManager.loadKDString("成本账簿“%1$s”下存在正在运行中的差异分摊任务，请稍后再试。"
									, "DiffAllocService_5", "fi-calx-algox", new Object[0])
							, entry.getValue().getCostAccountName());
					throw new KDBizException(msg);
				}
				Map<String, Object> paramMap = new HashMap<String, Object>(16);
				paramMap.put("fixedParam", param);
				// The partition value is material ids when DIFF_ALLOC_DIMS_ISMAT is true for the
				// entry's org. Otherwise it is the hashed dimension keys.
				if(CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DIFF_ALLOC_DIMS_ISMAT,entry.getValue().getCalOrgId().toString())) {
					paramMap.put("partialDm", entry.getValue().getMatIdSet());//不含环形物料时，使用物料
				}else {
					paramMap.put("partialDm", entry.getValue().getAllocDimKeyCols());//不含环形物料时，使用配置的分摊维度
				}
				// The map keeps a reference to the old set, and the entry gets a new empty set.
				// From here on, the parameter passed as fixedParam no longer carries this entry's
				// material ids.
				entry.getValue().setMatIdSet(new HashSet<>(16));
				paramMap.put("batchSize", batchSize);
				paramMap.put("isSynchronous", isSynchronous);
				String taskName = ResManager.loadKDString("差异分摊计算", "ReCalcBalanceServiceImpl_1", "fi-calx-algox", new Object[0]);
				paramMap.put("taskName", taskName);
				paramMap.put("taskdefineid", "2TEFWWEURC0=");
				paramMap.put("appId", "calx");
				paramMap.put("taskClass", "kd.fi.calx.algox.diff.DiffAllocNewTask");
				taskIds.addAll(taskService.execute(paramMap));
			}
		} finally {
			for (DLock lock : lockList) {
				if (lock != null) {
					lock.close();
				}
			}
		}
		return taskIds;
	}


	/**
	 * Splits the circlemats groups by size. All single-member groups share one parameter that runs
	 * synchronously as rework. Each multi-member group gets its own circular parameter, which runs
	 * as tasks. The method then polls until every task but one has finished, and throws if a
	 * failure falls within the last hour.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void doCircleAlloc(Map<String, Object> commonParam, Map<String, Object> bizRange) {
		List<List<Map<String, Object>>> allocCircleDimValsList = (List<List<Map<String, Object>>>) bizRange
				.get("circlemats");

		if (allocCircleDimValsList != null && !allocCircleDimValsList.isEmpty()) {
			// 按照分摊维度值的个数分成单维度列表和多维度列表
			List<Map<String, Object>> singalDimValsList = new ArrayList<Map<String, Object>>(16);
			List<List<Map<String, Object>>> multDimValsList = new ArrayList<>(16);
			logger.info("DiffAllocServiceImpl.doCircleAlloc.diffalloc_params_allocCircleDimValsList:" + allocCircleDimValsList);
			for (List<Map<String, Object>> allocCircleDimVals : allocCircleDimValsList) {
				// Empty groups match neither branch and are ignored.
				if (allocCircleDimVals.size() == 1) {
					singalDimValsList.add(allocCircleDimVals.get(0));
				} else if (allocCircleDimVals.size() > 1) {
					multDimValsList.add(allocCircleDimVals);
				}
			}
			logger.info("DiffAllocServiceImpl.doCircleAlloc.singalDimValsList.size:" + singalDimValsList.size());
			//处理单维度环形物料
			DiffAllocParamter singalDimParam = singalDimValsList.isEmpty() ? null
					: buildDiffAllocParam(commonParam, bizRange, false, singalDimValsList);
			if (singalDimParam != null) {
				//参数重组
				singalDimParam.setRework(Boolean.TRUE);
				singalDimParam.setAllocDims("material," + singalDimParam.getAllocDims());
				// The record must be saved before doAlloc so the parameter already carries its
				// record id.
				genAllocRecord(singalDimParam);//环形分摊需要生成分摊记录
				doAlloc(singalDimParam, true);
			}
			logger.info("DiffAllocServiceImpl.multDimValsList.size:" + multDimValsList.size());
			Set<String> taskIds = new HashSet<String>(16);
			//处理多维度环形物料
			for (List<Map<String, Object>> allocCircleDimVals : multDimValsList) {
				// 参数组织
				DiffAllocParamter circleParam = buildDiffAllocParam(commonParam, bizRange, true, allocCircleDimVals);
				if (circleParam != null && circleParam.isCircle()) {
					// replaceAll treats the dot as any character, so any single character followed
					// by material is removed. For example, lot,material becomes lot.
					circleParam.setEquationSetDims(circleParam.getEquationSetDims().replaceAll(".material", ""));
					circleParam.setAllocDims("material," + circleParam.getAllocDims());
					genAllocRecord(circleParam);
					// Runs with isSynchronous false, and the returned ids are collected for the
					// wait loop below.
					taskIds.addAll(doAlloc(circleParam, false));
				}
			}
			//没有任务或只有该特定任务时跳过
			if ((taskIds.contains("12321412") && taskIds.size() == 1) || taskIds.isEmpty()) {
				// Returns without waiting when no task id came back, or when the only id is the
				// fixed value checked above.
				return;
			}
			//有失败且1小时以内执行，提示，本次存在执行失败任务

			Calendar calendar = Calendar.getInstance();
			// Moves the time back one hour. Calendar is lenient by default, so at hour 0 it rolls
			// back to 23:00 of the previous day. Only failures whose runtime is at or after this
			// moment cause an error.
			calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) - 1);
			// 异步执行，需要等待所有分摊任务执行完成
			Boolean stayConnected = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.STAY_CONNECTED);
			// There is no upper bound on waiting. The loop exits when the count check matches,
			// polling every 5 seconds, or when the waiting thread is interrupted.
			while (true) {
				// Each round counts the submitted tasks that are in a finished status.
				QFilter completedFilter = new QFilter("id", "in", taskIds);
				completedFilter.and("status", "in", completedTaskStatus);
				DynamicObjectCollection runningTasks = QueryServiceHelper.query("sch_task", "id",
						completedFilter.toArray());
				// For example, with 4 task ids the loop ends once 3 of them are finished.
				if (runningTasks.size() == (taskIds.size() - 1)) {//当前执行任务，会一直是running状态，所以以其它任务都成功作为判断
					// 检查是否有任务有异常
					// 结束时间在1小时内，且有失败
					QFilter failTtaskFilter = new QFilter("id", "in", taskIds);
					failTtaskFilter.and("status", "=", "FAILED");
					failTtaskFilter.and("runtime", ">=", calendar.getTime());
					DynamicObjectCollection failTasks = QueryServiceHelper.query("sch_task", "id",
							failTtaskFilter.toArray());
					// A recent failure still clears the caches before the exception is thrown.
					if(failTasks != null && failTasks.size() > 0) {
						closeDataSetCache(bizRange);
						String taskName = ResManager.loadKDString("差异分摊计算", "ReCalcBalanceServiceImpl_1", "fi-calx-algox",
								new Object[0]);
						throw new KDBizException(taskName + "task，DiffAllocServiceImpl_task_execute_failed。");
					}
					closeDataSetCache(bizRange);
					return;
				}
				try {
					// Polls every 5 seconds. An interrupt restores the thread's flag and ends the
					// wait with KDBizException.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					logger.info("DiffAllocServiceImpl_doCircleAlloc", e);
					Thread.currentThread().interrupt();
					throw new KDBizException(e.getMessage());
				}

				// When STAY_CONNECTED is on, each round runs a small query on cal_dbparam.
				if (stayConnected) {//循环查db库用于保证存活
					QFilter filter1 = new QFilter("id", "=", 0L);
					QueryServiceHelper.queryOne("cal_dbparam", "id", new QFilter[] { filter1 });
				}
			}
		}
	}

	/**
	 * In debug mode the caches are kept. Otherwise both cached Algo data sets named by the range
	 * are removed. A removal error is logged and rethrown, so if the first removal fails, the
	 * second cache is left in place.
	 */
	private void closeDataSetCache(Map<String, Object> bizRange) {
		if(CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DIFFALLOC_IS_DEBUG)) {
			return;
		}
		//清理缓存
		String nestPreDiffDsCacheId = (String)bizRange.get("nestPreDiffDsCache");
		String nestMatUseQtyDsCacheId = (String)bizRange.get("nestMatUseQtyDsCache");
		if((nestPreDiffDsCacheId!=null) && (!nestPreDiffDsCacheId.isEmpty())) {
			try {
				Algo.removeCacheDataSet(nestPreDiffDsCacheId);
			}catch(Exception e) {
				logger.error(e);
				throw e;
			}
		}
		if((nestMatUseQtyDsCacheId!=null) && (!nestMatUseQtyDsCacheId.isEmpty())) {
			try {
				Algo.removeCacheDataSet(nestMatUseQtyDsCacheId);
			}catch(Exception e) {
				logger.error(e);
				throw e;
			}
		}
	}

	/**
	 * The five createtype codes used by the getBalIsUpdating filter. A new list is built on each
	 * call.
	 */
	private List<String> getCreateTypes(){
		List<String> createTypes = new ArrayList<>(16);
		createTypes.add("G");
		createTypes.add("C1");
		createTypes.add("Z");
		createTypes.add("Y");
		createTypes.add("W");
		return createTypes;
	}
}
