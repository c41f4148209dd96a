/*
 * Builds the data behind a server utilization report for CPU, memory and disk, as time series,
 * min/max/average/95th-percentile figures, chart images and per-disk averages. The data comes from
 * either of two sources. getAttributeData reads a given archive table once per attribute key.
 * getPolledDataMap reads the raw collected CPU/memory and disk tables, with an optional
 * business-hour filter. Both fill the same shape: "timeDataMap" (resource ID → time → attribute
 * key → value), "attributeDetailsMap" and "MinMaxAvgData" (resource ID → attribute key → figures).
 * organizeAttributeData then turns that map into JSON for HTML output or into per-resource maps
 * with a rendered chart image. getDiskPartitionDetails works on its own, listing each server's
 * disks with averaged disk attributes.
 */
package com.adventnet.appmanager.reporting.util;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.reporting.bean.ServerUtilizationGraph;
import com.adventnet.appmanager.serverutilizationreport.ServerUtilizationDiskDetailsDTO;
import com.adventnet.appmanager.serverutilizationreport.ServerUtilizationMinMaxAvgDTO;
import com.adventnet.appmanager.util.AttributesGlobalCache;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.appmanager.util.SegmentReportUtil;
import com.adventnet.awolf.chart.ChartInfo;
import com.google.gson.Gson;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Has no fields, so every method works only from its arguments and database queries.
 */
public class ServerUtilizationReportUtil {
	/**
	 * Expects the map built by getAttributeData or getPolledDataMap; any missing section is
	 * treated as empty, so a resource with no rows still gets config data and an empty min/max/avg
	 * entry.
	 */
	public Map organizeAttributeData(final Map data,final List resids, final boolean isHtml){
		Map toReturn = new LinkedHashMap();
		List attList = data.containsKey("attributeList") ? (ArrayList)data.get("attributeList") : new ArrayList();
		Map timeDataMap =  data.containsKey("timeDataMap") ? (TreeMap)data.get("timeDataMap") : new TreeMap();
		Map minMaxAvgData = data.containsKey("MinMaxAvgData") ? (HashMap)data.get("MinMaxAvgData") : new HashMap();
		
		// The key order of this config map decides which resources appear and in what order;
		// resources with data but no config entry are left out.
		Map configData = DBQueryUtil.getMonitorsDetailsforSYSMonitors(resids);
		Iterator it = configData.keySet().iterator();
		if(isHtml) {
			JSONObject graphJsonObject = new JSONObject();
			JSONArray cpuObject = new JSONArray();
			JSONArray memObject = new JSONArray();
			JSONArray diskObject = new JSONArray();
			// The HTML branch uses `if`, not `while`, so only the first resource in configData is
			// rendered; the result holds flat keys rather than one entry per resource ID.
			if(it.hasNext()) {
				long resid = (long) it.next();
				Map graphData = new TreeMap();
				if(timeDataMap.containsKey(resid))
				{
					graphData = (TreeMap)timeDataMap.get(resid);
					Iterator timeIterator = graphData.keySet().iterator();
					while(timeIterator.hasNext()) {
						long time = (long)timeIterator.next();
						Map dataMap = (Map)graphData.get(time);
						// An empty point map can occur because getPolledDataMap stores a map even
						// when both CPU and memory read -1; such points are skipped instead of
						// adding nothing-valued pairs.
						if(!dataMap.isEmpty()) {
							if(dataMap.containsKey("CPU")) {
								JSONArray arr = new JSONArray();
								arr.add(time);
								arr.add(dataMap.get("CPU"));
								cpuObject.add(arr);
							}
							if(dataMap.containsKey("MEM")) {
								JSONArray arr = new JSONArray();
								arr.add(time);
								arr.add(dataMap.get("MEM"));
								memObject.add(arr);
							}
							if(dataMap.containsKey("DISK")) {
								JSONArray arr = new JSONArray();
								arr.add(time);
								arr.add(dataMap.get("DISK"));
								diskObject.add(arr);
							}							
						}
					}
					// "graphdata" is only put when the resource has time data, so callers must
					// handle its absence; each series is a list of [time, value] pairs in
					// ascending time order from the TreeMap.
					graphJsonObject.put("cpudata", cpuObject);
					graphJsonObject.put("memdata", memObject);
					graphJsonObject.put("diskdata", diskObject);
					toReturn.put("graphdata", graphJsonObject);
				}						
				Map individualMinMaxAvgData = new HashMap();
				if(minMaxAvgData.containsKey(resid)) {
					individualMinMaxAvgData = (HashMap) minMaxAvgData.get(resid);
				}
				// Goes through getMinMaxAvgJson so the figures are serialized as a JSON array of
				// DTOs rather than as the nested map.
				toReturn.put("minMaxAvgData", new Gson().toJson(getMinMaxAvgJson(individualMinMaxAvgData)));
				toReturn.put("configData", configData.get(resid));
			}
		}
		else{
		// Non-HTML output keys each resource ID to its own map with the raw TreeMap series, the
		// figures map, a chart image and its config.
		while(it.hasNext()){
			Map innerDataMap = new HashMap();
			String chartImg = "";
			long resid = (long)it.next();
			Map graphData = new TreeMap();
			if(timeDataMap.containsKey(resid))
			{
				graphData = (TreeMap)timeDataMap.get(resid);				
				// Left as the empty string when the resource has no time data or when chart
				// creation fails.
				chartImg = getServerUtilizationChartImage(graphData,attList);
			}
			Map individualMinMaxAvgData = new HashMap();
			if(minMaxAvgData.containsKey(resid)) {
				individualMinMaxAvgData = (HashMap) minMaxAvgData.get(resid);
			}
			innerDataMap.put("graphdata",graphData);
			innerDataMap.put("minMaxAvgData",individualMinMaxAvgData);
			innerDataMap.put("image",chartImg);
			innerDataMap.put("configData",configData.get(resid));
			toReturn.put(resid, innerDataMap);
		}
		}
		return toReturn;
	}
	
	/**
	 * Converts one resource's attribute-key → figures map into DTOs, one per key; the casts to
	 * Long, Double and String match the value types both producers store, and absent entries leave
	 * the DTO field unset.
	 */
	public static List getMinMaxAvgJson(Map minMaxAvgData) {
					
		List<ServerUtilizationMinMaxAvgDTO> data = new ArrayList<>();
		
		for(Object key :minMaxAvgData.keySet())	{
			ServerUtilizationMinMaxAvgDTO attributeData = new ServerUtilizationMinMaxAvgDTO();						                   
					
			attributeData.setAttribute(String.valueOf(key));
			Map individualMap = (HashMap) minMaxAvgData.get(key);								
			if(individualMap.containsKey("min")) {					
				attributeData.setMinvalue((Long)individualMap.get("min"));
			}
			if(individualMap.containsKey("max")) {
				attributeData.setMaxvalue((Long)individualMap.get("max"));
			}
			if(individualMap.containsKey("avg")) {
				attributeData.setAvgvalue((Double)individualMap.get("avg"));
			}
			if(individualMap.containsKey("nfpercentile")) {
				attributeData.setNfpercentile((String)individualMap.get("nfpercentile"));
			}
			data.add(attributeData);
		}
				
		return data;
	}

	/**
	 * Renders a 750×270 time chart of the given time → attribute-values map with a fixed time
	 * x-axis and percentage y-axis label; on any exception it logs and returns the empty string,
	 * so callers cannot tell a failure from no data.
	 */
	private String getServerUtilizationChartImage(final Map data , final List attList) {
			String image = "";
			try{
				ChartInfo cinfo = new ChartInfo();
				ServerUtilizationGraph graph = new ServerUtilizationGraph();
				graph.setData(data);
				graph.setAttList(attList);
				cinfo.setDataSet(graph);
				cinfo.setHeight("270");
				cinfo.setWidth("750");
				cinfo.setXaxisLabel(FormatUtil.getString("am.webclient.common.axisname.time.text"));
				cinfo.setYaxisLabel(FormatUtil.getString("am.webclient.weblogic.utilizationinpercent.text"));
				cinfo.setShape(true);
				cinfo.setCustomDateAxis(true);
				cinfo.setCustomAngle(270.0);
				image = cinfo.getTimeChartAsJPG();
			}
			catch(Exception e){
				e.printStackTrace();
				AMLog.debug("Server Utilization Report Chart : Problem in creating chart :"+e.getMessage());
				}
		return image;
	}
	
	/**
	 * Returns the attribute IDs and the display name used to fetch and display
	 * the given attribute of the Server Utilization Report.
	 * @param attributeKey CPU, MEM or DISK
	 * @return list holding the attribute ID list and the display name
	 */
	private List getServerUtilizationAttributeDetails(final String attributeKey) {
		List toReturn = new ArrayList();
		// Any key other than "DISK" (case-insensitive) or exactly "MEM" falls back to CPU,
		// including null and lower-case "mem".
		String attributeName = "CPU Utilization";
		String displayName = FormatUtil.getString("am.webclient.websphere.cpuutilization");
		if("DISK".equalsIgnoreCase(attributeKey)){
			attributeName = "Total DiskUtilization";
			displayName = FormatUtil.getString("am.webclient.schedule.server.utilization.disk.text");
		}
		else if("MEM".equals(attributeKey)){
			attributeName = "Physical Memory Utilization";
			displayName = FormatUtil.getString("am.webclient.schedule.server.utilization.memory.text");
		}
		List attributesList = new ArrayList();
		ResultSet rs = null;
		try {			
			// One attribute name can match several attribute IDs; all of them are collected and
			// later bound into an IN clause, and a query failure leaves the list empty.
			rs = AMConnectionPool.executeQueryStmt("SELECT ATTRIBUTEID FROM AM_ATTRIBUTES WHERE ATTRIBUTE = '"+attributeName+"'");
			while(rs.next()) 
			{
				attributesList.add(rs.getLong(1));				
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			AMConnectionPool.closeResultSet(rs);
			
		}
		// Callers read element 0 as the ID list and element 1 as the localized display name, so
		// this order must be kept.
		toReturn.add(attributesList);
		toReturn.add(displayName);
		
		return toReturn;
	}

	/**
	 * Adds one attribute key's series and figures to the accumulator map `toReturn`, reusing
	 * existing sections, so calling it once per key ("CPU", then "MEM", ...) merges all keys into
	 * the same per-time maps. Reads "resids" (strings), "attributeKey", "table", "startTime" and
	 * "endTime" from `p`.
	 */
	public Map getAttributeData(Map toReturn,Map p) {
		Map timedataMap = null;
		Map attributeDetailsMap = new HashMap();
		if(toReturn.containsKey("attributeDetailsMap")) {
			attributeDetailsMap = (HashMap)toReturn.get("attributeDetailsMap");			
		} 
		if(toReturn.containsKey("timeDataMap")){
			timedataMap = (TreeMap)toReturn.get("timeDataMap");
		}
		else {
			timedataMap = new TreeMap();
		}
			List resids = (ArrayList)p.get("resids");
			String attributeKey = (String) p.get("attributeKey");
			List attDetails = getServerUtilizationAttributeDetails(attributeKey);
			List attributeList = (ArrayList) attDetails.get(0);
			String attributeDisplayName = (String) attDetails.get(1);
			attributeDetailsMap.put(attributeKey, FormatUtil.getString(attributeDisplayName));
			toReturn.put("attributeDetailsMap",attributeDetailsMap);
			String tableName = (String) p.get("table");
			long startTime = (long) p.get("startTime");
			long endTime = (long) p.get("endTime");
			PreparedStatement ps = null;
			ResultSet rs = null;

			// The `*1.0` keeps the division from being integer division; on MSSQL the result is
			// also cast to float before rounding to three decimals.
			String valueColumn = "ROUND(TOTAL*1.0/TOTALCOUNT,3) ";
			if(DBQueryUtil.isMssql()) {
				valueColumn = "ROUND(cast(TOTAL*1.0 / TOTALCOUNT as float),3) ";
			}
			try {
				int length = resids.size();
				int i = 0;
				int index = 0;
				// Both time bounds are exclusive. Parameters are bound in query order: with 2
				// resids and 1 attribute ID, the loops set 1–2 and 3, leaving i = 3, so the start
				// time goes to 4 and the end time to 5.
				ps = AMConnectionPool.getPreparedStatement("SELECT ARCHIVEDTIME,"+valueColumn+" as AVG,RESID  FROM "+tableName+" WHERE RESID "+DBQueryUtil.getInPreparedStmt(resids.size())+ " AND ATTRIBUTEID "+DBQueryUtil.getInPreparedStmt(attributeList.size())+ " AND ARCHIVEDTIME > ? AND ARCHIVEDTIME < ?");
				for(index = 0 ; index<length;index++) 
				{
					i++;
				ps.setLong(i, Long.parseLong((String)resids.get(index)));
				}
				length = attributeList.size();
				index = 0;
				for(index = 0; index < length; index++) 
				{
					i++;
					ps.setLong(i, (long)attributeList.get(index));
				}
					
			ps.setLong(i + 1, startTime);	
			ps.setLong(i + 2, endTime);	
			rs = AMConnectionPool.executeQuery(ps);	
			// A row for an existing resource and time only adds this key to that time's map, so
			// earlier keys at the same time are kept.
			while(rs.next()) 
			{
				long tempResid = rs.getLong("RESID");
				long tempArchivedTime = rs.getLong("ARCHIVEDTIME");
				double tempValue = rs.getDouble("AVG");				
				Map timeMap = null;
				if(timedataMap.containsKey(tempResid)) {
					timeMap = (TreeMap)timedataMap.get(tempResid);
				}
				else {
					timeMap = new TreeMap();
					timedataMap.put(tempResid, timeMap);
				}
				Map dataMap = null;
				if(timeMap.containsKey(tempArchivedTime)) {
					dataMap = (HashMap)timeMap.get(tempArchivedTime);
				}
				else {
					dataMap = new HashMap();
					timeMap.put(tempArchivedTime, dataMap);
				}
									
				dataMap.put(attributeKey, tempValue);
			}			
			// Only put on success; on failure the map passed in keeps whatever it held before.
			toReturn.put("timeDataMap",timedataMap);
			
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally{
				AMConnectionPool.closeResultSet(rs);
				AMConnectionPool.closePreparedStatement(ps);
			}
			
			Map minMaxAvgDataMap = null;
			if(toReturn.containsKey("MinMaxAvgData")) {
				minMaxAvgDataMap = (HashMap)toReturn.get("MinMaxAvgData");
			}
			else
			{
				minMaxAvgDataMap = new HashMap();
			}
		try {
			// The second query groups by RESID and ATTRIBUTEID, so a resource with several
			// matching attribute IDs yields several rows.
			ps = AMConnectionPool.getPreparedStatement("select ROUND(cast(sum(TOTAL)*1.0 / sum(TOTALCOUNT) as decimal(38,3)),3) as Average,min(MINVALUE) as MIN,max(MAXVALUE) as MAX,RESID from "+tableName+" WHERE RESID "+DBQueryUtil.getInPreparedStmt(resids.size())+ " AND ATTRIBUTEID "+DBQueryUtil.getInPreparedStmt(attributeList.size())+ " AND ARCHIVEDTIME > ? AND ARCHIVEDTIME < ?  group by RESID,ATTRIBUTEID");	    	
    		// Unlike the first query, i here starts at 1 and is incremented after each set, so it
    		// ends on the next free index: with 2 resids and 1 attribute ID, start goes to 4 and
    		// end to 5, the same layout.
    		int i = 1;int index;
			for(index = 0 ; index<resids.size();index++) 
			{
				ps.setLong(i, Long.parseLong((String)resids.get(index)));
				i++;
			}
			for(index = 0; index < attributeList.size(); index++) 
			{
				ps.setLong(i, (long)attributeList.get(index));
				i++;
			}
	    		ps.setLong(i, startTime);
	    		ps.setLong(i + 1, endTime);	    		
	    		rs = AMConnectionPool.executeQuery(ps);
	    		while(rs.next()) {
	    			HashMap outerMinMaxAvgDataMap = new HashMap();
	    			long resid = rs.getLong("RESID");
	    			Map minMaxMap = new HashMap();
	    			long min = rs.getLong("MIN");
	    			long max = rs.getLong("MAX");
	    			double avg = rs.getDouble("Average");	    			
	    			minMaxMap.put("min", min);
	    			minMaxMap.put("max", max);
	    			minMaxMap.put("avg", avg);
	    			// The percentile is taken over this key's values in the whole accumulated
	    			// timeDataMap for the resource, not over the grouped SQL rows.
	    			minMaxMap.put("nfpercentile", getNfPercentile((TreeMap)timedataMap.get(resid),attributeKey));
	    			if(minMaxAvgDataMap.containsKey(resid)){
	    				outerMinMaxAvgDataMap = (HashMap) minMaxAvgDataMap.get(resid);
	    			}
	    			// Rows for the same resource and key overwrite one another here, so with
	    			// several attribute IDs the last row read decides the figures.
	    			outerMinMaxAvgDataMap.put(attributeKey, minMaxMap);
	    			minMaxAvgDataMap.put(resid, outerMinMaxAvgDataMap);
	    		}
	    	toReturn.put("MinMaxAvgData",minMaxAvgDataMap);
	    }
	    catch(Exception e ) {
	    	e.printStackTrace();
	    }
		finally {
			AMConnectionPool.closeResultSet(rs);
			AMConnectionPool.closePreparedStatement(ps);
		}
		return toReturn;
	}
	
	/**
	 * Collects this key's values in time order and returns "-" when there are none; with exactly
	 * one value, getnfPercentile returns the empty string instead.
	 */
	private String getNfPercentile(final TreeMap<Long,Map> timeDataMap, final String attributeKey) {
			ArrayList dataList = (ArrayList)timeDataMap.values().stream().filter(map -> map.containsKey(attributeKey)).map(map -> map.get(attributeKey)).collect(Collectors.toList());
			if(dataList.size() > 0) {
				return getnfPercentile(dataList,true);
				
			}
		return "-";
	}
	
	/**
	 * Returns the 95th-percentile value as text, picked by sorting and indexing rather than
	 * interpolating; lists of 0 or 1 element, and any exception such as a wrong element type for
	 * `isDouble`, give the empty string.
	 */
	public static String getnfPercentile(final List attData,final boolean isDouble) {
		String percentileAvg = "";
		try {
			final int length = attData.size();
			if(length > 1) 
			{				
				if(isDouble) {
					Double array[] = (Double[])attData.toArray(new Double[length]);
					Arrays.sort(array);
					// Integer arithmetic floors the position: 20 values give 1900/100 = 19, so
					// index 18 (the 19th smallest) is returned; 2 values give 1, so the smaller
					// one is returned.
					final int _95percentileLength = (length*95)/100;
		            double _95percentileAvg = array[_95percentileLength - 1];
					percentileAvg = String.valueOf(_95percentileAvg);
				}
				else {
					Long array[] = (Long[])attData.toArray(new Long[length]);
					Arrays.sort(array);
					final int _95percentileLength = (length*95)/100;
		            double _95percentileAvg = array[_95percentileLength - 1];
		            percentileAvg = String.valueOf(_95percentileAvg);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return percentileAvg;		
	}

	/**
	 * Builds the same map shape as getAttributeData, but from raw collected rows with no
	 * time-range filter, for the keys "CPU", "MEM" and "DISK" in `attributes`. Resource IDs arrive
	 * as strings and are parsed with Long.parseLong. Values are stored as doubles for the graph,
	 * and as longs in per-resource lists for getMinMaxAvgMap.
	 */
	public Map getPolledDataMap(final List resids, final List attributes, final String businessPeriod) {
		Map outerDataMap = new HashMap();
		Map dataMap = new TreeMap();
		PreparedStatement ps = null;
		ResultSet rs = null;
		Map preMinMaxMap = new HashMap();
		Hashtable bHourDetail = new Hashtable();
		boolean isBussinessHour = false;
		// Business-hour filtering applies only when businessPeriod is not "oni" and the rule table
		// it returns is non-empty.
		if(!("oni".equals(businessPeriod))) {					
			bHourDetail = SegmentReportUtil.getBusinessRule(businessPeriod);
			isBussinessHour = true;
		}
		if(attributes.contains("CPU") || attributes.contains("MEM")) {
			StringBuilder queryBuilder = new StringBuilder();
				// The selected columns depend on the keys asked for, so CPUUTIL or PHYMEMUTIL must
				// only be read below when that key is present.
				queryBuilder.append("SELECT RESOURCEID,COLLECTIONTIME").append( (attributes.contains("CPU"))?",CPUUTIL ":"");
				queryBuilder.append( (attributes.contains("MEM"))?",PHYMEMUTIL":"");
				queryBuilder.append(" FROM HostCpuMemDataCollected WHERE RESOURCEID ").append(DBQueryUtil.getInPreparedStmt(resids.size()));
			try {
				ps = AMConnectionPool.getPreparedStatement(queryBuilder.toString());
				int i = 0;
				for(i = 0 ; i<resids.size();i++){
					ps.setLong(i + 1, Long.parseLong((String)resids.get(i)));
				}
				rs = AMConnectionPool.executeQuery(ps);
				Calendar cal = Calendar.getInstance();
				while(rs.next()) {
					Map timeMap = null;
					Map listMap = null;
					long resid = rs.getLong("RESOURCEID");
					long collectionTime = rs.getLong("COLLECTIONTIME");

					if(isBussinessHour && bHourDetail.size() != 0)
					{
						cal.setTimeInMillis(collectionTime);
						int weekday = cal.get(Calendar.DAY_OF_WEEK) -1;
						int hour = cal.get(Calendar.HOUR_OF_DAY);
						// Calendar weekdays run 1 (Sunday) to 7, so subtracting 1 gives keys such
						// as "0_StHour" to "6_StHour". A sample is kept only when start ≤ hour <
						// end; with 9 and 18, hour 9 is kept and hour 18 is dropped.
						int BHr_Start = (int) bHourDetail.get(weekday+"_StHour");
						int BHr_End = (int) bHourDetail.get(weekday+"_EndHour");
						// skip samples outside the business hours of that weekday
						if((BHr_Start == 25) || (BHr_End == 25) || (BHr_Start > hour) || (BHr_End <= hour))
						{
							continue;
						}
					}					
					if(preMinMaxMap.containsKey(resid)) {
						listMap = (HashMap)preMinMaxMap.get(resid);						
					}
					else{
						listMap = new HashMap();
						preMinMaxMap.put(resid,listMap);
					}
					if(dataMap.containsKey(resid)) {
						timeMap = (TreeMap)dataMap.get(resid);
					}else {
						timeMap = new TreeMap(); 
						dataMap.put(resid,timeMap);
					}
					HashMap attData = new HashMap();

					// A reading of -1 is left out of both the graph point and the statistics list.
					if(attributes.contains("CPU") && rs.getLong("CPUUTIL") != -1) {
						long cpu = rs.getLong("CPUUTIL");
						if(cpu != -1){
							attData.put("CPU", (double)cpu);
						}
						List dataList = null;
						if(listMap.containsKey("CPU")) {
							dataList = (ArrayList)listMap.get("CPU");
						}
						else {
							dataList = new ArrayList();
							listMap.put("CPU",dataList);
						}
						dataList.add(cpu);
					}

					if(attributes.contains("MEM") && rs.getLong("PHYMEMUTIL") != -1) {
						long mem = rs.getLong("PHYMEMUTIL");
						if(mem != -1) {
							attData.put("MEM", (double)mem);
						}
						List dataList = null;
						if(listMap.containsKey("MEM")) {
							dataList = (ArrayList)listMap.get("MEM");
						}
						else {
							dataList = new ArrayList();
							listMap.put("MEM",dataList);
						}
						dataList.add(mem);
					}
					// This put replaces any map already stored at that time and runs even when
					// attData is empty; the disk pass below runs afterwards and merges into these
					// maps instead.
					timeMap.put(collectionTime,attData);
				}				
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			finally {
				AMConnectionPool.closeResultSet(rs);
				AMConnectionPool.closePreparedStatement(ps);
			}
		}
		if(attributes.contains("DISK"))	{
			StringBuilder queryBuilder = new StringBuilder();
			// Disk rows are read after CPU/memory, so a disk value at the same collection time
			// joins the existing point map.
			queryBuilder.append("select COLLECTIONTIME,RESOURCEID,DISKUTIL from HostDiskUtilDataCollected WHERE RESOURCEID ").append(DBQueryUtil.getInPreparedStmt(resids.size()));
			try {
				ps = AMConnectionPool.getPreparedStatement(queryBuilder.toString());
				int i = 0;
				for(i = 0 ; i<resids.size();i++){
					ps.setLong(i+1, Long.parseLong((String)resids.get(i)));
				}
				rs = AMConnectionPool.executeQuery(ps);

				Calendar cal = Calendar.getInstance();
				while(rs.next()) {
					long collectionTime = rs.getLong("COLLECTIONTIME");
					if(isBussinessHour && bHourDetail.size() != 0)
					{
						cal.setTimeInMillis(collectionTime);
						int weekday = cal.get(Calendar.DAY_OF_WEEK) -1;
						int hour = cal.get(Calendar.HOUR_OF_DAY);
						int BHr_Start = (int) bHourDetail.get(weekday+"_StHour");
						int BHr_End = (int) bHourDetail.get(weekday+"_EndHour");
						// skip samples outside the business hours of that weekday
						if((BHr_Start == 25) || (BHr_End == 25) || (BHr_Start > hour) || (BHr_End <= hour))
						{
							continue;
						}
					}		

					Map timeMap = null;
					Map listMap = null;
					long resid = rs.getLong("RESOURCEID");						
					long disk = rs.getLong("DISKUTIL");
					// Negative disk readings are skipped entirely, so the resource gets no point
					// or list entry from that row.
					if(disk < 0) {
						continue;
					}
					if(preMinMaxMap.containsKey(resid)) {
						listMap = (HashMap)preMinMaxMap.get(resid);						
					}
					else{
						listMap = new HashMap();
						preMinMaxMap.put(resid,listMap);
					}
					if(dataMap.containsKey(resid)) {
						timeMap = (TreeMap)dataMap.get(resid);
					}else {
						timeMap = new TreeMap(); 
						dataMap.put(resid,timeMap);
					}
					
					HashMap attData = null;					
					if(timeMap.containsKey(collectionTime)) {
						attData = (HashMap)timeMap.get(collectionTime);								
					}
					else {
						attData = new HashMap();
						timeMap.put(collectionTime, attData);
					}
					attData.put("DISK", (double)disk);
					List dataList = null;
					if(listMap.containsKey("DISK")) {
						dataList = (ArrayList)listMap.get("DISK");
					}
					else {
						dataList = new ArrayList();
						listMap.put("DISK",dataList);
					}
					dataList.add(disk);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			finally {
				AMConnectionPool.closeResultSet(rs);
				AMConnectionPool.closePreparedStatement(ps);
			}
		}
		// These labels are fixed English text, unlike the localized names getAttributeData stores.
		Map attributeDetailsMap = new HashMap();
		if(attributes.contains("MEM")) {
			attributeDetailsMap.put("MEM", "Memory Utilization in %");
		}
		if(attributes.contains("CPU")) {
			attributeDetailsMap.put("CPU", "CPU Utilization in %");
		}
		if(attributes.contains("DISK")) {
			attributeDetailsMap.put("DISK", "DISK Utilization in %");
		}
		outerDataMap.put("timeDataMap", dataMap);
		outerDataMap.put("attributeDetailsMap", attributeDetailsMap);
		// The statistics are computed from the unfiltered-by-value lists gathered above, which
		// hold only readings that passed the business-hour and -1/negative checks.
		outerDataMap.put("MinMaxAvgData", getMinMaxAvgMap(preMinMaxMap));
		
		return outerDataMap;
	}

	/**
	 * Turns resource → key → list of long readings into resource → key → {min, max, avg,
	 * nfpercentile}. The average is rounded to a whole number but kept as a double, e.g. readings
	 * 10, 20 and 25 give 18.333…, which becomes 18.0.
	 */
	private Map getMinMaxAvgMap(final Map preMinMaxMap) {
		Map minMaxAvgData = new HashMap();
		Iterator it = preMinMaxMap.keySet().iterator();
		while(it.hasNext()) {
			long resid = (long)it.next();
			HashMap listMap = (HashMap) preMinMaxMap.get(resid);
			Iterator it1 = listMap.keySet().iterator();
			Map innerMinMaxAvgDataMap = new HashMap();
			while(it1.hasNext()) {
				Map innerDataMap = new HashMap();
				String key = (String)it1.next();
				List attData = (ArrayList)listMap.get(key);				
				LongSummaryStatistics stats = attData.stream().mapToLong(x -> (long)x).summaryStatistics();
				innerDataMap.put("min", stats.getMin());
				innerDataMap.put("max",stats.getMax());
				innerDataMap.put("avg",(double)Math.round(stats.getAverage()));
				innerDataMap.put("nfpercentile",getnfPercentile(attData,false));
				
				innerMinMaxAvgDataMap.put(key, innerDataMap);
			}
			minMaxAvgData.put(resid,innerMinMaxAvgDataMap);
		}
		return minMaxAvgData;
	}

	/**
	 * Lists the disks of each given server with averaged values for a fixed set of attribute IDs
	 * between the exclusive start and end times. Returns "headerMap", "individualDiskDetails"
	 * (parent ID → disk DTOs, in parent-ID order) and "ExcludedColumns".
	 */
	public static Map<String,Object> getDiskPartitionDetails(final List residsList,final long startTime, final long endTime) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		Map<String,Object> toReturn = new HashMap<String,Object>();
		//headerMap: To store the column header type and its display name
		Map<String,String> headerMap = new LinkedHashMap<String,String>();
		// The order of this array fixes both the header column order and the 1-based column
		// numbers put into columnsToBeExcluded.
		long[] diskAttIds = new long[] {738L, 711L, 712L, 736L,737L};
		//diskDataMap: To store the parent's resourceId as key and the details of its disks as its value
		Map<Long, List<ServerUtilizationDiskDetailsDTO>> diskDataMap = new LinkedHashMap<Long, List<ServerUtilizationDiskDetailsDTO>>();
		//lookupMap: To store the diskResourceId as key and its parent's resourceId as its value
		Map<Long,Long> lookupMap = new LinkedHashMap<Long,Long>();
		//columnsToBeExcluded: To store the column number of the headers that should not be displayed because those attributes are disabled
		List<Integer> columnsToBeExcluded = new ArrayList<Integer>();
		try {
			// Column numbers start at 1: if the second ID (711) has reports disabled, column 2 is
			// excluded, but its header is still added.
			for(int i=1;i<=diskAttIds.length;i++) {
				long diskAttId = diskAttIds[i-1];
				if(!AttributesGlobalCache.isReportsEnabled(diskAttId)) { 
					columnsToBeExcluded.add(i);
				}
				headerMap.put("att_"+diskAttId,FormatUtil.getString(getDiskAttributeDisplayName(diskAttId)));
			}
			toReturn.put("headerMap", headerMap);
			//fetches the parentResourceId, disk resource id and display name
			try {
				// Disks are rows whose managed-object TYPE is 'Disk', mapped to their server
				// through the parent/child table; sorting by PARENTID gives diskDataMap its key
				// order.
				ps = AMConnectionPool.getPreparedStatement("SELECT pcm.PARENTID,mo.RESOURCEID,mo.DISPLAYNAME FROM AM_PARENTCHILDMAPPER pcm INNER JOIN AM_ManagedObject mo ON mo.RESOURCEID = pcm.CHILDID AND mo.TYPE = 'Disk' AND pcm.PARENTID "+DBQueryUtil.getInPreparedStmt(residsList.size())+" order by pcm.PARENTID");
				for(int i = 0 ; i<residsList.size();i++){
					ps.setLong(i+1, Long.parseLong((String)residsList.get(i)));
				}
				rs = AMConnectionPool.executeQuery(ps);
				while(rs.next()) {
					long parentID = rs.getLong(1);
					long diskID = rs.getLong(2);
					String displayName = rs.getString(3);
					lookupMap.put(diskID, parentID);
					List<ServerUtilizationDiskDetailsDTO> individualDiskDetails = new ArrayList<ServerUtilizationDiskDetailsDTO>();
					if(diskDataMap.containsKey(parentID)) {
						individualDiskDetails = diskDataMap.get(parentID);
					}
					else {
						diskDataMap.put(parentID, individualDiskDetails);
					}
					individualDiskDetails.add(new ServerUtilizationDiskDetailsDTO(displayName,diskID));
				}
			}
			catch(Exception e ) {
				e.printStackTrace();
			}
			finally {
				AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
			}
				
			//fetches the disk resourceID, attribute ID and its averaged value
			try {
				List<Long> diskIds = new ArrayList<Long>(lookupMap.keySet());
				// The attribute IDs here are written inline and must be kept in step with
				// diskAttIds; parameter binding leaves i at the disk count, so the time bounds
				// take the next two positions.
				ps = AMConnectionPool.getPreparedStatement("SELECT RESID,ATTRIBUTEID,ROUND(SUM(TOTAL)/SUM(TOTALCOUNT),2) FROM AM_DISK_MinMaxAvgData WHERE ATTRIBUTEID IN (712,711,737,736,738) and RESID "+DBQueryUtil.getInPreparedStmt(diskIds.size())+" "+" AND ARCHIVEDTIME > ?" +" AND ARCHIVEDTIME < ? GROUP BY RESID,ATTRIBUTEID");
				int i = 0;
				for(i = 0 ; i<diskIds.size();i++){
					ps.setLong(i+1, diskIds.get(i));
				}
				ps.setLong(i+1, startTime);
				ps.setLong(i+2, endTime);	    		
				rs = AMConnectionPool.executeQuery(ps);
	    		
	    		while(rs.next()) {
	    			long resid = rs.getLong(1);
	    			long attID = rs.getLong(2);	    			
	    			double value = rs.getDouble(3);	
	    			if(lookupMap.containsKey(resid)) {
	    				long parentid = lookupMap.get(resid);
	    				// Each value is attached to the matching disk DTO through its parent's
	    				// list; rows for disks not found there are ignored.
	    				ServerUtilizationDiskDetailsDTO serverUtilizationDiskDetailsDTO = diskDataMap.get(parentid).stream().filter(p -> p.getResourceid() == resid).findFirst().orElse(null);
	    				if(serverUtilizationDiskDetailsDTO != null) {
	    					serverUtilizationDiskDetailsDTO.insertAttributeData(String.valueOf(attID), value);
	    				}
	    			}
	    		}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			finally {
				AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
			}	
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		AMLog.info("Reports : Server Util Report : Disk Data : "+diskDataMap);
		toReturn.put("individualDiskDetails", diskDataMap);
		toReturn.put("ExcludedColumns",columnsToBeExcluded);
		return toReturn;
	}
	
	/**
	 * Maps each disk attribute ID to the resource key of its header text; any other ID yields the
	 * empty string.
	 */
	public static String getDiskAttributeDisplayName(final long attributeid) {
		if(attributeid == 738) {
			return "am.webclient.reports.total.mb.text";
		}
		
		if(attributeid == 737) {
			return "am.webclient.hostResource.servers.pagespacefreeMB";
		}
		
		if(attributeid == 712) {
			return "am.webclient.hostResource.servers.pagespaceusedMB";
		}
		
		if(attributeid == 736) {
			return "am.webclient.hostResource.servers.pagespacefree";
		}
		
		if(attributeid == 711) {
			return "am.webclient.hostResource.servers.pagespaceused";
		}
		return "";
	}

}
