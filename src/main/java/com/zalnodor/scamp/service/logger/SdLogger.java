/*
 * Copies the device log into a new text file on external storage while logging is on.
 * `setLogging(true)` starts a logcat process and a thread that writes each line prefixed with the
 * current date. `setLogging(false)` destroys the process and closes the file.
 * `logUncaughtException` writes stack traces into the same file. `flush` pushes buffered lines to
 * disk.
 */
package com.zalnodor.scamp.service.logger;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Date;

public class SdLogger
{        
    private Process logcat;
    private PrintWriter out;
    private BufferedReader in;
    private boolean logging;
    
    /**
     * Returns the resulting state; asking for the current state does nothing, and a startup
     * failure leaves it false.
     */
    public synchronized boolean setLogging(boolean logging)
    {
        if(logging == this.logging)
        {
            return this.logging;
        }
        
        this.logging = logging;
        
        if(logging)
        {
            try
            {
                logcat = Runtime.getRuntime().exec("/system/bin/logcat");
                in = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
                if(in == null) throw new Exception("Cannot get log input !!!");
                // The millisecond timestamp gives each session its own file.
                out = new PrintWriter("/sdcard/scamp_log_" + System.currentTimeMillis() + ".txt");
                new Thread()
                {
                    public void run()
                    {
                        Log.e("SdLogger", "Start");
                        try
                        {
                            String line;
                            // The first logcat line goes to the Android log, not to the file.
                            Log.e("!!", in.readLine());
                            while((line = in.readLine()) != null)
                            {
                                // The date string is joined to the line with no separator.
                                out.println(new Date(System.currentTimeMillis()).toString() + line);
                            }
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        Log.e("SdLogger", "Stop");
                    }
                }.start();
            }
            catch(Exception e)
            {
                e.printStackTrace();
                // A failure after exec, such as the file not opening, still kills the logcat
                // process.
                if(logcat != null)
                {
                    logcat.destroy();
                }
                this.logging = false;
            }
        }
        else
        {
            // Destroying the process ends the input the reader thread is reading.
            logcat.destroy();
            out.flush();
            out.close();
            
            logcat = null;
            in = null;
            out = null;
        }
        
        return this.logging;
    }
    
    public boolean getLogging()
    {
        return logging;
    }
    
    public void logUncaughtException(Throwable th)
    {
        // Does nothing while logging is off.
        if(logging && out != null)
        {
            out.println("=== UNCAUGHT EXCEPTION IN SERVICE ===");
            th.printStackTrace(out);
        }
    }
    
    /**
     * The `PrintWriter` was opened from a file name without auto-flush, so lines reach disk only
     * on flush or close.
     */
    public void flush()
    {
        if(out != null)
        {
            out.flush();
        }
    }
}
