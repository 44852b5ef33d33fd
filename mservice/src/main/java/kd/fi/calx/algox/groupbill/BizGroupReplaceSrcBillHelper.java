package kd.fi.calx.algox.groupbill;

import kd.bos.algo.Algo;

/**
 * Plain stand-in for the source bill replacement: it replaces nothing, and caches the data set behind
 * the given id again under a new id.
 */
public class BizGroupReplaceSrcBillHelper {

	public String replaceAndCache(String dsCacheId) {
		return Algo.putCacheDataSet(Algo.getCacheDataSet(dsCacheId));
	}
}
