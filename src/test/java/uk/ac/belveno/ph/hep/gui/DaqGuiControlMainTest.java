/*
 * Starts the application's main on its own thread with persistence enabled and a properties file,
 * capturing standard output while the window comes up. The test thread touches widgets only
 * through syncExec on the display found for the UI thread, because SWT widgets belong to the
 * thread that created their display. Once the window shows, the test reads its menus, tool bar,
 * table, groups and tabs, then closes it through the File menu. Finally it reads the properties
 * file back, which must now carry the application's header.
 */
package uk.ac.belveno.ph.hep.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.belveno.ph.hep.service.DaqApplication;

/**
 * Runs the program's main as a user starts it, with persistence enabled and a properties file,
 * then leaves it through File > Exit.
 */
public class DaqGuiControlMainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startsPersistsAndExitWritesProperties() throws Exception {
		File props = tmp.newFile("gui.props");
		Files.write(props.toPath(), "debug_level=INFO\n".getBytes());
		// The property turns on persistence, which prints how many runs were persisted. stdout is
		// swapped before main starts so those lines are captured.
		System.setProperty("persistence", "enabled");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		Thread ui = new Thread(() -> DaqGuiControl.main(new String[] { props.getPath() }));
		ui.start();
		Display disp = null;
		Shell shell = null;
		// Polls up to 600 times at 50 ms, about 30 seconds. findDisplay returns null until the UI
		// thread has created its display, and a NullPointerException thrown while the display is
		// still starting is ignored and retried.
		for (int i = 0; i < 600 && shell == null; i++) {
			Thread.sleep(50);
			disp = Display.findDisplay(ui);
			try {
				shell = disp == null ? null : visibleShell(disp);
			} catch (NullPointerException displayStillStarting) {
			}
		}
		// Restores stdout before the assertions, so failure messages print normally.
		System.setOut(stdout);
		String printed = out.toString();
		assertTrue(printed, printed.matches("(?s).*\\d+ CandidateRuns have been persisted\\..*"));
		assertTrue(printed, printed.contains(", with type mpsNoiseTest"));
		assertTrue(printed, printed.contains(", with type mpsAnalysisTest"));

		// debug_level=INFO from the properties file must have reached every file handler on the
		// application logger.
		for (Handler h : DaqApplication.getApp().getLogger().getHandlers()) {
			if (h instanceof FileHandler) {
				assertEquals(Level.INFO, h.getLevel());
			}
		}

		// Final copies, so the lambdas below can capture them.
		final Display d = disp;
		final Shell window = shell;
		final List<String> seen = new ArrayList<String>();
		d.syncExec(() -> {
			for (MenuItem head : window.getMenuBar().getItems()) {
				seen.add(head.getText());
			}
			seen.add("tools " + DaqGuiControlTest.find(window, ToolBar.class).get(0).getItemCount());
			seen.add("columns " + DaqGuiControlTest.find(window, Table.class).get(0).getColumnCount());
			for (Group g : DaqGuiControlTest.find(window, Group.class)) {
				seen.add(g.getText());
			}
			// get(1) picks the second tab folder in tree order, whose tabs are Loggage and Gui
			// Message Area.
			for (CTabItem tab : DaqGuiControlTest.find(window, CTabFolder.class).get(1).getItems()) {
				seen.add(tab.getText());
			}
		});
		assertEquals("[&File, &Daq, &Help, tools 5, columns 4, Runs advertised, Run dispatch and control, "
				+ "Output monitoring, Loggage, Gui Message Area]", seen.toString());

		d.syncExec(() -> {
			// Item 1 of the first menu is the Exit entry. Firing its selection closes the window,
			// and main's thread then ends.
			MenuItem exit = window.getMenuBar().getItem(0).getMenu().getItem(1);
			exit.notifyListeners(SWT.Selection, new Event());
		});
		// Waits up to 20 seconds for main to return.
		ui.join(20000);
		assertFalse(ui.isAlive());
		String written = new String(Files.readAllBytes(props.toPath()));
		assertTrue(written, written.startsWith("#DaqApplication Properties"));
		assertTrue(written, written.contains("debug_level=INFO"));
	}

	/**
	 * Runs on the display thread and keeps the last visible shell, or null if none is visible yet.
	 * The one-element array lets the lambda hand back its result.
	 */
	static Shell visibleShell(Display d) {
		final Shell[] shell = { null };
		d.syncExec(() -> {
			for (Shell s : d.getShells()) {
				if (s.isVisible()) {
					shell[0] = s;
				}
			}
		});
		return shell[0];
	}
}
