package uk.ac.belveno.ph.hep.command;

import java.util.ArrayList;
import java.util.List;

public abstract class DaqCommand {
	
	/**
	 * Listeners are called in registration order; registering one twice delivers output twice.
	 */
	List<DaqCmdListener> dcls = new ArrayList<DaqCmdListener>();
	
	public abstract void execute();
	public abstract void terminate();
	public abstract String getDescription();
	
	public void registerListener( DaqCmdListener cmdListener ){
		dcls.add( cmdListener );
	}
	
	//Determine whether the command is in some type of	
	//execution state. Subclasses must determine what 
	//this means for them....
	public abstract boolean isRunning();
	
	//Call listeners methods to notify that output should be processed
	protected void notifyListeners( String output ){
		// Worker threads iterate this list without locking, so register listeners before execute.
		for( DaqCmdListener dcl : dcls ){
			dcl.outputReceived( output );
		}
	}
	
	public abstract String toString();
	
}
