/*
 * Balance-recalculation entry points. Each of the three methods checks whether the new balance
 * model is on and returns early if so; nothing else follows in any method.
 */
package kd.fi.calx.mservice;

import java.util.Set;

import kd.fi.calx.algox.helper.CalBalanceModelHelper;
import kd.fi.calx.mservice.api.IReCalcBalanceService;

/**
 * 差异重算对外接口实现
 * 
 */
public class ReCalcBalanceServiceImpl implements IReCalcBalanceService {

	@Override
	public void recalCalcBalanceBatch(Long costAccountId, Long periodId, Set<Object> matIds) {
		// The cost account, period and material arguments are not read on either path.
		if (CalBalanceModelHelper.isNewBalance()) {
			return;
		}
	}

	@Override
	public void recalPurDiffBatch(Long costAccountId, Long periodId, Set<Object> matIds) {
		if (CalBalanceModelHelper.isNewBalance()) {
			return;
		}
	}

	@Override
	public void recalCalcBalanceByTask(Long costAccountId, Long periodId, Set<Long> matIds) {
		if (CalBalanceModelHelper.isNewBalance()) {
			return;
		}
	}

}
