/*
 * Tests the command layer directly: parameter objects that build their part of a command line, and
 * long-running commands whose output lines reach a listener. Each command test registers
 * received::add as a listener and calls execute. It then polls the received list with waitFor
 * until the expected line shows up or about five seconds pass. JUnit builds a fresh instance for
 * each test, so every test starts with an empty list. The last test runs DaqLogFileCmd's main in a
 * child JVM and drives it by appending to its notes file while reading its merged output.
 */
package uk.ac.belveno.ph.hep.command.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.belveno.ph.hep.command.DaqBadParameterException;
import uk.ac.belveno.ph.hep.command.DaqCmdParamOnOff;
import uk.ac.belveno.ph.hep.command.DaqCmdParamOption.Type;
import uk.ac.belveno.ph.hep.command.DaqCommand;
import uk.ac.belveno.ph.hep.service.DaqApplication;

public class DaqCommandsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A copy-on-write list, so listener adds from other threads can run while the test thread
	 * reads the list and calls contains.
	 */
	final List<String> received = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void app() {
		// Creates the application once for the class, before any command is built.
		DaqApplication.getApp("");
	}

	void listen(DaqCommand c) {
		c.registerListener(received::add);
	}

	void waitFor(String line) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, and stops as soon as the line
		// arrives. The assertion message prints the whole list, so a timeout shows what did
		// arrive.
		for (int i = 0; i < 100 && !received.contains(line); i++) {
			Thread.sleep(50);
		}
		assertTrue(received + " lacks " + line, received.contains(line));
	}

	static void append(String file, String line) throws IOException {
		// Append mode keeps the existing content and adds the line at the end with a newline, the
		// way a writer to a log would.
		try (FileWriter w = new FileWriter(file, true)) {
			w.write(line + "\n");
		}
	}

	@Test
	public void parametersBuildTheirPartAndRejectBadValues() {
		// The INT parameter starts at its default of 1 and counts as unaltered until a value is
		// set.
		DaqCmdParamSimple n = new DaqCmdParamSimple("-n", Type.INT, "1", "Number of runs");
		assertTrue(n.isUnaltered());
		n.setOptValues(new String[] { "3" });
		assertEquals("-n 3", n.getExecString());
		assertFalse(n.isUnaltered());
		// A second value for this option and a non-integer value are both rejected. After each
		// failed set the parameter still prints -n 3.
		try {
			n.setOptValues(new String[] { "2", "3" });
			fail("accepted two values");
		} catch (DaqBadParameterException expected) {
		}
		assertEquals("-n 3", n.getExecString());
		try {
			n.setOptValues(new String[] { "x" });
			fail("accepted x as an int");
		} catch (DaqBadParameterException expected) {
		}
		assertEquals("-n 3", n.getExecString());
		// After setOff the parameter adds nothing to the command line.
		n.setOff();
		assertEquals("", n.getExecString());

		// Built with two CHAR defaults, the parameter prints both after its flag. A two-character
		// value is rejected, and the defaults stay.
		DaqCmdParamSimple many = new DaqCmdParamSimple("-t", false, Type.CHAR, new String[] { "a", "b" }, "chars");
		assertEquals("-t a b", many.getExecString());
		try {
			many.setOptValues(new String[] { "ab" });
			fail("accepted ab as a char");
		} catch (DaqBadParameterException expected) {
		}
		assertEquals("-t a b", many.getExecString());

		// Once set on, the switch prints its second form, -w. reset returns it to the unaltered
		// state.
		DaqCmdParamOnOff w = new DaqCmdParamOnOff("+w", "-w");
		w.setOn();
		assertEquals("-w", w.getExecString());
		assertFalse(w.isUnaltered());
		w.reset();
		assertTrue(w.isUnaltered());
	}

	@Test
	public void logMonitorSendsNewLinesAndRestartsOnReplacedFile() throws Exception {
		// The log already holds a line before the monitor starts, so the first delivery shows that
		// existing content is read.
		String log = tmp.newFile().getPath();
		append(log, "first line");
		DaqLogMonitor monitor = new DaqLogMonitor(log);
		listen(monitor);
		monitor.execute();
		assertTrue(monitor.isRunning());
		waitFor("first line");
		append(log, "second line");
		waitFor("second line");
		// Exactly two lines so far, so no line was delivered twice.
		assertEquals(2, received.size());

		// Files.write truncates the file and rewrites it shorter than before. The monitor must
		// notice this and read the new content from the start.
		Files.write(Paths.get(log), "new\n".getBytes());
		waitFor("new");
		monitor.terminate();
		// The full list shows the order, and shows that nothing was repeated after the restart.
		assertEquals("[first line, second line, new]", received.toString());
	}

	@Test
	public void runMonitorHandsOnRunMonitorOutputUntilTerminated() throws Exception {
		// Fixed path of the active log that the run monitor follows. Lines appended here outlive
		// the test.
		String activeLog = "/home/daquser/online/data/log/ActiveLog.out";
		DaqRunMonitor monitor = new DaqRunMonitor();
		listen(monitor);
		monitor.execute();
		assertTrue(monitor.isRunning());
		// nanoTime makes the line unique, so a line left in the log by an earlier run cannot
		// satisfy the wait.
		String line = "monitored " + System.nanoTime();
		// Half a second lets the monitor start following the log before the line is appended.
		Thread.sleep(500);
		append(activeLog, line);
		waitFor(line);
		monitor.terminate();
		// After terminate, a second unique line must not arrive within the following second.
		Thread.sleep(500);
		append(activeLog, "un" + line);
		Thread.sleep(1000);
		assertFalse(received.contains("un" + line));
	}

	@Test
	public void stateChangeCmdRunsItsProgramAndStopsRunning() throws Exception {
		// CONFIG_END leads to the configurationEnd program. The command announces it with
		// "Executing:", and its toString is the program path.
		DaqStateChangeCmd end = new DaqStateChangeCmd(DaqStateChangeCmd.StateChangeInducer.CONFIG_END);
		listen(end);
		end.execute();
		waitFor("Executing: /home/caliceon/online/bin/configurationEnd");
		assertEquals("/home/caliceon/online/bin/configurationEnd", end.toString());
		// Polls up to about five seconds for the program to finish and the command to stop
		// running.
		for (int i = 0; i < 100 && end.isRunning(); i++) {
			Thread.sleep(50);
		}
		assertFalse(end.isRunning());
	}

	@Test
	public void logFileCmdTerminatedBeforeTailStartsThenStopsIt() throws Exception {
		String notes = tmp.newFile().getPath();
		append(notes, "watched");
		DaqLogFileCmd watch = new DaqLogFileCmd(notes);
		listen(watch);
		// terminate is called right after execute, possibly before the tail has started. The line
		// already in the file must still be delivered.
		watch.execute();
		watch.terminate();
		waitFor("watched");
		// This second terminate stops the watch, so the last line delivered is the stop notice.
		watch.terminate();
		assertEquals("Log file watcher: Stopping file watch", received.get(received.size() - 1));
	}

	@Test
	public void logFileCmdMainFollowsTheNotesAndExits() throws Exception {
		// main watches this fixed notes path, so the test creates the file with two lines first.
		new File("/home/user").mkdirs();
		Files.write(Paths.get("/home/user/notes"), "note one\nnote two\n".getBytes());
		// Runs main in a child JVM with the test's classpath. Merging stderr into stdout lets a
		// single reader see all of its output.
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
				DaqLogFileCmd.class.getName()).redirectErrorStream(true).start();
		StringBuilder out = new StringBuilder();
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		// Reads until end of stream, which comes when the child exits. Once "note two" is seen, a
		// third line is appended, and it must appear before the stop notice.
		for (String line; (line = r.readLine()) != null;) {
			out.append(line).append('\n');
			if (line.equals("note two")) {
				append("/home/user/notes", "note three");
			}
		}
		// The child must exit with code 0. Its output is the failure message.
		assertEquals(out.toString(), 0, p.waitFor());
		assertTrue(out.toString(), out.toString().contains("note one\nnote two\nnote three\nLog file watcher: Stopping file watch"));
	}
}
