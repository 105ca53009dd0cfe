/*
 * Writes driver trace lines to append-mode files in a log folder. By default the folder is
 * "ndsJdbcTrace" beside the location the class was loaded from, falling back to the working
 * directory. Connection info goes to one file, and errors with optional stack traces go to
 * "NdsError.log". Each of these two streams is opened on its first write and dropped after a
 * failed write, so the next call reopens it. Every line starts with a shared sequence number and
 * timestamp.
 */
package sgcc.nds.jdbc.driver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Date;

///////////////////////////////////////////////////////////
////////////////////  Description  ////////////////////////
///////////////////////////////////////////////////////////
//
//  class name: NdsTrace
//  jdbc driver Log.
//
///////////////////////////////////////////////////////////

public class NdsTrace
{
	//log directory
	private File logDirectory = null;
	private String  logDirectoryStr;
	
	//log file stream
    private FileOutputStream ioFos = null;
    private FileOutputStream errorFos = null;
    private PrintStream ps = null;
    
    //log file name
    private String logFileName = "NdsJdbcTrace.log";
    
    private BigInteger id;
    private BigInteger plus;
    
	public NdsTrace()
	{
		try{
			//place the log folder next to the location of the driver code
			String separator = System.getProperty("file.separator");
			URL url = this.getClass().getProtectionDomain().getCodeSource().getLocation();  
			// Spaces are escaped so URI parsing accepts paths that contain them; any exception
			// here falls through to the working-directory default.
			URI uri = new URI(url.toString().replaceAll(" ", "%20"));
			File file = new File(uri);
			String path = file.getCanonicalPath();
			// Drops the last path element, so a location such as /opt/app/lib/driver.jar yields
			// /opt/app/lib.
			path = path.substring(0, path.lastIndexOf(separator));
			logDirectoryStr = path + separator +"ndsJdbcTrace";
		}catch (Exception e) {
			logDirectoryStr = System.getProperty("user.dir") + System.getProperty("file.separator")+"ndsJdbcTrace" ;
		}
		// The counter starts at zero and is incremented before each use, so the first logged line
		// is numbered 1; BigInteger keeps it from overflowing.
		id = new BigInteger("0");
		plus= new BigInteger("1");
	}

	/**
	 * set the log folder path
	 * @param path
	 */
	public void set_log_path(String path)
	{
		logDirectoryStr = path;
		try
		{
			// The folder is created at once, but a failure is only printed; the new path is kept,
			// so createLogFile retries the folder on each open.
			createLogFolder();
		}
		catch(IOException e)
		{
			System.out.println("create log folder failed! path="+logDirectoryStr);
		}
	}
	
	public void close()
	{
		if(ioFos!=null)
		{
			try
			{
				ioFos.close();
			}
			catch(IOException e)
			{
			}
			ioFos = null;			
		}

		if(errorFos == null)
		{
			return;
		}
		
		try
		{
			errorFos.close();
		}
		catch(IOException e)
		{
		}
		errorFos = null;			
	}
	
	public synchronized void logError(String info,NdsConnection conn,boolean stackTrace,Exception e)
	{
		if( errorFos==null )
		{
			// The PrintStream wraps the same error stream so stack traces land in the same file
			// between the flushed lines.
			errorFos = createLogFile("NdsError.log");
			
			if(errorFos != null)
			{
			    ps = new PrintStream(errorFos);
			}
		}
		
		if( errorFos!=null )
		{
			try
			{
				// The connection is joined through string concatenation, so a null connection
				// prints as "null".
				String line = getPrefix()+" : "+conn+" : "+info;
				errorFos.write(line.getBytes());
				errorFos.write("\r\n".getBytes());
			    errorFos.flush();
			    
			    if(stackTrace)
			    {
			    	// When stackTrace is true the exception must be non-null, or this call throws
			    	// a NullPointerException.
			    	e.printStackTrace(ps);
			    	errorFos.write("\r\n".getBytes());
			    	errorFos.flush();
			    }
			}
			catch(IOException ex)
			{
				// A failed write closes and drops the stream, so the next call tries to reopen the
				// file in append mode.
				ps.close();
				errorFos=null;
			}
		}
	}
	
	/**
	 * @param ioex
	 * @param connectInfo
	 * @return the warning text, or the lob error text after the "/"
	 */
	public String getIOExcepotionInfo(IOException ioex,String connectInfo){
		String temp = ioex.getMessage();
		if (temp == null || temp.isEmpty()){
			return "warning : " + connectInfo + " error";
		}
		if (!temp.contains("/"))
			return "warning : " + connectInfo + " error" + " , " +ioex.getMessage();
		String[] exStr = temp.split("/", -1);
		// For a message "NDSlobERROR/text" only "text" is returned; the -1 limit keeps a trailing
		// empty part, so "NDSlobERROR/" returns an empty string.
		if (exStr[0].equalsIgnoreCase("NDSlobERROR")){
			return exStr[1];
		}else{
			return "warning : " + connectInfo + " error" + " , " +ioex.getMessage();
		}
	}

	public synchronized void logIOException(String connectInfo) throws IOException
	{
		// Only delegates; logConnectInfo catches its own write errors, so nothing is thrown here.
		logConnectInfo(connectInfo);	
	}
	
	public synchronized void logConnectInfo(String info)
	{
		if( ioFos==null )
		{
			ioFos = createLogFile(logFileName);
		}
		
		if( ioFos!=null )
		{
			try
			{
				String line = getPrefix()+" : "+info;
				ioFos.write(line.getBytes());
				ioFos.write("\r\n".getBytes());
			    ioFos.flush();
			}
			catch(IOException ex)
			{
				try
				{
					ioFos.close();
				}
				catch(IOException e)
				{
				}
				ioFos=null;
			}
		}
	}
		
	/**
	 * The caller owns the stream and must close it; only the numbering is shared with the other
	 * log methods.
	 */
	public void logJdbcInfo(String traceInfo, FileOutputStream out) throws IOException
	{
		String line = getPrefix()+" : "+traceInfo;
		out.write(line.getBytes());
		out.write("\r\n".getBytes());
	    out.flush();
	}

	/**
	 * create logfiles
	 * @param fileName
	 * @return the opened stream, or null on failure
	 */
	public FileOutputStream createLogFile(String fileName)
	{
		FileOutputStream out = null;
		String path = logDirectoryStr + File.separator + fileName;
		try
		{
			createLogFolder();
			// True opens in append mode, so earlier runs' lines are kept.
			out = new FileOutputStream(path,true);
		}
		catch(IOException e)
		{
			e.printStackTrace(System.out);
			out = null;
		}
		return out;
	}

	/**
	 * @throws IOException
	 */
	private synchronized void createLogFolder() throws IOException
	{
		logDirectory = new File(logDirectoryStr);
		
		if( !logDirectory.exists() )
		{
			if(!logDirectory.mkdirs())
			{
				logDirectory = null;
				
				String msg = "create log folder "+logDirectoryStr+" failed，no log will be written";

				throw new IOException(msg);
			}
		}
		else if( logDirectory.isFile() )
		{
			logDirectory = null;

			String msg = logDirectoryStr+"already exists, and is not a directory , no log will be written" ;
			throw new IOException(msg);
		}
	}
	
	/**
	 * get the line prefix: sequence number and time
	 * @return
	 */
	private synchronized String getPrefix()
	{
		// Synchronized so concurrent callers never receive the same sequence number.
		id=id.add(plus);
		
		Timestamp ts = new Timestamp( new Date().getTime() );
		
		return id.toString()+" : "+ts.toString();
	}

}
