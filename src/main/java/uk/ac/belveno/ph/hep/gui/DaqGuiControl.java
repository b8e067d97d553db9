/*
 * Builds and runs an SWT window for controlling a data acquisition service and watching its
 * output. setupGui stacks a menu bar, a tool bar, a table of run descriptions loaded from a file,
 * a run editor with dispatch buttons and a tabbed monitor area, each as a full-width row of a
 * four-column grid. Double-clicking a table row puts a clone of its CandidateRun in an editor tab
 * whose controls write to that copy, and the start button hands the selected tab's run to the
 * DaqService singleton. Widgets follow the service through registered status and run-changed
 * listeners, while two log monitor commands feed text into the monitor tabs through asyncExec.
 * main drives the SWT event loop until the shell is disposed, then stops the monitors and disposes
 * the display.
 */
package uk.ac.belveno.ph.hep.gui;

import java.io.IOException;
import java.text.Collator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import uk.ac.belveno.ph.hep.command.DaqBadParameterException;
import uk.ac.belveno.ph.hep.command.DaqCmdListener;
import uk.ac.belveno.ph.hep.command.DaqCommand;
import uk.ac.belveno.ph.hep.command.impl.DaqLogMonitor;
import uk.ac.belveno.ph.hep.datamodel.CandidateRun;
import uk.ac.belveno.ph.hep.service.DaqApplication;
import uk.ac.belveno.ph.hep.service.DaqApplication.AppIcon;
import uk.ac.belveno.ph.hep.service.DaqRunChangedListener;
import uk.ac.belveno.ph.hep.service.DaqService;
import uk.ac.belveno.ph.hep.service.DaqService.DaqStatus;
import uk.ac.belveno.ph.hep.service.DaqStatusException;
import uk.ac.belveno.ph.hep.service.DaqStatusListener;
import uk.ac.belveno.ph.hep.service.Util;

/**
 * SWT based GUI for Daq Runcontrol
 */
public class DaqGuiControl {

	/**
	 * Application object supplying the logger and window title; set in the constructor before
	 * setupGui reads it.
	 */
	private DaqApplication app = null;

	/**
	 * The SWT Display owning every widget, image, font and colour made here; main disposes it once
	 * the event loop ends.
	 */
	private Display disp = null;

	private Shell shell = null;

	/**
	 * Tab folder of candidate run editors; the data of each tab is the CandidateRun that start-run
	 * dispatches.
	 */
	private CTabFolder crEditor = null;

	/**
	 * Tab folder holding the run log tab and the GUI message tab.
	 */
	private CTabFolder monitors = null;

	private CoolBar coolBar = null;

	private Group runEditorGroup = null;

	private Group runTypesGroup = null;

	private Group monitorGroup = null;

	private Button toggleWatchBtn = null;

	private Button freezeScrollBtn = null;

	private Label currentRunLbl = null;

	private Text logArea = null;

	private Text guiMsgAr = null;

	private Table typeTable = null;

	/**
	 * Shared between the freeze button, which sets it, and the log area's scrollbar listener,
	 * which reads it.
	 */
	private boolean freezeOn = false;

	/**
	 * Command whose output goes to the log area; it starts and stops only through the toggle-watch
	 * button and is terminated again in main.
	 */
	private DaqCommand activeLogMonitor = new DaqLogMonitor("/home/daquser/online/data/log/ActiveLog.out");

	/**
	 * Command whose output goes to the GUI message area; it starts as soon as that area is built.
	 */
	private DaqCommand guiLogMonitor = new DaqLogMonitor("guiLog.txt");

	/**
	 * Column count of the shell's grid; every top-level row spans all of it, so each group fills a
	 * whole row.
	 */
	private final int N_COLS = 4;

	/**
	 * Button text that also serves as the freeze button's state: while the text is FREEZE the next
	 * press freezes.
	 */
	private final String FREEZE = "Freeze scrolling";

	private final String RESUME = "Resume";

	/**
	 * Last vertical scrollbar selection recorded from the log area; zero means nothing is
	 * remembered yet, so freezing does not pin the bar.
	 */
	private int scrollPosition = 0;

	/**
	 * Header order matches the cell order set in populateTypeTable and the column indices used by
	 * the sort listener: 1 and 2 sort as text, 0 and 3 as numbers.
	 */
	private String[] columnNames = { "Major version", "Domain", "Run type", "Version number" };

	public DaqGuiControl(DaqApplication app) {
		app.getLogger().log(Level.FINE, "Setting up Gui...");
		// The Display must exist before the Shell, which is created on it.
		this.disp = new Display();
		this.shell = new Shell(disp, SWT.SHELL_TRIM);
		// app is stored before setupGui because setupGui and the menus read its title and logger.
		this.app = app;
		setupGui();

	} // end of constructor

	/**
	 * Draws the Daq GUI and sets up some event listeners
	 */
	public void setupGui() {
		shell.setText("Run Control - " + app.getAppTitle());

		// Each group created below spans N_COLS, so widgets appear top to bottom in the order they
		// are created.
		GridLayout gl = new GridLayout();
		gl.numColumns = N_COLS;
		shell.setLayout(gl);

		// Menus come first because the menu bar is attached to the shell rather than placed in its
		// grid.
		makeMenus();

		getCoolBar(shell);

		// v--------------------------------- RUN TYPES
		runTypesGroup = getRunTypeGroup(shell);

		// Run types row fills the width but does not grab vertical space, leaving spare height to
		// the monitor group.
		GridData rtgd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		rtgd.horizontalSpan = N_COLS;
		rtgd.grabExcessHorizontalSpace = true;
		rtgd.grabExcessVerticalSpace = false;

		runTypesGroup.setLayoutData(rtgd);
		runTypesGroup.pack();

		// v------------------------------------RUN_EDITOR
		getRunEditorGroup(shell);
		GridData reeqgd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		reeqgd.horizontalSpan = N_COLS;
		reeqgd.grabExcessHorizontalSpace = true;
		reeqgd.grabExcessVerticalSpace = false;
		runEditorGroup.setLayoutData(reeqgd);
		runEditorGroup.pack();

		// //////////////////////////////////MONITORS
		getMonitorGroup(shell);

		// The monitor group is the only row that grabs extra vertical space, so resizing the
		// window grows the log tabs.
		GridData grd = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
		grd.horizontalSpan = N_COLS;
		grd.grabExcessHorizontalSpace = true;
		grd.grabExcessVerticalSpace = true;

		monitorGroup.setLayoutData(grd);
		monitorGroup.pack();

		// The shell icon starts from the current service status and is then kept in step by the
		// listener below.
		shell.setImage(DaqService.getDaqService().getStatus().getAppIcon().getIcon(disp));

		DaqService.getDaqService().registerDaqStatusListener(new DaqStatusListener() {
			@Override
			public void newStatus(DaqStatus newStatus) {
				shell.setImage(newStatus.getAppIcon().getIcon(disp));

			}

		});

		shell.pack();

		// The fixed 800 by 800 size replaces the packed size computed just before.
		shell.setSize(800, 800);
		shell.open();

		app.getLogger().log(Level.FINE, "Finished drawing Gui.");
	}

	/**
	 * Lazily built once; later calls return the same group without adding widgets or listeners
	 * again.
	 */
	private Group getRunEditorGroup(Composite top) {

		if (runEditorGroup == null) {
			runEditorGroup = new Group(top, SWT.BORDER);
			runEditorGroup.setText("Run dispatch and control");

			GridLayout glop = new GridLayout();
			// Seven columns: the editor tab folder spans all of them, leaving one row for four
			// buttons, the status icon and the status label.
			glop.numColumns = 7;
			runEditorGroup.setLayout(glop);

			crEditor = getCandidateRunEditor(runEditorGroup);
			GridData crdata = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
			crdata.horizontalSpan = 7;
			crdata.grabExcessHorizontalSpace = true;
			crEditor.setLayoutData(crdata);

			// The buttons register their own status listeners here, before refreshStatus below, so
			// any notification that refresh sends reaches them too.
			Button startRunBtn = makeStartRunButton(runEditorGroup, true);

			startRunBtn.setSize(100, 40);

			Button endConfigBtn = makeEndConfigBtn(runEditorGroup, true);

			Button endSeqBtn = makeEndSeqBtn(runEditorGroup, true);

			Button endRunBtn = makeEndRunBtn(runEditorGroup, true);

			DaqService ds = DaqService.getDaqService();

			ds.refreshStatus();

			final Label statusIcon = new Label(runEditorGroup, SWT.NONE);
			statusIcon.setImage(ds.getStatus().getAppIcon().getIcon(disp));

			final Label statusLabel = new Label(runEditorGroup, SWT.NONE);
			// Trailing spaces widen the label's size at pack time; later status texts are set
			// without them.
			statusLabel.setText(ds.getStatus().getInterpretation() + "               ");
			statusLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

			// Keeps the icon and interpretation text in step with every status reported after
			// construction.
			ds.registerDaqStatusListener(new DaqStatusListener() {

				@Override
				public void newStatus(final DaqStatus newStatus) {
					statusIcon.setImage(newStatus.getAppIcon().getIcon(disp));
					statusLabel.setText(newStatus.getInterpretation());
				}

			});

		} // end of if for construction

		return runEditorGroup;
	}

	/**
	 * Lazily built once; the group holds the log toggle, the current-run label, the freeze button
	 * and the monitor tab folder.
	 */
	private Group getMonitorGroup(Composite top) {

		if (monitorGroup == null) {

			monitorGroup = new Group(top, SWT.BORDER);
			monitorGroup.setText("Output monitoring");

			GridLayout gl = new GridLayout();
			gl.numColumns = 4;
			monitorGroup.setLayout(gl);

			GridData grdata = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
			grdata.grabExcessHorizontalSpace = true;

			// With both flags true the toggle button shows its icon and its text.
			getToggleWatchBtn(monitorGroup, true, true);

			currentRunLbl = new Label(monitorGroup, SWT.NONE);
			currentRunLbl.setText("<No run to report>");

			DaqService.getDaqService().registerDaqRunChangedListener(new DaqRunChangedListener() {
				@Override
				public void newRun(final int newRunNumber) {
					// Positive numbers show as a run, for example 42 gives "Run:42"; zero or any
					// negative number shows that there is no run.
					if (newRunNumber > 0) {
						currentRunLbl.setText("Run:" + newRunNumber);
					} else {
						currentRunLbl.setText("<No run>");
					}
				}
			});

			// The freeze button spans four columns, which do not fit beside the two cells already
			// used, so the grid starts a new row for it.
			getFreezeScrollBtn(monitorGroup);

			getMonitors(monitorGroup);

			GridData td = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
			td.grabExcessHorizontalSpace = true;
			td.grabExcessVerticalSpace = true;
			// Spanning all four columns puts the tab folder on its own row beneath the controls.
			td.horizontalSpan = 4;

			monitors.setLayoutData(td);

		} // end of lazy definition

		return monitorGroup;

	}

	/**
	 * Lazily built once; the table sits inside a ScrolledComposite so it can scroll both ways.
	 */
	private Group getRunTypeGroup(Composite top) {
		if (runTypesGroup == null) {
			runTypesGroup = new Group(top, SWT.BORDER);
			runTypesGroup.setText("Runs advertised");
			GridLayout gla = new GridLayout();
			gla.numColumns = 1;
			runTypesGroup.setLayout(gla);

			ScrolledComposite sc = new ScrolledComposite(runTypesGroup, SWT.H_SCROLL | SWT.V_SCROLL);
			Table table = getTypeTable(sc);
			// The table is given an explicit size because a ScrolledComposite shows its content at
			// the content's own size, without laying it out.
			table.setSize(200, 150);

			sc.setExpandHorizontal(true);

			sc.setContent(table);
			GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
			data.horizontalSpan = N_COLS;
			data.grabExcessHorizontalSpace = true;
			data.grabExcessVerticalSpace = false;
			sc.setLayoutData(data);

		}
		return runTypesGroup;
	}

	/**
	 * Lazily built once; callers such as the start button read the selection from the same folder.
	 */
	private CTabFolder getCandidateRunEditor(Composite top) {
		if (crEditor == null) {
			crEditor = new CTabFolder(top, SWT.BORDER);

			crEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			crEditor.setSimple(false);
			// Close buttons show on unselected tabs as well, since each editor tab is created with
			// SWT.CLOSE.
			crEditor.setUnselectedCloseVisible(true);
			crEditor.setUnselectedImageVisible(false);

		}

		return crEditor;
	}

	/**
	 * Lazily built once; creates the two monitor tabs, each a vertically scrolling composite
	 * around a read-only text area.
	 */
	private CTabFolder getMonitors(Composite top) {
		if (monitors == null) {
			monitors = new CTabFolder(top, SWT.BORDER);
			monitors.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

			monitors.setSimple(false);
			monitors.setUnselectedCloseVisible(false);
			monitors.setUnselectedImageVisible(false);

			CTabItem logs = new CTabItem(monitors, SWT.NONE);
			logs.setText("Loggage");

			ScrolledComposite sc = new ScrolledComposite(monitors, SWT.V_SCROLL);

			sc.setExpandHorizontal(true);
			sc.setExpandVertical(true);

			Composite mainWidget = new Composite(sc, SWT.NONE);
			sc.setContent(mainWidget);

			GridLayout gl = new GridLayout();
			gl.numColumns = 1;
			mainWidget.setLayout(gl);

			// Builds the log area and registers its listener on activeLogMonitor.
			getLogArea(mainWidget);

			mainWidget.pack();

			// The minimum size makes the ScrolledComposite scroll rather than shrink its content
			// below the packed size.
			sc.setMinSize(mainWidget.computeSize(SWT.DEFAULT, SWT.DEFAULT));

			logs.setControl(sc);

			logs.setImage(AppIcon.RUN.getIcon(disp));

			// //////////////////////////////////////////////////////////
			// Gui message area
			//
			CTabItem guiLog = new CTabItem(monitors, SWT.NONE);
			guiLog.setText("Gui Message Area");

			ScrolledComposite msgArea = new ScrolledComposite(monitors, SWT.V_SCROLL);

			msgArea.setExpandHorizontal(true);
			msgArea.setExpandVertical(true);

			Composite guiMsgWidget = new Composite(msgArea, SWT.NONE);
			msgArea.setContent(guiMsgWidget);

			GridLayout gl1 = new GridLayout();
			gl1.numColumns = 1;
			guiMsgWidget.setLayout(gl1);

			// Builds the message area and starts guiLogMonitor.
			getGuiMessageArea(guiMsgWidget);

			guiMsgWidget.pack();

			msgArea.setMinSize(guiMsgWidget.computeSize(SWT.DEFAULT, SWT.DEFAULT));

			guiLog.setControl(msgArea);

			// The log tab opens selected; the message tab stays behind it.
			monitors.setSelection(logs);
			shell.layout();
		}

		return monitors;
	}

	/**
	 * Implemented as a singleton - subsequent invocations of this method will
	 * return the first created table.
	 */
	private Table getTypeTable(Composite top) {

		// The column listeners and the default-selection listener are attached only when the table
		// is first built.
		if (typeTable == null) {
			typeTable = new Table(top, SWT.BORDER);
			typeTable.setHeaderVisible(true);

			for (int ii = 0; ii < columnNames.length; ii++) {
				TableColumn column = new TableColumn(typeTable, SWT.NONE);
				column.setText(columnNames[ii]);
				column.setWidth(150);

				// A copy of the loop index is needed because the anonymous listener can only
				// capture an effectively final value.
				final int sortColumn = ii;

				column.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Sorts in ascending order in place: each row i is moved in front of the
						// first earlier row j it compares less than. For a numeric column holding
						// 3, 1, 2: row 1 moves before row 0, giving 1, 3, 2, then row 2 moves
						// before row 1, giving 1, 2, 3.
						TableItem[] items = typeTable.getItems();
						int c = 0;
						// The collator uses the default locale, so text order follows that
						// locale's rules rather than raw char codes.
						Collator collator = Collator.getInstance(Locale.getDefault());
						for (int i = 1; i < items.length; i++) {
							String value1 = items[i].getText(sortColumn);

							for (int j = 0; j < i; j++) {
								String value2 = items[j].getText(sortColumn);
								if (sortColumn == 1 || sortColumn == 2) {
									c = collator.compare(value1, value2);
								} else {
									// Columns 0 and 3 are parsed as int; a cell that is not a
									// decimal integer, such as a major version given as a name,
									// compares as text.
									try {
										int val1 = Integer.parseInt(value1);
										int val2 = Integer.parseInt(value2);
										c = val1 - val2;
									} catch (NumberFormatException nfe) {
										c = collator.compare(value1, value2);
									}
								}
								// Equal values give zero and do not move, so rows that compare
								// equal keep their relative order.
								if (c < 0) {
									// Domain and run type compare alphabetically,
									// the other columns numerically.

									// Essentially, an insertion sort. Could be improved using binary
									// insertion.
									String[] values = { items[i].getText(0), items[i].getText(1), items[i].getText(2), items[i].getText(3) };
									// SWT rows cannot be moved, so a copy with the same texts and
									// data is inserted at j and the original is disposed.
									TableItem item = new TableItem(typeTable, SWT.NONE, j);
									item.setText(values);
									item.setData(items[i].getData());
									items[i].dispose();
									// The array is re-read because inserting and disposing shifted
									// every row between j and i.
									items = typeTable.getItems();
									// Stops scanning earlier rows once row i has been placed.
									break;
								}
							}
						}
					}
				});
			}
			// widgetDefaultSelected fires on a double-click or Enter on a row.
			typeTable.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					TableItem[] ti = typeTable.getSelection();

					// The table is single-selection, so at most the first selected row is used; an
					// empty selection opens nothing.
					if (ti.length > 0) {
						CandidateRun cr = (CandidateRun) ti[0].getData();

						addCandidateRunTab(cr);

					}

				}

			});
		}

		return typeTable;
	}

	/**
	 * Each call opens a new tab, so opening the same row twice gives two independent editors.
	 */
	protected void addCandidateRunTab(final CandidateRun template) {

		// The tab edits the result of clone rather than the table row's own CandidateRun.
		final CandidateRun cr = (CandidateRun) template.clone();

		CTabItem crtab = new CTabItem(crEditor, SWT.CLOSE);
		crtab.setText(cr.getDomain() + "/" + cr.getRunType());

		ScrolledComposite sc = new ScrolledComposite(crEditor, SWT.V_SCROLL);

		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);

		Composite mw = new Composite(sc, SWT.NONE);
		sc.setContent(mw);

		GridLayout gl1 = new GridLayout();
		gl1.numColumns = 4;
		// Four columns: the three switches and a blank label fill the first row, then the key and
		// value pairs fill two per row.
		mw.setLayout(gl1);

		// ////////Standard type switches

		final Button outputFile = new Button(mw, SWT.CHECK);
		outputFile.setText("Create output file");
		outputFile.setSelection(cr.isOutputFile());
		// Each check box writes straight to the cloned run on every toggle; there is no separate
		// apply step.
		outputFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				cr.setOutputFile(outputFile.getSelection());
			}
		});

		final Button displays = new Button(mw, SWT.CHECK);
		displays.setText("Displays on");
		displays.setSelection(cr.isDisplays());
		displays.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				cr.setDisplays(displays.getSelection());
			}
		});

		final Button interrupt = new Button(mw, SWT.CHECK);
		interrupt.setText("Interrupt runner");
		interrupt.setSelection(cr.isInterruptRunner());
		interrupt.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				cr.setInterruptRunner(interrupt.getSelection());
			}
		});

		// fills the last cell of the switches row
		Label dum1 = new Label(mw, SWT.NONE);

		// //////////////////////////////////////////////Numeric conditions
		Map<Integer, Text> map = new HashMap<Integer, Text>();

		// Keys are CandidateRun's option indices, which addUpdateCandRunListener understands.
		// Fields are created in put order, which sets their place in the four-column grid: two
		// label and text pairs per row. The HashMap's iteration order below only affects the order
		// in which listeners are attached.
		map.put(CandidateRun.VERSION_OPT, addKeyValPairToTab("Version number: ", cr.getVersion(), mw));
		map.put(CandidateRun.N_RUNS_OPT, addKeyValPairToTab("Number of runs: ", Integer.toString(cr.getNumberOfRuns()), mw));
		map.put(CandidateRun.PRINT_LEVEL_OPT, addKeyValPairToTab("Print level: ", Integer.toString(cr.getPrintLevel()), mw));
		map.put(CandidateRun.MAX_TIME_OPT, addKeyValPairToTab("Max run time (seconds): ", Integer.toString(cr.getMaxRunTime()), mw));
		map.put(CandidateRun.MAX_CONFIGS_OPT, addKeyValPairToTab("Max number of configs: ", Integer.toString(cr.getMaxNumberOfConfigs()), mw));
		map.put(CandidateRun.MAX_BUNCHES_OPT, addKeyValPairToTab("Max number of bunches: ", Integer.toString(cr.getMaxNumberOfBunches()), mw));

		// Listeners are attached after all fields exist and after their initial text is set, so
		// filling the fields fires no update.
		for (Integer crField : map.keySet()) {
			addUpdateCandRunListener(map.get(crField), cr, crField);
		}

		mw.pack();

		sc.setMinSize(mw.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		crtab.setControl(sc);
		// The tab's data is the cloned run; makeStartRunButton reads it back from the selected
		// tab.
		crtab.setData(cr);
		crtab.setImage(AppIcon.RUN.getIcon(disp));

		crEditor.setSelection(crtab);
		// The shell is laid out again so the new tab is sized and shown at once.
		shell.layout();

		return;

	}// end, addCandidateRunTab

	/**
	 * Adds a label and an editable single-line text to the next two grid cells and returns the
	 * text for its listener.
	 */
	private Text addKeyValPairToTab(final String label, String value, final Composite tab) {

		new Label(tab, SWT.NONE).setText(label);
		Text vl = new Text(tab, SWT.SINGLE | SWT.BORDER);

		vl.setText(value);
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gd.grabExcessHorizontalSpace = true;
		vl.setLayoutData(gd);

		return vl;
	}

	/**
	 * Adds a numeric listener to a text field in the candidate run editor.
	 * crField selects the property by one of CandidateRun's option indices.
	 */
	private void addUpdateCandRunListener(final Text textField, final CandidateRun cr, final int crField) {

		// The listener fires on every keystroke, so the run is updated as soon as the text parses
		// as an int.
		textField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				try {
					// The first parse is a gate. Any text that is not a decimal int, including the
					// empty text seen mid-edit, leaves the run unchanged and only logs. The
					// version field must also pass this gate, although it is stored as text.
					Integer.parseInt(textField.getText());

					// Chooses the setter by option index; an index that matches none of these
					// branches updates nothing.
					if (crField == CandidateRun.MAX_BUNCHES_OPT) {
						cr.setMaxNumberOfBunches(Integer.parseInt(textField.getText()));
					} else if (crField == CandidateRun.MAX_CONFIGS_OPT) {
						cr.setMaxNumberOfConfigs(Integer.parseInt(textField.getText()));
					} else if (crField == CandidateRun.VERSION_OPT) {
						// The version is stored as the raw text, not the parsed number, so for
						// example "007" is kept with its leading zeros.
						cr.setVersion(textField.getText());
					} else if (crField == CandidateRun.PRINT_LEVEL_OPT) {
						cr.setPrintLevel(Integer.parseInt(textField.getText()));
					} else if (crField == CandidateRun.MAX_TIME_OPT) {
						cr.setMaxRunTime(Integer.parseInt(textField.getText()));
					} else if (crField == CandidateRun.N_RUNS_OPT) {
						cr.setNumberOfRuns(Integer.parseInt(textField.getText()));
					}

				} catch (NumberFormatException nfe) {
					// assume we're just editing and we'll sort it later

					app.getLogger().info("Invalid value specified for runStart command - integer expected!");
				} catch (DaqBadParameterException bpe) {
					// A DaqBadParameterException is only logged with its message; the text field
					// keeps what the user typed.
					app.getLogger().info("Invalid value specified for runStart command - " + bpe.getMessage());
				}// end catch
			}// end modifyText
		});// end addModifyListener

	}// end addUpdateCandRunListener

	/**
	 * Populates the "runs available" table with the entries in the given file.
	 */
	private void populateTypeTable(final String fileName) {
		// The table is emptied first, so a failed load leaves it empty or holding only the rows
		// added before the failure.
		typeTable.clearAll();
		typeTable.removeAll();

		try {
			// Each row keeps its CandidateRun as item data, which double-clicking later clones
			// into an editor tab.
			for (CandidateRun cr : Util.getAvailableRunType(fileName)) {
				TableItem item = new TableItem(typeTable, SWT.NONE);
				item.setData(cr);
				item.setText(new String[] { cr.getMajorVersion(), cr.getDomain(), cr.getRunType(),
						cr.getVersion() });

			}
		} catch (IOException ioe) {

			app.getLogger().warning(
					"Tried to load file " + fileName + " but failed. IOException was: " + ioe.getMessage());

			// Besides the log entry, the trace goes to standard error and the user is told through
			// a modal error box.
			ioe.printStackTrace();
			MessageBox mb = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			mb.setText("Error - " + app.getAppTitle());
			mb.setMessage("The file could not be read. Please check logs.");
			mb.open();
		} catch (RuntimeException re) {
			app.getLogger().warning(
					"A runtime error occurred while loading " + fileName + ". It's likely the file format is invalid. Exception was: "
							+ re.getMessage());
			MessageBox mb = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			mb.setText("Error - " + app.getAppTitle());
			mb.setMessage("The file format could not be understood. Please check logs.");
			mb.open();

		}
	}

	/**
	 * Lazily built once; the tool bar offers the same open, start, stop and panic actions as the
	 * menus, plus refresh.
	 */
	private CoolBar getCoolBar(Composite top) {
		if (coolBar == null) {
			coolBar = new CoolBar(top, SWT.NONE);
			coolBar.setLayout(new GridLayout());
			ToolBar coolToolBar = new ToolBar(coolBar, SWT.FLAT);

			ToolItem openRunDescs = new ToolItem(coolToolBar, SWT.NONE);
			openRunDescs.setImage(AppIcon.OPEN_RUN_DESCS.getIcon(disp));
			openRunDescs.setToolTipText(AppIcon.OPEN_RUN_DESCS.getTooltipText());
			// Shares getListenerForRunDescs with the File menu, so both open the same file dialog
			// and reload the table.
			openRunDescs.addSelectionListener(getListenerForRunDescs(shell));

			ToolItem startDaq = new ToolItem(coolToolBar, SWT.NONE);
			startDaq.setImage(AppIcon.DAQ_START.getIcon(disp));
			startDaq.setToolTipText(AppIcon.DAQ_START.getTooltipText());
			startDaq.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					DaqService.getDaqService().startup();
				}
			});

			ToolItem stopDaq = new ToolItem(coolToolBar, SWT.NONE);
			stopDaq.setImage(AppIcon.DAQ_STOP.getIcon(disp));
			stopDaq.setToolTipText(AppIcon.DAQ_STOP.getTooltipText());
			stopDaq.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					DaqService.getDaqService().shutdown();
				}
			});

			ToolItem panicDaq = new ToolItem(coolToolBar, SWT.NONE);
			panicDaq.setImage(AppIcon.DAQ_PANIC.getIcon(disp));
			panicDaq.setToolTipText(AppIcon.DAQ_PANIC.getTooltipText());
			panicDaq.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					DaqService.getDaqService().panic();
				}
			});

			ToolItem refreshDaqStatus = new ToolItem(coolToolBar, SWT.NONE);
			refreshDaqStatus.setImage(AppIcon.DAQ_REFRESH.getIcon(disp));
			refreshDaqStatus.setToolTipText(AppIcon.DAQ_REFRESH.getTooltipText());
			refreshDaqStatus.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					DaqService.getDaqService().refreshStatus();
				}
			});

			CoolItem item = new CoolItem(coolBar, SWT.NONE);
			item.setControl(coolToolBar);

			// The tool bar is sized to its preferred size, then the CoolItem is sized around it
			// with 10 extra pixels of height.
			Point size = coolToolBar.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			coolToolBar.setSize(size);

			Point preferred = item.computeSize(size.x, size.y + 10);
			item.setSize(preferred);
			GridData coolGd = new GridData();
			// Spans the whole grid so the tool bar sits on its own row above the run types group.
			coolGd.horizontalSpan = N_COLS;
			coolGd.grabExcessHorizontalSpace = true;
			coolBar.setLayoutData(coolGd);
		}
		return coolBar;
	}

	/**
	 * Creates the button that starts and stops watching the run log; its
	 * tooltip text records which action the next press performs.
	 */
	private Button getToggleWatchBtn(Composite top, final boolean withImage, final boolean withText) {

		// Lazily built once; the withImage and withText flags are captured by the listener, which
		// uses them on every later toggle.
		if (toggleWatchBtn == null) {
			toggleWatchBtn = new Button(top, SWT.PUSH);
			toggleWatchBtn.setToolTipText(AppIcon.LOG_START.getTooltipText());
			if (withText) {
				toggleWatchBtn.setText(AppIcon.LOG_START.getTooltipText());
			}

			if (withImage) {
				toggleWatchBtn.setImage(AppIcon.LOG_START.getIcon(disp));
			}
			toggleWatchBtn.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					app.getLogger().log(Level.FINE, "Daq Log button invoked - intending to " + toggleWatchBtn.getText());
					// The tooltip text is the toggle state: when it is the start text the press
					// starts the monitor and flips every label to the stop form, otherwise it
					// terminates the monitor and flips them back.
					if (toggleWatchBtn.getToolTipText() == AppIcon.LOG_START.getTooltipText()) {
						toggleWatchBtn.setToolTipText(AppIcon.LOG_STOP.getTooltipText());
						if (withText) {
							toggleWatchBtn.setText(AppIcon.LOG_STOP.getTooltipText());
						}

						if (withImage) {
							toggleWatchBtn.setImage(AppIcon.LOG_STOP.getIcon(disp));
						}
						// Starts the command whose output reaches the log area through the
						// listener registered in getLogArea.
						activeLogMonitor.execute();

					} else {
						toggleWatchBtn.setToolTipText(AppIcon.LOG_START.getTooltipText());
						if (withText) {
							toggleWatchBtn.setText(AppIcon.LOG_START.getTooltipText());
						}
						if (withImage) {
							toggleWatchBtn.setImage(AppIcon.LOG_START.getIcon(disp));
						}
						DaqApplication.getApp().getLogger().info("Killing runMonitor process...");

						activeLogMonitor.terminate();

					}
				}
			});

		}
		return toggleWatchBtn;
	}

	/**
	 * Lazily built once; the button text is the only state besides freezeOn, and each press flips
	 * both together.
	 */
	private Button getFreezeScrollBtn(Composite top) {
		if (freezeScrollBtn == null) {
			freezeScrollBtn = new Button(top, SWT.PUSH);
			freezeScrollBtn.setText(FREEZE);

			GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
			gd.horizontalSpan = N_COLS;
			freezeScrollBtn.setLayoutData(gd);

			freezeScrollBtn.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Pressing while it reads FREEZE turns freezing on and relabels it RESUME; the
					// next press turns freezing off.
					if (freezeScrollBtn.getText() == FREEZE) {
						freezeOn = true;
						freezeScrollBtn.setText(RESUME);
					} else {
						freezeOn = false;
						freezeScrollBtn.setText(FREEZE);
					}
				}
			});
		}

		return freezeScrollBtn;
	}

	/**
	 * Plain accessor used by updateLogArea's runnable; it returns null until getLogArea(Composite)
	 * has built the area.
	 */
	private Text getLogArea() {
		return logArea;
	}

	/**
	 * Builds the log area once; the listener on activeLogMonitor is added on each call, outside
	 * the null check.
	 */
	private Text getLogArea(Composite top) {
		if (logArea == null) {
			logArea = new Text(top, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL);
			// Made read-only twice over: by the SWT.READ_ONLY style and by setEditable.
			logArea.setEditable(false);

			GridData gd = new GridData(GridData.VERTICAL_ALIGN_FILL);
			gd.horizontalAlignment = SWT.FILL;
			gd.grabExcessHorizontalSpace = true;
			gd.grabExcessVerticalSpace = true;
			logArea.setLayoutData(gd);
			logArea.getVerticalBar().addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Only selection events with detail SWT.NONE are handled. While frozen with a
					// remembered position, the scrollbar is forced back to scrollPosition. Otherwise
					// the current position is stored, so a later freeze returns to it.
					if (e.detail == SWT.NONE && freezeOn && scrollPosition > 0) {
						logArea.getVerticalBar().setSelection(scrollPosition);
					} else if (e.detail == SWT.NONE) {
						scrollPosition = logArea.getVerticalBar().getSelection();
					}
				}
			});

			// The Font and Color are created on the display and stay in use by the text for its
			// lifetime.
			FontData fd = new FontData("Monospace", 9, SWT.NORMAL);
			Font font = new Font(disp, fd);
			logArea.setForeground(new Color(disp, 0, 0, 255));
			logArea.setFont(font);

		}
		activeLogMonitor.registerListener(new DaqCmdListener() {
			@Override
			public void outputReceived(String text) {
				// Skips output that arrives after the widget is disposed, for example while the
				// window is closing.
				if (!logArea.isDisposed()) {
					updateLogArea(text);
				}
			}
		});
		return logArea;
	}// end getLogArea

	/**
	 * Builds the message area once, registers its listener on guiLogMonitor and then starts that
	 * monitor.
	 */
	private Text getGuiMessageArea(Composite top) {
		if (guiMsgAr == null) {
			guiMsgAr = new Text(top, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL);
			guiMsgAr.setEditable(false);

			GridData gd = new GridData(GridData.VERTICAL_ALIGN_FILL);
			gd.horizontalAlignment = SWT.FILL;
			gd.grabExcessHorizontalSpace = true;
			gd.grabExcessVerticalSpace = true;
			guiMsgAr.setLayoutData(gd);

			FontData fd = new FontData("Monospace", 9, SWT.NORMAL);
			Font font = new Font(disp, fd);
			guiMsgAr.setForeground(new Color(disp, 255, 0, 0));
			guiMsgAr.setFont(font);

			guiLogMonitor.registerListener(new DaqCmdListener() {
				@Override
				public void outputReceived(String text) {
					if (!guiMsgAr.isDisposed()) {
						// Each line is echoed to standard output as well as to the message area.
						System.out.println(text);
						updateGuiMsgAr(text);
					}
				}
			});
			// The GUI message monitor starts as soon as its area exists, unlike activeLogMonitor,
			// which waits for the toggle button.
			guiLogMonitor.execute();
		}

		return guiMsgAr;
	}

	/**
	 * asyncExec queues the append on the display's UI thread, so the caller need not be on it;
	 * each line is prefixed with a newline.
	 */
	protected void updateGuiMsgAr(final String line) {
		disp.asyncExec(new Runnable() {
			@Override
			public void run() {
				if (guiMsgAr != null) {
					guiMsgAr.append("\n" + line);
				}
			}
		});

	}

	/**
	 * Like updateGuiMsgAr, the append is queued with asyncExec, and the disposal check runs again
	 * on the UI thread when the runnable executes.
	 */
	private void updateLogArea(final String line) {
		disp.asyncExec(new Runnable() {
			@Override
			public void run() {
				if (!logArea.isDisposed()) {
					DaqGuiControl.this.getLogArea().append("\n" + line);
				}
			}
		});

	}

	/**
	 * Builds the File, Daq and Help menus; the Daq menu repeats the tool bar's start, stop and
	 * panic actions on the same service calls.
	 */
	private void makeMenus() {
		Menu mBar = new Menu(shell, SWT.BAR);

		MenuItem fileMnuHead = new MenuItem(mBar, SWT.CASCADE);
		fileMnuHead.setText("&File");

		Menu fileMnu = new Menu(shell, SWT.DROP_DOWN);
		fileMnuHead.setMenu(fileMnu);
		MenuItem openRunDescs = new MenuItem(fileMnu, SWT.PUSH);
		openRunDescs.setText("Open &Run Descriptions...");
		openRunDescs.setImage(AppIcon.OPEN_RUN_DESCS.getIcon(disp));
		openRunDescs.addSelectionListener(getListenerForRunDescs(shell));

		MenuItem exit = new MenuItem(fileMnu, SWT.PUSH);
		exit.setText("E&xit");
		exit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Closing the shell disposes it, which ends the event loop in main and begins the
				// shutdown there.
				shell.close();
			}
		});

		MenuItem daqMnuHead = new MenuItem(mBar, SWT.CASCADE);
		daqMnuHead.setText("&Daq");
		Menu daqMnu = new Menu(shell, SWT.DROP_DOWN);
		daqMnuHead.setMenu(daqMnu);

		MenuItem helpMnuHead = new MenuItem(mBar, SWT.CASCADE);
		helpMnuHead.setText("&Help");
		Menu helpMnu = new Menu(shell, SWT.DROP_DOWN);

		helpMnuHead.setMenu(helpMnu);

		MenuItem startDaq = new MenuItem(daqMnu, SWT.PUSH);
		startDaq.setText(AppIcon.DAQ_START.getTooltipText());
		startDaq.setImage(AppIcon.DAQ_START.getIcon(disp));
		startDaq.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DaqService.getDaqService().startup();
			}
		});

		MenuItem stopDaq = new MenuItem(daqMnu, SWT.PUSH);
		stopDaq.setText(AppIcon.DAQ_STOP.getTooltipText());
		stopDaq.setImage(AppIcon.DAQ_STOP.getIcon(disp));
		stopDaq.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DaqService.getDaqService().shutdown();
			}
		});

		MenuItem daqPanic = new MenuItem(daqMnu, SWT.PUSH);
		daqPanic.setText(AppIcon.DAQ_PANIC.getTooltipText());
		daqPanic.setImage(AppIcon.DAQ_PANIC.getIcon(disp));
		daqPanic.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DaqService.getDaqService().panic();
			}
		});

		MenuItem showAbout = new MenuItem(helpMnu, SWT.PUSH);
		showAbout.setText("&About");
		showAbout.setImage(AppIcon.HELP.getIcon(disp));
		showAbout.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The About box shows the application title and a fixed credit line.
				MessageBox aboutBox = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
				aboutBox.setText("About " + app.getAppTitle());
				aboutBox.setMessage(app.getAppTitle() + "\n\n\tSam Placeholder, Example Laboratory (2007)");
				aboutBox.open();
			}
		});

		shell.setMenuBar(mBar);
	}

	/**
	 * One factory serves both the menu item and the tool item, so they behave the same.
	 */
	private SelectionAdapter getListenerForRunDescs(final Shell shell) {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog filer = new FileDialog(shell);

				String fileName = filer.open();
				// open returns null when the dialog is cancelled, in which case the table is left
				// as it was.
				if (fileName != null) {
					populateTypeTable(fileName);
				}
			}
		};
	}

	public static void main(String[] args) {
		DaqApplication app;
		// The first argument, if any, is passed to DaqApplication.getApp; without one an empty
		// string is passed.
		if (args.length > 0) {
			app = DaqApplication.getApp(args[0]);
		} else {
			app = DaqApplication.getApp("");
		}

		// When persistence is enabled, two sample runs are saved and the stored runs listed before
		// the window opens.
		if (app.isPersistenceEnabled()) {
			// Test persistence level
			CandidateRun crQuietNoise = new CandidateRun("mpsNoise", "mps", "mpsNoiseTest", "4");
			CandidateRun crLoudDetail = new CandidateRun("mpsAnalysis", "mps", "mpsAnalysisTest", "7");

			app.saveRun(crQuietNoise);
			app.saveRun(crLoudDetail);

			app.listRuns();
		}
		DaqGuiControl guiControl = new DaqGuiControl(app);

		// Event loop until the shell is closed
		while (!guiControl.shell.isDisposed()) {

			// Standard SWT loop: dispatch pending events, and sleep until new ones arrive when
			// none are waiting.
			if (!guiControl.disp.readAndDispatch()) {
				guiControl.disp.sleep();
			}

		}
		//
		// Carry out some basic tidy up
		//

		// Close down logging process, if available
		if (guiControl.activeLogMonitor != null) {
			// Both monitors are terminated after the window is gone and before the display is
			// disposed.
			guiControl.activeLogMonitor.terminate();
		}

		// Close down output of gui message area
		if (guiControl.guiLogMonitor != null) {
			guiControl.guiLogMonitor.terminate();
		}

		// Get rid of the Display itself
		guiControl.disp.dispose();

		// Close down Application
		app.closeApp();
		app.getLogger().log(Level.INFO, "DaqApplication finished.");
	}

	//
	//
	// ///////////// "Wee buttons"! MiniGUI buttons follow: /////////////////
	//
	//

	protected Button makeStopDaqBtn(Composite top, final boolean withImage, final boolean withText) {
		// Builds a stop button whose image and text are each optional; the tooltip is set in every
		// case.
		Button stopDaqBtn = new Button(top, SWT.PUSH | SWT.CENTER);
		if (withImage) {
			stopDaqBtn.setImage(AppIcon.DAQ_STOP.getIcon(disp));
		}
		if (withText) {
			stopDaqBtn.setText(AppIcon.DAQ_STOP.getTooltipText());
		}

		stopDaqBtn.setToolTipText(AppIcon.DAQ_STOP.getTooltipText());
		return stopDaqBtn;
	}// end method

	/**
	 * Builds a panic button in the same way as makeStopDaqBtn, with the panic icon and text.
	 */
	protected Button makePanicDaqBtn(Composite top, final boolean withImage, final boolean withText) {
		Button panicDaqBtn = new Button(top, SWT.PUSH | SWT.CENTER);
		if (withImage) {
			panicDaqBtn.setImage(AppIcon.DAQ_PANIC.getIcon(disp));
		}
		if (withText) {
			panicDaqBtn.setText(AppIcon.DAQ_PANIC.getTooltipText());
		}
		panicDaqBtn.setToolTipText(AppIcon.DAQ_PANIC.getTooltipText());
		return panicDaqBtn;

	}// end method

	/**
	 * Creates the end-config button, enabled only while the Daq is busy.
	 */
	protected Button makeEndConfigBtn(Composite top, final boolean withImage) {

		// With withImage false the button shows text instead, so it always has either an image or
		// a label.
		final Button endConfigBtn = new Button(top, SWT.PUSH | SWT.CENTER);

		if (withImage) {
			endConfigBtn.setImage(AppIcon.CONFIG_END.getIcon(disp));
		} else {
			endConfigBtn.setText(AppIcon.CONFIG_END.getTooltipText());
		}

		endConfigBtn.setToolTipText(AppIcon.CONFIG_END.getTooltipText());
		endConfigBtn.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		// Starts disabled; the status listener below enables it only while the status is BUSY and
		// disables it for every other status.
		endConfigBtn.setEnabled(false);
		endConfigBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DaqService.getDaqService().endConfig();
			}
		});

		DaqService ds = DaqService.getDaqService();
		ds.registerDaqStatusListener(new DaqStatusListener() {
			@Override
			public void newStatus(final DaqStatus newStatus) {
				if (newStatus == DaqStatus.BUSY) {
					endConfigBtn.setEnabled(true);
				} else {
					endConfigBtn.setEnabled(false);
				}
			}
		});

		return endConfigBtn;

	}// end method

	/**
	 * Same pattern as makeEndConfigBtn: the button calls endRun and is enabled only while the
	 * status is BUSY.
	 */
	protected Button makeEndRunBtn(Composite top, final boolean withImage) {

		final Button endRunBtn = new Button(top, SWT.PUSH | SWT.CENTER);

		if (withImage) {
			endRunBtn.setImage(AppIcon.RUN_STOP.getIcon(disp));
		} else {
			endRunBtn.setText(AppIcon.RUN_STOP.getTooltipText());
		}

		endRunBtn.setToolTipText(AppIcon.RUN_STOP.getTooltipText());
		endRunBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DaqService.getDaqService().endRun();
			}
		});
		endRunBtn.setEnabled(false);

		DaqService ds = DaqService.getDaqService();
		ds.registerDaqStatusListener(new DaqStatusListener() {
			@Override
			public void newStatus(final DaqStatus newStatus) {
				if (newStatus == DaqStatus.BUSY) {
					endRunBtn.setEnabled(true);
				} else {
					endRunBtn.setEnabled(false);
				}
			}

		});

		return endRunBtn;

	}// end method

	/**
	 * Same pattern again for endSequence; it fills its grid cell horizontally, unlike the
	 * end-config button, which aligns to the cell's end.
	 */
	protected Button makeEndSeqBtn(Composite top, final boolean withImage) {

		final Button endSeqBtn = new Button(top, SWT.PUSH | SWT.CENTER);
		endSeqBtn.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		if (withImage) {
			endSeqBtn.setImage(AppIcon.SEQ_END.getIcon(disp));
		} else {
			endSeqBtn.setText(AppIcon.SEQ_END.getTooltipText());
		}
		endSeqBtn.setToolTipText(AppIcon.SEQ_END.getTooltipText());
		endSeqBtn.setEnabled(false);
		endSeqBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DaqService.getDaqService().endSequence();
			}
		});

		DaqService ds = DaqService.getDaqService();
		ds.registerDaqStatusListener(new DaqStatusListener() {
			@Override
			public void newStatus(final DaqStatus newStatus) {
				if (newStatus == DaqStatus.BUSY) {
					endSeqBtn.setEnabled(true);
				} else {
					endSeqBtn.setEnabled(false);
				}
			}
		});

		return endSeqBtn;

	}// end method

	/**
	 * Creates the start-run button. It starts the run selected in the candidate
	 * run editor, or a default run when no tab is selected.
	 */
	protected Button makeStartRunButton(final Composite top, final boolean withImage) {

		final Button startRunBtn = new Button(top, SWT.PUSH | SWT.CENTER);

		if (withImage) {
			startRunBtn.setImage(AppIcon.RUN_START.getIcon(disp));
		} else {
			startRunBtn.setText(AppIcon.RUN_START.getTooltipText());
		}

		startRunBtn.setToolTipText(AppIcon.RUN_START.getTooltipText());

		// The button stays disabled until a status other than COMM_ERROR is reported.
		startRunBtn.setEnabled(false);
		startRunBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				try {
					// getCandidateRunEditor returns the existing folder here, so the shell
					// argument is not used; a null selection means no editor tab is open.
					if (getCandidateRunEditor(shell).getSelection() != null) {
						CandidateRun run = (CandidateRun) getCandidateRunEditor(shell).getSelection().getData();

						// Sends the cloned run from the selected tab, including any edits made in
						// it.
						DaqService.getDaqService().startRun(run);

					} else {
						DaqService.getDaqService().startRun();
					}

				} catch (DaqStatusException | DaqBadParameterException dse) {
					// Both exception types are shown to the user in the same modal error box.
					MessageBox mb = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
					mb.setText("Run dispatch");
					mb.setMessage("The Daq cannot execute the command. The error reported was: " + dse.getMessage());
					mb.open();

				}

			}
		});

		// DAQ status determines whether start run enabled.
		DaqService ds = DaqService.getDaqService();
		ds.registerDaqStatusListener(new DaqStatusListener() {
			@Override
			public void newStatus(DaqStatus newStatus) {
				// Enabled for every status except COMM_ERROR, including BUSY.
				startRunBtn.setEnabled(newStatus != DaqStatus.COMM_ERROR);

			}
		});

		return startRunBtn;

	}// end method

	/**
	 * Builds a refresh button that asks the service to refresh its status; it never registers a
	 * status listener and stays enabled.
	 */
	protected Button makeRefreshDaqStatusBtn(Composite top, final boolean withImage) {

		final Button refreshDaqStatus = new Button(top, SWT.PUSH | SWT.CENTER);
		refreshDaqStatus.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

		refreshDaqStatus.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DaqService.getDaqService().refreshStatus();
			}
		});

		if (withImage) {
			refreshDaqStatus.setImage(AppIcon.DAQ_REFRESH.getIcon(disp));
		} else {
			refreshDaqStatus.setText(AppIcon.DAQ_REFRESH.getTooltipText());
		}

		refreshDaqStatus.setToolTipText(AppIcon.DAQ_REFRESH.getTooltipText());
		refreshDaqStatus.setEnabled(true);

		return refreshDaqStatus;
	}// end method

}// end class
