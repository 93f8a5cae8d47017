/*
 * Appends timestamped log lines to one text file per process, named from the clock when the class
 * loads. The file goes in a folder under the public Documents directory when external storage is
 * mounted. Every log call opens the file in append mode, writes one line and closes it again.
 */
package com.valvivo.wifi.app.support;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class Logger {


    private static final String logFileName = "log" + System.currentTimeMillis() + ".txt";
    private static File logDir = createLogDirectory();
    private static File logFile = new File(logDir, logFileName);

    /**
     * Returns null when storage is not mounted; File(null, name) then uses the bare file name as a
     * relative path.
     */
    private static File createLogDirectory() {
        File dir = null;
        if (isExternalStorageMounted()) {
            File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            dir = new File(root, "Sample-wifi-log");
            // mkdirs also returns false when the folder already exists.
            boolean mkdirs = dir.mkdirs();
            if(!mkdirs) //mkdirs returns true if the dir's gotta be created
                Log.e("LOG_CLASS", "Directory not created");
        }
        return dir;
    }

    private static boolean isExternalStorageMounted(){
        String state = Environment.getExternalStorageState();
        return  Environment.MEDIA_MOUNTED.equals(state);
    }

    public static void log(String tag, String message){
        final String STATIC_TAG = "CONFIG_PLG=>" + tag;
        writeEntry(STATIC_TAG, message);
    }
    private static void writeEntry(String tag, String message){
        try (FileWriter writer = new FileWriter(logFile, true)) {
            // Example line: the date and time, then "--CONFIG_PLG=>Api: message".
            String netLogEntry = DateFormat.getDateTimeInstance().format(new Date()) + "--" + tag + ": " + message + "\n";
            writer.append(netLogEntry);
        } catch (IOException ex) {
            // A failed write goes only to the Android log, so callers never see logging errors.
            Log.e("LOG_CLASS", "File write failed: " + ex.toString());
        }
    }
}
