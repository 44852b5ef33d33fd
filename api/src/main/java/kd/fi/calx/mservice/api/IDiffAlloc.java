/*
 * Declares a four-operation service contract whose parameters are loosely typed string-keyed maps
 * instead of fixed parameter types.
 */
package kd.fi.calx.mservice.api;

import java.util.List;
import java.util.Map;

public interface IDiffAlloc {

    /**
     * Takes one shared parameter map plus a list of separate maps, one per business range.
     */
    void diffAlloc(Map<String, Object> commonParam, List<Map<String, Object>> bizRangeParam);

    void diffAllocForCal(Map<String, Object> commonParam, List<Map<String, Object>> bizRangeParam);

    void deleteDiffBill(Map<String, Object> param);

    Integer getBalIsUpdating(Map<String, Object> param);

}
