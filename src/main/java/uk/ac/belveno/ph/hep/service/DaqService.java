package uk.ac.belveno.ph.hep.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Display;

import uk.ac.belveno.ph.hep.command.DaqCmdListener;
import uk.ac.belveno.ph.hep.command.DaqCommand;
import uk.ac.belveno.ph.hep.command.impl.DaqStartRunCmd;
import uk.ac.belveno.ph.hep.command.impl.DaqStateChangeCmd;
import uk.ac.belveno.ph.hep.command.impl.DaqStateChangeCmd.StateChangeInducer;
import uk.ac.belveno.ph.hep.datamodel.CandidateRun;
import uk.ac.belveno.ph.hep.service.DaqApplication.AppIcon;

/**
 * A contact point for the Daq process. Intended to prevent as much as possible
 * the necessity of using method calls directly to the native library
 * elsewhere (JNI Class).
 */
public class DaqService {

	/**
	 * COMM_ERROR until the first refresh, so startRun is refused before the runner process has
	 * been seen.
	 */
	private DaqStatus status = DaqStatus.COMM_ERROR; // to be safe
	/**
	 * Plain lists. Adding or removing a listener from inside a callback throws
	 * ConcurrentModificationException in the notify loop.
	 */
	private List<DaqStatusListener> listeners =
		new ArrayList<DaqStatusListener>();
	private List<DaqRunChangedListener> runChangedListeners =
		new ArrayList<DaqRunChangedListener>();

	/**
	 * Runs during construction, so DaqApplication must exist before the first getDaqService call.
	 */
	private Logger logger = DaqApplication.getApp().getLogger();

	static {
		// see if it is in java.lib.path
		System.loadLibrary("DaqService");
	}

	/**
	 * Fix for when daq_start is unhappy with false env variables
	 * 
	 * @return Brutally chosen environment parameters
	 */
	public String[] getRuntimeEnvironment() {
		// Each entry has the NAME=value form that Runtime.exec expects for an environment array.
		String[] environment = new String[4];
		environment[0] = "CALICEMAPS1_DIR=/home/daqop/sw/CALICEMAPS1/CALICEMAPS1";
		environment[1] = "PLATFORM=Linux";
		environment[2] =
			"LD_LIBRARY_PATH=:/opt/root-5.16/lib/root:" +
					"/home/daqop/sw/CALICEMAPS1/CALICEMAPS1/lib";
		environment[3] =
			"PATH=/home/daqop/jdk1.6.0_03/bin:/usr/lib/qt-3.3/bin:/usr/kerberos/bin:/usr/lib/ccache:/usr/local/bin:/usr/bin:/bin:/opt/root-5.16/bin:"
					+
					"/home/daqop/bin:./bin:./online/bin:./daquser/bin:./records/bin:/home/daqop/bin:./bin:./online/bin:"
					+
					"./daquser/bin:./records/bin:/opt/root-5.16/bin:/home/daqop/bin:./bin:./online/bin:./daquser/bin:./records/bin";
		return environment;
	}

	public String getCmdPath() {
		return "/home/daqop/online/bin/";
	}

	private static DaqService moi = null;

	private Thread refresher;

	private DaqService() {
		// Initialise simple thread to check status regularly

		logger.info("Constructing Daq Status monitor thread.");
		refresher = new Thread() {

			volatile boolean keepGoing = true;

			public void run() {
				try {
					keepGoing = true;
					while (keepGoing) {
						// Polls every 3000 ms. refreshStatus is handed to the SWT thread, so
						// status listeners may update widgets.
						Thread.sleep(3000);

						// Any runner state that demands a user visible
						// update will do so from a polling thread like this.
						// The refresh itself is handed to the SWT thread.
						Display.getDefault().asyncExec(new Runnable() {
							public void run() {
								refreshStatus();
							}
						});
					}
				} catch (InterruptedException e) {
					keepGoing = false;
				}
			}

			// Overridden: clears keepGoing and interrupts the sleep, so the loop ends at once.
			public void interrupt() {
				logger.info("Closing Daq Status monitor thread.");
				keepGoing = false;
				super.interrupt();
			}
		};
		// The thread runs from construction until dispose() or finalize() clears the loop flag.
		refresher.start();

	}
	
	/**
	 * Factory method - singleton getter.
	 * @return The DaqService instance (Singleton class).
	 */
	public static DaqService getDaqService() {
		// Not synchronized. After dispose() clears moi, the next call builds a new service and a
		// new polling thread.
		if (moi == null) {
			moi = new DaqService();
		}
		return moi;
	}

	/**
	 * Starts a sequence of runs, as specified in the CandidateRun object.
	 * 
	 * @param acq
	 *            Description: Conveys the parameters of the run in the required
	 *            format
	 * @throws DaqStatusException
	 *             Non-ready status errors
	 */
	public void startRun(CandidateRun acq) throws DaqStatusException {
		logger.info("Starting candidate run, " + acq.getRunType());

		// check status - very crude
		if (status == DaqStatus.COMM_ERROR) {
			logger.warning(
					"startRun issued, but Daq is in a a COMM_ERROR status!");
			throw new DaqStatusException(status);
		}

		// BUSY does not block a new run; only COMM_ERROR does.
		if (status == DaqStatus.BUSY)
			logger.info("Daq status is busy, but I'll start a new run anyway...");

		// This is probably not necessary
		setStatus(DaqStatus.BUSY);

		// construct and register a daq command via the acquisition object
		execute(acq.getDaqCommand());

		logger.info("Executed startRun command successfully.");
	}

	private void execute(DaqCommand command) {
		// Command output goes to standard out only, not to the logger.
		command.registerListener(new DaqCmdListener() {
			public void outputReceived(String message) {
				System.out.println("Daq Service - "+message);

			}
		});

		// do it
		command.execute();
	}
	
	public void startRun() throws DaqStatusException {
		logger.info("Starting slow readout run...");

		// check status - very crude
		if (status == DaqStatus.COMM_ERROR) {
			logger.warning(
					"startRun issued, but Daq is in a a COMM_ERROR status!");
			throw new DaqStatusException(status);
		}

		// a runStart left at its defaults sends no flags
		execute(new DaqStartRunCmd());

		logger.info("Started slow readout run.");
	}
	public void endSequence() {
		logger.info("Ending sequence...");
		new DaqStateChangeCmd(
			StateChangeInducer.SEQ_END).execute();

		// Refreshes on the caller's thread rather than through asyncExec, so listeners see the new
		// state straight away.
		refreshStatus();

		logger.info("Ended sequence.");
	}

	public void endConfig() {
		logger.info("Ending config...");
		new DaqStateChangeCmd(
			StateChangeInducer.CONFIG_END).execute();

		refreshStatus();

		logger.info("Ended config.");
	}

	public void endRun() {
		logger.info("Attempting to stop current run...");
		DaqCommand command = new DaqStateChangeCmd(StateChangeInducer.RUN_END);

		// do it
		command.execute();

		refreshStatus();

		logger.info("Ended run.");
	}
	
	public void panic() {
		logger.info("Panicking Daq...");
		new DaqStateChangeCmd(StateChangeInducer.PANIC).execute();

		refreshStatus();

		logger.info("Panic over.");

	}

	public void startup() {
		logger.info("Starting Daq...");
		DaqCommand c = new DaqStateChangeCmd(StateChangeInducer.START_UP);
		c.registerListener(new DaqCmdListener() {
			public void outputReceived(String message) {
				System.out.println(message);
			}
		});
		c.execute();

		refreshStatus();

		logger.info("Started Daq.");
	}

	public void shutdown() {
		logger.info("Shutting Daq down...");
		DaqCommand c = new DaqStateChangeCmd(StateChangeInducer.SHUT_DOWN);
		c.registerListener(new DaqCmdListener() {
			public void outputReceived(String message) {
				System.out.println(message);
			}
		});
		c.execute();

		refreshStatus();

		logger.info("Daq shutdown.");
	}

	/**
	 * Dumb accessor to the once-read status. Doesn't check anything now.
	 * 
	 * @return Current DaqStatus
	 */
	public DaqStatus getStatus() {
		return status;
	}

	/**
	 * Registers additional interested party to be updated with status info.
	 * 
	 * @param dsl
	 *            the status listener
	 */
	public void registerDaqStatusListener(DaqStatusListener dsl) {
		this.listeners.add(dsl);
	}
	/**
	 * Deregister a status listener
	 * @param dsl DaqStatusListener
	 */
	public void removeDaqStatusListener(DaqStatusListener dsl) {
		this.listeners.remove(dsl);
	}
	
	/**
	 * Registers additional interested party to be updated with the current run number.
	 * 
	 */
	public void registerDaqRunChangedListener(DaqRunChangedListener drcl) {
		this.runChangedListeners.add(drcl);
	}
	/**
	 * Deregister a listener
	 * @param drcl DaqRunChangedListener
	 */
	public void removeDaqRunChangedListener(DaqRunChangedListener drcl) {
		this.runChangedListeners.remove(drcl);
	}
	
	/**
	 * Responsible for informing its listeners of the new status.
	 * 
	 * @param newStatus
	 *            The latest Daq status
	 */
	private void setStatus(DaqStatus newStatus) {
		// only notify if something has changed
		if (this.status != newStatus) {
			// set local field
			this.status = newStatus;

			// assert it in the logs
			logger.info("New Daq status being set: " + newStatus.getInterpretation());

			// publish it
			for (DaqStatusListener dsl : listeners) {
				// Runs on whichever thread called refreshStatus or startRun.
				dsl.newStatus(newStatus);
			}
		}
	}

	/**
	 * Establishes the current status of the Daq executable. Daq
	 * Hardware not accessed from here.
	 * 
	 * @return The newly established and reported DaqStatus.
	 */
	public DaqStatus refreshStatus() {
		// assign status based on process and JNI responses
		if (!isDaqAlive())
			setStatus(DaqStatus.COMM_ERROR);
		else
			if (isDaqBusy())
				setStatus(DaqStatus.BUSY);
			else
				setStatus(DaqStatus.READY);

		// notify run listeners
		currentRunNumber = getCurrentRun();
		// Unlike status listeners, run listeners are called on every refresh.
		for (DaqRunChangedListener dr : runChangedListeners) {
			dr.newRun(currentRunNumber);
		}
		return getStatus();
	}
	
	/**
	 * Refreshed every 3 seconds by the monitor thread and published to every
	 * DaqRunChangedListener. If you don't care about this, unsubscribe!
	 */
	private int currentRunNumber;

	public void finalize() throws Throwable {
		refresher.interrupt();
	}

	public void dispose() {
		refresher.interrupt();
		// Only the singleton reference is cleared; anyone still holding the old object keeps it.
		moi = null;
	}

	/**
	 * @return The incrementing run number of this, the last (or perhaps other)
	 *         Daq program instance.
	 */
	private native int getCurrentRun();

	/**
	 * @return Whether a process named "runner" is running.
	 */
	private boolean isDaqAlive() {
		Process p;
		try {
			// Daemon name hardwired here.
			p = Runtime.getRuntime().exec("pgrep -x runner");
			BufferedReader r = new BufferedReader(new InputStreamReader(
					p.getInputStream()));

			if ((r.readLine() == null) || (r.readLine() == "")) {
				r.close();
				return false;
			}

			r.close();
		} catch (IOException e) {
			// If pgrep cannot be run, the runner is reported as absent, which leads to COMM_ERROR.
			logger.warning("Couldn't find out status of runner: " +
					e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Contact the running instance and see whether it is indeed running
	 * something...
	 */
	private native boolean isDaqBusy();

	/**
	 * A static enumeration to facilitate the communication of Run Control
	 * status to GUI's, etc
	 */
	public enum DaqStatus {
		/**
		 * Each constant refers to AppIcon, so loading DaqStatus initialises AppIcon, which needs
		 * an initialised DaqApplication.
		 */
		BUSY("Daq is busy", AppIcon.DAQ_BUSY), 
		READY("Daq is ready", AppIcon.DAQ_READY), 
		COMM_ERROR("Daq is unavailable", AppIcon.DAQ_COMM_ERROR);

		private String interpretation;
		private AppIcon icon;

		private DaqStatus(String interpretation, AppIcon icon) {
			this.interpretation = interpretation;
			this.icon = icon;
		}

		public String getInterpretation() {
			return interpretation;
		}
		
		public AppIcon getAppIcon() {
			return icon;
		}
	}
}
