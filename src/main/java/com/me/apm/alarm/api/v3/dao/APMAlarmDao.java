/*
 * Serves the alarm API's data needs with direct JDBC calls through AMConnectionPool, covering
 * attribute and event lookups, child-monitor trees, alarm listing with a severity summary, trap
 * listing, alarm actions and diagnostics alerts. For listing, getAlerts calls frameQuery, which
 * chains CTEs for custom-field monitors, the managed-object hierarchy, latest annotations and
 * filtered alerts into one WITH statement, then pages the final SELECT. setPreparedStatementValues
 * fills the ? placeholders by position, so it must follow the same CTE order the builders write.
 * The hierarchy builders store the surviving resource ids back into the request DTO and the binder
 * reads them, so a query must be framed before its values are bound. Alarm actions are grouped by
 * probe id and are either run at once or handed to a background thread when running as the admin
 * server.
 */
package com.me.apm.alarm.api.v3.dao;

import com.adventnet.appmanager.customfields.MyFieldUtil;
import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.struts.beans.AlarmUtil;
import com.adventnet.appmanager.struts.beans.ClientDBUtil;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.appmanager.util.UserUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.appmanager.diagnostics.util.APMDiagnosticsFaultHandler;
import com.me.apm.alarm.api.v3.constants.AlarmAPITableMeta;
import com.me.apm.alarm.api.v3.model.APMDiagnosticsAlertResponseDTO;
import com.me.apm.alarm.api.v3.model.ListAlarmsRequestDTO;
import com.me.apm.alarm.api.v3.model.ListAlarmsResponseDTO;
import com.me.apm.alarm.api.v3.model.MoDetails;
import com.me.apm.alarm.api.v3.util.APMAlarmUtil;
import com.me.apm.cmdb.APMHelpDeskUtil;
import com.me.apm.common.api.request.APMPaginationRequestDTO;
import com.me.apm.common.api.response.APMAPIErrorCodesImpl;
import com.me.apm.common.api.response.APMAPIResponseDTO;
import com.me.apm.common.api.response.APMPaginationResponseDTO;
import com.me.apm.common.api.utils.APMAPIException;
import com.me.apm.core.common.model.QueryProperties;
import com.me.apm.core.common.util.QueryBuilder;
import com.me.apm.core.common.util.TableMetaFactory;
import com.me.apm.usermanagement.api.v3.model.APMUser;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.ws.rs.core.Response;

public class APMAlarmDao {
	
	/**
	 * Shared by every call; it starts empty and is filled once by getAlarmAPITableMeta, and
	 * QueryBuilder.buildCondition uses it to turn a search filter into SQL.
	 */
	private static final TableMetaFactory TABLE_META_FACTORY = TableMetaFactory.createFactory();
	
	/**
	 * Registers the AlarmAPITableMeta enum on first use; the lock on the factory makes concurrent
	 * first callers register it only once, since later callers find it non-empty.
	 */
	private static TableMetaFactory getAlarmAPITableMeta () {
		synchronized(TABLE_META_FACTORY) {
			if(TABLE_META_FACTORY.isEmpty()) {
				TABLE_META_FACTORY.registerEnum(AlarmAPITableMeta.class);
			}
		}
		return TABLE_META_FACTORY;
	}
	
	 /**
     * Retrieves a list of enabled attributes based on the provided monitor type and health ID.
     *
     * @param moType the monitor type used to filter the attributes
     * @param monitorHealthID the monitor health ID used in the exclusion condition
     * @return a List of HashMap objects, where each map contains 'DISPLAYNAME' and 'ATTRIBUTEID'
     */
    public List<HashMap<String, String>> getAttributesForMoType(final String moType, int monitorHealthID){
        List<HashMap<String, String>> attributesList = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            // Only the resource type is bound; monitorHealthID is written into the NOT IN list so
            // that one attribute is left out. Rows need ENABLE_THRESHOLD=1 and a TYPE other than
            // 1.
            ps = AMConnectionPool.getPreparedStatement("SELECT attr.DISPLAYNAME,attr.ATTRIBUTEID FROM AM_ATTRIBUTES attr INNER JOIN AM_ATTRIBUTES_EXT ext ON attr.ATTRIBUTEID=ext.ATTRIBUTEID AND ext.ENABLE_THRESHOLD=1 AND attr.RESOURCETYPE=? AND attr.TYPE NOT IN (1) AND attr.ATTRIBUTEID NOT IN ("+monitorHealthID+") ORDER BY attr.DISPLAYNAME");
            ps.setString(1, moType);
            rs = AMConnectionPool.executeQuery(ps);
            
            while (rs.next()) {
                final String displayName = rs.getString("DISPLAYNAME");
                final Long attributeId = rs.getLong("ATTRIBUTEID");
                HashMap<String, String> attributeDetailsMap = new HashMap<>();
                attributeDetailsMap.put("DISPLAYNAME", FormatUtil.getString(displayName));
                attributeDetailsMap.put("ATTRIBUTEID", attributeId.toString());
                attributesList.add(attributeDetailsMap);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        
        // SQL ordered by the raw DISPLAYNAME, but the map holds the FormatUtil.getString text, so
        // the list is sorted again here on the formatted name to keep it in display order.
        if (!attributesList.isEmpty()) {
        	Collections.sort(attributesList, new Comparator<HashMap<String, String>>() {
				@Override
				public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
					// String.compareTo is case-sensitive, so names starting in uppercase sort
					// before those starting in lowercase.
					return o1.get("DISPLAYNAME").compareTo(o2.get("DISPLAYNAME"));
				}
			});
        }
        
        return attributesList;
    }
	
	 /**
     * Retrieves the event history based on the provided query string.
     *
     * @param query the query string used to fetch event history details
     * @return a List of HashMap objects containing event details:
     *         'SEVERITY', 'TEXT', and 'TTIME'
     */
    public List<HashMap<String, Object>> getEventHistory(final String query) {
        List<HashMap<String, Object>> eventHistory = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try {
            // The caller's query runs as given with nothing bound; it must select SEVERITY, TEXT
            // and TTIME columns.
            ps = AMConnectionPool.getPreparedStatement(query);
            rs = AMConnectionPool.executeQuery(ps);
            
            while (rs.next()) {
                final String severity = rs.getString("SEVERITY");
                String text = rs.getString("TEXT");
                // TTIME must hold epoch milliseconds as text; a non-numeric value throws, ends the
                // loop and leaves only earlier rows in the result. The date uses MEDIUM style in
                // the JVM default locale and time zone.
                final String time = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM)
                                        .format(new Date(Long.parseLong(rs.getString("TTIME"))));
                // Every double quote becomes a single quote, e.g. say "disk" full becomes say
                // 'disk' full; the pattern here is just a literal quote.
                text = text.replaceAll("\"", "'");
                
                HashMap<String, Object> eventDetailsMap = new HashMap<>();
                eventDetailsMap.put("SEVERITY", severity);
                eventDetailsMap.put("TEXT", text);
                eventDetailsMap.put("TTIME", time);
                eventHistory.add(eventDetailsMap);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        
        return eventHistory;
    }
    
    /**
     * Retrieves the list of attribute IDs associated with a specific resource ID.
     * Filters out attributes based on their type and whether the resource is a parent monitor.
     *
     * @param source The resource ID for which attribute IDs are to be fetched
     * @return A List of Integer containing the attribute IDs
     */
    public List<Integer> getAttributeIds(final Long source) {
        List<Integer> attributeIds = new ArrayList<>();
        ResultSet rs = null;

        try {
            // Finds threshold-enabled attributes of the resource's own type by joining
            // AM_ManagedObject on TYPE=RESOURCETYPE for this RESOURCEID; source is written into
            // the text, not bound.
            rs = AMConnectionPool.executeQueryStmt("SELECT attr.TYPE,attr.ATTRIBUTEID FROM AM_ATTRIBUTES attr INNER JOIN AM_ATTRIBUTES_EXT ext ON attr.ATTRIBUTEID=ext.ATTRIBUTEID AND ext.ENABLE_THRESHOLD=1 AND attr.TYPE NOT IN (1) INNER JOIN AM_ManagedObject mo ON mo.TYPE=attr.RESOURCETYPE AND mo.RESOURCEID=" + source);
            
            while (rs.next()) {
                final int attrType = rs.getInt("TYPE");
                final int attrId = rs.getInt("ATTRIBUTEID");
                
                // Attributes of TYPE 2 are skipped when the resource is a parent monitor;
                // isParentMonitor is called once for each TYPE 2 row.
                if (attrType == 2 && DBUtil.isParentMonitor(source.intValue())) {
                    continue;
                }
                
                attributeIds.add(attrId);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            AMConnectionPool.closeResultSet(rs);
        }
        
        return attributeIds;
    }
	
	/**
	 * Counts Event rows for one source whose CATEGORY is in attributeIds, with optional TTIME and
	 * SEVERITY bounds; -1 for from, to or severity leaves that bound off. Example: source 500, ids
	 * [7,9], from -1, to 1000, severity 1 gives WHERE SOURCE=500 AND CATEGORY IN ('7','9') AND
	 * TTIME<=1000 AND SEVERITY=1.
	 */
	public long getTotalEventCount(Long source, List<Integer> attributeIds, Long from, Long to, Integer severity) {
		long totalEventCount = 0L;
		ResultSet rs = null;
		PreparedStatement ps = null;
		StringBuffer queryBuffer = new StringBuffer();
		String prefix="";
		
		try {
			queryBuffer.append("SELECT COUNT(ID) FROM Event");
			queryBuffer.append(" WHERE SOURCE="+source);
			queryBuffer.append(" AND CATEGORY IN (");
			for(Integer attributeId : attributeIds) {
				queryBuffer.append(prefix);
				// Each id is written as a quoted literal; prefix is empty before the first id and
				// a comma after it.
				queryBuffer.append("'").append(attributeId).append("'");
				prefix=",";
			}
			queryBuffer.append(")");  
			if(from != -1L) {
				queryBuffer.append(" AND TTIME>=" + from);
			}
			if(to !=-1L) {
				queryBuffer.append(" AND TTIME<=" + to);
			}
			if(severity!=-1) {
				queryBuffer.append(" AND SEVERITY=" + severity);
			}
			ps = AMConnectionPool.getPreparedStatement(queryBuffer.toString());
			rs = AMConnectionPool.executeQuery(ps);
			
			if(rs.next()) {
				// COUNT is read with getInt and widened to long; the result stays 0 when the query
				// fails or returns no row.
				totalEventCount = rs.getInt(1);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		
		return totalEventCount;
	}
	
	/**
     * Recursively retrieves and organizes child managed object details 
     * based on the provided parent resource ID.
     *
     * @param resourceId Long The parent resource ID
     * @param childMonitorTypes List<String> to be excluded from the result
     * @param moListMap TreeMap<String, List<MoDetails>> The map to store the retrieved child managed objects
     * @return TreeMap<String, List<MoDetails>> The updated map containing child managed object details
     */
    public static TreeMap<String, List<MoDetails>> getMoListForMonitor(Long resourceId, 
    																	List<String> childMonitorTypes, 
    																	TreeMap<String, List<MoDetails>> moListMap) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        PreparedStatement ps1 = null;
        ResultSet rs1 = null;
        String parentName = "";
        String parentType = "";
        
        try {
            StringBuffer queryBuffer = new StringBuffer();
            queryBuffer.append("SELECT mo.RESOURCEID,mo.DISPLAYNAME,mo.TYPE FROM AM_ManagedObject mo ");
            queryBuffer.append("INNER JOIN AM_PARENTCHILDMAPPER pc ON pc.CHILDID=mo.RESOURCEID ");
            queryBuffer.append("AND pc.PARENTID=? ");
            
            // Each excluded type gets one placeholder; they are bound below from index 2 because
            // index 1 holds the parent id.
            if (childMonitorTypes.size() > 0) {
                queryBuffer.append("AND mo.TYPE NOT").append(DBQueryUtil.getInPreparedStmt(childMonitorTypes.size()));
            }
            
            queryBuffer.append("ORDER BY mo.TYPE,mo.DISPLAYNAME");   
            
            // Reads the parent's own RESOURCENAME and TYPE, which decide below whether child names
            // lose their parent prefix; if the parent row is missing both stay empty and no
            // stripping happens.
            ps1 = AMConnectionPool.getPreparedStatement("SELECT RESOURCENAME,TYPE FROM AM_ManagedObject where RESOURCEID = ?");
            ps1.setLong(1, resourceId);
            rs1 = AMConnectionPool.executeQuery(ps1);
            
            if (rs1.next()) {
                parentName = rs1.getString("RESOURCENAME");
                parentType = rs1.getString("TYPE");
            }
            
            ps = AMConnectionPool.getPreparedStatement(queryBuffer.toString());
            ps.setLong(1, resourceId);
            for (int i = 0; i < childMonitorTypes.size(); i++) {
                ps.setString(i + 2, childMonitorTypes.get(i));
            }
            
            rs = AMConnectionPool.executeQuery(ps);
            
            while (rs.next()) {
                Long moResId = rs.getLong("RESOURCEID");
                String moDisplayName = rs.getString("DISPLAYNAME");
                String moType = rs.getString("TYPE");
                String moTypeDispName = rs.getString("TYPE");
                // Group key is the second underscore-separated segment when there is an
                // underscore, e.g. 'A_B' and 'A_B_C' are both filed under 'B', while 'Disk' stays
                // 'Disk'.
                moTypeDispName = moTypeDispName.indexOf("_") == -1 ? moTypeDispName : moTypeDispName.split("_")[1];
                
                // Groups are created on demand in the map passed through the whole recursion, so
                // children of every depth land in the same map.
                if(!moListMap.containsKey(moTypeDispName)) {
                    moListMap.put(moTypeDispName, new ArrayList());
                }
                
                // Only for the host-type parents listed here are child display names expected to
                // carry a parent:type prefix that is cut off.
                if (parentType.toLowerCase().indexOf("windows") != -1 || parentType.equals("Node") ||
                    parentType.equals("Linux") || parentType.equals("SUN") || parentType.equals("SUN PC") ||
                    parentType.equals("AIX") || parentType.equals("AS400/iSeries") || parentType.equals("HP-UX") ||
                    parentType.equals("HP-TRU64") || parentType.equals("FreeBSD") || parentType.equals("Mac OS") ||
                    parentType.toLowerCase().indexOf("novell") != -1) {
                    
                    String fullName = parentName + ":" + moType;
                    
                    if (moType.equals("Disk")) {
                        fullName = parentName + ":DiskUtilization";
                    }
                    
                    // Example: parent 'srv1', moType 'Disk', display 'srv1:DiskUtilization-C:'
                    // gives fullName 'srv1:DiskUtilization-' and the stored name 'C:'; if the
                    // display contains 'Disk -', the prefix looked for ends in ' -' instead.
                    if (moDisplayName.contains(moType + " -")) {
                        fullName = fullName + " -";
                    } else {
                        fullName = fullName + "-";
                    }
                    
                    // Without the prefix the display name is kept whole; with it, everything up to
                    // and including its first occurrence is dropped.
                    if (moDisplayName.contains(fullName)) {
                        int index = moDisplayName.indexOf(fullName);
                        moDisplayName = moDisplayName.substring(index + fullName.length());
                    }
                }                
                // Each backslash is doubled, so a name with one backslash is stored with two.
                moDisplayName = moDisplayName.replace("\\", "\\\\");
                moListMap.get(moTypeDispName).add(new MoDetails(moResId, moDisplayName,moType));
                
                // Recurses into each child before reading the next row, so every level holds its
                // own open statements while its parent's cursor stays open. There is no depth
                // limit or visited set, so the walk relies on AM_PARENTCHILDMAPPER holding no
                // cycles.
                getMoListForMonitor(moResId, childMonitorTypes, moListMap);
            }
            
        } catch (Exception e) {
            // Errors are printed and swallowed; the map is returned with whatever was added before
            // the failure.
            e.printStackTrace();
        } finally {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
            AMConnectionPool.closeResultSetandPrepStmt(rs1, ps1);
        }
        return moListMap;
    }

    
    /**
     * Runs the framed alarm query, maps each row to a ListAlarmsResponseDTO, then puts pagination
     * and a severity summary into meta. frameQuery must run before setPreparedStatementValues
     * because it stores the filtered resource ids in params, which the binder reads to decide
     * which placeholders exist.
     */
    public APMAPIResponseDTO getAlerts(final ListAlarmsRequestDTO params, final APMPaginationRequestDTO paginationParams,
			final APMUser userDetails) throws APMAPIException {
    	APMAPIResponseDTO responseData = new APMAPIResponseDTO();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			List<ListAlarmsResponseDTO> alarms = new ArrayList<>();
			int totalRecords = 0;
			final QueryProperties queryProperties = frameQuery(params, paginationParams, userDetails);
			final String query = queryProperties.getEntireQuery();
			ps = AMConnectionPool.getPreparedStatement(query);
			
			// Values are bound by position, so this must follow the placeholder order frameQuery
			// wrote across its CTEs.
			setPreparedStatementValues(params, ps, queryProperties);
		    final long startTime = System.currentTimeMillis();
		    rs = AMConnectionPool.executeQuery(ps);
		    
		    AMLog.debug("APMAlarmDao :: getAlerts() :: Query execution time :: "
		    		+ (System.currentTimeMillis() - startTime));
		    
		    // Both lookups are made once per request and only read inside the row loop.
		    final Map<String, String> allMasDispNames = EnterpriseUtil.getAllManagedServerDisplayName();
			final Map<Long, String> userImages = UserUtil.getAllUserImagePath();
			
			while (rs.next()) {
				final ListAlarmsResponseDTO alarmDetails = new ListAlarmsResponseDTO();
				
				final long resourceId = rs.getLong("RESOURCEID");
				alarmDetails.setResourceId(resourceId);
				alarmDetails.setDisplayName(rs.getString("DISPLAYNAME"));
				alarmDetails.setHostName(rs.getString("HOSTNAME") != null ? rs.getString("HOSTNAME") : "");
				alarmDetails.setIpAddress(rs.getString("IPADDRESS") != null ? rs.getString("IPADDRESS") : "");
				
				final String monitorType = rs.getString("MONITORTYPE");
				// TYPEDISPLAYNAME is null when no resource-type name exists, so the raw monitor
				// type is shown instead.
				final String monitorTypeDisplayName = rs.getString("TYPEDISPLAYNAME") != null ? 
						rs.getString("TYPEDISPLAYNAME") : monitorType;
				alarmDetails.setMonitorType(monitorType);
				alarmDetails.setMonitorTypeDisplayName(FormatUtil.getString(monitorTypeDisplayName));
				
				final long parentResourceId = rs.getLong("PARENTMONITORID");
				
				// A NULL PARENTMONITORID reads as 0 through getLong, so 0 means no parent and is
				// reported as -1 with empty name and type.
				if (parentResourceId == 0) {
					alarmDetails.setParentResourceId(-1L);
					alarmDetails.setParentMonitorName("");
					alarmDetails.setParentMonitorType("");
				} else {
					alarmDetails.setParentResourceId(parentResourceId);
					alarmDetails.setParentMonitorName(rs.getString("PARENTMONITORNAME"));
					alarmDetails.setParentMonitorType(rs.getString("PARENTTYPE"));
				}
			
				// TOTALRECORDS comes from count(*) over() and is the same on every row, so keeping
				// the last value gives the count before paging; with no rows it stays 0.
				totalRecords = rs.getInt("TOTALRECORDS");
				final int severity = rs.getInt("SEVERITY");
				final int attributeType = rs.getInt("ATTRIBUTETYPE");
				
				alarmDetails.setSeverity(severity);
				// The same severity can read differently by attribute type, so both are passed.
				alarmDetails.setSeverityText(APMAlarmUtil.getSeverityText(severity, attributeType));
				alarmDetails.setAlertCreationTime(FormatUtil.formatDT(rs.getString("CREATETIME")));
				final long modTime = rs.getLong("MODTIME");
				alarmDetails.setAlertModifiedTimeInMillis(modTime);
				alarmDetails.setAlertModifiedTime(FormatUtil.formatDT(String.valueOf(modTime)));
				
				// Age is measured from now, e.g. a MODTIME one hour ago passes 3600000 ms to
				// convertMillisToPrettyTime.
				alarmDetails.setPrettyTime(APMAlarmUtil.convertMillisToPrettyTime(System.currentTimeMillis() - modTime));
				
				alarmDetails.setMessage(rs.getString("MMESSAGE"));
				alarmDetails.setMessageText(FormatUtil.findAndReplaceHTMLTags(rs.getString("MMESSAGE")));
				final String technician = rs.getString("WHO");
				// WHO holds the literal string 'NULL' when no one has picked up the alarm; it is
				// shown as empty.
				alarmDetails.setTechnician("NULL".equals(technician) ? "" : technician);
				
				if(technician != null && !technician.equals("NULL") && !technician.isEmpty()) {
					String username = technician;
					
					// On the admin server, a technician without the '-CentralServer' suffix on an
					// alarm not running in admin gets only the default image and no user id.
					if(EnterpriseUtil.isAdminServer() && !EnterpriseUtil.isResourceRunningInAdmin(String.valueOf(resourceId)) && !username.contains("-CentralServer")) {
						alarmDetails.setTechnicianUserImage(UserUtil.DEFAULT_PROFILE_IMAGE_PATH);
					} else {
						if (username.contains("-CentralServer")) {
							// Cuts at the last hyphen, e.g. 'ops-CentralServer' becomes 'ops'; a
							// name with more hyphens keeps everything before the last one.
							username = username.substring(0, username.lastIndexOf('-'));
						}
						// Known user names get their id and stored image, or the default image
						// when none is stored; unknown non-empty names get the default image only.
						if(DBUtil.username_userid_mapping.get(username) != null) {
							long userId = Long.parseLong(DBUtil.username_userid_mapping.get(username));
							alarmDetails.setTechnicianUserId(userId);
							final String technicianImage = userImages.getOrDefault(userId, UserUtil.DEFAULT_PROFILE_IMAGE_PATH);
							alarmDetails.setTechnicianUserImage(technicianImage);
						} else if(!username.isEmpty()) {
							alarmDetails.setTechnicianUserImage(UserUtil.DEFAULT_PROFILE_IMAGE_PATH);
						}
					}
				}
				
				final long attributeId = rs.getLong("ATTRIBUTEID");
				// Entity key is resourceId_attributeId, e.g. 1001 and 702 give '1001_702'.
				alarmDetails.setEntity(resourceId + "_" + attributeId);
				alarmDetails.setAttributeId(attributeId);
				alarmDetails.setAttributeName(rs.getString("ATTRIBUTE"));
				alarmDetails.setAttributeDisplayName(FormatUtil.getString(rs.getString("ATTRIBUTEDISPLAYNAME")));
				// COUNT is null for alarms with no annotation and getInt returns 0 for it, giving
				// false.
				alarmDetails.setAnnotationAdded(rs.getInt("COUNT") > 0);
				final String latestNote = rs.getString("LATESTNOTE");
				alarmDetails.setLatestNote(latestNote != null ? latestNote : "");
						
				String managedServerName = "";
				
				if (EnterpriseUtil.isAdminServer()) {
					final String allotedRange = EnterpriseUtil.getAllotedRange(String.valueOf(resourceId));
					// On the admin server the name is looked up by the allotted range of the
					// resource id; a range with no name in the map yields null here.
					managedServerName = allMasDispNames.get(allotedRange);
				} 

				alarmDetails.setManagedServerName(managedServerName);
				final long workOrderId = rs.getLong("WORKORDERID");
				final String sysId = rs.getString("SYSID");
				
				// A positive WORKORDERID wins over SYSID; with neither, both link and id are empty
				// strings.
				if (workOrderId > 0) {
					alarmDetails.setTicketURL(APMHelpDeskUtil.getTicketUrl(workOrderId));
					alarmDetails.setTicketId(String.valueOf(workOrderId));
				} else if (sysId != null) {
					alarmDetails.setTicketURL(APMHelpDeskUtil.getTicketUrl(sysId));
					alarmDetails.setTicketId(sysId);
				} else {
					alarmDetails.setTicketURL("");
					alarmDetails.setTicketId("");
				}
				
				alarms.add(alarmDetails);
			}

			final APMPaginationResponseDTO paginationData = new APMPaginationResponseDTO();
			paginationData.setPage(paginationParams.getPage());

			// A positive limit below the match count caps records and pages, e.g. limit 60 with
			// 200 matches and 25 rows per page gives 60 records and 3 pages. Otherwise 101 matches
			// at 25 rows gives 5 pages, and no returned rows gives 0 pages.
			if (params.getLimit() != 0 && params.getLimit() < totalRecords) {
				paginationData.setRecords(params.getLimit());
				final int totalPages = (int) Math.ceil((double) params.getLimit() / paginationParams.getRows());
				paginationData.setTotal(totalPages);
			} else {
				paginationData.setRecords(totalRecords);
				final int totalPages = alarms.isEmpty() ? 0 : (int) Math.ceil((double) totalRecords / paginationParams.getRows());
				paginationData.setTotal(totalPages);
			}

			final Map<String, Object> meta = new HashMap<>();
			meta.put("pagination", paginationData);
			// The summary reruns the same filters as a separate grouped query without paging, so
			// its counts cover every match, not only this page.
			meta.put("alarmSummary", getAlarmSummaryData(params, userDetails));
			responseData.setData(alarms);
			responseData.setMeta(meta);
			
		} catch (final SQLException e) {
			AMLog.debug("APMAlarmService :: getAlerts() :: Error occurred :: " + e.getMessage());
			e.printStackTrace();
			throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_DAO_ERROR);
        } catch (final Exception e) {
        	AMLog.debug("APMAlarmService :: getAlerts() :: Error occurred :: " + e.getMessage());
        	e.printStackTrace();
			throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_SERVER_ERROR);
        } finally {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
		
		return responseData;
	}
	
	/**
	 * Assembles the full statement in this order: WITH, CUSTOMFIELDMONITORS when a custom-field
	 * filter is set, the hierarchy CTE, ANNODETAILS, ALERTDETAILS, then the final SELECT with sort
	 * and paging. Later CTEs refer to earlier ones and the binder follows the same order. The
	 * returned QueryProperties keeps getAlarmQuery's search condition for binding, while its
	 * entire query is replaced with the full statement.
	 */
	public QueryProperties frameQuery(final ListAlarmsRequestDTO params, final APMPaginationRequestDTO paginationParams,
			final APMUser userDetails) {
		final StringBuilder sql = new StringBuilder();
		
		// A custom-field filter counts as present with all of name, value and type set, or with a
		// non-empty value-id list.
		final boolean customFieldFilterPresent = (params.getCustomFieldName() != null && params.getCustomFieldValue() != null && params.getCustomFieldType() != null) ||
				(params.getCustomFieldValueIdList() != null && !params.getCustomFieldValueIdList().isEmpty());
		
		// RECURSIVE is written once after WITH and covers the whole CTE list; the MSSQL branch
		// leaves it out since MSSQL does not use that keyword.
		sql.append("WITH ").append(DBQueryUtil.isMssql() ? "" : "RECURSIVE ");
		
		if(customFieldFilterPresent) {
			sql.append(getCustomFieldsCTE(params)).append(", ");
		}
		
		if(DBQueryUtil.isMssql()) {
			sql.append(getManagedObjectCTEForMSSQL(params, userDetails));
		} else {
			sql.append(getManagedObjectCTE(params, userDetails));
		}
		
		sql.append(", ").append(getAnnotationCTE()).append(", ");
		final QueryProperties queryProperties = getAlarmQuery(params);
		final StringBuilder coreQuery = new StringBuilder(queryProperties.getEntireQuery());
		coreQuery.append(getListAlarmsCommand(params));
		
		coreQuery.append(getSortByCondition(params));
		final int page = paginationParams.getPage();
		final int rows = paginationParams.getRows();
		// Pages are 1-based, e.g. page 3 with 25 rows gives offset 50; rows of 0 or less turns
		// paging off and every match is returned.
		final int offset = rows > 0 ? ((page - 1) * rows) : 0;

		if (rows > 0) {
			// Pgsql gets paging from DBQueryUtil.addLimit; other databases use OFFSET ... FETCH
			// NEXT after the ORDER BY.
			if (DBQueryUtil.isPgsql()) {
				sql.append(DBQueryUtil.addLimit(coreQuery.toString(), offset, rows, "", true));
			} else {
				sql.append(coreQuery).append("OFFSET ").append(offset).append(" ROWS FETCH NEXT ").append(rows)
						.append(" ROWS ONLY");
			}
		} else {
			sql.append(coreQuery);
		}
		AMLog.debug("APMAlarmDao :: frameQuery() :: query :: " + sql);
		queryProperties.setEntireQuery(sql.toString());
		return queryProperties;
	}
	
	/**
	 * Final SELECT over ALERTDETAILS; count(*) over() is evaluated before OFFSET/FETCH or LIMIT,
	 * so each returned row carries the total match count. A severity other than ALL becomes a list
	 * from APMAlarmUtil.getSeverityArray, matched against TEMP_SEVERITY, which already folds in
	 * the attribute type.
	 */
	private String getListAlarmsCommand(final ListAlarmsRequestDTO params) {
		final StringBuilder sql = new StringBuilder();
		
		sql.append("SELECT count(*) over() AS TOTALRECORDS, * FROM ALERTDETAILS ");
		
		final String severity = params.getSeverity();
		if (severity != null && !"ALL".equalsIgnoreCase(severity)) {
			final int[] severities = APMAlarmUtil.getSeverityArray(severity);
			sql.append("WHERE TEMP_SEVERITY IN (");
			
			for (int i = 0; i < severities.length; i++) {
				if (i > 0) {
					sql.append(",");
				}
				sql.append(severities[i]);
			}
			sql.append(") ");
		}
		
		return sql.toString();
	}

	/**
	 * Binds placeholders in the order the builders wrote them: the two custom-field values, the
	 * anchor's type or category list, the two passes below, then the search-filter values. Example
	 * with types [A,B], no categories, no resource ids and no custom field: indexes 1-2 for the
	 * anchor, 3-4 for the recursive member, 5-6 for ALERTDETAILS, search values from 7.
	 */
	public void setPreparedStatementValues(final ListAlarmsRequestDTO params, final PreparedStatement ps, final QueryProperties queryProperties) throws Exception{		
		int i = 1;
		final List<String> monitorTypes = params.getMonitorTypeList();
		final List<String> categories = params.getCategoryList();
		final List<Long> resourceIds = params.getFilteredResourceIdsList();
		
		// Looks up the stored names for the given display name and value and binds them to the two
		// ? in CUSTOMFIELDMONITORS.
		if(params.getCustomFieldName() != null && params.getCustomFieldValue() != null && MyFieldUtil.FieldMETA.getTableName(params.getCustomFieldType()) != null) {
			String[] fieldDisplayNames = MyFieldUtil.getEtoNKeyNameFromDisplayName(params.getCustomFieldName(), params.getCustomFieldValue());
			ps.setString(i, fieldDisplayNames[0]);
			i++;
			ps.setString(i, fieldDisplayNames[1]);
			i++;
		}
		
		// The filtered list is the one the hierarchy builder stored; when it is empty and the
		// custom-field triple is incomplete, the anchor used a type list, or else a category list,
		// and that list is bound here.
		if (resourceIds.isEmpty()
				&& (params.getCustomFieldName() == null || params.getCustomFieldValue() == null || params.getCustomFieldType() == null)) {
			if (monitorTypes != null && !monitorTypes.isEmpty()) {
				for(String monitorType : monitorTypes) {
					ps.setString(i, monitorType);
					i++;
				}
			} else if (categories != null && !categories.isEmpty()) {
				for(String category : categories) {
					ps.setString(i, category);
					i++;
				}
			}
		}

		// Two passes: one for the recursive member's COALESCE(...) IN list and one for the
		// mh.PARENTTYPE and mh.CATEGORY lists in ALERTDETAILS. In the recursive member types win
		// over categories; ALERTDETAILS takes both.
		final int count = 2;
		for (int itr = 0; itr < count; itr++) {
			if (monitorTypes != null && !monitorTypes.isEmpty()) {
				for (final String monitorType : monitorTypes) {
					ps.setString(i, monitorType);
					i++;
				}
			}
			if (categories != null && !categories.isEmpty() && (itr == 1 || monitorTypes == null || monitorTypes.isEmpty())) {
				for (final String category : categories) {
					ps.setString(i, category);
					i++;
				}
			}
		}
		
		// Search-filter values start at the next free index i.
		if(queryProperties.getConditionString() != null && !queryProperties.getConditionString().isEmpty()) {
			QueryBuilder.setPreparedStatementValues(ps, i, queryProperties);
		}
	}
	
	/**
	 * Builds the recursive ManagedObjectHierarchy CTE used outside MSSQL: anchor rows for the
	 * top-level matches, then children through AM_PARENTCHILDMAPPER. Anchor filters start with AND
	 * because they extend the ON clause of the inner join to AM_ManagedResourceType, which has no
	 * WHERE. When resource ids survive filtering they are stored with
	 * params.setFilteredResourceIdsList for the binder.
	 */
	public StringBuilder getManagedObjectCTE(final ListAlarmsRequestDTO params, final APMUser userDetails) {
		final StringBuilder sql = new StringBuilder();
		String masCondition = null;
		
		final List<Integer> masIds = params.getManagedServerIdList();
		// DELEGATEDADMIN and OPERATOR roles are limited below to resources or groups tied to their
		// user name.
		final boolean isPrevilegedUser = "DELEGATEDADMIN".equalsIgnoreCase(userDetails.getRole()) || "OPERATOR".equalsIgnoreCase(userDetails.getRole());
		
		// On the admin server each chosen managed-server id adds one range test, joined with OR;
		// id 0 means ids below EnterpriseUtil.RANGE. Example: ids [0,3] give AND (m.RESOURCEID <
		// RANGE OR (m.RESOURCEID >= lo AND m.RESOURCEID <= hi)) with lo and hi from
		// getResourceIDRangeForMAS(3).
		if (EnterpriseUtil.isAdminServer() && SecurityUtil.isValidList(masIds)) {
			final List<String> conditions = new ArrayList<>();

			for (final int masId : masIds) {
				if (masId == 0) {
					conditions.add("m.RESOURCEID < " + EnterpriseUtil.RANGE);
				} else {
					final long[] resIdRange = EnterpriseUtil.getResourceIDRangeForMAS(masId);
					conditions.add("(m.RESOURCEID >= " + resIdRange[0] + " AND m.RESOURCEID <= " + resIdRange[1] + ")");
				}
			}

			masCondition = "AND (" + String.join(" OR ", conditions) + ")";
		}
		
		List<Long> resourceIds = params.getResourceIdList();
		final List<Long> monitorGroupIds = params.getMonitorGroupIdList();
		final List<String> monitorNames = params.getMonitorNameList();
		final List<String> monitorGroups = params.getMonitorGroupList();
		final List<String> monitorTypes = params.getMonitorTypeList();
		final List<String> categories = params.getCategoryList();
		
		sql.append("ManagedObjectHierarchy AS ( ");
		sql.append("SELECT m.RESOURCEID, m.DISPLAYNAME, m.TYPE AS MONITORTYPE, mr.DISPLAYNAME AS TYPEDISPLAYNAME, ");
		if(DBQueryUtil.isMssql()) {
			sql.append("CAST(NULL AS BIGINT) AS PARENTMONITORID, CAST(NULL AS NVARCHAR(515)) AS PARENTMONITORNAME, ");
		} else {
			sql.append("NULL :: BIGINT AS PARENTMONITORID, NULL :: VARCHAR AS PARENTMONITORNAME, ");
		}
		sql.append("m.TYPE AS PARENTTYPE, mr.RESOURCEGROUP AS CATEGORY, 1 as LEVEL ");
		sql.append("FROM AM_ManagedObject m ");
		sql.append("INNER JOIN AM_ManagedResourceType mr on mr.RESOURCETYPE=m.TYPE ");
		
		if(masCondition != null) {
			sql.append(masCondition);
		}
		
		final boolean customFieldFilterPresent = (params.getCustomFieldName() != null && params.getCustomFieldValue() != null && params.getCustomFieldType() != null) ||
				(params.getCustomFieldValueIdList() != null && !params.getCustomFieldValueIdList().isEmpty());
		
		// The anchor applies the custom-field set only for users who are not privileged and gave
		// no group filter; ALERTDETAILS applies it to every caller.
		if(params.getMonitorGroup() == null && !SecurityUtil.isValidList(monitorGroupIds) && !isPrevilegedUser && customFieldFilterPresent) {
			sql.append("AND m.RESOURCEID IN (SELECT RESOURCEID FROM CUSTOMFIELDMONITORS) ");
		}
		
		if(params.getExcludeUnmanaged()) {
			sql.append("AND m.RESOURCEID NOT IN (SELECT RESID FROM AM_UNMANAGEDNODES) ");
		}
		
		// Named monitors or ids pick non-'HAI' rows; the group filters further down pick 'HAI'
		// rows.
		if (!monitorNames.isEmpty() || !resourceIds.isEmpty()) {
			sql.append("AND m.TYPE != 'HAI' ");
		}
		
		// Monitor names replace resourceIds with the ids found for them plus -1; a group-name list
		// then replaces that list again, so group names win when both are given.
		if (!monitorNames.isEmpty()) {
			resourceIds = DBUtil.getResourceIdsForDisplayNames(monitorNames);
			resourceIds.add(-1L);
		}
		
		if (params.isOnlyMonitorGroups() || params.getMonitorGroup() != null || !monitorGroupIds.isEmpty()) {
			sql.append("AND m.TYPE = 'HAI' ");
		}
		
		if (monitorGroups != null && !monitorGroups.isEmpty()) {
			resourceIds = DBUtil.getResourceIdsForDisplayNames(monitorGroups);
			resourceIds.add(-1L);
		}

		// Group ids are added to whichever list resourceIds holds at this point.
		if (monitorGroupIds != null && !monitorGroupIds.isEmpty()) {
			resourceIds.addAll(monitorGroupIds);
		}
		
		if (resourceIds != null) {
			final List<Long> filteredResourceIds = new ArrayList<>();
			if (isPrevilegedUser) {
				final String userName = userDetails.getName();
				
				// Privileged users keep only requested ids found in their associated resources,
				// compared as strings; with no ids requested they get every group they own
				// instead.
				if(!resourceIds.isEmpty()) {
					final Vector<String> associatedResourceIds = ClientDBUtil.getResourceIdentity(userName);
					
					for (final long resID : resourceIds) {
						if(associatedResourceIds.contains(String.valueOf(resID))) {
							filteredResourceIds.add(resID);
						}
					}
				} else {
					final Vector<String> associatedGroupIds = new Vector<>(ClientDBUtil.getAssociatedMonitorGroupsForOwner(userName));
					
					for(String groupID : associatedGroupIds) {
						filteredResourceIds.add(Long.parseLong(groupID));
					}
				}
				AMLog.debug("APMAlarmService :: getManagedObjectCTE() :: filteredResourceIds length :: " + filteredResourceIds.size());
			} else {
				filteredResourceIds.addAll(resourceIds);
			}
			
			// Ids are written after a leading -1, e.g. [5,8] gives IN (-1,5,8).
			if(!filteredResourceIds.isEmpty()) {
				sql.append("AND m.RESOURCEID IN (-1,");
				
				for(int i = 0; i < filteredResourceIds.size(); i++) {
					if (i > 0) {
						sql.append(",");
					}
					sql.append(filteredResourceIds.get(i));
				}
				sql.append(") ");
				params.setFilteredResourceIdsList(filteredResourceIds);
			} else {
				// No usable ids: fall back to a bound IN list on monitor type, or else on
				// category, only when the custom-field triple is incomplete;
				// setPreparedStatementValues uses the same test to bind it.
				if(params.getCustomFieldName() == null || params.getCustomFieldValue() == null || params.getCustomFieldType() == null) {
					if (monitorTypes != null && !monitorTypes.isEmpty()) {
						sql.append("AND m.TYPE ").append(DBQueryUtil.getInPreparedStmt(monitorTypes.size()));
					} else if (categories != null && !categories.isEmpty()) {
						sql.append("AND mr.RESOURCEGROUP ").append(DBQueryUtil.getInPreparedStmt(categories.size()));
					}
				}
				// Ids were requested but none survived the privilege filter, so the anchor is held
				// to -1 only instead of losing the id filter.
				if(!resourceIds.isEmpty()) {
					sql.append("AND m.RESOURCEID IN (-1) ");
				}
			}
		}
		
		// MSSQL gets UNION ALL, other databases plain UNION.
		sql.append("UNION ").append(DBQueryUtil.isMssql() ? " ALL " : "");
		sql.append("SELECT pcm.CHILDID, m.DISPLAYNAME, m.TYPE AS MONITORTYPE, mr.DISPLAYNAME AS TYPEDISPLAYNAME, ");
		
		if(DBQueryUtil.isMssql()) {
			// A child whose type has an AM_ManagedResourceType row starts a fresh entry with no
			// parent and LEVEL 1; a child without one inherits the parent's id, name, type and
			// category and goes one level deeper.
			sql.append("CASE WHEN mr.RESOURCETYPE IS NOT NULL THEN CAST(NULL AS BIGINT) ELSE mh.RESOURCEID END AS PARENTMONITORID, ");
			sql.append("CASE WHEN mr.RESOURCETYPE IS NOT NULL THEN CAST(NULL AS NVARCHAR(515)) ELSE mh.DISPLAYNAME END AS PARENTMONITORNAME, ");
		} else {
			sql.append("CASE WHEN mr.RESOURCETYPE IS NOT NULL THEN NULL ELSE mh.RESOURCEID END AS PARENTMONITORID, ");
			sql.append("CASE WHEN mr.RESOURCETYPE IS NOT NULL THEN NULL ELSE mh.DISPLAYNAME END AS PARENTMONITORNAME, ");
		}
		
		sql.append("CASE WHEN mr.RESOURCETYPE IS NOT NULL THEN m.TYPE ELSE mh.MONITORTYPE END AS PARENTTYPE, ");
		sql.append("COALESCE(mr.RESOURCEGROUP, mh.CATEGORY) AS CATEGORY, ");
		sql.append("CASE WHEN mr.RESOURCETYPE IS NOT NULL THEN 1 ELSE mh.LEVEL + 1 END AS LEVEL ");
		sql.append("FROM AM_PARENTCHILDMAPPER pcm ");
		sql.append("INNER JOIN ManagedObjectHierarchy mh ON pcm.PARENTID = mh.RESOURCEID ");
		sql.append("INNER JOIN AM_ManagedObject m ON pcm.CHILDID = m.RESOURCEID ");
		
		// With includeSubLevel a left join (OUTER APPLY on MSSQL) keeps children that have no
		// resource-type row; otherwise the inner join drops them.
		if(params.isIncludeSubLevel() != null && params.isIncludeSubLevel()) {
			if (DBQueryUtil.isMssql()) {
				sql.append(
						"OUTER APPLY (SELECT * FROM AM_ManagedResourceType WHERE AM_ManagedResourceType.RESOURCETYPE = m.TYPE) mr ");
			} else {
				sql.append("LEFT JOIN AM_ManagedResourceType mr on mr.RESOURCETYPE=m.TYPE ");
			}
		} else {
			sql.append("INNER JOIN AM_ManagedResourceType mr on mr.RESOURCETYPE=m.TYPE ");
		}
		// mh.LEVEL grows only through rows without a resource-type row and resets to 1 otherwise,
		// so the cap of 15 bounds how deep those sub-levels are followed.
		sql.append("WHERE mh.LEVEL <= 15 ");
		
		if(masCondition != null) {
			sql.append(masCondition);
		}
		
		if(params.isOnlyMonitorGroups()) {
			sql.append("AND mr.RESOURCETYPE = 'HAI' ");
		}
		
		if(params.getExcludeUnmanaged()) {
			sql.append("AND m.RESOURCEID NOT IN (SELECT RESID FROM AM_UNMANAGEDNODES) ");
		}
		
		// Children pass when their type, or category, is 'HAI', absent ('childmo' through
		// COALESCE), or one of the bound values; types win over categories here, as the first
		// binding pass expects.
		if (monitorTypes != null && !monitorTypes.isEmpty()) {
			sql.append("AND COALESCE(mr.RESOURCETYPE, 'childmo') IN ('HAI', 'childmo'");
			for (int i = 0; i < monitorTypes.size(); i++) {
				sql.append(",?");
			}
			sql.append(") ");
		} else if (categories != null && !categories.isEmpty()) {
			sql.append("AND COALESCE(mr.RESOURCEGROUP, 'childmo') IN ('HAI', 'childmo'");
			for (int i = 0; i < categories.size(); i++) {
				sql.append(",?");
			}
			sql.append(") ");
		}
		// Closes the CTE; the caller writes the comma before the next one.
		sql.append(") ");		
		return sql;
	}
	
	/**
	 * Builds the same hierarchy for MSSQL from getAnchorPartMOCTE and getRecursivePartMOCTE. The
	 * anchor must be built first because it stores the filtered ids that the check after the
	 * recursive part reads. With includeSubLevel a second CTE, ManagedObjectHierarchy_MO, is
	 * added, and ALERTDETAILS reads that one instead.
	 */
	public StringBuilder getManagedObjectCTEForMSSQL(final ListAlarmsRequestDTO params, final APMUser userDetails) {
		final StringBuilder sql = new StringBuilder();
		final List<Long> monitorGroupIds = params.getMonitorGroupIdList();
		final List<String> monitorGroups = params.getMonitorGroupList();
		
		final boolean customFieldFilterPresent = (params.getCustomFieldName() != null && params.getCustomFieldValue() != null && params.getCustomFieldType() != null) ||
				(params.getCustomFieldValueIdList() != null && !params.getCustomFieldValueIdList().isEmpty());
		
		sql.append("ManagedObjectHierarchy AS ( ");
		
		sql.append(getAnchorPartMOCTE(params, userDetails));		
		sql.append("UNION ").append(DBQueryUtil.isMssql() ? " ALL " : "");
		sql.append(getRecursivePartMOCTE(params, userDetails, false));

		final List<Long> filteredResIds = params.getFilteredResourceIdsList();
		
		// With no custom-field, group or id filter, rows whose parent is 'HAI' are dropped; this
		// AND joins the WHERE that ends the recursive part.
		if(!customFieldFilterPresent && !SecurityUtil.isValidList(monitorGroups) && !SecurityUtil.isValidList(monitorGroupIds) && 
				!SecurityUtil.isValidList(filteredResIds)) {
			sql.append("AND mh.MONITORTYPE != 'HAI' ");
		}

		if(params.isIncludeSubLevel() != null && params.isIncludeSubLevel()) {
			sql.append("), ");

			// ManagedObjectHierarchy_MO copies every hierarchy row and recursively adds children
			// carrying their parent's id, name, type and category.
			sql.append("ManagedObjectHierarchy_MO AS ( ");
			sql.append("SELECT * FROM ManagedObjectHierarchy mh ");
			sql.append("UNION ").append(DBQueryUtil.isMssql() ? " ALL " : "");
			sql.append(getRecursivePartMOCTE(params, userDetails, true));

			sql.append(") ");
		} else {
			sql.append(") ");
		}
		
		return sql;
	}
	
	/**
	 * Recursive member for the MSSQL CTEs. With isChildMOCTE false it walks ManagedObjectHierarchy
	 * and gives typed children fresh rows with no parent and LEVEL 1; with true it walks
	 * ManagedObjectHierarchy_MO, links each child to its parent row, adds 1 to LEVEL and skips
	 * types already listed as a MONITORTYPE in ManagedObjectHierarchy. Only the false form writes
	 * ? placeholders, so the binding count is the same with or without sub-levels.
	 */
	public static String getRecursivePartMOCTE(final ListAlarmsRequestDTO params, final APMUser userDetails, 
			boolean isChildMOCTE) {
		final StringBuilder sql = new StringBuilder();
		String masCondition = null;
		
		final List<Integer> masIds = params.getManagedServerIdList();
		
		// Same managed-server range condition as the anchor builds.
		if (EnterpriseUtil.isAdminServer() && SecurityUtil.isValidList(masIds)) {
			final List<String> conditions = new ArrayList<>();
			for (final int masId : masIds) {
				if (masId == 0) {
					conditions.add("m.RESOURCEID < " + EnterpriseUtil.RANGE);
				} else {
					final long[] resIdRange = EnterpriseUtil.getResourceIDRangeForMAS(masId);
					conditions.add("(m.RESOURCEID >= " + resIdRange[0] + " AND m.RESOURCEID <= " + resIdRange[1] + ")");
				}
			}
			masCondition = "AND (" + String.join(" OR ", conditions) + ")";
		}
				
		final List<String> monitorTypes = params.getMonitorTypeList();
		final List<String> categories = params.getCategoryList();

		sql.append("SELECT pcm.CHILDID, m.DISPLAYNAME, m.TYPE AS MONITORTYPE, ");

		if(isChildMOCTE) {
			sql.append("mh.RESOURCEID AS PARENTMONITORID, ");
			sql.append("CAST(mh.DISPLAYNAME AS NVARCHAR(515)) AS PARENTMONITORNAME, ");
			sql.append("mh.MONITORTYPE AS PARENTTYPE, mh.CATEGORY, ");
			sql.append("mh.LEVEL + 1 AS LEVEL ");
			sql.append("FROM AM_PARENTCHILDMAPPER pcm ");
			sql.append("INNER JOIN ManagedObjectHierarchy_MO mh ON pcm.PARENTID = mh.RESOURCEID ");
		} else {
			sql.append("CAST(NULL AS BIGINT) AS PARENTMONITORID, ");
			sql.append("CAST(NULL AS NVARCHAR(515)) AS PARENTMONITORNAME, ");
			sql.append("m.TYPE AS PARENTTYPE, mr.RESOURCEGROUP AS CATEGORY, ");
			sql.append("1 as LEVEL ");
			sql.append("FROM AM_PARENTCHILDMAPPER pcm ");
			sql.append("INNER JOIN ManagedObjectHierarchy mh ON pcm.PARENTID = mh.RESOURCEID ");
		}
		
		sql.append("INNER JOIN AM_ManagedObject m ON pcm.CHILDID = m.RESOURCEID ");
		
		if(!isChildMOCTE) {
			sql.append("INNER JOIN AM_ManagedResourceType mr on mr.RESOURCETYPE=m.TYPE ");	
		}
		sql.append("WHERE mh.LEVEL <= 15 ");
		
		if(isChildMOCTE) {
			sql.append("AND m.TYPE NOT IN (select MONITORTYPE from ManagedObjectHierarchy mh) ");
		}
		
		if(masCondition != null) {
			sql.append(masCondition);
		}
		
		if(params.isOnlyMonitorGroups()) {
			sql.append("AND mr.RESOURCETYPE = 'HAI' ");
		}
		
		if(params.getExcludeUnmanaged()) {
			sql.append("AND m.RESOURCEID NOT IN (SELECT RESID FROM AM_UNMANAGEDNODES) ");
		}

		if(!isChildMOCTE) {
			if (monitorTypes != null && !monitorTypes.isEmpty()) {
				sql.append("AND COALESCE(mr.RESOURCETYPE, 'childmo') IN ('HAI', 'childmo'");
				for (int i = 0; i < monitorTypes.size(); i++) {
					sql.append(",?");
				}
				sql.append(") ");
			} else if (categories != null && !categories.isEmpty()) {
				sql.append("AND COALESCE(mr.RESOURCEGROUP, 'childmo') IN ('HAI', 'childmo'");
				for (int i = 0; i < categories.size(); i++) {
					sql.append(",?");
				}
				sql.append(") ");
			}
		}
		
		return sql.toString();
	}
	
	/**
	 * MSSQL anchor member, with the same filter rules as the anchor in getManagedObjectCTE but
	 * without TYPEDISPLAYNAME, which ALERTDETAILS joins in on MSSQL. It also stores the surviving
	 * resource ids in params, and writes the type or category ? list only when none survive.
	 */
	public static String getAnchorPartMOCTE(final ListAlarmsRequestDTO params, final APMUser userDetails) {
		final StringBuilder sql = new StringBuilder();
		String masCondition = null;
		
		final List<Integer> masIds = params.getManagedServerIdList();
		final boolean isPrevilegedUser = "DELEGATEDADMIN".equalsIgnoreCase(userDetails.getRole()) || "OPERATOR".equalsIgnoreCase(userDetails.getRole());
		
		if (EnterpriseUtil.isAdminServer() && SecurityUtil.isValidList(masIds)) {
			final List<String> conditions = new ArrayList<>();

			for (final int masId : masIds) {
				if (masId == 0) {
					conditions.add("m.RESOURCEID < " + EnterpriseUtil.RANGE);
				} else {
					final long[] resIdRange = EnterpriseUtil.getResourceIDRangeForMAS(masId);
					conditions.add("(m.RESOURCEID >= " + resIdRange[0] + " AND m.RESOURCEID <= " + resIdRange[1] + ")");
				}
			}

			masCondition = "AND (" + String.join(" OR ", conditions) + ")";
		}
		
		List<Long> resourceIds = params.getResourceIdList();
		final List<Long> monitorGroupIds = params.getMonitorGroupIdList();
		final List<String> monitorNames = params.getMonitorNameList();
		final List<String> monitorGroups = params.getMonitorGroupList();
		final List<String> monitorTypes = params.getMonitorTypeList();
		final List<String> categories = params.getCategoryList();
		
		final boolean customFieldFilterPresent = (params.getCustomFieldName() != null && params.getCustomFieldValue() != null && params.getCustomFieldType() != null) ||
				(params.getCustomFieldValueIdList() != null && !params.getCustomFieldValueIdList().isEmpty());

		sql.append("SELECT m.RESOURCEID, m.DISPLAYNAME, m.TYPE AS MONITORTYPE, ");
		sql.append("CAST(NULL AS BIGINT) AS PARENTMONITORID, CAST(NULL AS NVARCHAR(515)) AS PARENTMONITORNAME, ");
		sql.append("m.TYPE AS PARENTTYPE, mr.RESOURCEGROUP AS CATEGORY, 1 as LEVEL ");
		
		sql.append("FROM AM_ManagedObject m ");
		sql.append("INNER JOIN AM_ManagedResourceType mr on mr.RESOURCETYPE=m.TYPE ");
		
		if(masCondition != null) {
			sql.append(masCondition);
		}
		
		if(params.getMonitorGroup() == null && !SecurityUtil.isValidList(monitorGroupIds) && !isPrevilegedUser && customFieldFilterPresent) {
			sql.append("AND m.RESOURCEID IN (SELECT RESOURCEID FROM CUSTOMFIELDMONITORS) ");
		}
		
		if(params.getExcludeUnmanaged()) {
			sql.append("AND m.RESOURCEID NOT IN (SELECT RESID FROM AM_UNMANAGEDNODES) ");
		}
		
		if (!monitorNames.isEmpty() || !resourceIds.isEmpty()) {
			sql.append("AND m.TYPE != 'HAI' ");
		}
		
		if (!monitorNames.isEmpty()) {
			resourceIds = DBUtil.getResourceIdsForDisplayNames(monitorNames);
			resourceIds.add(-1L);
		}
		
		if (params.isOnlyMonitorGroups() || params.getMonitorGroup() != null || !monitorGroupIds.isEmpty()) {
			sql.append("AND m.TYPE = 'HAI' ");
		}
		
		if (monitorGroups != null && !monitorGroups.isEmpty()) {
			resourceIds = DBUtil.getResourceIdsForDisplayNames(monitorGroups);
			resourceIds.add(-1L);
		}

		if (monitorGroupIds != null && !monitorGroupIds.isEmpty()) {
			resourceIds.addAll(monitorGroupIds);
		}
		
		if (resourceIds != null) {
		    final List<Long> filteredResourceIds = new ArrayList<>();
		    if (isPrevilegedUser) {
		        final String userName = userDetails.getName();
		        
		        if(!resourceIds.isEmpty()) {
		            final Vector<String> associatedResourceIds = ClientDBUtil.getResourceIdentity(userName);
		            for (final long resID : resourceIds) {
		                if (associatedResourceIds.contains(String.valueOf(resID))) {
		                    filteredResourceIds.add(resID);
		                }
		            }
		        } else {
		            final Vector<String> associatedGroupIds = new Vector<>(ClientDBUtil.getAssociatedMonitorGroupsForOwner(userName));
		            for (String groupID : associatedGroupIds) {
		                filteredResourceIds.add(Long.parseLong(groupID));
		            }
		        }
		        AMLog.debug("APMAlarmService :: getManagedObjectCTE() :: filteredResourceIds length :: " + filteredResourceIds.size());
		    } else {
		        filteredResourceIds.addAll(resourceIds);
		    }

		    if (!filteredResourceIds.isEmpty()) {
		        sql.append("AND m.RESOURCEID IN (-1,");
		        for (int i = 0; i < filteredResourceIds.size(); i++) {
		            if (i > 0) {
		                sql.append(",");
		            }
		            sql.append(filteredResourceIds.get(i));
		        }
		        sql.append(") ");
		        params.setFilteredResourceIdsList(filteredResourceIds);
		    } else {
		        if (params.getCustomFieldName() == null || params.getCustomFieldValue() == null || params.getCustomFieldType() == null) {
		            if (monitorTypes != null && !monitorTypes.isEmpty()) {
		                sql.append("AND m.TYPE ").append(DBQueryUtil.getInPreparedStmt(monitorTypes.size()));
		            } else if (categories != null && !categories.isEmpty()) {
		                sql.append("AND mr.RESOURCEGROUP ").append(DBQueryUtil.getInPreparedStmt(categories.size()));
		            }
		        }
		        // Ids were requested but none survived the privilege filter, so the anchor is held
		        // to -1 only.
		        if (!resourceIds.isEmpty()) {
		            sql.append("AND m.RESOURCEID IN (-1) ");
		        }
		    }
		}
		
		return sql.toString();
	}
	
	/**
	 * Maps the requested column to an ORDER BY; any other value sorts by SEVERITY then
	 * ATTRIBUTETYPE, both in the chosen direction. Direction is ASC only when the type equals ASC
	 * ignoring case, otherwise DESC. Example: column 'x' and type 'desc' on Pgsql give ORDER BY
	 * SEVERITY DESC , ATTRIBUTETYPE DESC  NULLS LAST.
	 */
	public static String getSortByCondition(final ListAlarmsRequestDTO params) {
		final StringBuilder condition = new StringBuilder();
		final String sortByType = params.getSortByType().equalsIgnoreCase("ASC") ? "ASC " : "DESC ";

		if (params.getSortByColumn() != null) {
			final String sortBy = params.getSortByColumn();

			// DISPLAYNAME must match exactly, while the other column names ignore case.
			if (sortBy.equals("DISPLAYNAME")) {
				condition.append("ORDER BY UPPER(DISPLAYNAME) ");
			} else if (sortBy.equalsIgnoreCase("MODTIME")) {
				condition.append("ORDER BY MODTIME ");
			} else if (sortBy.equalsIgnoreCase("TYPE")) {
				condition.append("ORDER BY TYPEDISPLAYNAME ");
			} else if (sortBy.equalsIgnoreCase("HOSTNAME")) {
				condition.append("ORDER BY HOSTNAME ");
			} else if (sortBy.equalsIgnoreCase("TECHNICIAN")) {
				condition.append("ORDER BY WHO ");
			} else {
				condition.append("ORDER BY SEVERITY ").append(sortByType).append(", ATTRIBUTETYPE ");
			}
			condition.append(sortByType);
		}
		return condition.append(DBQueryUtil.isPgsql() ? " NULLS LAST " : "").toString();
	}
	
	/**
	 * CustomFieldsCTE forms a set of RESOURCEID's that matches with the custom field criteria
	 * 
	 * @param params the params object that defines the filters.
	 * @return the query as a String.
	 */
	public static String getCustomFieldsCTE(final ListAlarmsRequestDTO params) {
		final StringBuilder sql = new StringBuilder();
		sql.append("CUSTOMFIELDMONITORS AS( ");
		
		if(params.getCustomFieldName() != null && params.getCustomFieldValue() != null && params.getCustomFieldType() != null) {
			final String tableName = MyFieldUtil.FieldMETA.getTableName(params.getCustomFieldType());
			
			// A null or blank table name yields a single -1 row in place of the join, and no ? is
			// written.
			if(tableName == null || tableName.trim().isEmpty()) {
				sql.append("SELECT -1 AS RESOURCEID");
			} else {
				sql.append("SELECT RESOURCEID ");
				sql.append("FROM ").append(tableName).append(" cm ");
				sql.append("INNER JOIN AM_MYFIELDS_TEMPLATEDATA mt ON mt.VALUEID = cm.VALUEID ");
				sql.append("INNER JOIN AM_MYFIELDS_METADATA mm ON mm.FIELDID=mt.FIELDID ");
				// Two ? here, field display name then value, bound before every other value by
				// setPreparedStatementValues.
				sql.append("WHERE mm.DISPLAYNAME = ? ");
				sql.append("AND mt.VALUE = ? ");
			}
		} else if(params.getCustomFieldValueIdList() != null && !params.getCustomFieldValueIdList().isEmpty()) {
			final List<Long> customFieldValueIds = params.getCustomFieldValueIdList();
			// Value ids are written into the text, e.g. [4,9] gives VALUEID IN (4,9) on both label
			// and list data; UNION removes duplicate RESOURCEIDs.
			final StringBuilder valueIDCondn = new StringBuilder("VALUEID IN (");
			
			for(int i = 0; i < customFieldValueIds.size(); i++) {
				if (i > 0) {
					valueIDCondn.append(",");
				}
				valueIDCondn.append(customFieldValueIds.get(i));
			}
			valueIDCondn.append(") ");
			sql.append("SELECT RESOURCEID FROM AM_MYFIELDS_LABELDATA WHERE ").append(valueIDCondn);
			sql.append("UNION SELECT RESOURCEID FROM AM_MYFIELDS_LISTDATA WHERE ").append(valueIDCondn);
		}
		sql.append(")");
		return sql.toString();
	}
	
	/**
	 * AnnotationCTE forms a set of entities that has latest annotation
	 * 
	 * @return the query as a String.
	 */
	public static String getAnnotationCTE() {
		// The sub-select finds each entity's latest MODTIME and the join keeps only notes at that
		// time, so LATESTNOTE is the newest note; COUNT counts the rows in each group at that time
		// and callers use it only as a greater-than-zero flag.
		return "ANNODETAILS AS (SELECT main.ENTITY, "
				+ "COUNT(*) AS COUNT, "
				+ "MAX(main.MODTIME) AS LATESTTIME, "
				+ "main.NOTES AS LATESTNOTE "
				+ "FROM ANNOTATION main "
				+ "JOIN (SELECT ENTITY, MAX(MODTIME) AS MAXTIME FROM ANNOTATION GROUP BY ENTITY) "
				+ "sub ON main.ENTITY = sub.ENTITY AND main.MODTIME = sub.MAXTIME "
				+ "GROUP BY main.ENTITY, main.MODTIME, main.NOTES ) ";
	}
	
	/**
	 * Generates the query for fetching alarms 
	 * 
	 * @param params the params object that defines the filters.
	 * @return the query properties holding the query and the search filter condition.
	 */
	public static QueryProperties getAlarmQuery(final ListAlarmsRequestDTO params) {
		final StringBuilder sql = new StringBuilder();
		final List<String> monitorTypes = params.getMonitorTypeList();
		final List<String> categories = params.getCategoryList();
		
		sql.append("ALERTDETAILS AS ( ");
		// MSSQL selects DISTINCT on the alert ENTITY as well; other databases use a plain SELECT.
		sql.append(DBQueryUtil.isMssql() ? "SELECT DISTINCT a.ENTITY, " : "SELECT ");
		sql.append("mh.RESOURCEID, mh.DISPLAYNAME, rh.HOSTNAME, rh.IPADDRESS, mh.MONITORTYPE, "
				+ "mh.PARENTMONITORID, mh.PARENTMONITORNAME, a.SEVERITY, a.CREATETIME, a.MODTIME, a.MMESSAGE, a.WHO, "
				+ "at.ATTRIBUTEID, at.TYPE AS ATTRIBUTETYPE, at.ATTRIBUTE, at.DISPLAYNAME AS ATTRIBUTEDISPLAYNAME, "
				+ "ad.COUNT, ad.LATESTNOTE, td.WORKORDERID, td.SYSID, ");
		if(DBQueryUtil.isMssql()) {
			sql.append("mr.DISPLAYNAME AS TYPEDISPLAYNAME, mr.RESOURCEGROUP AS CATEGORY, PARENTTYPE, ");
		} else {
			sql.append("mh.TYPEDISPLAYNAME, mh.PARENTTYPE, ");
		}
		// TEMP_SEVERITY adds 10 for attributes of TYPE 1, e.g. SEVERITY 1 on such an attribute
		// gives 11, so the severity filter can tell those alarms apart.
		sql.append("a.SEVERITY + CASE WHEN at.TYPE = 1 THEN 10 ELSE 0 END AS TEMP_SEVERITY ");
		sql.append("FROM alert a ");
		if(DBQueryUtil.isMssql()) {
			final String cteTable = (params.isIncludeSubLevel() != null && params.isIncludeSubLevel()) ? "ManagedObjectHierarchy_MO" : "ManagedObjectHierarchy";
			sql.append("INNER JOIN ").append(cteTable).append(" mh on mh.RESOURCEID = a.SOURCE ");
			sql.append("LEFT JOIN AM_ManagedResourceType mr on mr.RESOURCETYPE=mh.MONITORTYPE ");
			sql.append("INNER JOIN AM_ATTRIBUTES at on at.ATTRIBUTEID = a.CATEGORY ");
		} else {
			sql.append("INNER JOIN ManagedObjectHierarchy mh on mh.RESOURCEID = a.SOURCE ");
			// CATEGORY is matched against ATTRIBUTEID cast to VARCHAR here; the MSSQL branch
			// compares them directly.
			sql.append("INNER JOIN AM_ATTRIBUTES at on CAST(at.ATTRIBUTEID AS VARCHAR) = a.CATEGORY ");
		}
		sql.append("LEFT JOIN ANNODETAILS ad on ad.ENTITY = a.ENTITY ");
		sql.append("LEFT JOIN SDP_WORKORDERID td on td.ENTITY=a.ENTITY ");
		sql.append("LEFT JOIN AM_RESOLVED_HOSTS rh on rh.RESOURCEID = mh.RESOURCEID ");
		
		boolean hasCondition = false;
		
		// hasCondition picks WHERE for the first filter and AND after it. The type list then the
		// category list here are what the second binding pass fills, which binds both.
		if (monitorTypes != null && !monitorTypes.isEmpty()) {
			sql.append("WHERE ").append("mh.PARENTTYPE ").append(DBQueryUtil.getInPreparedStmt(monitorTypes.size()));
			hasCondition = true;
		}
		
		if (categories != null && !categories.isEmpty()) {
			sql.append(hasCondition ? "AND " : "WHERE ")
				.append("mh.CATEGORY ")
				.append(DBQueryUtil.getInPreparedStmt(categories.size()));
			hasCondition = true;
		}
		
		if (params.isAcknowledged() != null) {
			sql.append(hasCondition ? "AND " : "WHERE ");
			// Acknowledged means WHO is not the literal 'NULL'.
			sql.append(params.isAcknowledged() ? "a.WHO != 'NULL' " : "a.WHO = 'NULL' ");
			hasCondition = true;
		}
		
		// Comma-separated names; three or more distinct names add no type filter. With OTHERS,
		// adding HEALTH gives NOT IN (1), adding AVAILABILITY gives NOT IN (2), and OTHERS alone
		// gives NOT IN (1,2). Without OTHERS, HEALTH maps to 2 and any other name to 1, e.g.
		// 'HEALTH,AVAILABILITY' gives IN (2,1) or IN (1,2) by set order.
		if (params.getAttributeType() != null && !params.getAttributeType().contains("ALL")) {
			final Set<String> attributeTypes = new HashSet<>(Arrays.asList(params.getAttributeType().split(",")));
			
			if(attributeTypes.size() < 3) {
				if (attributeTypes.contains("OTHERS")) {
					sql.append(hasCondition ? "AND " : "WHERE ");
					hasCondition = true;
					sql.append("at.TYPE NOT IN (");
					
					if(attributeTypes.contains("HEALTH")) {
						sql.append(1);
					} else if(attributeTypes.contains("AVAILABILITY")) {
						sql.append(2);
					} else {
						sql.append(1).append(",").append(2);
					}
					sql.append(") ");
				} else {
					sql.append(hasCondition ? "AND " : "WHERE ");
					hasCondition = true;
					sql.append("at.TYPE IN (");
					int i = 0;
					
					for(final String type : attributeTypes) {
						sql.append(i > 0 ? "," : "").append((type.equals("HEALTH") ? 2 : 1));
						i++;
					}
					sql.append(") ");
				}
			}
		}
		
		// Attribute ids are written into the text, not bound.
		final List<Long> attributeIds = params.getAttributeIdList();
		if(attributeIds != null && !attributeIds.isEmpty()) {
			sql.append(hasCondition ? "AND " : "WHERE ");
			hasCondition = true;
			sql.append("at.ATTRIBUTEID IN (");
			
			for(int i = 0; i < attributeIds.size(); i++) {
				sql.append(i > 0 ? "," : "").append(attributeIds.get(i));
			}
			sql.append(") ");
		}
		
		if(params.isOnlyMonitorGroups()) {
			sql.append(hasCondition ? "AND " : "WHERE ");
			sql.append("mh.PARENTTYPE = 'HAI' ");
			hasCondition=true;
		} else if(params.isOnlyMonitors()) {
			sql.append(hasCondition ? "AND " : "WHERE ");
			sql.append("mh.PARENTTYPE != 'HAI' ");
			hasCondition=true;
		}
		
		Long startTime = params.getStartTime();
		Long endTime  = params.getEndTime();
		// A duration overrides explicit start and end times with the range from
		// getTimeRangeInMillis; a null bound is left off.
		if(params.getDuration() != null) {
			final long[] timeRange = APMAlarmUtil.getTimeRangeInMillis(params.getDuration());
			startTime = timeRange[0];
			endTime = timeRange[1];
		}
		if(startTime != null) {
			sql.append(hasCondition ? "AND " : "WHERE ");
			sql.append("a.MODTIME >= ").append(startTime).append(" ");
			hasCondition = true;
		}
		if(endTime != null) {
			sql.append(hasCondition ? "AND " : "WHERE ");
			sql.append("a.MODTIME <= ").append(endTime).append(" ");
			hasCondition = true;
		}
		
		final boolean customFieldFilterPresent = (params.getCustomFieldName() != null && params.getCustomFieldValue() != null && params.getCustomFieldType() != null) ||
				(params.getCustomFieldValueIdList() != null && !params.getCustomFieldValueIdList().isEmpty());
		
		if(customFieldFilterPresent) {
			sql.append(hasCondition ? "AND " : "WHERE ");
			sql.append("mh.RESOURCEID IN (SELECT RESOURCEID FROM CUSTOMFIELDMONITORS) ");
		}
		
		QueryProperties result = new QueryProperties();
		// The search filter becomes a condition through the table meta; its values stay in the
		// returned properties and are bound last.
		if(params.getSearchFilter() != null && !params.getSearchFilter().isEmpty()) {
			result = QueryBuilder.buildCondition(params.getSearchFilter(), APMAlarmDao.getAlarmAPITableMeta());
			if(result.getConditionString() != null && !result.getConditionString().isEmpty()) {
				sql.append(hasCondition ? "AND " : "WHERE ");
				sql.append(result.getConditionString());
			}
		}
		
		sql.append(")");
		// Only the ALERTDETAILS CTE text is stored; frameQuery and getAlarmSummaryData wrap it
		// with the other CTEs.
		result.setEntireQuery(sql.toString());
		
		return result;
	}
	
	/**
	 * Lists trap alarms without paging: UnsolicitedTraps selects GROUPNAME AppManager_Trap, any
	 * other group selects CATEGORY 3200 outside that group. Time and severity filters are written
	 * into the text and the query runs as a plain statement. Per-severity counts are gathered in
	 * the same pass into meta. On error only a log line is written and the response comes back
	 * without data.
	 */
	public APMAPIResponseDTO getTraps(final ListAlarmsRequestDTO params) {
		final String type = params.getAlertGroup();
		final APMAPIResponseDTO responseData = new APMAPIResponseDTO();
		final List<ListAlarmsResponseDTO> alarmList = new ArrayList<ListAlarmsResponseDTO>();
		final Map<String, Map<String, Object>> severityCounts = new HashMap<>();
		
		final StringBuilder query = new StringBuilder("WITH ");
		query.append(getAnnotationCTE());
		query.append("select Alert.ENTITY, WHO, DISPLAYNAME, SEVERITY, SOURCE, CATEGORY, MODTIME, MMESSAGE, ad.COUNT, ad.LATESTNOTE from Alert ");
		query.append("LEFT JOIN AM_ManagedObject mo on mo.RESOURCEID=Alert.SOURCE ");
		query.append("LEFT JOIN ANNODETAILS ad on ad.ENTITY = Alert.ENTITY ");
		
		if ("UnsolicitedTraps".equals(type)) {
			query.append("where GROUPNAME ='").append("AppManager_Trap").append("'");
		} else {
			query.append("where CATEGORY='").append("3200").append("'").append(" AND GROUPNAME!='").append("AppManager_Trap").append("'");
		}
		
		Long startTime = params.getStartTime();
		Long endTime  = params.getEndTime();
		if(params.getDuration() != null) {
			final long[] timeRange = APMAlarmUtil.getTimeRangeInMillis(params.getDuration());
			startTime = timeRange[0];
			endTime = timeRange[1];
		}
		if(startTime != null) {
			// Starts with AND because the WHERE above is always written.
			query.append("AND Alert.MODTIME >= ").append(startTime).append(" ");
		}
		if(endTime != null) {
			query.append("AND Alert.MODTIME <= ").append(endTime).append(" ");
		}
		
		final String severityFilter = params.getSeverity();
		if (severityFilter != null && !"ALL".equalsIgnoreCase(severityFilter)) {
			final int[] severities = APMAlarmUtil.getSeverityArray(severityFilter);
			query.append("AND Alert.SEVERITY IN (");
			
			for (int i = 0; i < severities.length; i++) {
				if (i > 0) {
					query.append(",");
				}
				query.append(severities[i]);
			}
			query.append(") ");
		}

		ResultSet rs = null;
		
		try {
			final Map<Long, String> userImages = UserUtil.getAllUserImagePath();
			rs = AMConnectionPool.executeQueryStmt(query.toString());
			while(rs.next()) {
				final ListAlarmsResponseDTO alarm = new ListAlarmsResponseDTO();
				final int severity = rs.getInt("SEVERITY");
				
				alarm.setSeverity(severity);
				// Traps always use attribute type 2 for their severity text.
				final String severityText = APMAlarmUtil.getSeverityText(severity, 2);
				alarm.setSeverityText(severityText);
				alarm.setEntity(rs.getString("ENTITY"));
				final String source = rs.getString("SOURCE");
				final String category = rs.getString("CATEGORY");
				
				// SOURCE and CATEGORY are text; if SOURCE is not a number the resource id becomes
				// -1, and a bad CATEGORY after a good SOURCE also resets the id to -1 and leaves
				// the attribute id unset.
				try {
					alarm.setResourceId(Long.parseLong(source));
					alarm.setAttributeId(Long.parseLong(category));
				} catch (Exception e) {
					alarm.setResourceId(-1L);
				}
				
				alarm.setDisplayName(rs.getString("DISPLAYNAME"));
				if ("UnsolicitedTraps".equals(type)) {
					final String entity = rs.getString("ENTITY");
					// Unsolicited trap entities hold the host before the first underscore, e.g.
					// 'hostA_trap1' gives 'hostA'.
					alarm.setHostName(entity.substring(0, entity.indexOf("_")));
				}
				final long modTime = rs.getLong("MODTIME");
				alarm.setAlertModifiedTimeInMillis(modTime);
				alarm.setPrettyTime(APMAlarmUtil.convertMillisToPrettyTime(System.currentTimeMillis() - modTime));
				alarm.setAlertModifiedTime(FormatUtil.formatDT(rs.getString("MODTIME")));
				alarm.setMessage(rs.getString("MMESSAGE"));
				alarm.setMessageText(FormatUtil.findAndReplaceHTMLTags(rs.getString("MMESSAGE")));
				alarm.setAnnotationAdded(rs.getInt("COUNT") > 0);
				alarm.setLatestNote(rs.getString("LATESTNOTE"));
				final String technician = rs.getString("WHO");
				alarm.setTechnician("NULL".equals(technician) ? "" : technician);
				
				// Same technician lookup as getAlerts, but without the admin-server check and
				// without a default image for unknown names.
				if(technician != null && !technician.equals("NULL") && !technician.isEmpty()) {
					String username = technician;
					if(username.contains("-CentralServer")) {
						username = username.substring(0, username.lastIndexOf('-'));
					}
					if(DBUtil.username_userid_mapping.get(username) != null) {
						long userId = Long.parseLong(DBUtil.username_userid_mapping.get(username));
						alarm.setTechnicianUserId(userId);
						final String technicianImage = userImages.getOrDefault(userId, UserUtil.DEFAULT_PROFILE_IMAGE_PATH);
						alarm.setTechnicianUserImage(technicianImage);
					}
				}

				final String severityCountText = APMAlarmUtil.getSeverityText(severity, 2); 
				// Counts are keyed by lowercase text, e.g. three Critical rows give critical with
				// displayName Critical and count 3.
				severityCounts.putIfAbsent(severityCountText.toLowerCase(), new HashMap<>());
				Map<String, Object> severityData = severityCounts.get(severityCountText.toLowerCase());
				severityData.put("displayName", severityCountText);
				severityData.put("count", (Integer) severityData.getOrDefault("count", 0) + 1);
				alarmList.add(alarm);
			}
			
			responseData.setData(alarmList);
			final Map<String, Object> meta = new HashMap<>();
			meta.put("alarmSummary", severityCounts);
			responseData.setMeta(meta);
		}catch(Exception e) {
			AMLog.debug("APMAlarmService :: getAlerts() :: Error occurred :: " + e.getMessage(), e);
		}finally {
			AMConnectionPool.closeStatement(rs);
		}

		return responseData;
	}
	
	/**
	 * Reuses getAlerts with attribute id 3300, monitor type JMX1.2-MX4J-RMI and sub-levels
	 * included; these are written into the caller's request object, replacing what it held.
	 */
	public APMAPIResponseDTO getJMXNotifications(ListAlarmsRequestDTO requestDTO, APMPaginationRequestDTO paginationParams, final APMUser userDetails) throws APMAPIException {
		requestDTO.setAttributeId(String.valueOf(3300));
		requestDTO.setMonitorType("JMX1.2-MX4J-RMI");
		requestDTO.setIncludeSubLevel(true);
		return this.getAlerts(requestDTO, paginationParams, userDetails);
	}

	/**
	 * Applies pickup, unpickup or clear to the entities in entity, grouped by probe id. On the
	 * admin server, probes reported Shutdown or SyncDisabled are removed and named in the message;
	 * the rest go to a background thread, so the message reports dispatch, not results, and the
	 * data map stays empty. Elsewhere each entity runs at once and its status goes into the data
	 * map. Errors are logged and the response returned as built so far.
	 */
	public APMAPIResponseDTO performActionOnAlarms(String alarmAction, String entity, APMUser userDetails) {
		APMAPIResponseDTO responseData = new APMAPIResponseDTO();
		
		try {
			StringBuilder returnMessage = new StringBuilder();
			Map<String, HashMap> toReturn = new HashMap();
			
			Map<Long, HashSet<String>> groupedEntity = APMAlarmUtil.groupEntitywithProbeId(entity);
			String userName = userDetails.getName();
			int statusCode = 200;
			StringBuilder shutdownProbes = new StringBuilder();
			StringBuilder syncDisabledProbes = new StringBuilder();
			
			if(EnterpriseUtil.isAdminServer() && groupedEntity != null && !groupedEntity.isEmpty()) {
				ArrayList<Long> probelist = new ArrayList<>(groupedEntity.keySet());
				HashMap<Long, String> probeStatus = EnterpriseUtil.getProbeServerStatus(probelist);
				
				for (Long probeId : probelist) {
					if (probeStatus.get(probeId) != null) {
						if(probeStatus.get(probeId).equals("Shutdown")) {
							// Names are joined with ', '; the trailing two characters are cut off
							// when the message is built.
							shutdownProbes = shutdownProbes.append(EnterpriseUtil.getMangagedServerDisplayName(String.valueOf(probeId))).append(", ");
							groupedEntity.remove(probeId);
						} else if (probeStatus.get(probeId).equals("SyncDisabled")) {
							syncDisabledProbes = syncDisabledProbes.append(EnterpriseUtil.getMangagedServerDisplayName(String.valueOf(probeId))).append(", ");
							groupedEntity.remove(probeId);
						}
					}
				}
				
				if (shutdownProbes.length() > 0) {
					// Only pickup and unpickup have their own message key; any other action uses
					// the clear key.
					String actionType = "am.alarms.action.clear.message";
					if ("pickup".equalsIgnoreCase(alarmAction)) {
						actionType = "am.alarms.action.pickup.message";
					} else if ("unpickup".equalsIgnoreCase(alarmAction)) {
						actionType = "am.alarms.action.unpickup.message";
					}
					returnMessage = returnMessage.append(FormatUtil.getString("am.alarms.v3.action.failed.probe.shutdown", new String[] {actionType, shutdownProbes.substring(0, shutdownProbes.length()-2)}));
				}
				
				if (syncDisabledProbes.length() > 0) {
					returnMessage = returnMessage.append(FormatUtil.getString("am.alarms.v3.action.failed.probe.syncdisabled", new String[] {alarmAction, syncDisabledProbes.substring(0, syncDisabledProbes.length()-2)}));
				}
			}
			
			if(groupedEntity != null && !groupedEntity.isEmpty()) {
				AMLog.debug("APMAlarmDao :: performActionOnAlarms() :: Final entity list to proceed alarm action "+alarmAction+" :: "+groupedEntity);
				if(EnterpriseUtil.isAdminServer()) {
					invokeThreadForAdminAlarmAction(groupedEntity, userName, alarmAction);
					
					// Probe 1 is handled locally by the thread; any other probe key selects the
					// message for remote dispatch.
					if (groupedEntity.size() > 1 || (groupedEntity.size() == 1 && !groupedEntity.containsKey(1L))) {
				        returnMessage = returnMessage
				            .append(FormatUtil.getString("webclient.fault.annotationresponse.annotation.delete.apm.message"));
				    } else if (groupedEntity.containsKey(1L)) {
				        returnMessage = returnMessage
				            .append(FormatUtil.getString("webclient.fault.alarm.apm.message"));
				    }
					
					// Some probes skipped while others proceed gives status 207, written as '207:'
					// before the message.
					if (!(shutdownProbes.length() <= 0 && syncDisabledProbes.length() <= 0)) {
						statusCode = 207;
						responseData.setMessage(String.valueOf(statusCode) + ":" + returnMessage.toString());
					} else {
						responseData.setMessage(returnMessage.toString());
					}
				} else {
					ArrayList<String> successEntities = new ArrayList<>();
					ArrayList<String> failedEntities = new ArrayList<>();
					
					for (Map.Entry<Long, HashSet<String>> entry : groupedEntity.entrySet()) {
						for (String tempEntity : entry.getValue()) {
							HashMap toUpdate = new HashMap();
							Hashtable failure = new Hashtable();
							ArrayList success = new ArrayList();
							
							// An action other than pickup, unpickup or clear calls nothing, leaves
							// failure empty and is counted as success.
							if ("pickup".equals(alarmAction)) {
								AlarmUtil.pickupalarm(tempEntity, failure, success, userName, "false");
							} else if ("unpickup".equals(alarmAction)) {
								AlarmUtil.unPickupAlarm(tempEntity, failure, success, userName, "false");
							} else if ("clear".equals(alarmAction)) {
								AlarmUtil.clearAlarmUtil(tempEntity, failure, success, userName);
							}
							if (failure.size() > 0) {
								failedEntities.add(tempEntity);
								toUpdate.put("status", "failed");
							} else {
								successEntities.add(tempEntity);
								toUpdate.put("status", "success");
							}
							toReturn.put(tempEntity, toUpdate);
						}
					}
					
					// PARTIAL for a mix, FAILED when all failed, SUCCESS when all succeeded; with
					// no entities no word is added.
					if (failedEntities.size() > 0 && successEntities.size() > 0) {
						returnMessage = returnMessage.append("PARTIAL");
					} else if (failedEntities.size() > 0 && successEntities.size() == 0) {
						returnMessage = returnMessage.append("FAILED");
					} else if (failedEntities.size() == 0 && successEntities.size() > 0) {
						returnMessage = returnMessage.append("SUCCESS");
					}
					responseData.setMessage(returnMessage.toString());
				}
			} else if(EnterpriseUtil.isAdminServer()) {
				// Every probe was removed: 500 when any was skipped, else the initial 200, written
				// as code:message.
				if (shutdownProbes.length() > 0 || syncDisabledProbes.length() > 0) {
					statusCode = 500;
				} 
				responseData.setMessage(String.valueOf(statusCode) + ":" + returnMessage.toString());
			}
			
			AMLog.debug("APMAlarmDao :: performActionOnAlarms() :: Alarm action completed status for each entity "+toReturn.toString()
			+" with message "+returnMessage.toString());
			responseData.setData(toReturn);
		} catch (Exception e) {
			AMLog.debug("APMAlarmDao :: performActionOnAlarms() :: Error occurred :: "+e.getMessage(), e);
		}
		
		return responseData;
	}
	
	/**
	 * Runs the action on a new thread that is never joined, so the request returns at once; the
	 * thread reads groupedEntity after this call returns, so the map must not change afterwards.
	 * Entities under probe 1 run locally through AlarmUtil; others go to their server through
	 * syncAlarmOperations with requestFromAdmin set to true.
	 */
	private void invokeThreadForAdminAlarmAction(Map<Long, HashSet<String>> groupedEntity, String userName, String alarmAction) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				for (Map.Entry<Long, HashSet<String>> entry : groupedEntity.entrySet()) {
					for (String tempEntity : entry.getValue()) {
						if (entry.getKey() != 1l) {
							int responseCode = 0;
							Properties p = new Properties();
							Properties respProps = new Properties();
							p.setProperty("entity", tempEntity);
							p.setProperty("userName", userName);
							p.setProperty("requestFromAdmin", "true");

							if ("pickup".equals(alarmAction)) {
								p.setProperty("operation", "pickupalarm");
							} else if ("unpickup".equals(alarmAction)) {
								p.setProperty("operation", "unpickalarm");
							} else if ("clear".equals(alarmAction)) {
								p.setProperty("operation", "clearAlarm");
							}

							respProps = AlarmUtil.syncAlarmOperations(p);
							// code must be a numeric string; a parse failure ends the thread and
							// skips the remaining entities.
							responseCode = Integer.parseInt(respProps.getProperty("code"));
							
							if (responseCode == 200) {
								String status = respProps.getProperty("data");
								// On a 200 reply whose data contains 'success', the local copy
								// records the pickup as user plus '-CentralServer', the suffix
								// getAlerts strips, or resets it to 'NULL'; clear makes no local
								// update here.
								if (status.contains("success")) {
									if ("pickup".equals(alarmAction)) {
										AlarmUtil.updateAdminPickupStatus(userName + "-CentralServer", tempEntity);
									} else if ("unpickup".equals(alarmAction)) {
										AlarmUtil.updateAdminPickupStatus("NULL", tempEntity);
									}
								}
							}
						} else {
							Hashtable failure = new Hashtable();
							ArrayList success = new ArrayList();
							
							if ("pickup".equals(alarmAction)) {
								AlarmUtil.pickupalarm(tempEntity, failure, success, userName, "false");
							} else if ("unpickup".equals(alarmAction)) {
								AlarmUtil.unPickupAlarm(tempEntity, failure, success, userName, "false");
							} else if ("clear".equals(alarmAction)) {
								AlarmUtil.clearAlarmUtil(tempEntity, failure, success, userName);
							}
						}
					}
				}
			}
		});
		
		t.start();
	}
	
	/**
	 * Copies each alert map from APMDiagnosticsFaultHandler into a response DTO field by field; a
	 * missing key passes null to that setter.
	 */
	public List getDiagnosticsAlerts() throws APMAPIException {
		List responseData = new ArrayList();
		List<Map<String, String>> alertlist = APMDiagnosticsFaultHandler.getInstance().getAlertsList();
		
		for (Map<String, String> alert : alertlist) {
			APMDiagnosticsAlertResponseDTO alertResponse = new APMDiagnosticsAlertResponseDTO();
			alertResponse.setAlertId(alert.get("ALERT_ID"));
			alertResponse.setState(alert.get("STATE"));
			alertResponse.setDiagosticName(alert.get("DIAGONISTIC_NAME"));
			alertResponse.setMessage(alert.get("MESSAGE"));
			alertResponse.setDescription(alert.get("DESCRIPTION"));
			alertResponse.setMessageTime(alert.get("MESSAGE_TIME"));
			alertResponse.setDescriptionTime(alert.get("DESCRIPTION_TIME"));
			alertResponse.setAlertLink(alert.get("ALERT_DETAILS_LINK"));
			alertResponse.setStateDescription(alert.get("STATE_DESCR"));
			alertResponse.setStateImage(alert.get("STATE_IMAGE"));
			alertResponse.setReportedBy(alert.get("REPORTED_BY"));
			alertResponse.setSolution(alert.get("SOLUTION"));
			responseData.add(alertResponse);
		}
		
		return responseData;
	}
	
	public ArrayList performActionOnDiagnosticsAlerts(String action, String alertId, String userName)
			throws APMAPIException {
		// Passes null for the annotation id and comment.
		return performActionOnDiagnosticsAlerts(action, alertId, userName, null, null);
	}

	public ArrayList performActionOnDiagnosticsAlerts(String action, String alertId, String userName, String id,
			String comment) throws APMAPIException {
		ArrayList responseData = new ArrayList();
		HashMap alertActionStatus = new HashMap();
		// alertId is split on commas; StringTokenizer skips empty tokens, so 'a,,b' gives a and b.
		StringTokenizer st = new StringTokenizer(alertId, ",");

		while (st.hasMoreTokens()) {
			String alert = st.nextToken();
			
			try {
				HashMap toreturn = null;
				
				// discard and savecomment match ignoring case; any other action records nothing
				// for that alert.
				if ("discard".equalsIgnoreCase(action)) {
					toreturn = APMDiagnosticsFaultHandler.getInstance().clearAlert(alert, userName);
				} else if ("savecomment".equalsIgnoreCase(action)) {
					Map<String, String> annotationMap = new HashMap<>();
					annotationMap.put("ALERT_ID", alert);
					annotationMap.put("NOTE", comment);
					annotationMap.put("USER", userName);
					annotationMap.put("ID", id);

					boolean result = APMDiagnosticsFaultHandler.getInstance().saveAnnotation(annotationMap);
					toreturn = new HashMap();
					toreturn.put("result", Boolean.toString(result));
					
					if (result) {
						toreturn.put("result_img", "/images/icon_tickmark.gif");
						toreturn.put("status", FormatUtil.getString("am.webclient.diagnostic.annotation.success"));
					} else {
						toreturn.put("result_img", "/images/cross.gif");
						toreturn.put("status", FormatUtil.getString("am.webclient.diagnostic.annotation.failure"));
					}
				}
				
				if (toreturn != null) {
					alertActionStatus.put(alert, toreturn);
				}
			} catch (Exception e) {
				AMLog.debug("APMAlarmService :: performActionOnDiagnosticsAlerts() :: Error occurred for alert:: "
						+ alert + "with error " + e.getMessage(), e);
			}
		}
		
		AMLog.debug("APMAlarmService :: performActionOnDiagnosticsAlerts() :: alertActionStatus :: "
				+ alertActionStatus.toString());
		// The result is a one-element list holding the per-alert status map.
		responseData.add(alertActionStatus);
		
		return responseData;
	}

	/**
	 * This method is used to get the list of alarms count based on severity
	 * 
	 * @param params the params object that defines the filters.
	 * @param userDetails the user whose monitors are considered.
	 * @return the alarm count and display name for each severity.
	 */
	public Map<String, Map<String, Object>> getAlarmSummaryData(final ListAlarmsRequestDTO params, final APMUser userDetails) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;

		final Map<String, Map<String, Object>> severityCounts = new HashMap<>();
		try {
			final boolean customFieldFilterPresent = (params.getCustomFieldName() != null && params.getCustomFieldValue() != null && params.getCustomFieldType() != null) ||
					(params.getCustomFieldValueIdList() != null && !params.getCustomFieldValueIdList().isEmpty());

			// Builds the same CTE chain as frameQuery, so the same binding order holds; the final
			// SELECT groups ALERTDETAILS by SEVERITY and attribute type, folding every type except
			// 1 into 2.
			StringBuilder sql = new StringBuilder();
			sql.append("WITH ").append(DBQueryUtil.isMssql() ? "" : "RECURSIVE ");

			if(customFieldFilterPresent) {
				sql.append(getCustomFieldsCTE(params)).append(", ");
			}
			
			if(DBQueryUtil.isMssql()) {
				// Rebuilding the hierarchy CTE stores the filtered resource ids in params again,
				// which the binder below reads.
				sql.append(getManagedObjectCTEForMSSQL(params, userDetails)).append(", ");
			} else {
				sql.append(getManagedObjectCTE(params, userDetails)).append(", ");
			}
			
			sql.append(getAnnotationCTE()).append(", ");

			QueryProperties queryProperties = APMAlarmDao.getAlarmQuery(params);
			sql.append(queryProperties.getEntireQuery());
			final String attTypeCondn = "CASE WHEN ATTRIBUTETYPE != 1 THEN 2 ELSE ATTRIBUTETYPE END ";
			sql.append(" SELECT SEVERITY, ").append(attTypeCondn).append("  AS ATTRIBUTETYPE, COUNT(*) AS COUNT FROM ALERTDETAILS GROUP BY SEVERITY, ").append(attTypeCondn);

			ps = AMConnectionPool.getPreparedStatement(sql.toString());
			
			setPreparedStatementValues(params, ps, queryProperties);
			rs = AMConnectionPool.executeQuery(ps);
			
			while (rs.next()) {
				final int severity = rs.getInt("SEVERITY");
				final int count = rs.getInt("COUNT");
				
				// The key is the lowercase text for the folded attribute type, while displayname
				// always uses the type-2 text.
				final String severityText = APMAlarmUtil.getSeverityText(severity, rs.getInt("ATTRIBUTETYPE")).toLowerCase();
				final Map<String, Object> severityData = new HashMap<>();
				severityData.put("displayname", APMAlarmUtil.getSeverityText(severity, 2));
				severityData.put("count", count);
				severityCounts.put(severityText, severityData);
			}

			// warning, critical and clear are always present; a severity with no alarms gets an
			// empty map, not a zero count.
			for (String severityKey : new String[] { "warning", "critical", "clear" }) {
				severityCounts.putIfAbsent(severityKey, new HashMap<>());
			}
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return severityCounts;
	}

}
