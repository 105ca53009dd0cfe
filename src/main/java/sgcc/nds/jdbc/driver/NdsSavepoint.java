package sgcc.nds.jdbc.driver;

import java.sql.SQLException;
import java.sql.Savepoint;

import sgcc.nds.jdbc.dbaccess.DBError;

////////////////////////////////////////////////////////////////
//
//Class Description:
//This class implements a savepoint that maps to a NDS savepoint.
//(java.sql.Savepoint)
////////////////////////////////////////////////////////////////
public class NdsSavepoint implements Savepoint
{
	///////////////////////////////////////////////////////////
	///////////////////////// Data ////////////////////////////
	///////////////////////////////////////////////////////////

	/////////////////////////////////////
	//Static variables
	/////////////////////////////////////
	//Seed for the ids of unnamed savepoints
	private static int s_seedId = 0;
	private static final int MAX_ID_VALUE = Integer.MAX_VALUE;

	//To record if it is released.
	private boolean releasedFlag = false;

	/////////////////////////////////////
	//Constants
	/////////////////////////////////////
	//Definition saved point type
	final static int NAMED_SAVEPOINT_TYPE = 0x02;
	final static int UNNAMED_SAVEPOINT_TYPE = 0x01;

	//Default invalid id
	private static final int INVALID_ID_VALUE = -1;

	/////////////////////////////////////
	//Private Variables
	/////////////////////////////////////
	private int m_id = INVALID_ID_VALUE;
	private String m_name = null;
	private int m_type;
	private NdsConnection conn = null;
	
	///////////////////////////////////////////////////////////
	///////////////////// Contruct Functions //////////////////
	///////////////////////////////////////////////////////////
	/**
	 * Unnamed savepoint
	 */
	public NdsSavepoint(NdsConnection connection) throws SQLException
	{	
		conn = connection;
		
		//create unnamed savepoint
		m_type = UNNAMED_SAVEPOINT_TYPE;
		m_name = null;
		m_id = getNextId();
		// The savepoint is sent to the server before the object is complete, so if createSvpt
		// throws, no object is built.
		conn.msgFiller.createSvpt( m_type, null, m_id );
		releasedFlag = false;

        /*
         * For database type 2 the unnamed savepoint also gets a generated name.
         */
		if(conn.databse_type == 2){
			m_name = "save" + m_id;
		}
	}

	/**
	 * Named savepoint
	 */
	public NdsSavepoint(String name,NdsConnection connection) throws SQLException
	{	
		conn = connection;
		
		//create named saved point
		m_type = NAMED_SAVEPOINT_TYPE;
		m_id = INVALID_ID_VALUE;
		// Named savepoints are identified by name; the id sent is 0 and the stored id stays
		// invalid.
		conn.msgFiller.createSvpt( m_type, name, 0 );
		m_name = name;
		releasedFlag = false;
	}

	///////////////////////////////////////////////////////////
	//////////////////////// Member Functions /////////////////
	///////////////////////////////////////////////////////////
	public int getSavepointId() throws SQLException
	{
		//savepoint already released
		if(releasedFlag )
			DBError.throwSQLException(6053);

		//named savepoints have no id
		if(m_type == NAMED_SAVEPOINT_TYPE )
			DBError.throwSQLException(6046);

		return m_id;
	}

	public String getSavepointName() throws SQLException
	{
		//savepoint already released
		if(releasedFlag )
			DBError.throwSQLException(6053);

		if(m_type == UNNAMED_SAVEPOINT_TYPE )
		{
			if(m_name != null )
				return m_name;

			//unnamed savepoint without a generated name
			DBError.throwSQLException(6047);
		}

		return m_name;
	}

	///////////////////////////////////////////////////////////
	//////////////////////End of  Public Functions/////////////
	///////////////////////////////////////////////////////////

	///////////////////////////////////////////////////////////
	///////////////////// Private Functions ///////////////////
	///////////////////////////////////////////////////////////

	private int getNextId()
	{
		// Ids wrap to 0 after Integer.MAX_VALUE - 1. The seed is static and not synchronized, so
		// ids are shared by all connections.
		s_seedId = (s_seedId + 1) % MAX_ID_VALUE;
		return s_seedId;
	}
	void releaseSavepoint() throws SQLException
	{
		// The flag is set only after removal succeeds, so a failed release leaves the savepoint
		// usable.
		conn.msgFiller.removeSvpt( m_type, m_name, m_id );
		releasedFlag = true;
	}

	boolean getReleasedFlag()
	{
		return releasedFlag;
	}

	int getType()
	{
		return m_type;
	}
}
