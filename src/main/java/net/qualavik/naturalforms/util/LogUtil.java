/*
 * Per-name text logs that are written only when a settings file next to the log folder lists the
 * name. openLog checks that list, empties the log file and returns a writer, or null when logging
 * is off or opening fails. log appends timestamped lines and exception details through that
 * writer, and closeLog writes a closing line and closes it. Callers pass the same writer to every
 * call, and both log and closeLog skip a null writer, so callers need no checks when a log is
 * disabled.
 */
package net.qualavik.naturalforms.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;

public class LogUtil
{
    public static BufferedWriter openLog(String logName)
    {
        BufferedWriter logWriter = null;
        try
        {
            boolean logEnabled = checkLogSettings(logName);
            if (logEnabled)
            {
                String logPath = FileUtil.getLogFolderPath() + logName + "_Log.txt";
                File logFile = new File(logPath);
                // Deleting first means each open starts an empty file instead of appending to the
                // previous run's log.
                logFile.delete();
                logWriter = new BufferedWriter(new FileWriter(logPath));
                log("Log Start", null, logWriter);
            }
        }
        catch (Exception e) {}
        return logWriter;
    }
    private static boolean checkLogSettings(String logName)
    {
        boolean enabled = false;
        String folderPath = FileUtil.getLogFolderPath();
        // Drops the trailing separator and then the last path segment, so a log folder of
        // /x/app/logs/ gives /x/app/settings.txt.
        folderPath = folderPath.substring(0, folderPath.length() - 1);
        String settingsPath = folderPath.substring(0, folderPath.lastIndexOf("/")) + "/settings.txt";
        BufferedReader ins = null;
        try
        {
            ins = new BufferedReader(new FileReader(settingsPath));
            String line;
            // Each line is one log name, compared ignoring case, and reading stops at the first
            // match; a missing or unreadable file leaves enabled false.
            while ((line = ins.readLine()) != null && enabled == false)
                if (line.equalsIgnoreCase(logName))
                    enabled = true;
            ins.close();
        }
        catch (Exception e) { }
        finally
        {
            if (ins != null)
                try { ins.close(); } catch (Exception e) { }
        }
        return enabled;
    }
    public static void log(String message, Exception ex, BufferedWriter logWriter)
    {
        if (logWriter != null)
        {
            try
            {
                if(message != null)
                    logWriter.append(new Date().toString()).append(" ").append(message).append("\n");
                if (ex != null)
                {
                    logWriter.append("   getMessage=").append(ex.getMessage()).append("\n");
                    logWriter.append("   error=").append(ex.toString()).append("\n");
                    StackTraceElement[] stackTrace = ex.getStackTrace();
                    // An empty stack trace skips the stack header entirely.
                    if (stackTrace.length > 0)
                    {
                        logWriter.append("   stack=").append("\n");
                        for (StackTraceElement st : stackTrace)
                            logWriter.append("         " + st.toString()).append("\n");
                    }
                }
                logWriter.flush();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    public static void closeLog(BufferedWriter logWriter)
    {
        try
        {
            log("Log End", null, logWriter);
            if (logWriter != null)
                logWriter.close();
        }
        catch (Exception e) { }
    }
}
