/*
 * A JPA entity holding the settings for one data-acquisition run request (major version, domain,
 * run type, version, limits and output switches) and converting them into a start-run command. The
 * public constructor fixes the identifying strings and stamps the creation time; the public
 * setters then adjust limits and flags, and numeric setters reject out-of-range values with
 * DaqBadParameterException, leaving the old value in place. getDaqCommand reads the current values
 * through the getters, so it reflects whatever was set before it is called. The mapping
 * annotations sit on getters, so JPA uses property access and fills state through the private
 * setters.
 */
package uk.ac.belveno.ph.hep.service;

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

@Entity
public class CandidateRun implements Cloneable
{
    public final int MAX_NO_CONFIGS = Integer.MAX_VALUE;
    
    public final int MAX_NO_BUNCHES = Integer.MAX_VALUE;
    
    public final int MAX_RUN_TIME = Integer.MAX_VALUE;
    
    private String majorVersion = null;

    private String domain = null;
    
    private String runType = null; 
    
    private String version = null;
    
    private int numberOfRuns = 1;
    
    private int printLevel = 9;
    
    private int maxRunTime = MAX_RUN_TIME;
    
    private int maxNumberOfConfigs = MAX_NO_CONFIGS;
    
    private int maxNumberOfBunches = MAX_NO_BUNCHES;
    
    private boolean outputFile = true;
    
    private boolean asciiOutput = false;
    
    private boolean displays = true;
    
    private boolean interruptRunner = true;
    
    private Date createdOn;
    
    /**
     * Null until the entity is persisted, when JPA assigns the generated value through setId.
     */
    public Long id;

    private CandidateRun()
    {
        // JPA only, not for use in the program.
        ;
    }

    /**
     * Domain, major version and run type have only private setters, so after this constructor only
     * JPA can change them; every other setting keeps its field default until a setter is called.
     */
    public CandidateRun(String majorVersion, String domain, String runType, 
    String version)
    {
        this.majorVersion = majorVersion;
        this.domain = domain;
        this.runType = runType;
        this.version = version;
        this.createdOn = new Date();
    }

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    public Long getId()
    {
        return id;
    }


    private void setId(Long id)
    {
        this.id = id;
    }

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
     * Accepts 1 up to MAX_NO_BUNCHES; for example 0 throws and 5 is stored, and a rejected call
     * leaves the previous limit unchanged.
     */
    public void setMaxNumberOfBunches(int maxNumberOfBunches) {
        if (maxNumberOfBunches > MAX_NO_BUNCHES)
            throw new DaqBadParameterException("Attempt to set max no bunches > " + MAX_NO_BUNCHES);
        else if (maxNumberOfBunches < 1) 
            throw new DaqBadParameterException("Attempt to set max no bunches < 1");
        else    
            this.maxNumberOfBunches = maxNumberOfBunches;
    }

    public int getMaxNumberOfConfigs() {
        return maxNumberOfConfigs;
    }

    public void setMaxNumberOfConfigs(int maxNumberOfConfigs) {
        if (maxNumberOfConfigs > MAX_NO_CONFIGS)
            throw new DaqBadParameterException("Attempt to set the max number of configs > than MAX_NO_CONFIGS = " + MAX_NO_CONFIGS);
        else if (maxNumberOfConfigs < 1)
            throw new DaqBadParameterException("Attempt to set max no configs < 1");
        else
            this.maxNumberOfConfigs = maxNumberOfConfigs;
    }

    public int getMaxRunTime() {
        return maxRunTime;
    }

    public void setMaxRunTime(int maxRunTime) {
        if (maxRunTime > MAX_RUN_TIME)
            throw new DaqBadParameterException("Attempt to run for longer than MAX_RUN_TIME = " + MAX_RUN_TIME);
        else if (maxRunTime < 1)
            throw new DaqBadParameterException("Attempt to set max run time < 1");
        else
            this.maxRunTime = maxRunTime;
    }

    public int getNumberOfRuns() {
        return numberOfRuns;
    }

    /**
     * Only a lower bound is enforced here: 0 or a negative count throws, while any positive count
     * is stored.
     */
    public void setNumberOfRuns(int numberOfRuns) {
        if (numberOfRuns < 1)
            throw new DaqBadParameterException("Attempt to set number of runs < 1");
        else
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

    /**
     * Zero is a valid print level; only negative values are refused.
     */
    public void setPrintLevel(int printLevel) {
        if (printLevel < 0)
            throw new DaqBadParameterException("Print level set to a value < 0.");
        else
            this.printLevel = printLevel;
    }

    public String getVersion() {
        return version;
    }
    
    /**
     * Unlike the other identifying strings, version stays publicly settable after construction.
     */
    public void setVersion(String version) {
        this.version = version;
    }
    
    public String getDomain() {
        return domain;
    }

    public String getMajorVersion() {
        return majorVersion;
    }
    
    public  String getRunType()
    {
        return this.runType;
    }
    
    @Transient
    public DaqCommand getDaqCommand()
    {
        DaqStartRunCmd dc = new DaqStartRunCmd();
        // The output, displays and interrupt switches are inverted: the command flag is turned on
        // when the setting is false, so a default run (all three true) sets none of them. Ascii
        // output is the exception and maps directly.
        if (! isOutputFile())
            dc.getOnOffParameter("w").setOn();
        if (isAsciiOutput())
            dc.getOnOffParameter("a").setOn();
        if (! isDisplays())
            dc.getOnOffParameter("d").setOn();
        if (! isInterruptRunner())
            dc.getOnOffParameter("i").setOn();

        // Each valued option receives a one-element array; numbers are turned into decimal
        // strings, so the default print level 9 becomes {"9"} and the default run count 1 becomes
        // {"1"}.
        String[] rt = {getRunType()};
        dc.getParameterWithOptions("t").setOptValues(rt);
        String[] v = {getVersion()};
        dc.getParameterWithOptions("v").setOptValues(v);
        String[] p = {Integer.toString(getPrintLevel())};
        dc.getParameterWithOptions("p").setOptValues(p);
        String[] s = {Integer.toString(getMaxRunTime())};
        dc.getParameterWithOptions("s").setOptValues(s);
        String[] c = {Integer.toString(getMaxNumberOfConfigs())};
        dc.getParameterWithOptions("c").setOptValues(c);
        String[] b = {Integer.toString(getMaxNumberOfBunches())};
        dc.getParameterWithOptions("b").setOptValues(b);
        String[] n = {Integer.toString(getNumberOfRuns())};
        dc.getParameterWithOptions("n").setOptValues(n);
        
                
        return dc;
    }

    // Option indices.
    public static final int N_RUNS_OPT = 0;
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
    
    @Temporal(TemporalType.TIMESTAMP)
    public Date getCreatedOn()
    {
        return createdOn;
    }

    
    private void setCreatedOn(Date on)
    {
        this.createdOn = on;
    }
    
    @Override
    public Object clone()
    {
       // super.clone gives a shallow copy, so the clone shares the same createdOn Date object and
       // carries the same id. If cloning throws, the error is logged and null is returned.
       Object o = null;
       try
       {
          o = super.clone();
       }
       catch(CloneNotSupportedException ce)
       {
          Logger.getLogger("maps.daq").severe("Failed to clone a CandidateRun! " + ce.getMessage());
          ce.printStackTrace();
       }
       return o;
    }
    
    @Override
    public String toString()
    {
        // Needs createdOn to be non-null, which holds once the public constructor has run or JPA
        // has called setCreatedOn; an instance from the bare no-arg constructor would fail here.
        StringBuilder sb = new StringBuilder("CandidateRun: created ");
        sb.append(createdOn.toString());
        sb.append(", with type ");
        sb.append(getRunType());
        return sb.toString();
    }


    /**
     * Private setters such as this one exist so JPA property access can restore state on load
     * while program code cannot change it.
     */
    private void setDomain(String domain)
    {
        this.domain = domain;
    }


    private void setRunType(String runType)
    {
        this.runType = runType;
    }


    private void setMajorVersion(String majorVersion)
    {
        this.majorVersion = majorVersion;
    }
}
