package com.ixtero.rhapsody.rhapsodymonitoring.logging;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * <pre>
 * Application Logging Class
 * 
 * This class is used to log the logs in the android device. Based on the log level configured from the settings it will display the 
 * logs in console.
 * 
 * This class uses the following files
 * 
 * 1. LOG_FILE_NAME_LATEST     - "rhapsodymobilelogs.log.0"
 * 2. LOG_FILE_NAME_PREVIOUS - "rhapsodymobilelogs.log.1"
 * 
 * During the initialization of the application, this class checks for the availability of the above files and creates it if the files 
 * are not available in the device.
 * 
 * This class will store the logs in the above files with the custom log formatter from java.util.logging.Formatter,providing beautiful 
 * log formatting.
 * 
 * After each app launch and logs clearing making first line of the logging file as the application info by calling the method 'getAppInfo()'
 * 
 * 
 * Note:- This application uses the Java Util logging package. The corresponding log level between the java.util.logging and Android log levels are: 
 * 		  Level.SEVERE  -> 	Log.e()	   (Android)
 * 		  Level.WARNING -> 	Log.w()	   (Android)
 * 		  Level.INFO    -> 	Log.i()	   (Android)
 * 		  Level.FINE    -> 	Log.d()	   (Android)
 * 		  Level.FINEST  ->	Log.v()    (Android)
 * </pre>
 * 
 * */
public class AppLog
{
    /**
     * The same tag is used for logcat and as the prefix of each file record.
     */
    private static final String      TAG                       = "Rhapsody_Mobile";
    private static final String      LOG_FILE_NAME             = "rhapsodymobilelogs.log";
    /**
     * FileHandler with a count of 2 and no %g in its pattern appends ".0" and ".1" to the base
     * name. These names must match what writeLogs produces, or getLogs and clearLogs will miss the
     * real files.
     */
    private static final String      LOG_FILE_NAME_LATEST      = LOG_FILE_NAME + ".0";
    private static final String      LOG_FILE_NAME_PREVIOUS    = LOG_FILE_NAME + ".1";
    
    /**
     * Defaults to LOW. w, i and d need HIGH or above, v needs ALL, and e and c always write.
     */
    private static DataServiceImpl.LogLevel loggingLevel                = DataServiceImpl.LogLevel.LOW;
    /**
     * 2*1024*1024 + 512*1024 = 2,621,440 bytes per file, so at most about 5 MB across both files.
     */
    private static final int         fileSize                  = 1024 * 1024 * 2 + 1024 * 512;          // 2.5MB (Log is restricted for 2.5 MB, if exceeds it will move into another file)
    private static Context           applicationContext;
    
    // Errors
    /**
     * Display Error logs regardless of the configured log level.
     * 
     * @param msg the message to display in the console.
     */
    public static void e(String msg)
    {
        Log.e(TAG, msg);
        writeLogs(msg,Level.SEVERE);
    }
    
    /**
     * Display Error logs regardless of the configured log level.
     * 
     * @param msg the message to display in the console.
     * @param e the exception to display in the console.
     */
    public static void e(String msg, Exception e)
    {
        // The exception trace goes only to logcat, and the file gets just msg.
        Log.e(TAG, msg, e);
        writeLogs(msg,Level.SEVERE);
    }
    
    // Warnings
    /**
     * Display Warnings logs if and only if this application is configured from the settings.
     * 
     * @param msg the message to display in the console.
     */
    public static void w(String msg)
    {
        if (loggingLevel.getValue() >= DataServiceImpl.LogLevel.HIGH.getValue())
        {
            Log.w(TAG, msg);
            writeLogs(msg,Level.WARNING);
        }
    }
    
    // Information
    /** 
     * Display Information logs if and only if this application is configured from the settings.
     * 
     * @param msg the message to display in the console.
     */
    public static void i(String msg)
    {
    	 if (loggingLevel.getValue() >= DataServiceImpl.LogLevel.HIGH.getValue())
        {
            Log.i(TAG, msg);
            writeLogs(msg,Level.INFO);
        }
    }
    
    // Debug
    /** 
     * Display Debug logs if and only if this application is configured from the settings.
     * 
     * @param msg the message to display in the console.
     */
    public static void d(String msg)
    {
    	 if (loggingLevel.getValue() >= DataServiceImpl.LogLevel.HIGH.getValue())
        {
            Log.d(TAG, msg);
            writeLogs(msg,Level.FINE);
        }
    }
    
    // Verbose
    /** 
     * Display Verbose logs if and only if this application is configured from the settings.
     * 
     * @param msg the message to display in the console.
     */
    public static void v(String msg)
    {
    	 if (loggingLevel.getValue() >= DataServiceImpl.LogLevel.ALL.getValue())
        {
            Log.v(TAG, msg);
            writeLogs(msg,Level.FINEST);
        }
    }
    
    /** 
     * Display Verbose logs if and only if this application is configured from the settings.
     * 
     * @param msg the message to display in the console.
     */
    public static void v(String msg, Throwable t)
    {
    	 if (loggingLevel.getValue() >= DataServiceImpl.LogLevel.ALL.getValue())
        {
            Log.v(TAG, msg, t);
            writeLogs(msg,Level.FINEST);
        }
    }
    
    /** 
     * Writes the given log (msg) into the log file (internal).
     * 
     * @param msg the message to write into the log file.
     */
    private static void c(String msg)
    {
        // CONFIG level with no level check, used for the app info header.
        writeLogs(msg,Level.CONFIG);
    }
    
    
    /**************** LOGGER INITIALIZATION ****************/
    
    /**
     * Setup the local log files, check if existence, and create it if not available in file system.
     *
     * @param context
     */
    public static void initialize(Context context)
    {
        // The first context is kept and later calls do not replace it. Every file method
        // dereferences it, so initialize must run before any logging call.
        if (applicationContext == null)
        {
            applicationContext = context;
        }
        
        // Creates empty files, so getLogs and clearLogs find both on first launch.
        if (!AppLog.fileExistance(LOG_FILE_NAME_LATEST)) 
        {
			createFile(LOG_FILE_NAME_LATEST);
		}
        
        if (!AppLog.fileExistance(LOG_FILE_NAME_PREVIOUS)) 
        {    
            createFile(LOG_FILE_NAME_PREVIOUS);
        }
        
        //Writing Info into the log file
        c(getAppInfo());
    }
    
    /**************** CONFIGURE LOGGING ****************/
    
    /**
     * Set the user selected log level to the local variable to determine if the log needs to be written into the log file.
     *
     * @param level
     */
    public static void setLogLevel(final DataServiceImpl.LogLevel level)
    {
    	loggingLevel = level;
    }
    
    /**
     * Returns the logs of the Rhapsody_Mobile App from the local log file.
     *
     * @return logs available in the local log file.
     */
    public static String getLogs()
    {
        // Previous is read before latest, so output runs oldest to newest. Empty, missing or
        // unreadable files add nothing.
        StringBuilder appLog = new StringBuilder();
        String logContent = getContentFromFile(LOG_FILE_NAME_PREVIOUS);
        if (logContent != null && logContent.length() > 0)
            appLog.append(logContent).append("\n");
        logContent = getContentFromFile(LOG_FILE_NAME_LATEST);
        if (logContent != null && logContent.length() > 0)
            appLog.append(logContent).append("\n");
        
        return appLog.toString();
    }
    
    /**
     * Clears the logs from the available local files.
     */
    public static void clearLogs()
    {
    	//Along with clearing logs we are also adding device and application info automatically
    	
        if (applicationContext.deleteFile(LOG_FILE_NAME_LATEST))
        {
            // Each file is recreated only if its delete succeeded, so a missing file stays missing
            // until the next write.
            Log.v(TAG, "Deleted latest log file");
            createFile(LOG_FILE_NAME_LATEST);
        }
        
        if (applicationContext.deleteFile(LOG_FILE_NAME_PREVIOUS))
        {
            Log.v(TAG, "Deleted previous log file");
            createFile(LOG_FILE_NAME_PREVIOUS);    
        }
        
        //Writing Info into the log file
        c(getAppInfo());
       
    }
    
    /**
     * Returns the device information.
     *
     * @return displays the device information.
     */
   public static String getAppInfo() 
    {
        StringBuilder appInfo = new StringBuilder();
        
        // Application and System related information to added in logs for information related to the application.
        appInfo.append("\n").append("  Application and Device Info").append("\n");
        appInfo.append("========================================").append("\n");
        
        PackageInfo pInfo = null;
        try
        {
            // If the package lookup fails, both version lines are left out and the rest of the
            // header is still built.
            pInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
            appInfo.append("  App Version            : " + pInfo.versionName).append("\n");
            appInfo.append("  App Version Code : " + pInfo.versionCode).append("\n");
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "NameNotFoundException while retreving application information from package manager", e);
        }

        
        appInfo.append("  System Version      : " + Build.VERSION.RELEASE + " (API:" + Build.VERSION.SDK_INT + ")").append("\n");
        appInfo.append("  Device Model         : " + Build.MODEL).append("\n");
        
        DisplayMetrics displayMetrics = applicationContext.getResources().getDisplayMetrics();
        // Height comes before width, for example "1920 x 1080 (3.0 dpi)".
        String display = displayMetrics.heightPixels + " x " + displayMetrics.widthPixels + " (" + displayMetrics.density + " dpi)";
        appInfo.append("  Display Screen       : " + display).append("\n");
        appInfo.append("========================================").append("\n");
        
        return appInfo.toString();
    }
    
    
/******************** Initializing File Handler instance and inserting the logs into the Log File *********************/	
   	
   /**
    * Writes the content of the each log to the Log File
    * This is done by using the java.util.logging instance.
    *
    * @param txt  message to display in the console.
    * @param level The level of the message.
    */
	private static void writeLogs(String txt, Level level) {
		FileHandler logFile = null;
		// The path must be the same files directory and base name that openFileInput and
		// getFileStreamPath use, so rotation acts on the files that are read.
		String fileName = applicationContext.getFilesDir()
				+ "/" + LOG_FILE_NAME;
		try {
			// A handler is opened and closed for each record, so no handle is held between calls.
			// Append true keeps earlier records. Once the latest file reaches fileSize, a write
			// rotates it to ".1" and the older ".1" content is dropped.
			logFile = new FileHandler(fileName, fileSize, 2, true);
			logFile.setFormatter(new RhapsodyLogFormatter());
			logFile.publish(new LogRecord(level, TAG + ": " + txt));
		} catch (Exception e) {
			Log.e(TAG, "Exception while writing logs", e);
		} finally {
			if (logFile != null)
				logFile.close();
		}
	}


/****************************** Local File Util ******************************/
  
	/******************************************************************* 
	 * This method determines whether file exist in the internal folder or not
	 *
	 * @param fileName   file Name to check
	 * @return true if the file already exist
	 *         false if there is no file
	 ********************************************************************/
    private static boolean fileExistance(String fileName)
    {    
        // Resolves inside the app's private files directory, the same place openFileOutput writes.
        File file = applicationContext.getFileStreamPath(fileName);
        return file.exists();
    }
    
	/******************************************************************* 
	 * This method creating file specified in the parameter
	 *
	 * @param filename   file Name to create
	 ********************************************************************/
    private static void createFile(String filename) 
    {
    	 FileOutputStream fileOutputStream = null;
    	 
    	try 
    	{
    		// Opening without append and closing at once leaves an empty file, truncating any
    		// existing content.
    		fileOutputStream = applicationContext.openFileOutput(filename, Context.MODE_PRIVATE);
			fileOutputStream.close();
		} 
    	catch (FileNotFoundException e) 
    	{
    		Log.e(TAG, "FileNotFoundException while creating file:"+ filename , e);
		}
    	catch (IOException e) 
    	{
    		Log.e(TAG, "IOException while creating file:"+ filename , e);
		}
    } 
	
	
    /********************************************************************* 
	 * This method to retrieve the content from the file
	 *
	 * @param filename   file Name to read
	 * @return String content of the file
	 *************************************************************************/ 
    private static String getContentFromFile(String filename)
    {
        // Returns "" for a missing file and null on a read error.
        FileInputStream inputStream;
        BufferedReader reader;
        StringBuilder sb = new StringBuilder();
        
        try 
        {
            if (fileExistance(filename))
            {
                inputStream = applicationContext.openFileInput(filename);
                reader = new BufferedReader(new InputStreamReader(inputStream));
                
                String content;
                
                while ((content = reader.readLine()) != null)
                {
                    // readLine strips line endings, so each line is rejoined with "\n" whatever
                    // the file used.
                    sb.append(content).append("\n");
                }
                reader.close();
                inputStream.close();
            }
        } 
        catch(FileNotFoundException e)
        {
            Log.e(TAG, "FileNotFoundException while retreving file" + filename, e);
            return null;
        }
        catch (Exception e) 
        {
            Log.e(TAG, "Exception wile getting content from file" + filename, e);
            return null;
        }
        return sb.toString();
    }
}
