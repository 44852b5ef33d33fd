// Stand-in for the platform: a lock by key, held until its holder closes it.
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DLock {
	private static final Set<String> HELD = ConcurrentHashMap.newKeySet();
	private final String key;
	private boolean locked;

	private DLock(String key) {
		this.key = key;
	}

	public static DLock create(String key) {
		return new DLock(key);
	}

	/** False while another holder has the key. */
	public boolean tryLock() {
		locked = locked || HELD.add(key);
		return locked;
	}

	public void close() {
		if (locked) {
			HELD.remove(key);
			locked = false;
		}
	}
}
