/*
 * Checked exception with no message; only a no-argument constructor is offered.
 */
package uk.ac.belveno.ph.hep.command;

public class DaqCmdException extends Exception {

	public DaqCmdException(){
		super();
	}

}
