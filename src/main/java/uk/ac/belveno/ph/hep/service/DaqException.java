package uk.ac.belveno.ph.hep.service;

/**
 * General exception that explains an Error state in the Daq program, as
 * opposed to the hardware. Useful for reporting internal errors to GUIs.
 */
public class DaqException extends Exception {

	/**
	 * 
	 * @param e
	 *            Description of the error
	 */
	public DaqException(String e) {
		// Carries a message only, with no cause.
		super(e);
	}

}
