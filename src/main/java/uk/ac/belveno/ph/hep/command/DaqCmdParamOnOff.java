/*
 * A two-state parameter holding one of two fixed strings; the off string is the default, so
 * isUnaltered reports whether it is still off.
 */
package uk.ac.belveno.ph.hep.command;

public class DaqCmdParamOnOff implements DaqCmdParam {
	
	private String onStr = null;
	private String offStr = null;
	private String execString = null;
	private String desc = "";
	private boolean enabled = true;
	
	/**
	 * Arguments come off first, then on; execString starts at the off string.
	 */
	public DaqCmdParamOnOff( String offString, String onString ){
	
		onStr = onString;
		offStr = offString;
		execString = offStr;
		
	}
	
	public DaqCmdParamOnOff( String offString, String onString, String description ){
		
		desc = description;
		onStr = onString;
		offStr = offString;
		execString = offStr;
		
	}
	
	public void setOff(){
		execString = offStr;		
	}
	
	public void setOn(){
		execString = onStr;
	}
	
	public String getExecString(){
		return execString;
	}
	
	/**
	 * Compares text, not state, so if both strings are equal it always reports unaltered.
	 */
	public boolean isUnaltered(){
		if( execString.equals( offStr ) ){ 
			return true;
		}else{
			return false;
		}
	}
	
	public void reset(){
		execString = offStr;
		enabled = true;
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
