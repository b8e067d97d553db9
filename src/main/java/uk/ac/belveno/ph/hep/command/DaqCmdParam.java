/*
 * Contract for one command-line parameter: its text, a check against its default, an on/off switch
 * and an enabled flag.
 */
package uk.ac.belveno.ph.hep.command;

public interface DaqCmdParam {
	
	public String getExecString();
	
	public boolean isUnaltered();
	
	public void reset( );
	
	public void setOff( );
	
	public void setOn( );
	
	public boolean isEnabled();
	
	public void setEnabled( boolean aFlag );
	
	public String getDescription();
	
}
