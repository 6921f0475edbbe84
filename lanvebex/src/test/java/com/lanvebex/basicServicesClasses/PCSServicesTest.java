/*
 * Checks that PCSServices writes start and end timing lines to the logger named by
 * PCSObject.class.toString() only while traces are active. A temporary handler copies each
 * record's message into a list. The test runs measures with traces off, then with them on, nesting
 * and repeating stops, and then uses the supplier-based start/stop pair. At the end it always
 * resets the trace switch and detaches the handler.
 */
package com.lanvebex.basicServicesClasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import com.lanvebex.basicServicesClasses.beans.PCSObject;

import matrix.db.Context;

/** Timing traces, logged only when traces are on. */
class PCSServicesTest {

	@Test
	void measuresAreLoggedWhenTracesAreOn() {
		List<String> lines = new ArrayList<>();
		// Class.toString() includes the "class " prefix, so this logger name is not the plain
		// class name; the captured lines show that PCSServices logs under exactly this name.
		Logger log = Logger.getLogger(PCSObject.class.toString());
		Handler h = new Handler() {
			public void publish(LogRecord r) {
				lines.add(r.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		log.addHandler(h);
		try {
			Context ctx = new Context("u", "r");
			PCSServices.activeTraces(false);
			PCSServices.startMeasure(ctx, "off");
			PCSServices.stopMeasure(ctx, "off");
			// With traces off, neither a start nor a stop produces a record.
			assertEquals(List.of(), lines);

			PCSServices.activeTraces(true);
			PCSServices.startMeasure(ctx, "load");
			PCSServices.startMeasure(ctx, "query");
			PCSServices.stopMeasure(ctx, "query", () -> "query of 3 ids");
			PCSServices.stopMeasure(ctx, "load");
			PCSServices.stopMeasure(ctx, "load");
			PCSServices.stopMeasure(ctx, "never started");
			// The five lines are the starts of load and query, then the ends of query, load and
			// the repeated load; lines.get(1) is the query start, which is not checked.
			assertEquals(5, lines.size(), lines.toString()); // a stop without its start logs nothing
			assertEquals(" -- >> Start : load", lines.get(0));
			assertTrue(lines.get(2).matches(" ---END---- \\d+ : query - query of 3 ids"), lines.get(2));
			assertTrue(lines.get(3).matches(" ---END---- \\d+ : load"), lines.get(3));
			// The second stop of "load" still logs, with " (1)" after the key.
			assertTrue(lines.get(4).matches(" ---END---- \\d+ : load \\(1\\)"), lines.get(4));
			PCSObject pcs = PCSServices.start(ctx, () -> "block");
			PCSServices.stop(pcs);
			// Index 5 holds the start line of the block opened with a label supplier, so its end
			// line is at 6.
			assertTrue(lines.get(6).matches(" ---END---- \\d+ : block"), lines.get(6));
		} finally {
			// Done in finally so a failed assertion neither leaves traces switched on nor keeps
			// the handler attached for later tests.
			PCSServices.activeTraces(null);
			log.removeHandler(h);
		}
	}
}
