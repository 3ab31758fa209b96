/*
 * Writes each message to its own new timestamped text file in the error directory, doing nothing
 * when no file is returned; write errors are printed, and an opened writer is flushed and closed.
 */
package com.pelretix.vectordraw;

import com.pelretix.vectordraw.file.AppStorage;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

public class DebugLog {
    public static void log(String message){
        File errorDir = AppStorage.getErrorDir();
        File file =  AppStorage.newTimestampedFile(errorDir, ".txt");
        if (file==null) return;
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(file);
            writer.write(message);
        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            if (writer!=null){
                writer.flush();
                writer.close();
            }
        }

    }
}
