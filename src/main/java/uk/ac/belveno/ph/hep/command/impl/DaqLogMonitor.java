/*
 * Follows a file by polling it once a second with RandomAccessFile and passing each new line to
 * listeners. The background thread keeps a byte offset of what it has read, and it starts again
 * from zero when the file looks replaced. terminate interrupts the thread, so its sleep throws and
 * the loop exits.
 */
package uk.ac.belveno.ph.hep.command.impl;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import uk.ac.belveno.ph.hep.service.DaqApplication;

public class DaqLogMonitor extends DaqLogCmd {
	
	Thread logFileThread;
	private boolean isRunning = false;
	private RandomAccessFile logFile = null;
	private String filename;
	
	public DaqLogMonitor( String filename ){
		super();
		this.filename = filename;
	}
	
	public void execute( ){

		logFileThread = 
			new Thread(){
			public void run(){
				try{
					File lf = new File( filename );
					long lastUpdate = lf.lastModified( );
					// A missing file makes this constructor throw, so the thread prints the trace
					// and ends.
					logFile = new RandomAccessFile( filename, "r" );
					long readPoint = 0;
					boolean running = true;
					String line = null;
					while( running ){

						long fileSize = logFile.length( );
						if( fileSize < readPoint ){
							logFile.close( );
							logFile = new RandomAccessFile( filename, "r" );
							DaqApplication.getApp().getLogger().info("New log file detected.");
							readPoint = 0;
						}
						// Same size but a newer timestamp means the file was replaced by one of
						// equal length; for example, readPoint 500 and a new 500-byte file are
						// read again from zero.
						if( fileSize == readPoint && lastUpdate != lf.lastModified( ) ){

							logFile.close( );
							logFile = new RandomAccessFile( filename, "r" );
							DaqApplication.getApp().getLogger().info("New log file detected.");
							readPoint = 0;

						}
						if( fileSize > readPoint ){
							logFile.seek( readPoint );
							while( ( line = logFile.readLine( ) ) != null ){
								notifyListeners( line );
							}
							readPoint = logFile.getFilePointer( );
							lastUpdate = lf.lastModified( );
						}
						sleep( 1000 );
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch ( InterruptedException ie ){
				}
			}
		};
		logFileThread.start( );
		isRunning = true;

	}
	
	public String toString(){
		return "Tails the latest Daq log";
	}

	public boolean isRunning( ){
		return isRunning;
	}

	public void terminate( ){
		if( logFileThread != null ){
			synchronized( logFileThread ){
				logFileThread.interrupt();
			}
		}
		isRunning = false;
	}

}
