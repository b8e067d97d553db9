/*
 * Abstract base for commands that stream lines of text to listeners; it supplies getDescription
 * for them.
 */
package uk.ac.belveno.ph.hep.command.impl;

import uk.ac.belveno.ph.hep.command.DaqCommand;

public abstract class DaqLogCmd extends DaqCommand {


	public DaqLogCmd(){
		super();
	}
	
	public String getDescription( ){
		//TODO: provide an implementation
		return null;
	}

	
}
