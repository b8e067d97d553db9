/*
 * Runs one fixed state-change program, chosen by a StateChangeInducer, from a base directory in a
 * new thread and reports its output to listeners. execute marks the command running, then the
 * thread launches the process with the service environment and forwards each output line. The
 * thread then waits for the process to finish, makes sure it has ended and clears the running
 * flag.
 */
package uk.ac.belveno.ph.hep.command.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import org.eclipse.swt.widgets.Display;

import uk.ac.belveno.ph.hep.command.DaqCommand;
import uk.ac.belveno.ph.hep.service.DaqApplication;
import uk.ac.belveno.ph.hep.service.DaqService;

public class DaqStateChangeCmd extends DaqCommand {

    private boolean isRunning = false;
    protected String commandName = "";
    protected String commandPath = "/home/caliceon/online/bin/";

    public DaqStateChangeCmd(StateChangeInducer scInducer) {
        this.commandName = scInducer.getCmdName();
    }

    @Override
    public void execute() {

        isRunning = true;

        new Thread() {

            Process p;

            @Override
            public void run() {

                try {

                    p = Runtime.getRuntime().exec(commandPath + commandName, DaqService.getDaqService().getRuntimeEnvironment());
                    // This message goes to listeners directly on the worker thread, while the
                    // output lines below are handed to the SWT display thread.
                    notifyListeners("Executing: " + commandPath + commandName);


                    final BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // line changes on each pass, so a final copy is captured for the Runnable.
                        final String output = line;
                        // asyncExec queues the call on the SWT user-interface thread and returns
                        // at once, so listeners are called on that thread some time after the line
                        // is read.
                        Display.getDefault().asyncExec(new Runnable() {

                            public void run() {
                                notifyListeners(output);
                            }
                        });
                    }

                    try {
                        p.waitFor();
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }

                    p.destroy();

                    try {
                        // After waitFor returns, the process has exited and exitValue does not
                        // throw; the kill path is reached only if waitFor was interrupted and
                        // destroy has not yet ended the process.
                        p.exitValue();
                    } catch (IllegalThreadStateException itse) {

                        DaqApplication.getApp().getLogger().info(commandName + " process wouldn't destroy, doing dirty cleanup...");

                        //attempt using reflection to kill process
                        //with its pid
                        try {
                            Field f = p.getClass().getDeclaredField("pid");
                            f.setAccessible(true);
                            Runtime.getRuntime().exec("/usr/bin/kill -9 " + f.getInt(p));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    isRunning = false;

                } catch (IOException e) {

                    e.printStackTrace();
                    isRunning = false;

                }


            }

            @Override
            public void interrupt() {
                p.destroy();
            }
        }.start();
    }

    @Override
    public String getDescription() {
        return "Executes the Daq " + commandName + " command";
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public void terminate() {
    }

    @Override
    public String toString() {
        return commandPath + commandName;
    }

    /**
     * The command text may carry arguments or a relative path: CURR_RUN adds "+j", which
     * Runtime.exec(String) splits into its own argument, and PANIC uses ".." to step out of
     * commandPath.
     */
    public enum StateChangeInducer {

        CURR_RUN("currentRun +j"),
        SHUT_DOWN("shutDown"),
        PANIC("../daquser/bin/panic"),
        START_UP("startUp"),
        CONFIG_END("configurationEnd"),
        SEQ_END("sequenceEnd"),
        RUN_END("runEnd");

        private String theCmd;

        private StateChangeInducer(String s) {
            theCmd = s;
        }

        public String getCmdName() {
            return theCmd;
        }
    }
}
