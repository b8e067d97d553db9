/*
 * Streams a growing file to listeners by running tail -f in a background thread and forwarding
 * each line it prints. execute starts the thread and marks the command running. terminate calls
 * the thread's overridden interrupt, which destroys the process and closes the reader. main is a
 * short demonstration that runs the watcher for ten seconds.
 */
package uk.ac.belveno.ph.hep.command.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import uk.ac.belveno.ph.hep.command.DaqCmdListener;
import uk.ac.belveno.ph.hep.command.DaqCommand;
import uk.ac.belveno.ph.hep.service.DaqApplication;

public class DaqLogFileCmd extends DaqLogCmd {
	
	Thread processWatcher = null;
	private boolean running = false;
	private String filename = null;
	
	private DaqLogFileCmd(){
	
	}
	
	public DaqLogFileCmd( String fName ){
		filename = fName;
	}
	
	public void execute(){
		startWatchingFile( filename );
	}

	public void terminate( ){

		//This method must clean up anything
		//associated with a log command in progress,
		//closing any streams, killing any threads, etc.
		if( processWatcher != null ){
			synchronized( processWatcher ){
				processWatcher.interrupt();
			}
		}
		running = false;
		DaqApplication.getApp().getLogger().fine("Ending execution");

	}
	
	public static void main( String[] args ) throws Exception {
		
		// terminate logs through DaqApplication.getApp(), so the application object is set up
		// first.
		DaqApplication.getApp( "" );
		
		DaqCommand dlc = new DaqLogFileCmd("/home/user/notes");
		dlc.registerListener( new DaqCmdListener(){
			public void outputReceived( String input ){
				System.out.println( input );
			}
		});
		
		dlc.execute();
		
		Thread.sleep( 10000 );
		
		dlc.terminate();
		
	}
	
	private void startWatchingFile( String fileName ){
		
		processWatcher = 
			new Thread( ){
				
			Process p = null;
			BufferedReader stdInput = null;
			
			public void run( ){
				
				notifyListeners( "Log file watcher: Starting file watch of "+fileName );
				String s;
				try{
					// Runtime.exec(String) splits the command on whitespace, so a file name
					// containing spaces becomes several arguments to tail.
					p = Runtime.getRuntime().exec( "/usr/bin/tail -f "+fileName );
					stdInput = new BufferedReader( new InputStreamReader( p.getInputStream() ) );
					while( ( s = stdInput.readLine() ) != null ){
						notifyListeners( s );
					}
					stdInput.close();
				}catch( IOException e ){
					e.printStackTrace();
				}
			
			}
			
			// This override does not call Thread.interrupt, so the run loop stops only when
			// readLine returns null or throws.
			public void interrupt() {
				notifyListeners( "Log file watcher: Stopping file watch" );
				if( p != null ){
					p.destroy( );
				}
				try{
					if( stdInput != null ){
						stdInput.close();
					}
				}catch( IOException e ){
					e.printStackTrace();
				}
			}
			
		};
		processWatcher.start( );
		
		// Set by the calling thread after start, whether or not the process launches successfully.
		running = true;

		System.out.println( "Sucessfully started file watching thread" );
		
		
	}
	
	public boolean isRunning(){
		return running;
	}

	
	public String toString(){
		return "Watches log files";
	}
}
