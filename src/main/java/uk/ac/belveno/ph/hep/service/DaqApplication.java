package uk.ac.belveno.ph.hep.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;

import uk.ac.belveno.ph.hep.datamodel.CandidateRun;

/**
 * Singleton class containing important objects and methods.
 */
public class DaqApplication {

	/* ===========================    Singleton implementation    ===========================*/

	private static DaqApplication me = null;
	/**
	 * logger to handle desired log output (with logger.info(), etc)
	 */
	private static Logger logger=null;

	/**
	 * Properties inherited from a disk file. closeApp() writes a properties
	 * file specified at startup, or the default-named file
	 */
	private Properties props = null;
	/**
	 * Used by closeApp when no file name was given. A relative name resolves against the working
	 * directory.
	 */
	private String propsFile = "DaqApplication.props";

	/*
	 * Session factory provided by hibernate
	 */
	private static SessionFactory sessionFactory = null;

	/**
	 * A short title - for logging, windows, headers, etc
	 */
	public static final String SHORT_TITLE = "maps.daq";

	/*
	 * Prevent more access to the constructor outside this class
	 */
	private DaqApplication(String propsFile) {
		// get the logger
		getLogger().info("Starting DaqApplication.");

		// try to get properties from file location specified, else don't worry
		props = new Properties();
		if (!"".equals(propsFile)) { // if the user specified one
			try (FileInputStream in = new FileInputStream(new File(propsFile))) {
				// A missing or unreadable file is only logged. Startup continues with empty
				// properties, and closeApp still writes to this path.
				props.load(in);
			} catch (FileNotFoundException e) {
				logger.severe("DaqApplication properties file not found!");
			} catch (IOException e) {
				logger.severe("DaqApplication properties file loading failed!");
			}
			// will be ready to record where we put properties
			this.propsFile = propsFile;
		}
		// loglevel for logger - use prop if it exists or finest
		String logLevelS = props.getProperty(
				PropKey.DEBUG_LEVEL.toString(),
				Level.FINEST.toString());

		// Accepts a level name such as FINE or a number such as 500. Any other text throws
		// IllegalArgumentException out of the constructor.
		Level logLevel = Level.parse(logLevelS);

		// * Silently ensure it has debug_level
		props.setProperty(PropKey.DEBUG_LEVEL.toString(), logLevel.toString());

		// logfile - an empty name disables logfile logging
		// (could disable anyway with logger.setUseParentHandlers(false) )
		String logFile = "guiLog.txt";
		if (logFile != "") {
			try {
				logger.info("Logger will send output to file: " + logFile);

				FileHandler logFileHandler;
				// Without the append flag, FileHandler replaces an existing file of this name on
				// every start.
				logFileHandler = new FileHandler(logFile);
				logFileHandler.setFormatter(new SimpleFormatter());
				// This level filters only what reaches the file. The logger itself stays at
				// FINEST, as set in getLogger.
				logFileHandler.setLevel(logLevel);
				logger.addHandler(logFileHandler);

			} catch (IOException e) {
				logger.warning("Logger could not open specified log file, "
						+ logFile);
			}
		}

		// If persistence is on, then create the Session Factory
		if (isPersistenceEnabled()) {
			// Any failure here aborts construction. me stays null, so a later getApp(propsFile)
			// builds the whole application again.
			try {
				// create the SessionFactory from hibernate.cfg.xml file
				logger.info("Creating Hibernate Session Factory...");
				sessionFactory = new AnnotationConfiguration()
						.configure().buildSessionFactory();
				logger.info("Created Hibernate Session Factory successfully");
			} catch (Throwable ex) {
				// make sure log output can cope with this
				logger.severe("Could not create Hibernate Session Factory! " +
						ex.getMessage());

				// but do something regardless
				System.err.println("Initial SessionFactory creation failed."
						+ ex);
				throw new ExceptionInInitializerError(ex);
			}
		} else {
			logger.info("Not doing persistence!");
		}
		
		// report on persistence property
		logger.info("Persistence property: "+System.getProperty("persistence"));
		
		// All partly initialised - belch out success
		logger.info("DaqApplication initialisation complete.");

	}

	/**
	 * This method singleton-izes this class. No parameters have effect if the
	 * instance already exists.
	 * 
	 * @param propsFile
	 *            file in which DaqApplication properties are stored
	 * @return The single DaqApplication instance allowed
	 */
	public static DaqApplication getApp(String propsFile) {
		// Not synchronized. The first call must finish on one thread before any other thread uses
		// getApp().
		if (me == null)
			me = new DaqApplication(propsFile);
		return me;
	}

	/**
	 * As above, but throws an exception if the app has not yet been initialised
	 */
	public static DaqApplication getApp() {
		if (me == null)
			throw new RuntimeException(
					"DaqApplication has not been initialised!");
		return me;
	}
	
	/**
	 * Component interface for obtaining the app-wide logger.
	 * 
	 * @return Logger
	 */
	public Logger getLogger() {
		// The logger is static and shared. The constructor calls this first, so the field is set
		// before any other logging there.
		if (logger == null) {
			logger = Logger.getLogger(SHORT_TITLE);
			logger.setLevel(Level.FINEST);
		} 
		return logger;
	}

	public boolean isPersistenceEnabled() {
		// Persistence is on only for -Dpersistence=enabled. Otherwise sessionFactory stays null
		// and saveRun and listRuns cannot be used.
		if ("enabled".equals(System.getProperty("persistence"))) return true;
		return false;
	}
	
	/**
	 * Clean up the app
	 */
	public void closeApp() {
		// This creates a DaqService if none exists, then stops its polling thread before the
		// properties are written.
		logger.info("DaqApplication closing up shop.");

		// shut the boss daq service
		DaqService.getDaqService().dispose();

		// write out properties
		try (FileOutputStream out = new FileOutputStream(propsFile)) {
			// Overwrites the file read at startup, including the debug_level entry added there.
			props.store(out, "DaqApplication Properties");
		} catch (IOException e) {
			e.printStackTrace();
			logger.warning("Failed to write out properties file to " + propsFile);
		}
	}

	/**
	 * Just the title of the App
	 * 
	 * @return The Application's title
	 */
	public String getAppTitle() {
		return "Calice Maps Daq Gui";
	}

	/**
	 * The result is prefixed directly onto icon paths, so application.home needs a trailing
	 * separator. For example, dir/ gives dir/icons/help_contents.gif.
	 */
	public String getGuiDir() {
		// if specified fetch from system properties
		if (System.getProperty("application.home") != null)
			return System.getProperty("application.home");
		else
			return "";
	}

	/*
	 * ======== Property keys =========
	 */
	private enum PropKey {
		DEBUG_LEVEL("debug_level"), 
		LOG_FILE("log_file");

		private final String key;

		/**
		 * Properties are keyed by these strings, not by the enum constant names.
		 */
		public String toString() {
			return this.key;
		}

		private PropKey(String key) {
			this.key = key;
		}
	}

	/**
	 * A hacky way of distributing icon names and location across the application,
	 * getIcon should only be called once for a given display.
	 * 
	 */
	public enum AppIcon {
		DAQ_READY("icons/daq_ready.gif", "Daq System is ready."), 
		DAQ_BUSY("icons/daq_busy.gif", "Daq System is busy."), 
		DAQ_START("icons/daq_start.gif", "Start Daq"), 
		DAQ_STOP("icons/daq_stop.gif", "Stop Daq"), 
		DAQ_PANIC("icons/daq_panic.gif", "Panic Daq!"), 
		DAQ_COMM_ERROR("icons/daq_comm_error.gif", "Daq System not contactable."), 
		DAQ_REFRESH("icons/daq_refresh.gif", "Refresh Daq Status"), 
		RUN_START("icons/run_start.gif", "Start run"), 
		SEQ_END("icons/sequence_end.gif", "End sequence"),
		CONFIG_END("icons/config_end.gif", "End config"), 
		RUN("icons/run.gif", ""), 
		OPEN_RUN_DESCS("icons/open_run_descriptions.gif", "Open run descriptions..."), 
		RUN_STOP("icons/run_stop.gif", "Stop run"), 
		LOG_START("icons/log_start.gif", "Start logging"), 
		LOG_STOP("icons/log_stop.gif", "Stop logging"), 
		LOG_OPEN("icons/log_open.gif", "Open log file..."), 
		HELP("icons/help_contents.gif", "Help"), ;

		// NB location, not the more correct field name, "path"
		private final String location;
		private final String toolTip;

		private AppIcon(String path, String toolTip) {
			// Constants are built when AppIcon is first used. DaqApplication must already be
			// initialised, or getApp() throws and AppIcon fails to initialise.
			this.location = DaqApplication.getApp().getGuiDir() + path;
			this.toolTip = toolTip;
		}

		/**
		 * Fetch an SWT image object of the data we hold.
		 * 
		 * @param display
		 *            The display we want to use it on.
		 * @return Native Image object.
		 */
		public Image getIcon(Display display) {
			// Each call allocates a new native SWT image, which the caller owns and must dispose.
			return new Image(display, this.location);
		}

		/**
		 * Text for tooltip.
		 * 
		 * @return tooltip text.
		 */
		public String getTooltipText() {
			return toolTip;
		}
	}

	/**
	 * @return the sessionFactory
	 */
	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public void saveRun(CandidateRun run) {
		// Requires persistence to be enabled, or the factory is null.
		Session session = getSessionFactory().getCurrentSession();
		
		session.beginTransaction();
		session.save(run);
		session.getTransaction().commit();

    }
	
	public void listRuns() {
		Session session = getSessionFactory().getCurrentSession();
		session.beginTransaction();
		// The query names CandidateRun, so every element has that type.
		List<CandidateRun> runs = session.createQuery("from CandidateRun").list();
		System.out.println(runs.size() + " CandidateRuns have been persisted.");
		
		for (CandidateRun run : runs) {
			System.out.println(run.toString());
		}
		
		session.getTransaction().commit();
	}
	
}
