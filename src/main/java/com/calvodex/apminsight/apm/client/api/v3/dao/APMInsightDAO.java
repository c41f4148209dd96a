/*
 * Reads agent type, agent version and resource id from apm_instances, either for all instances of
 * an application or for one instance, and returns one APMInsightDTO per row. Database failures
 * become an APMAPIException carrying AGENT_DETAILS_FETCH_ERROR, and any other failure becomes one
 * carrying the generic internal error. The result set and statement are closed on every path.
 */
package com.calvodex.apminsight.apm.client.api.v3.dao;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.calvodex.apminsight.apm.client.api.v3.model.APMInsightDTO;
import com.calvodex.apminsight.apm.client.api.v3.response.APMInsightErrorCode;
import com.me.apm.common.api.response.APMAPIErrorCodesImpl;
import com.me.apm.common.api.utils.APMAPIException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Response;

public class APMInsightDAO {

	/**
	 * Only this exact value selects the query by APPLICATIONID; every other value is treated as an
	 * instance resource id.
	 */
	private static final String APMINSIGHT_APP_API = "app";

	/**
	 * Gets agent details of the given application or instance.
	 *
	 * @param appOrIns - find application or instance details.
	 * @param  resourceId - application's or instance's resource id.
	 *
	 * @return A List of APMInsightDTO containing obtained agent details each application or instance.
	 */

	public List<APMInsightDTO> getAgentDetails(String appOrIns, Long resourceId) throws APMAPIException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<APMInsightDTO> agentDetails = new ArrayList<APMInsightDTO>();
		try {

			String query;

			// A null appOrIns or resourceId throws a NullPointerException inside the try, which
			// ends in the generic internal-error exception.
			if (appOrIns.equals(APMINSIGHT_APP_API)) {

				query = "select RESOURCEID,TYPE,AGENTVERSION from apm_instances where APPLICATIONID=?";

			} else {

				query = "select TYPE,AGENTVERSION,RESOURCEID from apm_instances where RESOURCEID=?";

			}

			ps = AMConnectionPool.getPreparedStatement(query);
			ps.setLong(1, resourceId);
			rs = ps.executeQuery();
			// When no rows match, the list comes back empty rather than null.
			while (rs.next()) {
				APMInsightDTO dto = new APMInsightDTO();
				dto.setAgentType(rs.getString("TYPE"));
				// JDBC returns 0 for a NULL AGENTVERSION, so an unset version reads as 0.0.
				dto.setAgentVersion(rs.getFloat("AGENTVERSION"));
				dto.setResourceId(rs.getLong("RESOURCEID"));
				agentDetails.add(dto);
			}
		} catch (SQLException sqlExec) {
			AMLog.debug(
					"[APMInsightDAO] : [getAgentDetails] Error occured while obtaining the details for application agent:"
							+ appOrIns + "-" + resourceId + ".Error Message ::" + sqlExec.getMessage());
			throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMInsightErrorCode.AGENT_DETAILS_FETCH_ERROR);
		} catch (Exception e) {
			AMLog.debug(
					"[APMInsightDAO] : [getAgentDetails] Error occured while obtaining the details for application agent:"
							+ appOrIns + "-" + resourceId + ".Error Message ::" + e.getMessage());
			e.printStackTrace();
			throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_SERVER_ERROR);
		} finally {
			AMConnectionPool.closeResultSet(rs);
			AMConnectionPool.closePreparedStatement(ps);
		}
		return agentDetails;
	}

}
