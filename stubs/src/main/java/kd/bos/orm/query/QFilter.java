// Stand-in for the platform: a query condition, with the compare operators "=", "in", ">=" and "<=".
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.StubStore;

public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	private final List<QFilter> ands = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter and(QFilter filter) {
		ands.add(filter);
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	public boolean match(DynamicObject row) {
		Object actual = StubStore.value(row, property);
		boolean matched = false;
		if ("in".equals(cp)) {
			for (Object item : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value)) {
				matched |= StubStore.same(actual, item);
			}
		} else if (">=".equals(cp) || "<=".equals(cp)) {
			matched = actual != null && StubStore.compare(actual, value) * (">=".equals(cp) ? 1 : -1) >= 0;
		} else {
			// Any other operator, such as "!=" or "like", is tested here as equality. The
			// platform's QFilter treats those as their own compare operators.
			matched = StubStore.same(actual, value);
		}
		for (QFilter filter : ands) {
			matched &= filter.match(row);
		}
		return matched;
	}
}
