package at.gibraltar.webadmin.base.modules.exceptionModule;

import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.system.Helper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Appends timestamped stack traces and messages to one file; every entry reopens and closes the
 * file.
 */
public class ErrorLog {

	private static final boolean LOG_ACTIVE		= true	;
    private static final String FILE_KEY 		= "logfile"	;
    private static final String PATH_KEY 		= "logpath"	;
    private static final String DEFAULT_NAME 	= "logfile.txt";
	private static final String DEFAULT_PATH 	= "log";

	private static String logFile	= DEFAULT_NAME; 
	private static String logPath	= DEFAULT_PATH;

	/**
	 * This runs after the field initializers, so a failed lookup is logged to the default name and
	 * path. A missing key that returns null also falls back to the default.
	 */
	static
	{
   		try {
            logFile = ConfigFile.getValue(FILE_KEY);
   		}catch (ConfigFileException e) {
            log(e);
            logFile = 	DEFAULT_NAME;
		}finally{
			if(logFile == null){
             	logFile = DEFAULT_NAME;
			}
		}
   		try {
            logPath = ConfigFile.getValue(PATH_KEY);
   		}catch (ConfigFileException e) {
            log(e);
            logPath = 	DEFAULT_PATH;
		}finally{
			if(logPath == null){
             	logPath = DEFAULT_PATH;
			}
		}
	}
	
	/** Saves the Exception <b>e</b> in the errorlog; if the LogFile could not be opened, the stacktrace of
	 * that failure is printed to the system error output stream System.err
	 * @param	e Exception to log
	 */
	public synchronized static void log(Exception e){
		
		if(!LOG_ACTIVE) return;
		
		// Starts as a System.err writer so that a failure inside getWriter is reported there. The
		// class-level lock keeps concurrent entries from interleaving in the file.
		PrintWriter spw = new PrintWriter( System.err );
		final PrintWriter errWriter = spw;
			
		try{
			spw = getWriter();
			
			spw.println(getHeader());
			e.printStackTrace(spw);
			
		}catch(Exception ex){
			ex.printStackTrace(spw);
		}finally {
			if(spw == errWriter) spw.flush(); else spw.close();
		}
	}

	/** Saves the String <b>s</b> in the errorlog; if the LogFile could not be opened, the stacktrace of
	 * that failure is printed to the system error output stream System.err
	 * @param	s Message
	 */
	public synchronized static void log(String s){
		
		if(!LOG_ACTIVE) return;
			
		PrintWriter spw = new PrintWriter( System.err );
		final PrintWriter errWriter = spw;

		try{
			
			spw = getWriter();
			spw.println(getHeader());
			spw.println(s);
			
		}catch(Exception e){
			e.printStackTrace(spw);
		}finally {
			if(spw == errWriter) spw.flush(); else spw.close();
		}
		
	}

	
	/**
	 * Entry prefix: four asterisks, Date.toString() in the local time zone, then a colon.
	 */
	private static final String getHeader(){
		
		StringBuffer sb = new StringBuffer("****");
			
		sb.append(new Date().toString());
		sb.append(":");
		
		return sb.toString();
	}
	
	/**
	 * opens the logfile for appending; creates the directory and the file if they are missing
	 */
	private static final PrintWriter getWriter() throws Exception{
		
		try{
			// Opens the file in append mode. The path is logPath and logFile joined with "/".
			return new PrintWriter(new FileWriter(new StringBuffer().append(logPath).append("/").append(logFile).toString(),true));
		
		}catch(FileNotFoundException e){
			
			// Reached when the file cannot be opened, for example because the directory is
			// missing. Creates the directory and the file, then opens it again.
			File targetDirectory = new File(logPath);
			if(targetDirectory.exists() == false)
			{
				targetDirectory.mkdirs();
			}
			
			File targetFile = new File(logPath, logFile);
			if(targetFile.exists() == false){
				Helper.createNewGibFile(new StringBuffer().append(logPath).append("/").append(logFile).toString());
			}			
			return new PrintWriter(new FileWriter(targetFile));
		}
	}

	/**
	 * Returns the bare file name without logPath.
	 */
	public static String getLogfileName(){
		return logFile; 	}
}
