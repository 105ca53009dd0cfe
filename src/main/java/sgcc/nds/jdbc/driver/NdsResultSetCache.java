package sgcc.nds.jdbc.driver;

import java.sql.SQLException;
import java.util.HashMap;

import sgcc.nds.util.common.Convertion;

////////////////////////////////////////////////////////////////
//
//Class Description:
//Simulate a memory buffer to store the fetch data of ResultSet.
//The next() and previous() of ResultSet will move the buffer
//and read the data.
//
////////////////////////////////////////////////////////////////
public class NdsResultSetCache
{
	///////////////////////////////////////////////////////////
	////////////////////   Data   /////////////////////////////
	///////////////////////////////////////////////////////////

	//NdsStatement
	NdsStatement statement = null;
	
	////////////////
	//Buffer
	////////////////
	//buffer to store tuples
	int rowbuflen = 32 * 1024; 
	byte rowbuf[];

	//row number of the buffer
	int rownum = 0;

	//offset and current position
	int offset = 0;
	int curpos = 0;
	
	//total length of all tuples
	int realLen = 0;

	//field count of the first tuple in the buffer
	short nflds = -1;
	
	//mark if the data is fetched automatically
	boolean dataAutoFetched = false;
	
	//NdsConnection
	NdsConnection conn;
	
	//lob buffer
	HashMap<Integer, byte[]> lobBytesMap = new HashMap<Integer, byte[]>();

	///////////////////////////////////////////////////////////
	////////////////////   Construct Functions   //////////////
	///////////////////////////////////////////////////////////

	/**
	 * Constructor for NdsResultSetCache
	 * @param stmt 
	 * @throws SQLException
	 */
	NdsResultSetCache(NdsStatement stmt) throws SQLException
	{
		statement = stmt;
		conn = stmt.connection;
		rowbuf = null;
	}

	/**
	 * Constructor for NdsResultSetCache
	 * @throws SQLException
	 */
	NdsResultSetCache() throws SQLException
	{
		rowbuf = null;
		conn = null;
	}

	/**
	 * Constructor for NdsResultSetCache
	 * @param conn 
	 * @throws SQLException
	 */
	NdsResultSetCache(NdsConnection conn) throws SQLException
	{
		rowbuf = null;
		this.conn = conn;
	}
	///////////////////////////////////////////////////////////
	/////////////////   function based on buffer   ////////////
	///////////////////////////////////////////////////////////

	void env_stmt_init_curbuf()
	{
		// a new batch of rows drops the lob values of the row before it
		clearCurrentRowLobBytes();
		rownum = 0;
		offset = 0;
		curpos = 0;
	}

	/**
	 * fill tuples into the buffer and init the offset and curpos
	 * @param buffer the multi-tuples data
	 * @param len 
	 * @param rows 
	 */
	public void fillBuffer(byte[] buffer, int len, int rows)
	{
		// Each refill starts reading at the first tuple, so row count, offset and position are
		// reset before anything else, including the null-buffer case.
		env_stmt_init_curbuf();
		if(buffer == null)
		{
			// A null buffer leaves an empty cache: zero bytes and zero fields, so getBytes returns
			// null for every column.
			realLen = 0;
			nflds = 0;
			return;
		}
		if(len > rowbuflen)
		{
			// The buffer only grows: a larger payload replaces it with one sized exactly to len,
			// and later smaller payloads reuse it.
			rowbuflen = len;
			rowbuf = new byte[rowbuflen];
		}
		if(rowbuf == null)
		{
			rowbuf = new byte[rowbuflen];
		}
		
		//set the row number
		rownum = rows;
		
		//set the tuples into the Buffer
		System.arraycopy(buffer, 0, rowbuf, 0, len);
		realLen = len;
		// The field count is taken from the first tuple only and is used to bound column numbers
		// for every row in the buffer.
		nflds = rec_get_n_fields(rowbuf, offset);
	}

	public void fillBuffer2(byte[] buffer, int off, int len, int rows)
	{
		env_stmt_init_curbuf();
		// Sizing here follows buffer.length, not len, when rowbuf is still null or too small for
		// len; an existing rowbuf that holds len is reused.
		int buf_len_in = buffer.length; 
		if(rowbuf == null || rowbuf.length < len){
			if(buf_len_in > 32768){
				rowbuf = new byte[buf_len_in];
			}else{
				rowbuf = new byte [32768];
			}
		}
		// The copy starts at off in the source but always lands at 0 in rowbuf, so tuple offsets
		// stay relative to the start of the buffer.
		System.arraycopy(buffer, off, rowbuf, 0, len);
		rownum = rows;
		realLen = len;
		nflds = rec_get_n_fields(rowbuf, offset);
	}

	public byte[] getLobBytes(short columnNo){
		if(lobBytesMap == null)
			return new byte[0];
		// Keys are the column number boxed as Integer; setLobBytes must use the same key type for
		// this lookup to match.
		if(lobBytesMap.containsKey(new Integer(columnNo))){
			return lobBytesMap.get(new Integer(columnNo));
		}
		return new byte[0];
	}

	
	public boolean hasLobInCache(short columnNo){
		return lobBytesMap.containsKey(new Integer(columnNo));
	}

	
	public void setLobBytes(short columnNo, byte[] value){
		if(lobBytesMap == null){
			lobBytesMap = new HashMap<Integer, byte[]>();
		}
		lobBytesMap.put(new Integer(columnNo), value);
	}
	
	public void clearCurrentRowLobBytes(){
		lobBytesMap.clear();
	}
	
	/**
	 * get the byte[] of corresponding value of specified column number
	 * @param columnNo 
	 * @return  byte[]
	 */
	public byte[] getBytes(short columnNo)
	{
		short fld_len;
		int src_offset;

		int copy_len, src_copy_max_len;

		byte tmp_before_n[] = new byte[2];
		int size_of_before_n;

		if(rowbuf == null)
			return null;

		// Column numbers are zero-based and must be below the field count of the first tuple.
		if(columnNo < 0 || columnNo >= nflds)
			return null;

		//get offset
		src_offset = offset;

		//get total length from offset
		fld_len = rec_get_nth_len_addr(rowbuf, src_offset, columnNo, tmp_before_n);
		
		//the value is null
		if(fld_len == -1)
		{
			return null;
		}
		//value length less than 0, error occurs
		if(fld_len < 0)
		{
			return null;
		}
		
		//check the 1st-2nd byte: length of all its previous columns
	    size_of_before_n = Convertion.getShort(tmp_before_n,0);
		// A negative short means the prefix length did not fit in 15 bits; the two bytes are
		// reread as the high half of a four-byte int with two zero low bytes.
		if(size_of_before_n < 0)
		{
			//read the two bytes as the high half of an int
			byte[] temp = new byte[4];
			System.arraycopy(tmp_before_n, 0, temp, 0, 2);
			size_of_before_n = Convertion.getInt(temp,0);
		}
		//the actual value
		byte[] val_buf = new byte[fld_len];

		// The value starts at the current tuple's offset plus the length of all the columns before
		// it.
		src_offset = offset + size_of_before_n;
		
		//do not copy beyond the end of rowbuf
		src_copy_max_len = rowbuf.length - src_offset; 
		// The copy is capped at the end of rowbuf; the returned array still has fld_len bytes, so
		// any part past the end stays zero.
		copy_len = src_copy_max_len < fld_len ? src_copy_max_len : fld_len;

		//copy the value from rowbuf
		try
		{
			System.arraycopy(rowbuf, src_offset, val_buf, 0, copy_len);
			return val_buf;
		}
		catch(Exception e)
		{
			String msg = "testPrint: fld_len=" + fld_len + ", rowbuf_length=" + rowbuf.length + ", src_offset=" + src_offset +
		                 ", src_copy_max_len=" + src_copy_max_len + ", copy_len=" + copy_len;
			System.out.println(msg);
		    return null;		
		}
	}

	
	///////////////////////////////////////////////////////////
	//////////////////// parse an ndstuple   //////////////////
	///////////////////////////////////////////////////////////
	//          +---+---+-----+---+-----------+-----------+
	//          |len|n_f|  ...|...|    ...    |   ...     |
	//          +-------------------------------+---------+
	//          |          |          |
	//    +-----+  +-------+    +-----+
	//    |        |            |
	//    |        |            |
	//    +-------------------+--------+------------------+
	//    | off   |len|value |len|value|
	//    +-------+---+------+---+-----+
	//		    |       |
	//	+---------+----+----+	 			 
	//  |before(2byte) |    |
	//      +--------------+---+----+
	//      | column 1     |   ..   | 
	//      +--------------+--------+
	///////////////////////////////////////////////////////////

	/**
	* length of the ndstuple
	* @param rec 
	* @param off 	 
	* @return short
	*/
	short rec_get_len(byte[] rec, int off)
	{
		return Convertion.getShort(rec, off);
	}

	/**
	* include how many fields
	* @param rec 
	* @param off 	 
	* @return short
	*/
	short rec_get_n_fields(byte[] rec, int off)
	{
		if(rec == null)
			return -1;
		return Convertion.getShort(rec, off + 2);
	}

	/**
	* get total offset for a field
	* @param rec 
	* @param off 	 
	* @param n
	* @param size_of_before_n
	* @return short	 
	* Note:	
	*        offset here are some like:    2 byte --> tuple length
	*                                      2 byte --> field number
	*                    |  len    |  n_fields |    1st    |    2nd   | ...  
	*       off          off+2     off+4       off+4+2*n
	*/
	short rec_get_nth_len_addr(byte[] rec, int off, short n, byte[] size_of_before_n)
	{
		short len = 0;
		short fld_len;
		//field offset
		//skip the field count and n-th records length count; each count has 2 bytes.
		off = off + 4 + 2*n*2;

		//gets the length of the n-th record.
		fld_len = rec_read_2byte_len(rec, off);
		off += 2;
		if(fld_len == -1)
			fld_len = -1;
		else
		{
			//gets the offset of the n-th field.
			len = rec_read_2byte_len(rec, off);
		    // The prefix length goes back to the caller through the two-byte array; for a NULL
		    // column it is left untouched.
		    Convertion.setShort(size_of_before_n, 0, len);
		}

		return fld_len;
	}
	

	/**
	* gets total length of all its previous columns
	*/
	short rec_read_2byte_len(byte[] rec, int off)
	{
		return Convertion.getShort(rec, off);
	}

	/*--------------------------------------------------------------------------*
	 * move to the next tuple in the buffer
	 * return false if there is error or no more data
	 * @return boolean 
	 *--------------------------------------------------------------------------*/
	public boolean next()
	{
		short rec_len = 0;
		// Cached lob values belong to one row, so every cursor move drops them first.
		clearCurrentRowLobBytes();
		if(curpos >= rownum)
		{
			return false;
		}
	
		//get the current row's length
		if(offset < 0 || offset >= rowbuf.length - 1)
			{
				System.out.println("call next() fail: offset=" + offset + ", rowbuf.length=" + rowbuf.length);
				return false;
			}
		
		try
		{
			rec_len = rec_get_len(rowbuf, offset);
		}
		catch(Exception e)
		{
			System.out.println("call next() fail: rec_len=" + rec_len + ", offset=" + offset + ", rowbuf.length=" + rowbuf.length);
			return false;
		}
		
		//skip the currentRow: offset
		offset += rec_len;

		//reached the end of the buffered data
		if(offset >= realLen)
		{
			//cur_pos increases one
			curpos++;
			return true;
		}
		
		//cur_pos increases one
		curpos++;

		return true;
	}

	/*--------------------------------------------------------------------------*
	 * move to previous
	 * return false if there is error or no more data
	 * @return boolean 
	 *--------------------------------------------------------------------------*/
	public boolean previous()
	{
		clearCurrentRowLobBytes();
		if(curpos <= 0)
			return false;
		// Offsets are only kept forward, so moving back rescans from the start: reaching row k
		// walks k-1 tuple lengths.
		offset = 0;
		for(short i = 0; i < curpos - 1; i++)
		{
			offset += rec_get_len(rowbuf, offset);
		}
		//cur_pos decreases one
		curpos--;

		return true;
	}

	/*--------------------------------------------------------------
	 * move to absolute position: curpos
	 * the position is clamped to the buffered rows
	 * @return boolean 
	 *--------------------------------------------------------------*/
	public boolean absolute(int position)
	{
		clearCurrentRowLobBytes();
		if(position < 0)
			position = 0;
		// Out-of-range positions are clamped to the first or last buffered row instead of failing;
		// with no rows there is no row to move to.
		if(position >= rownum)
			position = rownum - 1;
		if(position < 0)
			return false;
		offset = 0;
		// The loop counter is a short, so positions past 32767 would overflow it.
		for(short i = 0; i < position; i++)
		{
			offset += rec_get_len(rowbuf, offset);
		}
		curpos = position;

		return true;
	}
}
