/*
 * Loads custom field definitions and their values for each requested field type into a map keyed
 * by type, in request order. One prepared statement serves every type: its two parameters are
 * rebound and it is re-executed per type. The flat joined rows are folded into one field entry per
 * FIELDID, each with a nested list of values.
 */
package com.adventnet.appmanager.customfields;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MyFieldService {

   /**
    * Field definitions with their values, by field type. With usedFields only the values that
    * are assigned to a resource are kept, and fields left without values are dropped.
    */
   public static Map getCustomFields(ArrayList<String> types, String userName, boolean usedFields) {
      Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();
      PreparedStatement ps = null;
      ResultSet rs = null;
      try {
         // The LEFT JOIN keeps a field that has no values as one row with null value columns; when
         // the first parameter is false the OR short-circuits the label/list filter, so every
         // template value joins.
         ps = AMConnectionPool.getPreparedStatement("SELECT md.FIELDID, md.DISPLAYNAME, td.VALUEID, td.VALUE FROM AM_MYFIELDS_METADATA md LEFT JOIN AM_MYFIELDS_TEMPLATEDATA td ON td.FIELDID = md.FIELDID"
            + " AND (? = FALSE OR td.VALUEID IN (SELECT VALUEID FROM AM_MYFIELDS_LABELDATA UNION SELECT VALUEID FROM AM_MYFIELDS_LISTDATA))"
            + " WHERE md.FIELDTYPE = ? ORDER BY md.FIELDID, td.VALUEID");
         for (String type : types) {
            List<Map<String, Object>> fields = new ArrayList<>();
            Map<String, Object> field = null;
            ps.setBoolean(1, usedFields);
            ps.setString(2, type);
            rs = ps.executeQuery();
            while (rs.next()) {
               // Rows arrive sorted by FIELDID, so a new id means a new field; for example ids 7,
               // 7, 9 give two fields, the first with two values.
               if (field == null || rs.getLong(1) != (Long) field.get("fieldId")) {
                  field = new LinkedHashMap<>();
                  field.put("fieldId", rs.getLong(1));
                  field.put("displayName", rs.getString(2));
                  field.put("values", new ArrayList<Map<String, Object>>());
                  fields.add(field);
               }
               // A null VALUEID is the LEFT JOIN's empty side, so the field is kept with an empty
               // values list.
               if (rs.getObject(3) != null) {
                  Map<String, Object> value = new LinkedHashMap<>();
                  value.put("valueId", rs.getLong(3));
                  value.put("value", rs.getString(4));
                  ((List<Map<String, Object>>) field.get("values")).add(value);
               }
            }
            // Closed before the next executeQuery; the finally block only closes the result set of
            // the last type.
            rs.close();
            if (usedFields) {
               fields.removeIf(f -> ((List) f.get("values")).isEmpty());
            }
            result.put(type, fields);
         }
      } catch (Exception e) {
         AMLog.debug("MyFieldService :: getCustomFields : " + e.getMessage());
      } finally {
         AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
      }
      return result;
   }
}
