/*
 * Holds one run-log entry as an entity: run number, run type, minor version, time recorded,
 * authors, firmware revision, board numbers and comments. Each field has a plain getter and setter
 * with no checks, so null, empty or negative values are stored as given.
 */
package uk.ac.belveno.ph.hep.datamodel;

import java.util.Date;

import javax.persistence.Entity;

@Entity
public class RunLogEntry {
	
	private int runNumber;
	private String type;
	private int minorVersion;
	private Date recorded;
	private String[] authors;
	private int firmwareRev;
	private int[] boards;
	private String comments;

	public int getRunNumber() {
		return runNumber;
	}
	
	public void setRunNumber(int runNumber) {
		this.runNumber = runNumber;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public int getMinorVersion() {
		return minorVersion;
	}
	
	public void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}
	
	public Date getRecorded() {
		return recorded;
	}
	
	public void setRecorded(Date recorded) {
		this.recorded = recorded;
	}
	
	public String[] getAuthors() {
		return authors;
	}
	
	/**
	 * Keeps the caller's array itself rather than a copy, so later edits to it show through
	 * getAuthors; setBoards behaves the same way.
	 */
	public void setAuthors(String[] authors) {
		this.authors = authors;
	}
	
	public int getFirmwareRev() {
		return firmwareRev;
	}
	
	public void setFirmwareRev(int firmwareRev) {
		this.firmwareRev = firmwareRev;
	}
	
	public int[] getBoards() {
		return boards;
	}	
	
	public void setBoards(int[] boards) {
		this.boards = boards;
	}
	
	public String getComments() {
		return comments;
	}
	
	public void setComments(String comments) {
		this.comments = comments;
	}
	
}
