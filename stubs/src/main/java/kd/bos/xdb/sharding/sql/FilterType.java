// Stand-in for the platform: a sharding condition's operator.
package kd.bos.xdb.sharding.sql;

public enum FilterType {
	eq
}
