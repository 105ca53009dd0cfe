/*
 * Holds one CLOB or NCLOB value, either as text set by the caller or as a column cell on the
 * server read through the owning statement's msgFiller by handle, column and row. Reads go through
 * getBytes, which pulls the cell in flagged chunks and stores them in the statement's rsCache.
 * getSubString decodes those bytes once and keeps the text in sqlBuf; from then on length,
 * length_old, getBytes and both getSubString methods answer from that string. The charset is UTF-8
 * unless the connection's databse_type is 1, where is_ora picks UTF-16LE or the server encoding.
 * Writers only record data locally: setString replaces sqlBuf, and the stream setters hand out
 * in-memory buffers.
 */
package sgcc.nds.jdbc.driver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import sgcc.nds.util.common.Convertion;

public class NdsClob implements Clob, NClob{

	 /**
	  * Owning statement; its msgFiller, handle, rsCache and closed flag serve every server read,
	  * so server-backed methods dereference it.
	  */
	 NdsStatement statement;
	 int colid;
	 long rowid;
	 NdsConnection connection;
	 /**
	  * Decoded or caller-set text; once non-null it is used instead of the server cell.
	  */
	 String sqlBuf = null;
	 
	   /**
	    * Records where the value came from: 0 for a server cell, 1 for the no-argument
	    * constructor, and 3, 4 or 5 after setAsciiStream, setCharacterStream or setString.
	    */
	   int lob_src_state = 0; 

	   
	   byte[] clob_bytes;
	   /**
	    * Buffers handed out by setAsciiStream and setCharacterStream; whatever the caller writes
	    * stays in them.
	    */
	   ByteArrayOutputStream  clob_stream;
	   CharArrayWriter clob_writer;


public NdsClob(NdsStatement stmt, int colid, long rowid) throws SQLException{
		this.statement = stmt;
		this.colid = colid;
		this.rowid = rowid;
		// The connection is read from the statement, so stmt must be non-null here.
		connection = statement.connection;
	}	


public NdsClob() throws SQLException{
		lob_src_state = 1;
	}	

/**
 * Set once getBytes has seen the final-chunk flag; after that getBytes returns null unless sqlBuf
 * is set.
 */
boolean lobIsOver=false;

/**
 * Counts characters by reading and decoding the whole cell, UTF-16LE for databse_type 1 and UTF-8
 * otherwise; returns -1 when getBytes yields no bytes.
 */
public long length_old() throws SQLException
{
	if(sqlBuf != null)
		return sqlBuf.length();


	String valueString;
	byte[] lobBytesBuf = null;
	long result = 0;	

	if (statement == null)
		result = 0;	
	lobBytesBuf = getBytes();

	if(lobBytesBuf!=null)
	{
		if (statement.connection.databse_type==1)	
		     valueString = Convertion.getString(lobBytesBuf,0,lobBytesBuf.length,"UTF-16LE");
		else
		     valueString = Convertion.getString(lobBytesBuf,0,lobBytesBuf.length,"UTF-8");
		result = valueString.length();
	} else {
		result = -1;
	}
	connection.log(statement.connection+"."+statement+this+".length():"+result);
	return result;
}

/**
 * Uses the sqlBuf length when text is held, otherwise asks the server through blobGetLen; a closed
 * statement raises SQLException with a timestamped message that is also logged.
 */
public long length() throws SQLException {
	if (sqlBuf != null)
		return sqlBuf.length();
	connection.log(statement.connection+"."+statement+"->"+this+".length() called");
	if (statement.closed) {
		SimpleDateFormat df = new  SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String errinfo = df.format(new Date())+" "+statement+"->"+this+".length() failed, because stmt has been closed!";
		connection.log(errinfo);
		throw new SQLException(errinfo);
	}


	  long length =  this.statement.msgFiller.blobGetLen(this.statement.handle, colid, rowid);
	  connection.log(statement.connection+"."+statement+this+"length():"+length);
	  return length;	  
}


/**
 * Returns the cell's raw bytes, or null when the server reports a negative length or the cell has
 * already been read to its end.
 */
private byte[] getBytes() throws SQLException
{
	// The text is encoded as the server sends it, since the callers decode it that way.
	if(sqlBuf != null)
		return Convertion.getBytes(sqlBuf, 0, sqlBuf.length(), statement.connection.databse_type != 1 ? "UTF-8"
				: connection.is_ora == 1 ? "UTF-16LE" : connection.serverEncoding);

	if(lobIsOver)  {
		return null;
	}

	if (statement != null)  {
		NdsResultSetCache  rsCache = statement.rsCache;
		if (rsCache != null) {	
			byte[] lobBytesBuf = rsCache.getLobBytes((short)colid);
			// When rsCache reports an entry for this column, its bytes are returned and the server
			// is not asked.
			if (rsCache.hasLobInCache((short)colid)) {
					return lobBytesBuf;
			}
		} 
	}

	int length = 0;
byte[] tmpBuf = null;
	byte[] buf2 = null;

	length = this.statement.msgFiller.blobGetLen(this.statement.handle, colid, rowid);
	// The buffer gets four bytes per unit of the reported length, so a reported 10 gives a 40-byte
	// buffer.
	length = length * 4;
	// Negative reported length: a null entry is cached for the column and null returned.
	if (length < 0)  {
		if (statement != null)  {
			NdsResultSetCache  rsCache = statement.rsCache;
			if (rsCache != null) {	
					rsCache.setLobBytes((short)colid, null);
			} 
		}
		return null;
	}	

	long len = 0;
	byte[] buf = new byte[ length ];

	int bytesGet = 0;
	// Each chunk ends with one flag byte that is not data, and a flag of 0x01 marks the last
	// chunk. For example, a 6-byte chunk ending 0x00 then a 4-byte chunk ending 0x01 give bytesGet
	// 5 then 8, and buf2 holds those 8 bytes.
	while((tmpBuf = this.statement.msgFiller.blobGetBytes(this.statement.handle, colid, rowid)) != null){
		System.arraycopy(tmpBuf, 0, buf, bytesGet, tmpBuf.length-1);
		bytesGet += (tmpBuf.length-1);
		len = length - bytesGet;
		if (tmpBuf[tmpBuf.length-1]==(byte)0x01) {
			// buf2 is trimmed to the bytes actually received; it stays null if no chunk carried
			// the 0x01 flag.
			buf2 = new byte[bytesGet];
			for (int i=0; i<bytesGet; i++) {
				buf2[i] = buf[i];
			}
			break;
		}
	}
	if (statement != null)  {
		NdsResultSetCache  rsCache = statement.rsCache;
		if (rsCache != null) {	
				// The trimmed bytes are cached per column so later getBytes calls skip the server.
				rsCache.setLobBytes((short)colid,  buf2);
		} 
	}

	len = length - bytesGet;
	if(len<=0  &&  tmpBuf[tmpBuf.length-1]==(byte)0x01)  {	
		lobIsOver = true;
	}
	// Marks the cell as fully read, so later calls return null at the lobIsOver check.
	if (tmpBuf[tmpBuf.length-1]==(byte)0x01) {
			lobIsOver = true;			
	}	
	return buf2;
}


/**
 * pos is 1-based. A range past the end is cut at the end, and null is returned when pos is
 * beyond the text.
 */
public String getSubString(long pos, int length) throws SQLException
{

	// Served from sqlBuf: with 6 characters, pos 3 and length 5 give 3+5-1 = 7 > 6 and last_len 4,
	// so characters 3 to 6 are returned.
	if(sqlBuf != null)
	{
		if(pos + length - 1 <= sqlBuf.length())
			return sqlBuf.substring((int)(pos-1), (int)(pos+length-1));
		else
		{
			int last_len = sqlBuf.length() - (int)(pos-1);
			if( last_len > 0)
			{
				return sqlBuf.substring((int)(pos-1), sqlBuf.length());
			}
			else
			{
				return null;
			}
		}
	}

	connection.log(statement.connection+"."+statement+this+".getSubString("+pos+","+length+")");
	if (length <= 0)  
		return new String();

	byte[] buf = getBytes();
	if(buf == null)  
		return new String();
	String s;

	if (statement.connection.databse_type==1)  {
		if(connection.is_ora ==1)
			s = Convertion.getString(buf,0,buf.length,"UTF-16LE");
		else
			s = Convertion.getString(buf,0,buf.length,connection.serverEncoding);
				
	} else
	     s = Convertion.getString(buf, 0, buf.length, "UTF-8");

	if(pos > s.length())
		return null;
	// Decoded text is kept in sqlBuf, so later calls and length() work from this string instead of
	// the server.
	sqlBuf = s;
	// When the range runs past the end of the text, the result runs from pos to the end.
	if(pos+length-1>s.length())
		return s.substring((int)(pos-1), s.length());
	else
		return s.substring((int)(pos-1), (int)(pos+length-1));
}



/**
 * Same as getSubString, except that for databse_type 1 with is_ora other than 1 the bytes are
 * decoded with the caller's charset name code.
 */
public String getSubString_dm(long pos, int length,String code )	throws SQLException
{
	if(sqlBuf != null)
	{
		if(pos + length - 1 <= sqlBuf.length())
			return sqlBuf.substring((int)(pos-1), (int)(pos+length-1));
		else
		{
			int last_len = sqlBuf.length() - (int)(pos-1);
			if( last_len > 0)
			{
				return sqlBuf.substring((int)(pos-1), sqlBuf.length());
			}
			else
			{
				return null;
			}
		}
	}
	connection.log(statement.connection+"."+statement+this+".getSubString("+pos+","+length+")");
	if (length <= 0)  
		return new String();

	byte[] buf = getBytes();
	if(buf == null)  
		return new String();
	String s;

	if (statement.connection.databse_type==1)  {
		if(connection.is_ora ==1)
			s = Convertion.getString(buf,0,buf.length,"UTF-16LE");
		else
			s = Convertion.getString(buf,0,buf.length,code);
	} else
	     s = Convertion.getString(buf, 0, buf.length, "UTF-8");

	if(pos > s.length())
		return null;
	sqlBuf = s;
	if(pos+length-1>s.length())
		return s.substring((int)(pos-1), s.length());
	else
		return s.substring((int)(pos-1), (int)(pos+length-1));
}



public Reader getCharacterStream()throws SQLException 
{
	connection.log(statement.connection+"."+statement+".getCharacterStream()");
	// The reader pulls text through getSubString, so reading it also fills sqlBuf.
	return new NdsClobReader(this, statement.connection.serverEncoding);
}	

/**
 * Decodes the whole cell as getSubString does, then re-encodes it with the server encoding when
 * databse_type is 1 and is_ora is 2, otherwise with the platform default charset of
 * String.getBytes().
 */
public InputStream getAsciiStream()throws SQLException 
{
	String s;
	byte[] d;

	byte[] data = getBytes();
	try  {
		if(statement.connection.databse_type==1)
		{
			if(connection.is_ora == 1)
				s = Convertion.getString(data,0,data.length,"UTF-16LE");
			else
				s = Convertion.getString(data,0,data.length,connection.serverEncoding);
		} else  {
			s = Convertion.getString(data,0,data.length,"UTF-8");
		}


	} catch (Exception e) {
		throw new SQLException(e.getMessage());
	}

   if(statement.connection.databse_type == 1  && connection.is_ora == 2 )
	d = Convertion.getBytes(s,0,s.length(),connection.serverEncoding);
   else
	d = s.getBytes();

   return new ByteArrayInputStream(d);
}
/**
 * No search is done: both overloads log the call and return 0.
 */
public long position(String searchstr, long start) throws SQLException
{
	connection.log(statement.connection+"."+statement+".position("+searchstr+","+start+"):"+0);
	return 0;
}
public long position(Clob searchstr, long start) throws SQLException
{
	connection.log(statement.connection+"."+statement+".position("+searchstr+","+start+"):"+0);
	return 0;
}

/**
 * pos is ignored; str replaces the whole value and is what later reads and length return.
 */
public int setString(long pos, String str) throws SQLException{
	lob_src_state = 5;	
	sqlBuf = str;
	return 0;
}


/**
 * Only logs; the value is left unchanged.
 */
public int setString(long pos, String str, int offset,  int len) throws SQLException{
	connection.log(statement.connection+"."+statement+".setString("+pos+","+str+","+offset+","+len+")");
	return 0;
}
/**
 * pos is ignored; written bytes stay in clob_stream.
 */
public OutputStream setAsciiStream(long pos)throws SQLException
{
	lob_src_state = 3;
	clob_stream  = new ByteArrayOutputStream();
	return clob_stream;

}
public Writer setCharacterStream(long pos)throws SQLException
{
	lob_src_state = 4;
	clob_writer = new CharArrayWriter();
	return clob_writer;

}
/**
 * Only logs; the length is not changed.
 */
public void truncate(long len)throws SQLException
{
	connection.log(statement.connection+"."+statement+".truncate("+len+")");

}

/**
 * Reports 1 after logging, whatever the value.
 */
protected int getLobLen()
{
	connection.log(statement.connection+"."+statement+".getLobLen()");
	return 1;
}
public void free() throws SQLException {
}
/**
 * No ranged reader is built; callers get null.
 */
public Reader getCharacterStream(long pos, long length)throws SQLException 
{
	return null;
}
}
