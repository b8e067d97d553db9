/*
 * Builds and runs a runStart command line from two tables of parameters, on/off flags and valued
 * options, each keyed by its letter. Callers fetch a parameter by letter, change it, then call
 * execute. execute starts a thread that rebuilds the line, runs it with the service environment
 * and forwards each output line to listeners. Only parameters that have changed from their
 * defaults and are still enabled are added, so a fresh command runs with no arguments.
 */
package uk.ac.belveno.ph.hep.command.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import uk.ac.belveno.ph.hep.command.DaqCmdParam;
import uk.ac.belveno.ph.hep.command.DaqCmdParamOnOff;
import uk.ac.belveno.ph.hep.command.DaqCmdParamOption;
import uk.ac.belveno.ph.hep.command.DaqCommand;
import uk.ac.belveno.ph.hep.service.DaqApplication;
import uk.ac.belveno.ph.hep.service.DaqService;

public class DaqStartRunCmd extends DaqCommand {

	private Thread runStartThread = null;
	
	private Map< String, DaqCmdParam > params = new HashMap< String, DaqCmdParam >( );
	private Map< String, DaqCmdParamOption > optParams = new HashMap< String , DaqCmdParamOption >( );
	
	/**
	 * Defaults are never sent; for example "-s" starts as "-s 2147483647", so it appears only
	 * after a different value is set.
	 */
	public DaqStartRunCmd( ){
		super();
		// On/off arguments are given off first: "w" is "+w" by default and "-w" once switched on,
		// while "a" runs the other way.
		params.put( "w", new DaqCmdParamOnOff( "+w", "-w" , "Make output file" ) );
		params.put( "a", new DaqCmdParamOnOff( "-a", "+a" , "Ascii output file" ) );
		params.put( "d", new DaqCmdParamOnOff( "+d", "-d" , "Enable displays" ) );
		params.put( "i", new DaqCmdParamOnOff( "+i", "-i" , "Interrupt runner" ) );
		optParams.put( "t", new DaqCmdParamSimple( "-t", DaqCmdParamOption.Type.STRING, "crcNoise", "Run type" ) );
		optParams.put( "v", new DaqCmdParamSimple( "-v", DaqCmdParamOption.Type.INT, "5", "Run type version" ) );
		optParams.put( "n", new DaqCmdParamSimple( "-n", DaqCmdParamOption.Type.INT, "1", "Number of runs" ) );
		optParams.put( "p", new DaqCmdParamSimple( "-p", DaqCmdParamOption.Type.INT, "9", "Print level" ) );
		optParams.put( "s", new DaqCmdParamSimple( "-s", DaqCmdParamOption.Type.INT, String.valueOf( Integer.MAX_VALUE ), "Max run time" ) );
		optParams.put( "c", new DaqCmdParamSimple( "-c", DaqCmdParamOption.Type.INT, String.valueOf( Integer.MAX_VALUE ), "Max number of configurations" ) );
		optParams.put( "b", new DaqCmdParamSimple( "-b", DaqCmdParamOption.Type.INT, String.valueOf( Integer.MAX_VALUE ), "Max number of bunches" ) );
	}
	
	
	
	public void execute( ) {

		super.notifyListeners( "runStart command being issued." );
		
		runStartThread =  new Thread( ){
			
			Process p = null;
			BufferedReader stdInput = null;
			
			public void run(){
				DaqApplication.getApp().getLogger().info( "runStart command -  thread starting." );
				// Each call rebuilds the line from the parameters' state at that moment.
				notifyListeners( "Sending: "+getExecString( ) );
				try{
					
					DaqApplication.getApp().getLogger().info("Executing: "+getExecString());
					
					p = Runtime.getRuntime().exec( getExecString( ), DaqService.getDaqService().getRuntimeEnvironment() );
					
					stdInput = new BufferedReader( new InputStreamReader( p.getInputStream( ) ) );
					
					String theStr;
					while( ( theStr = stdInput.readLine( ) ) != null ){
						notifyListeners( theStr );
						DaqApplication.getApp().getLogger().fine( "runStart command: "+theStr );
					}
					
					stdInput.close( );
					
					DaqApplication.getApp().getLogger().info( "runStart command - thread ending." );
					
				}catch( IOException e ){
					e.printStackTrace( );
				}
				
			}
			
			// Tells listeners, destroys the child process and closes its reader; it does not call
			// Thread.interrupt.
			public void interrupt( ){
				notifyListeners( "Stopping startRun command." );
				p.destroy( );
				try{
					stdInput.close();
				}catch( IOException ioe ){
					ioe.printStackTrace();
				}
				DaqApplication.getApp().getLogger().info( "Sucessfully and quietly closed runStart process" );
			}
			
		};
		
		runStartThread.start( );
		
		return;
		
	}

	private String getExecString( ){
		
		// The command path is joined to the name with no separator added.
		String s = DaqService.getDaqService().getCmdPath()+"runStart";
		
		// HashMap iteration order is unspecified, so argument order may differ from the order the
		// parameters were added; for example, switching on "w" and setting "v" to "7" appends "
		// -w" and " -v 7" in either order.
		for( DaqCmdParam p : params.values( ) ){
			if( !p.isUnaltered() && p.isEnabled() ){
				s += " "+p.getExecString();
			}
		}
		
		for( DaqCmdParamOption p : optParams.values( ) ){
			if( !p.isUnaltered() && p.isEnabled() ){
				s += " "+p.getExecString();
			}
		}
		
		return s;
		
	}
	
	public String getDescription( ){
		return "General purpose startRun cmd";
	}
	
	public boolean isRunning( ){
		return false;
	}

	public void terminate( ){
		super.notifyListeners( "Terminating startRun command" );
	}

	/**
	 * Returns the live object, or null for an unknown letter; changes to it appear in the next
	 * command line built.
	 */
	public DaqCmdParam getOnOffParameter( String flag ){
		return params.get( flag );
	}
	
	public DaqCmdParamOption getParameterWithOptions( String flag ){
		return optParams.get( flag );
	}
	
	public String toString(){
		return getExecString( );
	}
	
}
