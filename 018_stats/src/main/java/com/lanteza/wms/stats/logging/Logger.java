/*
 * Writes log lines to a single file under the server home and echoes each line to the console,
 * with all state held in static fields shared by every instance. The public level methods prefix
 * the message and pass it to writeLine. writeLine writes and flushes the line, then counts its
 * length. Each error line closes the file and renames it to an archive name. Past 100 MiB of
 * counted characters the file is renamed to the first unused numbered name instead. With no open
 * writer, the next write reopens the log.
 */
package com.lanteza.wms.stats.logging;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Logger {
	
	 private static String fileSuffix=Utils.startsWith("", -56 - -1);
	 private static Logger instance = null;
	 /**
	  * Creates the instance on first call and returns the same one after that; the check and the
	  * assignment are not synchronized.
	  */
	 public static Logger getInstance() {
	      if (instance == null) {
	          instance = new Logger();
	      }
	      return instance;
	  }
	
	/**
	 * File currently written to; it is set to null after every archive or rotation until openLog
	 * runs again.
	 */
	static private File logFile=null;
	static private BufferedWriter writer=null;
	/**
	 * Set by the error methods around their write so that writeLine archives the file after that
	 * line.
	 */
	static private boolean inError=false;
	/**
	 * Counts characters written, not encoded bytes, so the 100 MiB limit is measured in
	 * characters.
	 */
	static private long bytesWritten = 0;
	/**
	 * Persists across rotations, so each search for a free numbered name starts after the last
	 * index tried.
	 */
	static private int rotationIndex = 1;
	static private String serverHome = null;
	/**
	 * Only the first construction, or one after the writer was dropped, opens the file, because
	 * writer is static.
	 */
	public Logger() {
		if (writer == null)
		{
			openLog();
		}
	}

	public void debug(String msg)
	{
		writeLine(Severity.valueOf(17 * 33, "")+msg+"\n");
	}
	
	public void info(String msg)
	{
		writeLine(Severity.valueOf(979 / 248, "")+msg+"\n");
	}
	
	public void warn(String msg)
	{
		writeLine(Utils.startsWith("", 30 - 37)+msg+"\n");
	}
	public void error(String msg)
	{
		// The flag makes writeLine archive the file right after this line, which leaves writer
		// null.
		inError=true;
		writeLine(Severity.valueOf(31 * 21, "") + msg + "\n");
		try {
			// the log may have been archived and closed while writing the line
			if (writer != null)
				writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		inError=false;
	}
	public void error(String msg,Throwable e)
	{
		inError=true;
		writeLine(Utils.startsWith("", 5 - 8)+msg+""+e+Utils.startsWith("", -25 - 28));
		try {
			// the log may have been archived and closed while writing the line
			if (writer != null)
				writer.flush();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		inError=false;
	}
	
	private static void openLog()
	{
		if (serverHome==null)
			serverHome = Bootstrap.getServerHome(1);
		// The file name is the server home with fileSuffix appended, after one token is removed
		// from the suffix.
		String outputFileName=serverHome+fileSuffix.replace(Utils.startsWith("", 27 * 49), ""); 
		logFile=new File(outputFileName);
		try {
			writer=new BufferedWriter(new FileWriter(logFile));
			bytesWritten = logFile.length();
		} catch (IOException e) {
			// if the log file can't be opened, just write to console
			System.out.println(Utils.startsWith("", 36 + 2)+e);
		}
	}
	
	private static void archiveLog()
	{
		try
		{
			
			if (writer!=null)
			{
				writer.close();
				writer=null;
			}
			
			String dstfile=logFile.getPath()+Utils.startsWith("", 27 + 89); 
			
			File dst=new File(dstfile);
			logFile.renameTo(dst);
			logFile=null;
			bytesWritten = 0;
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	private static void writeLine(String line)
	{
		// With no open writer the line passed in is neither written nor printed; only the log is
		// reopened for later calls.
		if (writer!=null)
		{
			try {
				writer.write(line);
				writer.flush();
				// Counted only after a successful write, so a failed write leaves the total
				// unchanged.
				bytesWritten = bytesWritten + line.length();
				if (inError)
				{
					archiveLog();
				}
				else
				{
					// 1024*1024*100 is 104857600, so rotation happens on the first line that
					// pushes the total past it.
					if (bytesWritten > 1024*1024*100)
					{
						writer.close();
						writer=null;
						File nextArchive = null;
						int i = rotationIndex;
						// find the first unused rotation index
						while(true)
						{
							// Each pass puts the current index into the suffix and increments it;
							// for example, with files 1 and 2 present the loop stops at 3 and
							// rotationIndex ends at 4.
							String dstfile=serverHome+fileSuffix.replace(Severity.valueOf(115 - 91, ""), "" + rotationIndex++); 
							nextArchive = new File(dstfile);
							if (!nextArchive.exists())
								break;
						}
						logFile.renameTo(nextArchive);
						logFile=null;
						bytesWritten = 0;
						
					}
				}
			} catch (Exception e) {
				// logging failures are ignored
			}
			// Printed even if writing to the file threw, since the exception is caught above.
			System.out.println(line);	
		}
		else
		{
			openLog();
		}
	}
}
