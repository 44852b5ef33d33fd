// Stand-in for the platform: saves entity data to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.StubStore;

public class SaveServiceHelper {

	/** Gives a new id where none is set, and stores or replaces each object by its id. */
	public static DynamicObject[] save(DynamicObject[] dataEntities) {
		for (DynamicObject dataEntity : dataEntities) {
			StubStore.save(dataEntity);
		}
		return dataEntities;
	}
}
