/*
 * Checks the custom fields listing against fixed rows. Field 9101 'Team' (LABEL) has values web
 * and db, and field 9102 'Site' (LOCATION) has Chennai. Only value 9111, web, is assigned to
 * resource 9150. Setup deletes the 9100-9199 id range first so the inserts can rerun. list returns
 * the data object keyed by field type; field finds a field by id within one type's array and gives
 * null when it is absent.
 */
package com.me.apm.customfield;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.server.framework.ApiTestSupport;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class APMCustomFieldsControllerTest {

   @BeforeAll
   static void fields() throws Exception {
      ApiTestSupport.start();
      AMConnectionPool.executeUpdateStmt("DELETE FROM AM_MYFIELDS_METADATA WHERE FIELDID BETWEEN 9100 AND 9199");
      AMConnectionPool.executeUpdateStmt("DELETE FROM AM_MYFIELDS_TEMPLATEDATA WHERE VALUEID BETWEEN 9100 AND 9199");
      AMConnectionPool.executeUpdateStmt("DELETE FROM AM_MYFIELDS_LABELDATA WHERE VALUEID BETWEEN 9100 AND 9199");
      AMConnectionPool.executeUpdateStmt("INSERT INTO AM_MYFIELDS_METADATA VALUES (9101, 'Team', 'LABEL'), (9102, 'Site', 'LOCATION')");
      AMConnectionPool.executeUpdateStmt("INSERT INTO AM_MYFIELDS_TEMPLATEDATA VALUES (9111, 9101, 'web'), (9112, 9101, 'db'), (9113, 9102, 'Chennai')");
      AMConnectionPool.executeUpdateStmt("INSERT INTO AM_MYFIELDS_LABELDATA VALUES (9150, 9111)");
   }

   private static JSONObject list(String query) throws Exception {
      return new JSONObject(ApiTestSupport.get("/customfields" + query).body()).getJSONObject("data");
   }

   private static JSONObject field(JSONArray fields, long id) {
      for (int i = 0; i < fields.length(); i++) {
         if (fields.getJSONObject(i).getLong("fieldId") == id) {
            return fields.getJSONObject(i);
         }
      }
      return null;
   }

   @Test
   void listsTheFieldsOfTheRequestedTypes() throws Exception {
      // The type filter ignores case and accepts the encoded space after the comma, and only the
      // two requested types come back.
      JSONObject data = list("?type=label,%20location");
      assertEquals(2, data.length());
      assertEquals(2, field(data.getJSONArray("LABEL"), 9101).getJSONArray("values").length());
      assertEquals("Chennai", field(data.getJSONArray("LOCATION"), 9102).getJSONArray("values").getJSONObject(0).getString("value"));
   }

   @Test
   void allUnknownOrMissingTypesGiveEveryFieldType() throws Exception {
      // "all" anywhere in the list, a type that matches nothing, or no type parameter each give
      // all four types.
      for (String query : new String[] {"?type=label,all", "?type=nosuch", ""}) {
         assertEquals(Set.of("LABEL", "LIST", "LOCATION", "USER"), list(query).keySet());
      }
   }

   @Test
   void usedFieldsKeepsOnlyAssignedValues() throws Exception {
      // usedFields=true drops values not assigned to any resource. That removes db from Team and
      // leaves out Site entirely, since its only value, Chennai, is unassigned.
      JSONObject data = list("?type=label,location&usedFields=true");
      JSONArray values = field(data.getJSONArray("LABEL"), 9101).getJSONArray("values");
      assertEquals(1, values.length());
      assertEquals("web", values.getJSONObject(0).getString("value"));
      assertTrue(field(data.getJSONArray("LOCATION"), 9102) == null);
   }
}
