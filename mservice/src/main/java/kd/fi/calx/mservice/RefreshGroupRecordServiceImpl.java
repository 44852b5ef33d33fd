/*
 * Group-record service. Refreshes group records by time only when the new group model is off, and
 * replaces source bills for data cached under a given cache ID by delegating to a helper.
 */
package kd.fi.calx.mservice;

import java.util.Set;

import kd.fi.calx.algox.groupbill.BizGroupReplaceSrcBillHelper;
import kd.fi.calx.algox.helper.AcctGroupModelHelper;
import kd.fi.calx.algox.helper.CostAccountGroupRecordHelper;
import kd.fi.calx.mservice.api.IRefreshGroupRecordService;

public class RefreshGroupRecordServiceImpl implements IRefreshGroupRecordService {

    @Override
    public void refreshGroupRecord(Set<Long> costAccountIDs) {
        // Under the new group model no refresh happens.
        if (!AcctGroupModelHelper.isNewGroupModel()) {
            // 非新分组模式下刷新分组记录
            CostAccountGroupRecordHelper.refreshGroupRecordByTime();
        }

    }

    /**
     * The cache ID is handed to the helper unchanged, and its result string is returned.
     */
    @Override
    public String replaceSrcBill(String dsCacheId) {
        // 使用入参cacheID获取缓存数据
        return new BizGroupReplaceSrcBillHelper().replaceAndCache(dsCacheId);

    }

}
