// Stand-in for the platform: a sharding hint. There is one database, so set and close only mark it.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class ShardingHintContext implements AutoCloseable {
	private boolean set;

	public static ShardingHintContext create(String table, ShardingHintCondition[] conditions) {
		return new ShardingHintContext();
	}

	public void set() {
		set = true;
	}

	@Override
	public void close() {
		set = false;
	}

	public static class ShardingHintCondition {

		public ShardingHintCondition(String field, FilterType filterType, Object value) {
		}
	}
}
