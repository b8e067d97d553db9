/*
 * Unchecked exception thrown when option values fail their count or type checks.
 */
package uk.ac.belveno.ph.hep.command;

public class DaqBadParameterException extends RuntimeException {
	
	public DaqBadParameterException( ){
		super( );
	}
	
	public DaqBadParameterException( String theException ){
		super( theException );
	}
	
}
