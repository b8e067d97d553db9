package uk.ac.belveno.ph.hep.datamodel;

import java.util.Date;
import java.util.logging.Logger;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import uk.ac.belveno.ph.hep.command.DaqBadParameterException;
import uk.ac.belveno.ph.hep.command.DaqCommand;
import uk.ac.belveno.ph.hep.command.impl.DaqStartRunCmd;

/**
 * Classic holder D-O.
 */
@Entity
public class CandidateRun implements Cloneable {

	/*
	 * Maximum values for some of the parameters.
	 */
	public final int MAX_NO_CONFIGS = Integer.MAX_VALUE;
	/**
	 * Instance fields rather than static, and no setter reads them; the setters compare against
	 * Integer.MAX_VALUE directly.
	 */
	public final int MAX_NO_BUNCHES = Integer.MAX_VALUE;
	public final int MAX_RUN_TIME = Integer.MAX_VALUE; // seconds...

	/*
	 * Defaults
	 */
	private String majorVersion = null; // major version
	private String domain = null; // e.g., Dry
	private String runType = null; // name of acquisition description
	private String version = null; // minor version of acquisition description
	/**
	 * These starting values already satisfy the setter rules, so getDaqCommand can pass them
	 * unchanged. Every numeric limit is at least 1 and the print level is at least 0.
	 */
	private int numberOfRuns = 1;
	private int printLevel = 9;
	private int maxRunTime = Integer.MAX_VALUE;
	private int maxNumberOfConfigs = Integer.MAX_VALUE;
	private int maxNumberOfBunches = Integer.MAX_VALUE;
	/**
	 * These flags are stated positively. getDaqCommand sets the w, d and i switches only when
	 * outputFile, displays or interruptRunner is false, and sets a when asciiOutput is true.
	 */
	private boolean outputFile = true; // should be turned on
	private boolean asciiOutput = false;
	private boolean displays = true;
	private boolean interruptRunner = true; // raw is ^C'ed

	/**
	 * Set by the public constructor, or by Hibernate through setCreatedOn. toString dereferences
	 * it, so an instance must have a timestamp before it is printed.
	 */
	private Date createdOn;

	/**
	 * Create a specific Run - set up command given parameter values provided
	 * 
	 * @param majorVersion
	 *            Major Version
	 * @param domain
	 *            Domain of the runType (e.g., Dry, Physics)
	 * @param runType
	 *            The run type (e.g., Dry_Global)
	 * @param version
	 *            The minor version of this runType
	 */
	public CandidateRun(String majorVersion,
			String domain,
			String runType,
			String version) {
		this.majorVersion = majorVersion;
		this.domain = domain;
		this.runType = runType;
		this.version = version;
		// This is the time the object was built, not the time it was saved.
		this.createdOn = new Date();
	}

	/**
	 * Required by Hibernate.
	 */
	private CandidateRun() {
	}

	private void setMajorVersion(String majorVersion) {
		this.majorVersion = majorVersion;
	}

	private void setDomain(String domain) {
		this.domain = domain;
	}

	private void setRunType(String runType) {
		this.runType = runType;
	}

	/**
	 * For Hibernate. Auto generated unique identifier. Never set this yourself,
	 * let Hibernate do it!
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	public Long getId() {
		// Null until Hibernate assigns a value when the entity is first saved.
		return this.id;
	}

	private void setId(Long id) {
		this.id = id;
	}

	public Long id;

	public boolean isAsciiOutput() {
		return asciiOutput;
	}

	public void setAsciiOutput(boolean asciiOutput) {
		this.asciiOutput = asciiOutput;
	}

	public int getMaxNumberOfBunches() {
		return maxNumberOfBunches;
	}

	/**
	 * should be less than Integer.MAX_VALUE
	 * 
	 * @param maxNumberOfBunches
	 */
	public void setMaxNumberOfBunches(int maxNumberOfBunches) {
		if (maxNumberOfBunches > Integer.MAX_VALUE)
			throw new DaqBadParameterException(
					"Attempt to set max no bunches > " + Integer.MAX_VALUE);
		// Only a value of at least 1 is stored. A rejected value throws and leaves the previous
		// limit in place. The same rule holds for configs, run time and number of runs.
		if (maxNumberOfBunches < 1)
			throw new DaqBadParameterException(
					"Attempt to set max no bunches < 1");
		this.maxNumberOfBunches = maxNumberOfBunches;
	}

	public int getMaxNumberOfConfigs() {
		return maxNumberOfConfigs;
	}

	/**
	 * Should be less than Integer.MAX_VALUE
	 * 
	 * @param maxNumberOfConfigs
	 */
	public void setMaxNumberOfConfigs(int maxNumberOfConfigs) {
		if (maxNumberOfConfigs > Integer.MAX_VALUE)
			throw new DaqBadParameterException(
					"Attempt to set the max number of configs > than MAX_NO_CONFIGS = "
							+ Integer.MAX_VALUE);
		if (maxNumberOfConfigs < 1)
			throw new DaqBadParameterException(
					"Attempt to set max no configs < 1");
		this.maxNumberOfConfigs = maxNumberOfConfigs;
	}

	public int getMaxRunTime() {
		return maxRunTime;
	}

	/**
	 * Should be a positive integer < Integer.MAX_VALUE (seconds)
	 * 
	 * @param maxRunTime
	 *            in seconds
	 */
	public void setMaxRunTime(int maxRunTime) {
		if (maxRunTime > Integer.MAX_VALUE)
			throw new DaqBadParameterException(
					"Attempt to run for longer than MAX_RUN_TIME = "
							+ Integer.MAX_VALUE);
		if (maxRunTime < 1)
			throw new DaqBadParameterException("Attempt to set max run time < 1");
		this.maxRunTime = maxRunTime;
	}

	public int getNumberOfRuns() {
		return numberOfRuns;
	}

	/**
	 * Number of runs to be performed
	 * 
	 * @param numberOfRuns
	 */
	public void setNumberOfRuns(int numberOfRuns) {
		if (numberOfRuns < 1)
			throw new DaqBadParameterException(
					"Attempt to set number of runs < 1");
		this.numberOfRuns = numberOfRuns;
	}

	public boolean isOutputFile() {
		return outputFile;
	}

	public void setOutputFile(boolean outputFile) {
		this.outputFile = outputFile;
	}

	public int getPrintLevel() {
		return printLevel;
	}

	public void setPrintLevel(int printLevel) {
		// Zero is accepted here, unlike the other numeric limits.
		if (printLevel < 0)
			throw new DaqBadParameterException(
					"Print level set to a value < 0.");
		this.printLevel = printLevel;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDomain() {
		return domain;
	}

	public String getMajorVersion() {
		return majorVersion;
	}

	public String getRunType() {
		return runType;
	}

	/**
	 * Returns a command object giving a command line approximating current state
	 * of newly configured run.
	 */
	@Transient
	public DaqCommand getDaqCommand() {
		// Each call builds a new command from the current fields. Setter calls made afterwards do
		// not change a command already returned.
		DaqStartRunCmd command = new DaqStartRunCmd();

		// without writing to disk
		if (!isOutputFile()) {
			// On/off switches are only ever turned on here. A run with every default passes none
			// of w, a, d or i.
			command.getOnOffParameter("w").setOn();
		}
		if (isAsciiOutput())
			command.getOnOffParameter("a").setOn();

		// displays off?
		if (!isDisplays())
			command.getOnOffParameter("d").setOn();

		// leave the runner running if the task raw is ^C'ed?
		if (!isInterruptRunner())
			command.getOnOffParameter("i").setOn();

		// run type
		String[] vals = new String[1];
		// Run type and version are passed without any check.
		vals[0] = getRunType();
		command.getParameterWithOptions("t").setOptValues(vals);
		// version
		vals = new String[1];
		vals[0] = getVersion();
		command.getParameterWithOptions("v").setOptValues(vals);
		// printLevel
		vals = new String[1];
		// Numbers go out as decimal strings. The default print level becomes "9" and the default
		// run time limit becomes "2147483647".
		vals[0] = Integer.toString(getPrintLevel());
		command.getParameterWithOptions("p").setOptValues(vals);
		// max run time
		vals = new String[1];
		vals[0] = Integer.toString(getMaxRunTime());
		command.getParameterWithOptions("s").setOptValues(vals);
		// max number of configs
		vals = new String[1];
		vals[0] = Integer.toString(getMaxNumberOfConfigs());
		command.getParameterWithOptions("c").setOptValues(vals);
		// max number of bunches
		vals = new String[1];
		vals[0] = Integer.toString(getMaxNumberOfBunches());
		command.getParameterWithOptions("b").setOptValues(vals);
		// number of runs
		vals = new String[1];
		vals[0] = Integer.toString(getNumberOfRuns());
		command.getParameterWithOptions("n").setOptValues(vals);
		return command;
	}

	/**
	 * These option refer to executable command line arguments
	 */
	public static final int N_RUNS_OPT = 0;
	/**
	 * getDaqCommand addresses options by letter and does not use these indices.
	 */
	public static final int PRINT_LEVEL_OPT = 1;
	public static final int MAX_TIME_OPT = 2;
	public static final int MAX_CONFIGS_OPT = 3;
	public static final int MAX_BUNCHES_OPT = 4;
	public static final int VERSION_OPT = 5;
	public static final int OUTPUT_OPT = 6;
	public static final int ASCII_OPT = 7;
	public static final int DISPLAYS_OPT = 8;
	public static final int INTERRUPT_OPT = 9;

	public boolean isDisplays() {
		return displays;
	}

	public void setDisplays(boolean displays) {
		this.displays = displays;
	}

	public boolean isInterruptRunner() {
		return interruptRunner;
	}

	public void setInterruptRunner(boolean interruptRunner) {
		this.interruptRunner = interruptRunner;
	}

	@Override
	public Object clone() {
		Object copy = null;
		try {
			// Shallow copy: the strings, the createdOn Date and the id are shared with or copied
			// into the clone.
			copy = super.clone();
		}
		catch (CloneNotSupportedException e) {
			// This cannot occur while the class implements Cloneable. If it did, the method would
			// return null.
			Logger.getLogger("maps.daq").severe(
					"Failed to clone a CandidateRun! " + e.getMessage());
			e.printStackTrace();
		}
		return copy;
	}

	private void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getCreatedOn() {
		return this.createdOn;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("CandidateRun: ");
		sb.append("created ");
		sb.append(createdOn.toString());
		sb.append(", with type ");
		sb.append(getRunType());
		return sb.toString();
	}

}
