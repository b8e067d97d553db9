/*
 * Holds a flag followed by typed values, such as "-v 5", and remembers the first string built as
 * the default. setOptValues checks the values and rebuilds the text, and isUnaltered compares that
 * text with the default. setOn and setOff only decide whether getExecString returns the text or an
 * empty string.
 */
package uk.ac.belveno.ph.hep.command.impl;

import uk.ac.belveno.ph.hep.command.DaqBadParameterException;
import uk.ac.belveno.ph.hep.command.DaqCmdParamOption;

public class DaqCmdParamSimple implements DaqCmdParamOption {
	
	private Type type = Type.STRING;
	private boolean on = false;
	private String execString = null;
	private String def = null;
	private String flagOnly = null;
	private boolean onlyOne = false;
	private String desc = "";
	private boolean enabled = true;
	
	public DaqCmdParamSimple( String flag, boolean onlyOneValue, Type theType, String[] values, String description ){
		
		flagOnly = flag;
		def = flagOnly;
		execString = flagOnly;
		
		// onlyOne, type and flagOnly must all be set before setOptValues, which reads them.
		onlyOne = onlyOneValue;
		type = theType;
		setOptValues( values );
		// setOptValues has just set on, so this captures the built text, for example "-t
		// crcNoise", rather than an empty string.
		def = getExecString();
		execString = def;
		desc = description;
		
	}
	
	public DaqCmdParamSimple( String flag, Type theType, String value, String description ){
		
		flagOnly = flag;
		def = flagOnly;
		execString = flagOnly;
		
		onlyOne = true;
		type = theType;
		setOptValues( new String[]{ value } );
		def = getExecString();
		execString = def;
		desc = description;
		
	}
	
	public Type getOptType(){
		return type;
	}
	
	public boolean oneOptOnly(){
		return onlyOne;
	}
	
	public void setOptValues( String[] values ) throws DaqBadParameterException {
		
		// Checked before execString is rebuilt, so a rejected count leaves the previous value intact.
		if( onlyOne && values.length > 1 ){
			throw new DaqBadParameterException( "More than one option was specified for the parameter." );
		}
		
		String newExecString = flagOnly;
		
		// The type checks throw before execString is assigned, so a bad value also leaves the old
		// text in place; CHAR accepts an empty value, and INT rejects anything outside int range,
		// such as "2147483648".
		for( String value : values ){
			if( type == Type.INT ){
				try{
					Integer.parseInt( value );
				}catch( NumberFormatException nfe ){
					throw new DaqBadParameterException( "Expected option parameter of type int, got "+value );
				}
			}
			if( type == Type.CHAR ){
				if( value.length() > 1 ){
					throw new DaqBadParameterException( "Parameter option was too large  - expected char, got "+value );
				}
			}
			newExecString += (" "+value);
		}
		execString = newExecString;
		on = true;
		
	}
	
	public String getExecString(){
		// When off the parameter contributes nothing, but execString is kept so setOn restores it.
		if( on ){
			return execString;
		}else{
			return "";
		}
	}
	
	/**
	 * Ignores the on flag, so a switched-off option whose values changed still counts as altered.
	 */
	public boolean isUnaltered(){
		
		if( execString.equals( def ) ){
			return true;
		}else{
			return false;
		}
		
	}
	
	/**
	 * Leaves on as it is, so a switched-off option stays off after reset.
	 */
	public void reset( ){
		execString = def;
		enabled = true;
	}
	
	public void setOff(){
		on = false;
	}
	
	public void setOn(){
		on = true;
	}
	
	public boolean isEnabled(){
		return enabled;
	}

	public void setEnabled( boolean flag ){
		enabled = flag;
	}
	
	public String getDescription(){
		return desc;
	}
	
}
