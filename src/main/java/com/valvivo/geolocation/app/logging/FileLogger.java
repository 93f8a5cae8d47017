/*
 * Writes each log message both to the Android log and to a text file in a folder under the public
 * Documents directory. The file name is built once, when the class loads, from the current time in
 * milliseconds, so each process run appends to its own new file.
 */
package com.valvivo.geolocation.app.logging;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class FileLogger {
    private final static String fileName = "log" + System.currentTimeMillis() + ".txt";

    /**
     * Null when external storage is not mounted. The file name is then taken as a bare relative
     * path, and a failed append is only reported to the Android log.
     */
    private static File directory = createDirectory();
    private static File file = new File(directory, fileName);

    private static File createDirectory() {
        if (!isStorageMounted()) {
            return null;
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS), "Acme-geolocation-log");

        // mkdirs also returns false when the folder already exists, so this message is logged in
        // that case as well.
        if (!dir.mkdirs()) {
            Log.e("LOG_CLASS", "Directory not created");
        }
        return dir;
    }

    private static boolean isStorageMounted() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        } else {
            return false;
        }
    }

    public static void log(String sectionName, String message) {

        sectionName = "Acme-geo-plugin[" + sectionName + "]";
        Log.wtf(sectionName, message);

        appendToFile(sectionName, message);
    }

    private static void appendToFile(String sectionName, String message) {
        // true sets the append to file flag; the writer is closed on the error path too
        try (FileWriter fw = new FileWriter(file, true)) {

            Date date = new Date();
            String textToWrite = sectionName + ": " + message + "\n";

            // Each line reads date--section: message, with the date in the default locale's
            // date-time format.
            DateFormat df = DateFormat.getDateTimeInstance();
            String strDate = df.format(date);

            textToWrite = strDate + "--" + textToWrite;

            fw.append(textToWrite);

        }
        catch (IOException ioe) {
            Log.e("LOG_CLASS", "File write failed: " + ioe.toString());
        }
    }
}
