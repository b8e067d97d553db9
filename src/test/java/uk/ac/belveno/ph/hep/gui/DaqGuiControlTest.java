/*
 * Opens the main window once for the class on the test thread, which then owns the default
 * display. Tests drive the window by firing SWT events at its widgets and pumping the event loop
 * here. Helpers find widgets by walking the control tree and matching group text, tooltips, label
 * prefixes or menu text. DAQ effects are checked through ACTIVE_LOG: a test notes its length,
 * acts, then waits until the text after that mark contains the expected program name or arguments.
 * Before each test, all run tabs are closed and the captured log messages are cleared.
 */
package uk.ac.belveno.ph.hep.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.belveno.ph.hep.datamodel.CandidateRun;
import uk.ac.belveno.ph.hep.service.DaqApplication;

/**
 * Drives the window's own widgets under Xvfb, against the stand-in DAQ from stubs/.
 */
public class DaqGuiControlTest {

	static final String ACTIVE_LOG = "/home/daquser/online/data/log/ActiveLog.out";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static DaqGuiControl gui;
	static Display disp;
	static Shell shell;
	/**
	 * Messages published by the application logger, collected by the handler added in openWindow.
	 * The list is cleared before each test, so indexes such as logged.get(0) refer to that test's
	 * messages.
	 */
	static final List<String> logged = new ArrayList<String>();

	@BeforeClass
	public static void openWindow() {
		DaqApplication app = DaqApplication.getApp("");
		// Captures each record's raw message, without formatting, so tests can match exact text.
		app.getLogger().addHandler(new Handler() {
			public void publish(LogRecord r) {
				logged.add(r.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		gui = new DaqGuiControl(app);
		disp = Display.getDefault();
		// The first shell of the default display is taken as the main window.
		shell = disp.getShells()[0];
	}

	@Before
	public void closeTabs() {
		for (CTabItem tab : crEditor().getItems()) {
			tab.dispose();
		}
		logged.clear();
	}

	// ---------------------------------------------------------------- helpers

	static <T extends Widget> List<T> find(Control top, Class<T> type) {
		// Depth-first, parent before children, so get(0) is the first match in tree order. Items
		// such as tool items and tab items are not Controls, so this search never reaches them.
		List<T> found = new ArrayList<T>();
		if (type.isInstance(top)) {
			found.add(type.cast(top));
		}
		if (top instanceof Composite) {
			for (Control c : ((Composite) top).getChildren()) {
				found.addAll(find(c, type));
			}
		}
		return found;
	}

	/**
	 * Returns the first group whose text matches exactly, and fails the test if none does.
	 */
	static Group group(String text) {
		for (Group g : find(shell, Group.class)) {
			if (g.getText().equals(text)) {
				return g;
			}
		}
		throw new AssertionError("no group " + text);
	}

	static CTabFolder crEditor() {
		return find(group("Run dispatch and control"), CTabFolder.class).get(0);
	}

	static Button button(String tip) {
		for (Button b : find(shell, Button.class)) {
			// Matching either the tooltip or the text lets toggle buttons be found even though
			// their text changes.
			if (tip.equals(b.getToolTipText()) || tip.equals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError("no button " + tip);
	}

	/**
	 * Returns null instead of failing, so daqStatus can poll for a status label that does not
	 * exist yet.
	 */
	static Label label(String prefix) {
		for (Label l : find(shell, Label.class)) {
			if (l.getText().startsWith(prefix)) {
				return l;
			}
		}
		return null;
	}

	static ToolItem toolItem(String tip) {
		// Searches only the first tool bar in tree order.
		for (ToolItem t : find(shell, ToolBar.class).get(0).getItems()) {
			if (tip.equals(t.getToolTipText())) {
				return t;
			}
		}
		throw new AssertionError("no tool item " + tip);
	}

	static MenuItem menuItem(String head, String text) {
		for (MenuItem h : shell.getMenuBar().getItems()) {
			if (h.getText().equals(head)) {
				for (MenuItem i : h.getMenu().getItems()) {
					if (i.getText().equals(text)) {
						return i;
					}
				}
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	/**
	 * notifyListeners runs the Selection listeners without changing the widget's own state. Tests
	 * that need a checked state or a scroll position set it themselves first.
	 */
	static void select(Widget w) {
		w.notifyListeners(SWT.Selection, new Event());
	}

	static void click(Button b) {
		// notifyListeners would run the listeners even on a disabled button, so being enabled is
		// asserted first.
		assertTrue(b.getToolTipText() + " is enabled", b.isEnabled());
		select(b);
	}

	static void pump(BooleanSupplier until, long millis) {
		// Runs the display's event loop on this thread until the condition holds or the time runs
		// out. It sleeps 10 ms whenever no event is pending, and an interrupt ends the wait early.
		long end = System.currentTimeMillis() + millis;
		while (!until.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!disp.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	static void waitFor(String what, BooleanSupplier until) {
		// Pumps for up to ten seconds, then asserts the condition, so a timeout fails with the
		// given text.
		pump(until, 10000);
		assertTrue(what, until.getAsBoolean());
	}

	static void daqStatus(String status) {
		waitFor(status, () -> label(status) != null);
	}

	/** Runs the action and tells whether it opened a message box, which is then dismissed. */
	static boolean boxShown(Runnable action) {
		// A message box blocks action.run inside its own modal loop. The timer queued for 1.5
		// seconds fires from that loop, records that it ran, and posts Escape down and up to close
		// the box. If no box opened, timerExec(-1) cancels the timer and the result stays false.
		final boolean[] shown = { false };
		Runnable escape = () -> {
			shown[0] = true;
			for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
				Event key = new Event();
				key.type = type;
				key.keyCode = SWT.ESC;
				key.character = SWT.ESC;
				disp.post(key);
			}
		};
		disp.timerExec(1500, escape);
		action.run();
		disp.timerExec(-1, escape);
		return shown[0];
	}

	static long logLength() {
		// Length in bytes, used as a mark before an action so that only later text is searched.
		return new File(ACTIVE_LOG).length();
	}

	static String logSince(long start) {
		try (RandomAccessFile f = new RandomAccessFile(ACTIVE_LOG, "r")) {
			// Reads the bytes from start to the current end and decodes them with the platform
			// charset.
			byte[] b = new byte[(int) (f.length() - start)];
			f.seek(start);
			f.readFully(b);
			return new String(b);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	static void waitForLog(long start, String text) {
		waitFor(text, () -> logSince(start).contains(text));
	}

	static void daqReady() {
		// Starts the DAQ from the tool bar and waits for the ready label.
		select(toolItem("Start Daq"));
		daqStatus("Daq is ready");
	}

	/** Opens run descriptions through the method that the file dialog's listener calls. */
	static void populateTypeTable(String fileName) {
		// Calls the private method by reflection. An exception it throws arrives wrapped and is
		// rethrown as an AssertionError, while errors it handles itself show a message box
		// instead.
		try {
			Method m = DaqGuiControl.class.getDeclaredMethod("populateTypeTable", String.class);
			m.setAccessible(true);
			m.invoke(gui, fileName);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void loadRuns(String... lines) {
		try {
			// Joins the lines with newlines, with no trailing newline, writes them to a fresh file
			// in the class temporary folder and loads that file.
			File f = tmp.newFile();
			Files.write(f.toPath(), String.join("\n", lines).getBytes());
			populateTypeTable(f.getPath());
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	static Table table() {
		return find(shell, Table.class).get(0);
	}

	static CandidateRun openTab(int row) {
		// Selecting the row and firing DefaultSelection acts as a double-click. The run held by
		// the newly selected tab is returned.
		table().setSelection(row);
		table().notifyListeners(SWT.DefaultSelection, new Event());
		return (CandidateRun) crEditor().getSelection().getData();
	}

	static Composite tab() {
		// The editor's widgets live in the first child of the selected tab's control.
		return (Composite) ((Composite) crEditor().getSelection().getControl()).getChildren()[0];
	}

	static Text field(String label) {
		// Assumes each text field directly follows its label among the tab's children. The label
		// only has to start with the given text.
		Control[] c = tab().getChildren();
		for (int i = 0; i < c.length; i++) {
			if (c[i] instanceof Label && ((Label) c[i]).getText().startsWith(label)) {
				return (Text) c[i + 1];
			}
		}
		throw new AssertionError("no field " + label);
	}

	// ------------------------------------------------------------------ tests

	@Test
	public void openRunDescriptionsFillsTableAndShowsErrors() {
		// Each line gives four fields. Column 2 shows the run type, and each row carries its
		// CandidateRun as data.
		loadRuns("1 mps mpsNoiseTest 4", "3 dry dryGlobal 7");
		assertEquals(2, table().getItemCount());
		assertEquals("dryGlobal", table().getItem(1).getText(2));
		assertEquals("dryGlobal", ((CandidateRun) table().getItem(1).getData()).getRunType());

		// A missing file and a line with a fifth field each open a message box and log a message,
		// in that order.
		assertTrue(boxShown(() -> populateTypeTable(tmp.getRoot() + "/missing")));
		assertTrue(logged.get(0).startsWith("Tried to load file"));
		assertTrue(boxShown(() -> loadRuns("1 mps mpsNoiseTest 4 extra")));
		assertTrue(logged.get(1).startsWith("A runtime error occurred"));
	}

	@Test
	public void headerClickSortsColumns() {
		// Clicking a header sorts by that column. Numeric columns sort by value, so 9 comes before
		// 10 and 2 before 11.
		loadRuns("10 b zeta 2", "9 a Alpha 11", "11 c beta 1");
		select(table().getColumn(0));
		assertEquals("9 10 11", column(0));
		select(table().getColumn(3));
		assertEquals("1 2 11", column(3));
		select(table().getColumn(2));
		assertEquals("Alpha beta zeta", column(2));
		// Whole rows move together, so domain a stays with Alpha.
		assertEquals("a", ((CandidateRun) table().getItem(0).getData()).getDomain());

		// Non-numeric first fields still sort, here alphabetically.
		loadRuns("mpsNoise mps mpsNoiseTest 4", "mpsAnalysis mps mpsAnalysisTest 7");
		select(table().getColumn(0));
		assertEquals("mpsAnalysis mpsNoise", column(0));
	}

	static String column(int c) {
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < table().getItemCount(); i++) {
			values.add(table().getItem(i).getText(c));
		}
		return String.join(" ", values);
	}

	@Test
	public void doubleClickOpensEditableRunTab() {
		loadRuns("1 mps mpsNoiseTest 4");
		CandidateRun run = openTab(0);
		// The tab title is domain/type. The tab holds three switches and six text fields, and it
		// edits a different run object from the one in the table row.
		assertEquals("mps/mpsNoiseTest", crEditor().getSelection().getText());
		List<Button> switches = find(tab(), Button.class);
		assertEquals(3, switches.size());
		assertEquals(6, find(tab(), Text.class).size());
		assertNotSame(table().getItem(0).getData(), run);

		Button output = switches.get(0);
		// The box is unchecked before the event is fired, because firing the event alone does not
		// change the check state.
		output.setSelection(false);
		select(output);
		assertFalse(run.isOutputFile());

		// setText fires the field's modify handling, which updates the run at once. A non-integer
		// is logged, and the old value is kept.
		field("Number of runs").setText("3");
		assertEquals(3, run.getNumberOfRuns());
		field("Number of runs").setText("x");
		assertEquals(3, run.getNumberOfRuns());
		assertTrue(logged.contains("Invalid value specified for runStart command - integer expected!"));
		// Zero runs, zero run time and print level -1 are each rejected, leaving 3,
		// Integer.MAX_VALUE and 9.
		for (String f : new String[] { "Number of runs", "Max run time", "Print level" }) {
			field(f).setText(f.startsWith("Print") ? "-1" : "0");
		}
		assertEquals(3, run.getNumberOfRuns());
		assertEquals(Integer.MAX_VALUE, run.getMaxRunTime());
		assertEquals(9, run.getPrintLevel());
		assertTrue(logged.contains("Invalid value specified for runStart command - Attempt to set number of runs < 1"));
		// The version is stored as text.
		field("Version number").setText("6");
		assertEquals("6", run.getVersion());
	}

	@Test
	public void startRunSendsTabFlagsOrDefaultsAndShowsErrors() throws Exception {
		daqReady();
		Button start = button("Start run");
		// With no tab open, Start run sends no arguments, so the log shows the arguments line
		// ending right after the colon and space.
		long mark = logLength();
		click(start);
		waitForLog(mark, "started with arguments: \n");

		// The second row's version 4b fails only when the command is built on Start run, which
		// shows a message box.
		loadRuns("1 mps mpsNoiseTest 4", "3 mps mpsNoiseTest 4b");
		openTab(0);
		field("Number of runs").setText("3");
		mark = logLength();
		click(start);
		waitForLog(mark, "started with arguments:");
		String args = logSince(mark);
		assertTrue(args, args.contains("-t mpsNoiseTest"));
		assertTrue(args, args.contains("-v 4"));
		assertTrue(args, args.contains("-n 3"));
		// The print level was never changed, so -p is not sent.
		assertFalse(args, args.contains("-p"));

		openTab(1);
		assertTrue(boxShown(() -> click(start)));

		// Start run is disabled while the DAQ is unavailable and enabled again once it is ready.
		select(toolItem("Stop Daq"));
		daqStatus("Daq is unavailable");
		assertFalse(start.isEnabled());
		daqReady();
		assertTrue(start.isEnabled());
	}

	@Test
	public void endButtonsWorkOnlyWhileBusy() {
		daqReady();
		// End config, End sequence and Stop run are disabled while the DAQ is ready, and enabled
		// once a run makes it busy.
		Button[] ends = { button("End config"), button("End sequence"), button("Stop run") };
		for (Button b : ends) {
			assertFalse(b.isEnabled());
		}
		click(button("Start run"));
		daqStatus("Daq is busy");
		for (Button b : ends) {
			assertTrue(b.isEnabled());
		}
		// Both end steps are checked against the same mark. After the sequence ends, the DAQ is
		// ready again and Stop run is disabled.
		long mark = logLength();
		click(ends[0]);
		waitForLog(mark, "configurationEnd");
		click(ends[1]);
		waitForLog(mark, "sequenceEnd");
		daqStatus("Daq is ready");
		assertFalse(ends[2].isEnabled());

		// A second run is then ended with Stop run instead.
		click(button("Start run"));
		daqStatus("Daq is busy");
		click(ends[2]);
		waitForLog(mark, "runEnd");
		daqStatus("Daq is ready");
	}

	@Test
	public void daqToolBarAndMenuDriveTheDaq() throws Exception {
		select(menuItem("&Daq", "Start Daq"));
		daqStatus("Daq is ready");
		select(menuItem("&Daq", "Stop Daq"));
		daqStatus("Daq is unavailable");

		// Panic is sent once from the menu and once from the tool bar, each checked against a
		// fresh mark.
		long mark = logLength();
		select(menuItem("&Daq", "Panic Daq!"));
		waitForLog(mark, "panic");
		mark = logLength();
		select(toolItem("Panic Daq!"));
		waitForLog(mark, "panic");

		// The DAQ is started outside the window. The ready label is checked right after Refresh
		// Daq Status, without pumping, so the refresh must update it straight away.
		new ProcessBuilder("/home/caliceon/online/bin/startUp").start().waitFor();
		select(toolItem("Refresh Daq Status"));
		assertTrue(label("Daq is ready") != null);
		select(toolItem("Stop Daq"));
		daqStatus("Daq is unavailable");
	}

	@Test
	public void statusPollUpdatesIconsLabelsAndRunNumber() throws Exception {
		daqReady();
		Image icon = shell.getImage();
		// Once these two files hold 1, the status poll must report busy: the shell icon changes,
		// Stop run is enabled and the run label reads Run:1.
		try (FileWriter w = new FileWriter("/var/lib/daq-standin/run_number")) {
			w.write("1\n");
		}
		try (FileWriter w = new FileWriter("/var/lib/daq-standin/busy")) {
			w.write("1\n");
		}
		daqStatus("Daq is busy");
		assertNotSame(icon, shell.getImage());
		assertTrue(button("Stop run").isEnabled());
		waitFor("run label", () -> label("Run:") != null && label("Run:").getText().equals("Run:1"));
		click(button("Stop run"));
		daqStatus("Daq is ready");
	}

	@Test
	public void loggingTailsTheActiveLogUntilStopped() throws Exception {
		Button toggle = button("Start logging");
		// The toggle's text switches between Start and Stop logging. While logging is on, lines
		// appended to the active log appear in the first text of Output monitoring.
		click(toggle);
		assertEquals("Stop logging", toggle.getText());
		Text loggage = find(group("Output monitoring"), Text.class).get(0);
		String line = "watched line " + System.nanoTime();
		appendToActiveLog(line);
		waitFor("tailed line", () -> loggage.getText().contains(line));

		click(toggle);
		assertEquals("Start logging", toggle.getText());
		appendToActiveLog("un" + line);
		// The condition is never true, so this pumps the full 2.5 seconds to give a late line time
		// to show up.
		pump(() -> false, 2500);
		assertFalse(loggage.getText().contains("un" + line));
	}

	static void appendToActiveLog(String line) throws IOException {
		try (FileWriter w = new FileWriter(ACTIVE_LOG, true)) {
			w.write(line + "\n");
		}
	}

	@Test
	public void guiMessageAreaShowsTheProgramLog() {
		// The second text in Output monitoring shows messages logged through the application
		// logger.
		Text messages = find(group("Output monitoring"), Text.class).get(1);
		DaqApplication.getApp().getLogger().info("message for the area");
		waitFor("logged message", () -> messages.getText().contains("message for the area"));
	}

	@Test
	public void freezeScrollingPinsTheLogView() {
		Text loggage = find(group("Output monitoring"), Text.class).get(0);
		// 200 filler lines give the view a range to scroll through.
		for (int i = 0; i < 200; i++) {
			loggage.append("\nfiller " + i);
		}
		ScrollBar bar = loggage.getVerticalBar();
		// The view scrolls once GTK has laid out the appended lines.
		waitFor("scroll position", () -> {
			bar.setSelection(5);
			return bar.getSelection() == 5;
		});
		select(bar);
		Button freeze = button("Freeze scrolling");
		click(freeze);
		assertEquals("Resume", freeze.getText());
		// While frozen, moving the bar to 50 and firing its selection puts it back at 5. After
		// Resume, the same move stays at 50.
		bar.setSelection(50);
		select(bar);
		assertEquals(5, bar.getSelection());

		click(freeze);
		assertEquals("Freeze scrolling", freeze.getText());
		bar.setSelection(50);
		select(bar);
		assertEquals(50, bar.getSelection());
	}

	@Test
	public void helpAboutShowsTheAboutBox() {
		// The About entry opens a message box, which boxShown then dismisses.
		assertTrue(boxShown(() -> select(menuItem("&Help", "&About"))));
	}
}
