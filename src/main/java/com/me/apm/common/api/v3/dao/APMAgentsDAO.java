/*
 * Reads an agent's upload log and raw uploads from the database into APMAgentData rows. Both
 * public methods hand their SQL to query, which binds two longs and maps the same seven columns,
 * so each SQL selects all seven names and fills the ones it lacks with 0 or NULL. A failure is
 * logged and rethrown as a 500 INTERNAL_DAO_ERROR.
 */
package com.me.apm.common.api.v3.dao;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.me.apm.common.api.response.APMAPIErrorCodesImpl;
import com.me.apm.common.api.utils.APIDateTimeUtil;
import com.me.apm.common.api.utils.APMAPIException;
import com.me.apm.common.api.v3.model.APMAgentData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.ws.rs.core.Response;

/**
 * The agent's upload log (AM_SERVER_AGENT_FC_REQUESTS) and the raw data it sent (AM_SERVER_AGENT_RAWDATA).
 */
public class APMAgentsDAO {

	/**
	 * Newest first: the latest 100 uploads for the list, the latest 1000 for a report. The process type tells
	 * whether the raw data of that upload has been processed.
	 */
	public ArrayList<APMAgentData> getAgentsLogsFromDB(long agentKey, boolean forReport) throws APMAPIException {
		// The LEFT JOIN keeps uploads with no raw row, whose PROCESSTYPE is NULL; ID breaks ties
		// between equal start times, and the row limit is the second bound value.
		return query("SELECT req.STARTTIME, req.COLLECTIONTIME, req.STATUS, req.TIMETAKEN, req.DATASIZE, CASE raw.PROCESSED WHEN 1 THEN 'Processed' WHEN 0 THEN 'Pending' END AS PROCESSTYPE, NULL AS JSON_DATA FROM AM_SERVER_AGENT_FC_REQUESTS AS req "
				+ "LEFT JOIN AM_SERVER_AGENT_RAWDATA AS raw ON raw.RESOURCEID = req.RESOURCEID AND raw.COLLECTIONTIME = req.COLLECTIONTIME "
				+ "WHERE req.RESOURCEID = ? ORDER BY req.STARTTIME DESC, req.ID DESC LIMIT ?", agentKey, forReport ? 1000 : 100);
	}

	public ArrayList<APMAgentData> getAgentsJsonFromDB(long agentKey, long collectionTime) throws APMAPIException {
		// Here any PROCESSED value but 1 reads Pending, and STARTTIME 0 becomes a null
		// createdTime.
		return query("SELECT 0 AS STARTTIME, COLLECTIONTIME, NULL AS STATUS, 0 AS TIMETAKEN, 0 AS DATASIZE, CASE PROCESSED WHEN 1 THEN 'Processed' ELSE 'Pending' END AS PROCESSTYPE, JSON_DATA FROM AM_SERVER_AGENT_RAWDATA WHERE RESOURCEID = ? AND COLLECTIONTIME = ?", agentKey, collectionTime);
	}

	/**
	 * Parameter 1 is always the agent key and parameter 2 the limit or collection time, so each
	 * SQL needs exactly two placeholders in that order.
	 */
	private ArrayList<APMAgentData> query(String sql, long agentKey, long value) throws APMAPIException {
		ArrayList<APMAgentData> rows = new ArrayList<>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement(sql);
			ps.setLong(1, agentKey);
			ps.setLong(2, value);
			rs = ps.executeQuery();
			while (rs.next()) {
				APMAgentData row = new APMAgentData();
				row.setCreatedTime(APIDateTimeUtil.getTimeInGlobalFormat(rs.getLong("STARTTIME")));
				row.setCollectionTime(rs.getLong("COLLECTIONTIME"));
				// Reads collectionTime back from the row, so it must be set first.
				row.setDcTime(APIDateTimeUtil.getTimeInGlobalFormat(row.getCollectionTime()));
				row.setStatus(rs.getString("STATUS"));
				// JDBC getInt and getFloat return 0 for SQL NULL.
				row.setReqProcessTime(rs.getInt("TIMETAKEN"));
				row.setDataSize(rs.getFloat("DATASIZE"));
				row.setProcessType(rs.getString("PROCESSTYPE"));
				row.setData(rs.getString("JSON_DATA"));
				rows.add(row);
			}
		} catch (Exception e) {
			// Every exception, mapping errors included, ends here; the caller sees only the
			// generic error, while the SQL and agent key go to the log.
			AMLog.serverAgentErr("APMAgentsDAO :: " + sql + " : " + agentKey, e);
			throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_DAO_ERROR);
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return rows;
	}
}
