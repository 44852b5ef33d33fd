/*
 * Declares three recalculation calls, each taking a cost account id, a period id and a set of
 * material ids; the task-based call takes Long ids, the other two take any objects.
 */
package kd.fi.calx.mservice.api;

import java.util.Set;

public interface IReCalcBalanceService {

    void recalCalcBalanceBatch(Long costAccountId, Long periodId, Set<Object> matIds);

    void recalPurDiffBatch(Long costAccountId, Long periodId, Set<Object> matIds);

    void recalCalcBalanceByTask(Long costAccountId, Long periodId, Set<Long> matIds);

}
