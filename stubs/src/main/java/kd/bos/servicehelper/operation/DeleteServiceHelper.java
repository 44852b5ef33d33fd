// Stand-in for the platform: deletes entity data from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.StubStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

	public static int delete(String entityName, QFilter[] filters) {
		return StubStore.delete(entityName, filters);
	}
}
