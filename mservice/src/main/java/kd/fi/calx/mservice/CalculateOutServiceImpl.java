/*
 * Runs outbound cost calculation for a list of range entries, each giving a cost account, a calc
 * range and a material set. It runs either in this thread through CalculateOutService or by
 * sending a realtime scheduled job and polling its main task until it ends. buildParam reads the
 * common switches into a CalCulateOutParams, and addCostCallParam then appends one entry per range
 * map. calculateOutForResult runs the calculation and then reads the report rows written between
 * its start and end times to sort materials into warnings and failures. Each entry's materials are
 * taken as given, or replaced by getMatIds with the current-period balance materials outside that
 * set.
 */
package kd.fi.calx.mservice;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.calx.algox.CalCulateOutParams;
import kd.fi.calx.algox.CalculateOutService;
import kd.fi.calx.algox.helper.CalBalanceModelHelper;
import kd.fi.calx.algox.helper.CalculateParamHelper;
import kd.fi.calx.algox.helper.PeriodHelper;
import kd.fi.calx.algox.helper.QuerySchemeHelper;
import kd.fi.calx.formplugin.calculate.out.CalculateOutCostTaskDispatcher;
import kd.fi.calx.mservice.api.ICalculateOut;

public class CalculateOutServiceImpl implements ICalculateOut {

	/**
	 * Statuses on which the polling loop in calculateOutByTask keeps waiting for the main task
	 * while its job runs. Any other status ends the wait.
	 */
	private static final Set<String> taskStatus = new HashSet<String>(16) {
		private static final long serialVersionUID = 1L;
		{
			add("B");
			add("C");
		}
	};

	/**
	 * Builds non-concurrent params and runs the calculation in the calling thread; unlike
	 * calculateOutForResult, it neither checks the pre-check status nor reads the report.
	 */
	@Override
	public void calculateOut(Map<String, Object> commonParam,
			List<Map<String, Object>> bizRangeParam) throws KDBizException {

		// 构造出库核算参数
		CalCulateOutParams param = buildParam(commonParam, bizRangeParam, false);

		// 调用出库核算服务
		CalculateOutService calService = new CalculateOutService();
		calService.calCulateOut(param);
	}

	/**
	 * With a null commonParam only the entries are filled; otherwise missing boolean switches
	 * count as false. bizRangeParam must not be null, because addCostCallParam iterates it.
	 */
	private CalCulateOutParams buildParam(Map<String, Object> commonParam,
			List<Map<String, Object>> bizRangeParam, boolean isConcurrency) {
		CalCulateOutParams param = new CalCulateOutParams();

		if (commonParam != null) {
			Boolean writeErrRpt = (Boolean) commonParam.get("writeErrRpt");
			Boolean isCalMove = commonParam.get("calInTime") == null ? Boolean.FALSE
					: (Boolean) commonParam.get("calInTime");
			Boolean isCalFifo = commonParam.get("calFifo") == null ? Boolean.FALSE
					: (Boolean) commonParam.get("calFifo");
			Boolean costEndDateEnable = commonParam.get("costEndDateEnable") == null ? Boolean.FALSE
					: (Boolean) commonParam.get("costEndDateEnable");
			Date costEndDate = (Date) commonParam.get("costEndDate");
			param.setWriteErrRpt(writeErrRpt == null ? false : writeErrRpt);
			// The same 2000 is sent as the "concurrency" job parameter in calculateOutByTask.
			param.setConcurrency(2000);

			// Running mode 1 is set only when the switch is true; when it is false the params keep
			// their own default.
			if (isCalMove) {// 实时记账
				param.setMovedavgRunningMode(1);
			}
			if (isCalFifo) {// 实时记账
				param.setFifoRunningMode(1);
			}
			param.setCostatenddateenable(costEndDateEnable); // 表示是否按结账日期核算，如没有则传false
			param.setCostatenddate(costEndDate); // 表示按此日期结账，为计算进行资格判断使用
		}
		param = addCostCallParam(param, commonParam, bizRangeParam,
				isConcurrency);
		return param;
	}

	/**
	 * 组装核算参数及核算范围分录
	 * 
	 * @param param
	 * @param commonParam
	 * @param bizRangeParam
	 * @param isConcurrency
	 */
	private CalCulateOutParams addCostCallParam(CalCulateOutParams param, Map<String, Object> commonParam,
			List<Map<String, Object>> bizRangeParam, boolean isConcurrency) {
		// "A" uses each entry's "materials" set as it is; any other value makes getMatIds query
		// the balance once per entry and use the complement.
		String matConditionType = "A";
		if (commonParam != null) {
			matConditionType = commonParam.get("matConditionType") == null ? "A" : (String) commonParam
					.get("matConditionType");
			Boolean writeRpt = (Boolean) commonParam.get("writeRpt");// 是否生成报告
			param.setWriteRpt(writeRpt == null ? false : writeRpt.booleanValue());

			param.setInvockCostprice4Rework(false);
		}

		// An empty list leaves the params without entries; a null list throws here.
		for (Map<String, Object> bizParam : bizRangeParam) {
			Long costAccountId = (Long) bizParam.get("costaccount");
			Long calRangeId = (Long) bizParam.get("calrange");
			Set<Object> materialIds = "A".equals(matConditionType) ? (Set<Object>) bizParam.get("materials")
					: getMatIds(bizParam);

			// The concurrent params built for the job use addEntryNoHandle; every other caller
			// passes false and gets addEntry.
			if (!isConcurrency) {
				param.addEntry(costAccountId, calRangeId, materialIds);
			} else {
				param.addEntryNoHandle(costAccountId, calRangeId, materialIds);
			}
		}
		return param;
	}

	/**
	 * 业务组装核算参数
	 * 
	 * @param commonParam
	 * @param bizRangeParam
	 * @return resultMap
	 */
	@Override
	public Map<Object, Object> calculateOutForResult(Map<String, Object> commonParam,
			List<Map<String, Object>> bizRangeParam) {
		// Starts as "A" and can only move to "C" or "B" from the report rows below. If writeRpt is
		// not Boolean.TRUE, including when it is missing, no calculation runs and this default map
		// is returned. commonParam must not be null.
		String calStatus = "A";
		Map<Long, Map<String, Object>> warrMatInfos = new HashMap<>(16);
		Map<Long, Map<String, Object>> failMatInfos = new HashMap<>(16);
		Map<Object, Object> resultMap = new HashMap<>(3);
		resultMap.put("calStatus", calStatus);
		resultMap.put("warrMatInfos", warrMatInfos);
		resultMap.put("failMatInfos", failMatInfos);
		// writeRpt为false,不查询核算报告，直接返回
		if (!Boolean.TRUE.equals(commonParam.get("writeRpt"))) {
			return resultMap;
		}

		// 调用出库核算
		Date startTime = new Date();
		// The scheme comes from the first entry only, so bizRangeParam must hold at least one
		// entry.
		Object schemeId = bizRangeParam.get(0).get("calscheme");
		DynamicObject calOutDyc = QuerySchemeHelper.getFormDycBySchemeId(schemeId);
		Boolean isConcurrency = (Boolean) commonParam.get("isConcurrency");

		// A missing isConcurrency counts as false.
		if (isConcurrency != null && isConcurrency) {
			// 采用分页异步并发核算
			calculateOutByTask(calOutDyc, commonParam, bizRangeParam);
		} else {
			// 采用普通核算
			// 普通核算
			CalCulateOutParams param = null;
			if (calOutDyc != null) {
				// Here schemeId must be a Long; calculateOutByTask passes null instead of the
				// scheme id.
				param = CalculateParamHelper.buildDistributedParam(true, false, calOutDyc, (Long) schemeId);
				param = addCostCallParam(param, commonParam, bizRangeParam, false);
			} else {
				param = buildParam(commonParam, bizRangeParam, false);
			}

			CalculateOutService calService = new CalculateOutService();
			calService.calCulateOut(param);
			String checkStatus = calService.getCheckStatus();
			// Only check status "B" aborts; any other value goes on to the report query.
			if ("B".equals(checkStatus)) {
				throw new KDBizException(
						ResManager.loadKDString("出库核算前检查失败，详情请查看检查结果。", "CalculateOutServiceImpl_2",
								"fi-calx-algox"));
			}
		}

		// 查询核算报告
		Date endTime = new Date();
		// The report is filtered by the materials that were calculated: each entry's "materials",
		// or the complement from getMatIds. An entry without materials calculated all of them.
		String matConditionType = commonParam.get("matConditionType") == null ? "A"
				: (String) commonParam.get("matConditionType");
		// Once any entry yields null, the set stays null for the rest of the loop. For example,
		// entries {m1,m2}, null, {m3} give null, so the report is filtered by cost account alone.
		Set<Object> materialIds = new HashSet<>(16);
		Set<Object> costAccountIds = new HashSet<>(16);
		for (Map<String, Object> bizParam : bizRangeParam) {
			costAccountIds.add(bizParam.get("costaccount"));
			Set<Object> calMaterialIds = "A".equals(matConditionType) ? (Set<Object>) bizParam.get("materials")
					: getMatIds(bizParam);
			if (calMaterialIds == null) {
				materialIds = null;
			} else if (materialIds != null) {
				materialIds.addAll(calMaterialIds);
			}
		}
		QFilter filter = new QFilter("costaccount", "in", costAccountIds);
		if (materialIds != null) {
			filter.and("material", "in", materialIds);
		}
		filter.and(new QFilter("calstatus", "in", new String[] { "B", "C" }));
		// The window [startTime, endTime] spans the whole calculation. In the concurrent path,
		// endTime is taken after the polling loop returns.
		filter.and(new QFilter("caltime", ">=", startTime));
		filter.and(new QFilter("caltime", "<=", endTime));

		DataSet calcRptData = QueryServiceHelper.queryDataSet(
				"kd.fi.calx.mservice.CalculateOutServiceImpl.calculateOutForReturn", "cal_calculateoutrpt",
				"calstatus,material.id as matid,material.number as matnumber", filter.toArray(), null);

		// 拼装resultMap
		for (Row row : calcRptData) {
			// "B" always wins, and "C" only replaces "A". For example, rows C, B, C move the
			// status A→C→B, and it stays B.
			if ("C".equals(row.getString("calstatus")) && "A".equals(calStatus)) {
				calStatus = "C";
			}
			// A material can appear in both the warning and the failure maps, and each map keeps
			// it once.
			if ("C".equals(row.getString("calstatus")) && !warrMatInfos.containsKey(row.getLong("matid"))) {
				Map<String, Object> matInfo = new HashMap<>(1);
				matInfo.put("number", row.getString("matnumber"));
				warrMatInfos.put(row.getLong("matid"), matInfo);
			}
			if ("B".equals(row.getString("calstatus"))) {
				calStatus = "B";
				if (!failMatInfos.containsKey(row.getLong("matid"))) {
					Map<String, Object> matInfo = new HashMap<>(1);
					matInfo.put("number", row.getString("matnumber"));
					failMatInfos.put(row.getLong("matid"), matInfo);
				}
			}
		}
		calcRptData.close();
		resultMap.put("calStatus", calStatus);
		resultMap.put("startTime", startTime);
		resultMap.put("endTime", endTime);
		return resultMap;
	}

	/**
	 * 获取核算范围外关联产品集合
	 * 
	 * @param bizParam
	 */
	private Set<Object> getMatIds(Map<String, Object> bizParam) {
		// Requires a non-null "materials" set, because contains is called on it for each balance
		// row.
		Long costAccountId = (Long) bizParam.get("costaccount");
		Set<Object> materialIds = (Set<Object>) bizParam.get("materials");// 业务过滤条件产品

		DynamicObject currPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
		// The current period is loaded again by id so that periodyear and periodnumber can be
		// read.
		currPeriod = getPeriodObj(currPeriod.getLong("id"));
		// The balance stores a period as year*100+number, so period 3 of year Y is matched as
		// Y*100+3.
		Integer period = currPeriod.getInt("periodyear") * 100 + currPeriod.getInt("periodnumber");
		QFilter filter = new QFilter("costaccount.id", "=", costAccountId);
		filter.and("period", "=", period);
		DataSet balanceData = QueryServiceHelper.queryDataSet(
				"kd.fi.calx.mservice.CalculateOutServiceImpl.getMatIds",
				CalBalanceModelHelper.getBalanceEntityName(false), "material.id as matid", filter.toArray(), null);

		Set<Object> matIds = new HashSet<>();
		for (Row row : balanceData) {
			if (!materialIds.contains(row.get("matid"))) {
				matIds.add(row.get("matid"));
			}
		}
		balanceData.close();
		return matIds;
	}

	/**
	 * 获取会计期间
	 * 
	 * @param periodId
	 * @return
	 */
	public DynamicObject getPeriodObj(Long periodId) {
		// Loads only the two fields getMatIds needs to build the period key.
		return BusinessDataServiceHelper.loadSingle(periodId,
				"bd_period", "periodyear,periodnumber");
	}

	/**
	 * 通过任务分派器执行出库核算
	 * 
	 * @param calOutDyc
	 * @param cusParamMap
	 */
	public void calculateOutDyc(DynamicObject calOutDyc, Map<String, Object> cusParamMap) {
		// 构造出库核算任务分派器
		CalculateOutCostTaskDispatcher dispatcher = new CalculateOutCostTaskDispatcher(calOutDyc);

		// cusParamMap must hold "querySchemeId" as a Long; it is set on the dispatcher before
		// dispatch runs.
		Long querySchemeId = (Long) cusParamMap.get("querySchemeId");
		dispatcher.setQuerySchemeId(querySchemeId);
		dispatcher.dispatch();

	}

	/**
	 * 采用异步分页方式进行出库核算
	 * 
	 * @param calOutDyc
	 * @param bizRangeParam
	 * @param commonParam
	 */
	private void calculateOutByTask(DynamicObject calOutDyc, Map<String, Object> commonParam,
			List<Map<String, Object>> bizRangeParam) {
		// One timestamp names the job and is sent as "calnumber", and the main task row is found
		// by that calnumber.
		Long timestamp = TimeServiceHelper.now().getTime();
		CalCulateOutParams param = null; // 并发模式参数
		CalCulateOutParams oldParam = null; // 非并发模式参数，兼容老的组装参数

		// Both a concurrent and a non-concurrent param set are built from the same input and
		// serialized into the job as "params" and "oldparams".
		if (calOutDyc != null) {
			param = CalculateParamHelper.buildDistributedParam(true, true, calOutDyc, null);
			oldParam = CalculateParamHelper.buildDistributedParam(true, false, calOutDyc, null);
			param = addCostCallParam(param, commonParam, bizRangeParam, true);
			oldParam = addCostCallParam(oldParam, commonParam, bizRangeParam, false);
		} else {
			param = buildParam(commonParam, bizRangeParam, true);
			oldParam = buildParam(commonParam, bizRangeParam, false);
		}

		Map<String, Object> jobParams = new HashMap<>();
		try {
			jobParams.put("params", JSONUtils.toString(param));
			jobParams.put("oldparams", JSONUtils.toString(oldParam));
			jobParams.put("concurrency", "2000");
			jobParams.put("batchmatsize", "100");
			// The page size is read from the database on every call, and 10000 is used when
			// nothing is set.
			jobParams.put("batchrowsize", getBatchSize());
			jobParams.put("timestamp", timestamp);
			jobParams.put("calnumber", timestamp.toString());
		} catch (IOException e) {
			throw new KDBizException(e.getMessage());
		}

		JobInfo job = new JobInfo();
		String OpName = ResManager.loadKDString("出库核算主任务“%1$s”，操作人“%2$s”。", "CalculateOutCostPlugin_21",
				"fi-calx-algox");
		OpName = String.format(OpName, timestamp.toString(), RequestContext.get().getUserName());
		job.setName(OpName);
		job.setTaskDefineId("2TEFFDM0LS74");
		job.setJobType(JobType.REALTIME);
		job.setParams(jobParams);
		job.setAppId("calx");
		job.setTaskClassname("kd.fi.calx.formplugin.calculate.out.CalculateOutPartitionTask");
		// The returned job id is how the loop below detects in sch_task that the job has ended.
		String jobId = JobClient.dispatch(job);

		QFilter filter = new QFilter("calnumber", "=", timestamp.toString());
		filter.and("ismaintask", "=", true);
		// 查询出核算的主任务，获得任务状态
		DynamicObjectCollection mainTasks;
		// Polls every five seconds. An empty result means the main task row is not written yet, so
		// the loop keeps waiting while the job runs. Once the job has ended, the main task is read
		// once more and the wait ends.
		QFilter jobEndedFilter = new QFilter("id", "=", jobId);
		jobEndedFilter.and("status", "in", DiffAllocServiceImpl.completedTaskStatus);
		while (true) {
			// The job state is read before the task rows, so once jobEnded is true the task status
			// read next was taken after the job ended.
			boolean jobEnded = QueryServiceHelper.queryOne("sch_task", "id", jobEndedFilter.toArray()) != null;
			// 查询成本核算任务，等待任务结果
			mainTasks = QueryServiceHelper.query("cal_task", "id,status", filter.toArray());
			if (!jobEnded && (mainTasks.size() == 0 || taskStatus.contains(mainTasks.get(0).getString("status")))) {
				try {
					Thread.sleep(5 * 1000);
				} catch (InterruptedException e) {
					// The interrupt flag is restored before the interruption is turned into a
					// business exception.
					Thread.currentThread().interrupt();
					throw new KDBizException(e.getMessage());
				}
			} else {
				break;
			}
		}
		// "D", a missing main task or one still waiting after its job ended is reported as failure.
		// Any other status returns normally.
		if (mainTasks.size() == 0 || "D".equals(mainTasks.get(0).getString("status"))
				|| taskStatus.contains(mainTasks.get(0).getString("status"))) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("%1$s,任务执行失败。", "CalculateOutServiceImpl_1", "fi-calx-algox"),
							OpName));
		}
	}

	/**
	 * 获取出库核算的分页大小
	 */
	private String getBatchSize() {
		DBRoute dbRoute = new DBRoute("scm");
		// This default is kept when no row matches, and only the first row is read. A value that
		// is not an integer makes parseInt throw.
		int defaultSize = 10000;// 未配置时的默认分页大小
		String strSql = new StringBuilder("SELECT FVALUE  FROM T_IM_INVDBPARAM WHERE ")
				.append(" FID = 1358642492731313152 AND FKEY = 'caloutbatchrowsize'").toString();
		DataSet batSizeData = DB.queryDataSet("kd.fi.calx.mservice.DiffAllocServiceImpl.getBatchSize", dbRoute,
				strSql);
		for (Iterator<Row> it = batSizeData.iterator(); batSizeData != null && it.hasNext();) {
			defaultSize = Integer.parseInt(it.next().get("FVALUE").toString());
			break;
		}
		batSizeData.close();
		// Returned as a string because the job parameter "batchrowsize" is stored as text, like
		// "concurrency" and "batchmatsize".
		return String.valueOf(defaultSize);
	}
}
