/*
 * Tests group record refresh, which stores one cal_grouprecord row with a Date refresh time only
 * while IS_NEW_GROUP_MODEL is not true. It also tests replaceSrcBill, which must hand back the
 * cached rows under a new cache id.
 */
package kd.fi.calx.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.Row;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.mservice.api.IRefreshGroupRecordService;

class RefreshGroupRecordServiceImplTest extends ServiceTestBase {
	private final IRefreshGroupRecordService service = new RefreshGroupRecordServiceImpl();

	@Test
	void refreshGroupRecordStoresARecordUnderTheOldModelOnly() {
		service.refreshGroupRecord(Set.of(accountId));
		List<Object> times = column("cal_grouprecord", "refreshtime");
		assertEquals(1, times.size());
		assertInstanceOf(Date.class, times.get(0));
		// After switching to the new group model, a second refresh adds no row, so the count stays
		// 1.
		save("cal_dbparam", "number", CalDbParamConstant.IS_NEW_GROUP_MODEL, "value", "true");
		service.refreshGroupRecord(Set.of(accountId));
		assertEquals(1, column("cal_grouprecord", "refreshtime").size());
	}

	@Test
	void replaceSrcBillCachesTheRowsUnderANewId() {
		// The cached set holds the number of every fixture material, M1 to M3.
		String cacheId = Algo.putCacheDataSet(QueryServiceHelper.queryDataSet("test", "bd_material", "number", null, null));
		String newCacheId = service.replaceSrcBill(cacheId);
		assertNotEquals(cacheId, newCacheId);
		List<String> numbers = new ArrayList<>();
		for (Row row : Algo.getCacheDataSet(newCacheId)) {
			numbers.add(row.getString("number"));
		}
		// The rows keep their order and values under the new id.
		assertEquals(List.of("M1", "M2", "M3"), numbers);
	}
}
