/*
 * Drives the report message consumer with one hand-built CalOutRptHolder and reads the stored rows
 * back through SQL. It checks three cases: a non-matrix report is stored with a shortened log and
 * acknowledged, a matrix report keeps its full log, and a second message with the same head id is
 * not acknowledged.
 */
package kd.fi.calx.mservice.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.StubStore;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mq.MessageConsumer;
import kd.fi.calx.algox.report.CalOutRptHolder;

class CalReportConsumerTest {
	private final MessageConsumer consumer = new CalReportConsumer();
	private final List<String> acked = new ArrayList<>();

	@BeforeEach
	void emptyTables() throws Exception {
		// Empties the tables so each test starts with no stored report.
		StubStore.reset();
	}

	/** A head with the log "abc", two entries and one matrix detail. */
	private static CalOutRptHolder holder(boolean matrix) {
		// Head 23 slots, entry 15, detail 26; slot 0 holds an id and slot 1 of each entry its own
		// id, all other slots stay null.
		Object[] head = new Object[23];
		head[0] = 1L;
		// Slot 14 is the log and 16 the matrix flag, the positions CalOutRptHolder reads.
		head[14] = "abc";
		head[16] = matrix;
		List<Object[]> entrys = new ArrayList<>();
		for (long entryId = 11; entryId <= 12; entryId++) {
			Object[] entry = new Object[15];
			entry[0] = 1L;
			entry[1] = entryId;
			entrys.add(entry);
		}
		Object[] dtl = new Object[26];
		dtl[0] = 21L;
		return new CalOutRptHolder(head, entrys, List.<Object[]>of(dtl));
	}

	private static List<Row> rows(String table) {
		List<Row> rows = new ArrayList<>();
		DB.queryDataSet("test", new DBRoute("cal"), "select * from " + table).forEach(rows::add);
		return rows;
	}

	@Test
	void onMessageStoresTheReportAndAcknowledges() {
		// The ack callback records each message id it receives.
		consumer.onMessage(holder(false), "m1", false, acked::add);
		assertEquals(List.of("m1"), acked);
		Row head = rows("t_cal_caloutrpt").get(0);
		// With two entries, the stored head's fnextseq is 3.
		assertEquals(3, head.get("fnextseq"));
		// The non-matrix log loses its last character, so abc becomes ab.
		assertEquals("ab", head.get("flog"));
		assertEquals(2, rows("t_cal_caloutrptentry").size());
		assertEquals(1, rows("t_cal_caloutrpt_dtl").size());
	}

	@Test
	void matrixReportKeepsItsLog() {
		consumer.onMessage(holder(true), "m1", false, acked::add);
		assertEquals("abc", rows("t_cal_caloutrpt").get(0).get("flog"));
	}

	@Test
	void headThatCannotBeStoredIsNotAcknowledged() {
		consumer.onMessage(holder(false), "m1", false, acked::add);
		// Both heads share id 1, so the second cannot be stored and m2 is never acknowledged.
		consumer.onMessage(holder(false), "m2", false, acked::add);
		assertEquals(List.of("m1"), acked);
	}
}
