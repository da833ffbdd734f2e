/*
 * Static file logging helpers. writeDebugLog appends lines stamped with time, process id and
 * thread id to the SDK log path held by VSGService, only while that service reports debug output
 * enabled; writeLog appends time-stamped lines to the UI log path and clearLog empties that file
 * on a new thread. The UI path must be given through setUiFilePath before writeLog or clearLog are
 * used.
 */
package com.torbezo.trustaccess.sdks.tools;

import android.util.Log;

import com.torbezo.trustaccess.sdks.VSGService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogManager {
    private static String mUiLogFileName;
    public static String getUiFileName(){
        return mUiLogFileName;
    }
    public static String getUiFilePath(){
        return mUiLogFilePath;
    }
    public static void setUiFileName(String fn){
        mUiLogFileName = fn;
    }
    public static void setUiFilePath(String fp){
        mUiLogFilePath =fp;
    }
    private static String mUiLogFilePath;
    private static final String TAG = "LogManager";

    private static String getPIDandTID(){
        return "["+android.os.Process.myPid()+"]"+"["+android.os.Process.myTid()+"]";
    }

    public static void writeDebugLog(String log){
        if(log == null){
            return;
        }

        // The debug switch and path are read on every call, so a change takes effect with the next
        // line.
        VSGService vService = VSGService.getInstance();
        if(!vService.showDebugInfo()){
            return;
        }

        String vsgLogFilePath = vService.getSdkLogPath();
        File debugLogFile = new File(vsgLogFilePath);
        File dirFile = new File(debugLogFile.getParent());
        // Recreates the parent directory when it is missing or when a plain file sits at its path.
        if(!dirFile.exists() || (dirFile.exists()&&dirFile.isFile())){
            dirFile.delete();
            dirFile.mkdirs();
        }

        if(!debugLogFile.exists()) {
            try {
                debugLogFile.createNewFile();
            }catch (IOException ex){
                ex.printStackTrace();
            }
        }

        String time ="";
        // The file is opened in append mode and closed on every call; the stamp holds month, day
        // and time but no year.
        try (FileWriter fw = new FileWriter(vsgLogFilePath, true)) {
            SimpleDateFormat sDateFormat = new SimpleDateFormat("MM/dd HH:mm:ss");
            time = sDateFormat.format(new Date());

            BufferedWriter bw = new BufferedWriter(fw);
            bw.append( "["+ time +"]"+getPIDandTID()+ log +"\n");
            bw.flush();
            bw.close();
            fw.close();
            // The line goes to logcat only after the file write succeeded.
            Log.i(TAG,log);
        }catch (IOException ex){
            ex.printStackTrace();
        }
    }

    public static void writeLog(String log){
        if(log == null) {
            return;
        }

        String time ="";
        try (FileWriter fw = new FileWriter(mUiLogFilePath, true)) {
            SimpleDateFormat sDateFormat = new SimpleDateFormat("MM/dd HH:mm:ss");
            time = sDateFormat.format(new Date());

            BufferedWriter bw = new BufferedWriter(fw);
            bw.append( "["+ time +"]"+ log +"\n");
            bw.flush();
            bw.close();
            fw.close();
        }catch (IOException ex){
            ex.printStackTrace();
        }
    }

    public static void clearLog(){
        new Thread(){
            public void run(){
                // Append false empties the file; since this runs on its own thread, a writeLog
                // issued right after clearLog can land before or after the truncation.
                try (FileWriter fw = new FileWriter(mUiLogFilePath, false)) {
                    BufferedWriter bw = new BufferedWriter(fw);
                    bw.write("");
                    bw.flush();
                    bw.close();
                    fw.close();
                }catch (IOException ex){
                    ex.printStackTrace();
                }
            }
        }.start();
    }
}
