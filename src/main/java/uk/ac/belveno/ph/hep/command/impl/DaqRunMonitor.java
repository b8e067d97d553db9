/*
 * Runs an external monitor program in a background thread with the service's environment and
 * forwards each line it prints to listeners. execute and terminate both announce themselves to
 * listeners. terminate calls the thread's overridden interrupt, which destroys the process and
 * kills it by pid if it has not exited.
 */
package uk.ac.belveno.ph.hep.command.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.logging.Level;

import uk.ac.belveno.ph.hep.service.DaqApplication;
import uk.ac.belveno.ph.hep.service.DaqService;

public class DaqRunMonitor extends DaqLogCmd {
	
	Thread runMonitorThread = null;
	
	boolean isRunning = false;
	
	private String getExecString( ){
		return "/home/caliceon/online/bin/runMonitor";
	}
	
	public void execute( ){
		
		DaqApplication.getApp().getLogger().fine( "runMonitor - Starting execution" );
		
		notifyListeners( "runMonitor starting up..." );

		runMonitorThread =
			new Thread(){
				
				Process p = null;
				BufferedReader stdInput = null;
				
				public void run( ){
				
					try {
						p = Runtime.getRuntime().exec( getExecString(),
								DaqService.getDaqService().getRuntimeEnvironment() );
						stdInput = new BufferedReader( new InputStreamReader( p.getInputStream( ) ) );
						
						String theStr;
						while( ( theStr = stdInput.readLine( ) ) != null ){
							notifyListeners( theStr );
						}
						stdInput.close( );

					} catch (IOException e) {
						// A failed launch or read is logged only at fine level, and the thread
						// then ends.
						DaqApplication.getApp().getLogger().fine( "runMonitor thread encountered an IOException: "+e.getMessage() );
					}

				}
				
				// Does not call Thread.interrupt, so the reading loop ends only when the process
				// output closes or fails.
				public void interrupt( ){
					
					if( p != null ){
						p.destroy();
						try{
							// exitValue throws IllegalThreadStateException while the process is
							// still alive, which is how a destroy that has not yet taken effect is
							// detected.
							DaqApplication.getApp().getLogger().info("runMonitor closed with exitValue: "+p.exitValue());
						}catch( IllegalThreadStateException itse ){
							
							DaqApplication.getApp().getLogger().info("runMonitor process wouldn't destroy, doing dirty cleanup...");
							
							//attempt using reflection to kill process
							//with its pid
							try{
								// Reads the private pid field of the JDK's Process implementation
								// and sends kill -9; any failure, such as the field being absent,
								// is caught and printed.
								Field f = p.getClass().getDeclaredField( "pid" );
								f.setAccessible( true );
								DaqApplication.getApp().getLogger().info("kill runMonitor with process pid: "+f.getInt(p) );
								Runtime.getRuntime().exec( "/usr/bin/kill -9 "+f.getInt(p) );
							}catch( Exception e ){
								e.printStackTrace( );
							}
							
						}
					}
					
					DaqApplication.getApp().getLogger().log( Level.INFO,
							"Sucessfully and quietly closed file watching process" );
					
					
				}
				
			};

		runMonitorThread.start( );
		isRunning = true;
		
	}
	
	public boolean isRunning( ){		
		return isRunning;
	}
	
	public void terminate( ){
		
		notifyListeners( "runMonitor closing up..." );
		
		if( runMonitorThread != null ){
			synchronized( runMonitorThread ){
				runMonitorThread.interrupt( );
			}
		}
		isRunning = false;
		
		DaqApplication.getApp().getLogger().fine( "runMonitor - Ending execution" );

	}

	public String toString(){
		return "Executes the runMonitor command.";
	}

}
