/*
 * Checks the runStart command line that a CandidateRun builds: only type and version by default, a
 * flag for each changed setting, and rejection of bad values. flags splits the command text on
 * spaces, checks the program path and returns the rest as a set, so flag order does not matter.
 */
package uk.ac.belveno.ph.hep.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import uk.ac.belveno.ph.hep.command.DaqBadParameterException;
import uk.ac.belveno.ph.hep.service.DaqApplication;

public class CandidateRunTest {

	@BeforeClass
	public static void app() {
		DaqApplication.getApp("");
	}

	static Set<String> flags(CandidateRun run) {
		String[] words = run.getDaqCommand().toString().split(" ");
		assertEquals("/home/daqop/online/bin/runStart", words[0]);
		return new HashSet<String>(Arrays.asList(words).subList(1, words.length));
	}

	@Test
	public void defaultRunSendsOnlyTypeAndVersion() {
		CandidateRun run = new CandidateRun("1", "mps", "mpsNoiseTest", "4");
		// With nothing changed, only -t with the run type and -v with the version are sent.
		assertEquals(new HashSet<String>(Arrays.asList("-t", "mpsNoiseTest", "-v", "4")), flags(run));
	}

	@Test
	public void changedSwitchesAndLimitsAreSent() {
		CandidateRun run = new CandidateRun("1", "mps", "crcNoise", "5");
		// Each setter moves a value away from its default, so each adds its flag. The switched-off
		// output file, displays and interrupt runner give -w, -d and -i, and ASCII output on gives
		// +a.
		run.setOutputFile(false);
		run.setAsciiOutput(true);
		run.setDisplays(false);
		run.setInterruptRunner(false);
		run.setNumberOfRuns(3);
		run.setPrintLevel(0);
		run.setMaxRunTime(60);
		run.setMaxNumberOfConfigs(2);
		run.setMaxNumberOfBunches(7);
		assertEquals(new HashSet<String>(Arrays.asList("-w", "+a", "-d", "-i", "-n", "3", "-p", "0", "-s", "60", "-c",
				"2", "-b", "7")), flags(run));
	}

	@Test
	public void rejectedValuesLeaveTheRunUnchanged() {
		// The constructor stores version 4b without complaint. The error appears only when the
		// command is built, and its message names the value.
		CandidateRun run = new CandidateRun("1", "mps", "mpsNoiseTest", "4b");
		try {
			run.getDaqCommand();
			fail("version 4b accepted");
		} catch (DaqBadParameterException expected) {
			assertTrue(expected.getMessage().contains("4b"));
		}
		// Each lower bound is tested: zero runs, run time, configs and bunches, and print level
		// -1.
		Runnable[] bad = { () -> run.setNumberOfRuns(0), () -> run.setPrintLevel(-1), () -> run.setMaxRunTime(0),
				() -> run.setMaxNumberOfConfigs(0), () -> run.setMaxNumberOfBunches(0) };
		for (Runnable r : bad) {
			try {
				r.run();
				fail("value accepted");
			} catch (DaqBadParameterException expected) {
			}
		}
		// After every rejection the defaults remain: one run, print level 9, and Integer.MAX_VALUE
		// for the three limits.
		assertEquals("1 9 " + Integer.MAX_VALUE + " " + Integer.MAX_VALUE + " " + Integer.MAX_VALUE,
				run.getNumberOfRuns() + " " + run.getPrintLevel() + " " + run.getMaxRunTime() + " "
						+ run.getMaxNumberOfConfigs() + " " + run.getMaxNumberOfBunches());
	}
}
