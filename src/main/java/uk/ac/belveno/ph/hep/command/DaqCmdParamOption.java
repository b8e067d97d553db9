/*
 * Parameter with typed values after its flag, checked as INT, STRING or CHAR and optionally
 * limited to one value.
 */
package uk.ac.belveno.ph.hep.command;

public interface DaqCmdParamOption extends DaqCmdParam {
	
	public enum Type{ INT, STRING, CHAR };
	
	public void setOptValues( String[] values ) throws DaqBadParameterException;
	
	public Type getOptType( );
	
	public boolean oneOptOnly( );
	
}
