/*
 * Callback that commands invoke with each output line or status message.
 */
package uk.ac.belveno.ph.hep.command;

public interface DaqCmdListener {
	
	public void outputReceived( String output );
	
}
