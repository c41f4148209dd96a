/*
 * Builds and exports the per-monitor alarm event history: it lists a monitor's managed objects,
 * pages through its events and turns them into PDF or Excel reports. Most paths start in
 * getAttributeIds, which turns one attribute id or the word "All" into a list of category ids.
 * getEventQuery builds a SQL filter on that list, and the listing and report methods run it
 * through APMAlarmDao. Time bounds and severity use -1 to mean "no filter", and that convention
 * carries through every call. The only state is the DAO instance; nothing else persists between
 * calls.
 */
package com.me.apm.alarm.api.v3.service;

import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.reporting.GenerateExcel;
import com.adventnet.appmanager.server.reporting.GeneratePDF;
import com.adventnet.appmanager.struts.beans.ClientDBUtil;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.me.apm.alarm.api.v3.dao.APMAlarmDao;
import com.me.apm.alarm.api.v3.model.MoDetails;
import com.me.apm.alarm.api.v3.model.PaginationDTO;
import com.me.apm.usermanagement.api.v3.model.APMUser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.SecurityContext;

public class APMAlarmService {

    private APMAlarmDao alarmDao = new APMAlarmDao();

    /**
     * This method will return the mo details of given resource id
     * @param resourceId
     * @return map of mo type vs list of mo details.
     */
    public TreeMap<String, List<MoDetails>> getMODetails(Long resourceId){
        // The child monitor types let the DAO gather the managed objects under this resource,
        // grouped by type; the map is filled in place rather than returned.
        List<String> childMonitorTypes = DBUtil.getChildMonitorTypes(resourceId);
        TreeMap<String, List<MoDetails>> moListMap = new TreeMap<>();
        alarmDao.getMoListForMonitor(resourceId, childMonitorTypes, moListMap);
        // Types come out in key order because the map is a TreeMap, and each type's list is then
        // sorted by display name, so callers get a stable two-level order.
        if(moListMap.size() > 0){
            for (Map.Entry<String, List<MoDetails>> eachMoType : moListMap.entrySet()) {
                eachMoType.getValue().sort(Comparator.comparing(MoDetails::getDisplayName));
            }
        }
        return moListMap;
    }

    public List<HashMap<String,String>> getAttributes(String moType, int monitorHealthID){
       return alarmDao.getAttributesForMoType(moType,monitorHealthID);
    }

    /**
     * from, to and severity are unboxed when passed to getEventQuery, so a null in any of them
     * throws NullPointerException; callers pass -1 to mean "no filter".
     */
    public PaginationDTO getEventHistory(Long source, String attributeId, Long from, Long to, Integer severity, Integer length,
            Integer startIndex, int draw){

        List<Integer> attributeIds = getAttributeIds(attributeId,source);
        StringBuffer queryBuffer = getEventQuery(source,attributeIds,from,to,severity);

        // The ORDER BY has to be added before DBQueryUtil.addLimit so the page window applies to
        // newest-first rows, with startIndex as the offset and length as the page size.
        queryBuffer.append(" ORDER BY TTIME DESC");
        String query = DBQueryUtil.addLimit(queryBuffer.toString(), startIndex, length, "TTIME", false);
        List<HashMap<String,Object>> eventList = alarmDao.getEventHistory(query);
        // The count reruns the same filters without the limit, so recordsTotal and recordsFiltered
        // both report the full matching total rather than the page size.
        long totalEvntCount = alarmDao.getTotalEventCount(source,attributeIds,from,to,severity);

        PaginationDTO paginationObj = new PaginationDTO();
        paginationObj.setDraw(draw);
        paginationObj.setRecordsTotal(totalEvntCount);
        paginationObj.setRecordsFiltered(totalEvntCount);
        paginationObj.setData(eventList);
        return paginationObj;
    }

    /**
     * Assembles the SELECT on the Event table. SOURCE must match, CATEGORY must be in the
     * attribute list, and each of from, to and severity is added only when it is not -1.
     */
    private StringBuffer getEventQuery(Long source, List<Integer> attributeIds, long from, long to, int severity){
        StringBuffer queryBuffer = new StringBuffer();
        queryBuffer.append("SELECT SEVERITY,TEXT,TTIME FROM Event");
        queryBuffer.append(" WHERE SOURCE=").append(source);

        queryBuffer.append(" AND CATEGORY IN (");
        // Each id is quoted and followed by a comma, and the last comma is then deleted; for ids
        // [5, 7] this yields " AND CATEGORY IN ('5','7')".
        for(Integer attributeId : attributeIds){
            queryBuffer.append("'").append(attributeId).append("',");
        }
        queryBuffer.deleteCharAt(queryBuffer.length()-1);
        queryBuffer.append(")");

        if(from!= -1){
            queryBuffer.append(" AND TTIME>=").append(from);
        }
        if(to!=-1){
            queryBuffer.append(" AND TTIME<=").append(to);
        }
        if(severity != -1){
            queryBuffer.append(" AND SEVERITY=").append(severity);
        }
        return queryBuffer;
    }

    /**
     * Report with no time or severity filter, using the -1 sentinels for from, to and severity.
     */
    public ArrayList<Properties> getDatatoGenerateReport(Long source, Long moResId, String attributeId){
        return getDatatoGenerateReport(source, moResId, attributeId, -1L, -1L, -1);
    }


    public ArrayList<Properties> getDatatoGenerateReport(Long source, Long moResId, String attributeId, Long from, Long to, int severity) {
        // Attribute ids and event rows are looked up by moResId, while source is used only to
        // resolve the display name written into each row's SOURCE field.
        List<Integer> attributeIds = getAttributeIds(attributeId, moResId);
        StringBuffer queryBuffer = getEventQuery(moResId, attributeIds, from, to, severity);
        queryBuffer.append(" ORDER BY TTIME DESC");

        // The newest-first query is passed to DBQueryUtil.getTopNValues with 50, so a report holds
        // a bounded number of recent events.
        String query = DBQueryUtil.getTopNValues(queryBuffer.toString(), 50);
        List<HashMap<String, Object>> eventList = alarmDao.getEventHistory(query);
        String moName = DBUtil.getDisplaynameforResourceID(String.valueOf(source));
        ArrayList<Properties> list = new ArrayList<>();

        for (HashMap<String, Object> event : eventList) {
            String severityAsWord = String.valueOf(event.get("SEVERITY"));
            String text = String.valueOf(event.get("TEXT"));
            String time = String.valueOf(event.get("TTIME"));
            // The numeric severity is turned into its name through SeverityInfo; Integer.parseInt
            // throws if the column came back null, because String.valueOf turns null into "null".
            severityAsWord = SeverityInfo.getInstance().getName(Integer.parseInt(severityAsWord));
            // Line breaks become newlines and list tags are removed, so the HTML event text reads
            // as plain text in the PDF or Excel cell.
            text = FormatUtil.findReplace(text, "<br>", "\n");
            text = FormatUtil.findReplace(text, "<ol>", "");
            text = FormatUtil.findReplace(text, "</ol>", "");
            text = FormatUtil.findReplace(text, "<li>", "");
            text = FormatUtil.findReplace(text, "</li>", "");
            Properties props = new Properties();
            props.setProperty("SEVERITY", severityAsWord);
            props.setProperty("TEXT", text);
            props.setProperty("TIME", time);
            props.setProperty("SOURCE", moName);
            list.add(props);
        }
        return list;
    }

    /**
     * Only DELEGATEDADMIN and OPERATOR users are limited to resources they own; every other role
     * passes. The principal must be an APMUser or the cast throws.
     */
    public boolean validateUser(Long source, SecurityContext securityContext, HttpServletRequest request){
        APMUser apmUser = (APMUser) securityContext.getUserPrincipal();
        String userRole = apmUser.getRole();
        if(("DELEGATEDADMIN".equals(userRole) || "OPERATOR".equals(userRole)) && !ClientDBUtil.isResourceIdOwnedByUser(source,request)){
            return false;
        }
        return true;
    }

    public void exportPdf(Long source, Long moResId, String attributeId, Long from, Long to, int severity, String reportName,HttpServletResponse response){
        GeneratePDF gfp = new GeneratePDF();
        try {
            ArrayList<Properties> list = getDatatoGenerateReport(source,moResId,attributeId,from,to,severity);
            HashMap hash = new HashMap();
            // The data map is keyed "moResId_attributeId", the same form exportAlarmHistory uses
            // for its entity strings.
            hash.put(moResId+"_"+ attributeId, list);
            HashMap map = new HashMap();
            map.put("ReportName", reportName);
            map.put("data", hash);
            map.put("from", from);
            map.put("to", to);
            // A severity of -1 means no filter and is shown as "All" in the report header.
            if(severity != -1){
                map.put("severity", SeverityInfo.getInstance().getName(severity));
            }else{
                map.put("severity", "All");
            }
            gfp.generatePDFReport(2, map,response);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void exportExcel(Long source, Long moResId, String attributeId, Long from, Long to, int severity, String reportName,HttpServletResponse response){
        GenerateExcel gxl = new GenerateExcel();
        try {
            ArrayList<Properties> list = getDatatoGenerateReport(source,moResId,attributeId,from,to,severity);
            HashMap hash = new HashMap();
            hash.put(moResId+"_"+ attributeId, list);
            HashMap map = new HashMap();
            map.put("ReportName", reportName);
            map.put("data", hash);
            map.put("from", from);
            map.put("to", to);
            if(severity != -1){
                map.put("severity", SeverityInfo.getInstance().getName(severity));
            }else{
                map.put("severity", "All");
            }
            gxl.generateExcelReport(2, map, response);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only "pdf" and "excel" (case-insensitive) produce output; any other type leaves the response
     * untouched. The attachment header is set before the generator writes the body.
     */
    public void exportReport(String reportType, HashMap<String, ArrayList<Properties>> dataMap, String reportName, HttpServletResponse response) {
        try {
            if ("pdf".equalsIgnoreCase(reportType)) {
                GeneratePDF gfp = new GeneratePDF();
                HashMap map = new HashMap();
                map.put("ReportName", reportName);
                map.put("data", dataMap);
                response.setHeader("Content-Disposition", "attachment; filename=" + reportName + ".pdf");
                gfp.generatePDFReport(2, map, response);
            } else if ("excel".equalsIgnoreCase(reportType)) {
                GenerateExcel gxl = new GenerateExcel();
                HashMap map = new HashMap();
                map.put("ReportName", reportName);
                map.put("data", dataMap);
                response.setHeader("Content-Disposition", "attachment; filename=" + reportName + ".xls");
                gxl.generateExcelReport(2, map, response);
            }
        } catch (Exception e) {
            AMLog.debug("APMAlarmService :: Exception occur in exportReport method with error "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * A child managed object is mapped to its parent monitor's id; a parent monitor is returned as
     * is.
     */
    public Integer getSource(Integer moResId){
        if(!DBUtil.isParentMonitor(moResId)){
            return DBUtil.getParentIdForChildMo(moResId);
        }
        return moResId;
    }

    public List<Integer> getAttributeIds(String attribute,Long source){
        // "All" (any case) asks the DAO for every attribute id of the source. Any other value must
        // parse as an int, or NumberFormatException is thrown.
        if(!"All".equalsIgnoreCase(attribute)){
            List<Integer> attributeIds = new ArrayList<>();
            attributeIds.add(Integer.parseInt(attribute));
            return attributeIds;
        }else{
            return alarmDao.getAttributeIds(source);
        }
    }

    public String validateTime(long from, long to) {
        EventAPI eventApi = (EventAPI) NmsUtil.getAPI("EventAPI");
        // 30 days is the fallback retention window if the event API cannot report its cleanup
        // interval.
        int cleanUpInterval = 30;
        try {
            cleanUpInterval = eventApi.getCleanEventInterval();
        }catch(Exception e){
            e.printStackTrace();
        }

        // The checks run in order, and each failure overwrites the message, so when several fail
        // the caller sees only the last one.
        String message = "SUCCESS";
        if(from != -1 && to != -1) {
            if (from >= to) {
                message = FormatUtil.getString("am.webclient.businesshour.jsalerttime.text");
            }
            // The difference is divided as a long before the float conversion, so whole seconds
            // are kept. A span of 2,592,000,000 ms gives 2,592,000 s, which is 30.0 days and does
            // not exceed a 30-day interval.
            float diffInSec = Math.abs(from - to) / 1000;
            float days = diffInSec / (24 * 3600);
            if (days > cleanUpInterval) {
                message = FormatUtil.getString("am.webclient.alarm.details.custom.range",
                        String.valueOf(cleanUpInterval));
            }

        }

        // A start in the future takes precedence over an end in the future; the end is checked
        // only when the start is not ahead of the current time.
        if(from > System.currentTimeMillis()){
            message = FormatUtil.getString("am.webclient.api.getdowntimedetails.time.starttime.alert.text");
        }else if(to > System.currentTimeMillis()){
            message = FormatUtil.getString("am.webclient.api.getdowntimedetails.time.endtime.alert.text");
        }
        return message;
    }
}
