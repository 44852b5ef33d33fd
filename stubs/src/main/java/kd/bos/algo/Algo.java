// Stand-in for the platform: the cache of data sets, kept in memory.
package kd.bos.algo;

import java.util.UUID;

import kd.bos.dataentity.entity.StubStore;

public class Algo {

	/** Caches the data set and gives the id it is cached under. */
	public static String putCacheDataSet(DataSet dataSet) {
		String cacheId = UUID.randomUUID().toString();
		StubStore.DATASETS.put(cacheId, dataSet);
		return cacheId;
	}

	public static DataSet getCacheDataSet(String cacheId) {
		return StubStore.DATASETS.get(cacheId);
	}

	public static void removeCacheDataSet(String cacheId) {
		StubStore.DATASETS.remove(cacheId);
	}
}
