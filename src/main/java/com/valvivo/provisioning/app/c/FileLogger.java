/*
 * Appends timestamped lines to one text file in a folder under the shared Documents directory, and
 * reports failures to logcat. A static initializer picks the folder and the file once, when the
 * class loads. The file name comes from the load time in milliseconds, so every call in the
 * process writes to the same file. log adds a prefix to the tag and passes the line to writeLog,
 * which opens the file for appending, writes one line and closes it on each call.
 */
package com.valvivo.provisioning.app.c;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class FileLogger
{
    private static final String logFileName = "log" + System.currentTimeMillis() + ".txt";

    private static File logDirectory;
    private static File logFile;

    private static File createLogDirectory()
    {
        if(!FileLogger.isExternalStorageMounted())
        {
            return null;
        }

        File directory = new File(
            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS
            ),
            "Valvivo-ESP-touch-log"
        );

        // mkdirs also returns false when the folder already exists, so this message appears on
        // every launch after the first, not only on real failures.
        if (!directory.mkdirs())
        {
            Log.e("LOG_CLASS", "Directory not created");
        }

        return directory;
    }

    private static boolean isExternalStorageMounted()
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            return true;
        }

        return false;
    }

    public static void log(String tag, String data)
    {
        FileLogger.writeLog("Valvivo-ESP-touch-plugin[" + tag + "]", data);
    }

    static
    {
        FileLogger.logDirectory = FileLogger.createLogDirectory();
        // When storage is not mounted the directory is null, and new File(null, name) resolves the
        // bare file name as a relative path.
        FileLogger.logFile = new File(FileLogger.logDirectory, FileLogger.logFileName);
    }

    private static void writeLog(String tag, String data)
    {
        try
        {
            FileWriter writer = new FileWriter(FileLogger.logFile, true);

            writer.append(
                DateFormat.getDateTimeInstance().format(new Date()) + "--" + tag + ": " + data + "\n"
            );

            writer.close();
        }
        catch (IOException exc)
        {
            Log.e("LOG_CLASS", "File write failed: " + exc.toString());
        }
    }
}
