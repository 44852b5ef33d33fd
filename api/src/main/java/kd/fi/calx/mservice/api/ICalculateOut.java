/*
 * Declares two calls that take a common parameter map and a list of range maps; one returns
 * nothing, the other returns a result map.
 */
package kd.fi.calx.mservice.api;

import java.util.List;
import java.util.Map;

public interface ICalculateOut {

    void calculateOut(Map<String, Object> commonParam, List<Map<String, Object>> bizRangeParam);

    Map<Object, Object> calculateOutForResult(Map<String, Object> commonParam, List<Map<String, Object>> bizRangeParam);

}
