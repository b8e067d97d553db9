/*
 * Receives the run number on every DaqService status refresh, whether it changed or not.
 */
package uk.ac.belveno.ph.hep.service;

public interface DaqRunChangedListener {
	public void newRun(int newRunNo);
}
