// Stand-in for the platform: creates and loads entity data in the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.StubStore;

public class BusinessDataServiceHelper {

	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(entityName);
	}

	/** The stored object, or null; every property is loaded. */
	public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
		return StubStore.load(entityName, pk);
	}
}
