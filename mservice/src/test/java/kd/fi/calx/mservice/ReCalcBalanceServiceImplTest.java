/*
 * Checks that the three balance recalculation calls return without throwing whether IS_NEW_BALANCE
 * is false or true; nothing about their effects is asserted.
 */
package kd.fi.calx.mservice;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import java.util.Set;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.mservice.api.IReCalcBalanceService;

class ReCalcBalanceServiceImplTest extends ServiceTestBase {

	@ParameterizedTest
	@ValueSource(strings = { "false", "true" })
	void recalculationCallsReturnUnderEitherBalanceModel(String newBalance) {
		// Saved before the service is created, so all three calls see the same balance model.
		save("cal_dbparam", "number", CalDbParamConstant.IS_NEW_BALANCE, "value", newBalance);
		IReCalcBalanceService service = new ReCalcBalanceServiceImpl();
		assertDoesNotThrow(() -> {
			service.recalCalcBalanceBatch(accountId, 1L, mats(0));
			service.recalPurDiffBatch(accountId, 1L, mats(0));
			service.recalCalcBalanceByTask(accountId, 1L, Set.of(mats.get(0)));
		});
	}
}
