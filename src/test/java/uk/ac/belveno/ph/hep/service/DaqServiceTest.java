/*
 * Checks DaqService.refreshStatus against the DAQ as its own programs start and stop it:
 * COMM_ERROR after shutDown, READY after startUp, and BUSY once the busy file holds 1. With the
 * DAQ down, both forms of startRun throw DaqStatusException, and the message names the current
 * status.
 */
package uk.ac.belveno.ph.hep.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.FileWriter;

import org.junit.Test;

import uk.ac.belveno.ph.hep.datamodel.CandidateRun;
import uk.ac.belveno.ph.hep.service.DaqService.DaqStatus;

public class DaqServiceTest {

	static void daq(String program) throws Exception {
		// Runs a DAQ control program, sharing this process's I/O, and waits for it to exit.
		new ProcessBuilder("/home/caliceon/online/bin/" + program).inheritIO().start().waitFor();
	}

	@Test
	public void refreshStatusReportsDeadIdleAndBusyDaq() throws Exception {
		DaqApplication.getApp("");
		DaqService ds = DaqService.getDaqService();
		daq("shutDown");
		assertEquals(DaqStatus.COMM_ERROR, ds.refreshStatus());
		daq("startUp");
		assertEquals(DaqStatus.READY, ds.refreshStatus());
		try (FileWriter w = new FileWriter("/var/lib/daq-standin/busy")) {
			w.write("1\n");
		}
		assertEquals(DaqStatus.BUSY, ds.refreshStatus());
		daq("shutDown");
		assertEquals(DaqStatus.COMM_ERROR, ds.refreshStatus());
		try {
			ds.startRun();
			fail("started while unavailable");
		} catch (DaqStatusException expected) {
		}
		try {
			ds.startRun(new CandidateRun("1", "mps", "mpsNoiseTest", "4"));
			fail("started while unavailable");
		} catch (DaqStatusException expected) {
			assertEquals("Cannot invoke required action while status is: Daq is unavailable", expected.getMessage());
		}
	}
}
