/*
 * Declares a refresh over a set of cost account ids, and a call that maps one data set cache id to
 * another string.
 */
package kd.fi.calx.mservice.api;

import java.util.Set;

public interface IRefreshGroupRecordService {

    void refreshGroupRecord(Set<Long> costAccountIDs);

    String replaceSrcBill(String dsCacheId);

}
