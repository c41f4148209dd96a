/*
 * Tests the application dashboard endpoints over HTTP: create, read for edit, update and info, and
 * the error codes for unknown ids and for bad names. Dashboards named with the "test-" prefix are
 * deleted before the class runs so the duplicate-name check starts clean. create posts a fixed
 * body, requires a 201 and returns the new id from the data field.
 */
package com.me.apm.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.server.framework.ApiTestSupport;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DashboardControllerTest {

    @BeforeAll
    static void clean() throws Exception {
        ApiTestSupport.start();
        AMConnectionPool.executeUpdateStmt("DELETE FROM AM_APPDASHBOARDS WHERE NAME LIKE 'test-%'");
    }

    private static int create(String name) throws Exception {
        // The body links widgets 3 and 4 and user 1, with allUsersAssociated false.
        HttpResponse<String> created = ApiTestSupport.send("POST", "/dashboards/app", "{\"name\":\"" + name + "\",\"description\":\"d\",\"appID\":7,\"associatedWidgets\":[3,4],\"associatedUsers\":[1],\"allUsersAssociated\":false}");
        assertEquals(201, created.statusCode());
        return new JSONObject(created.body()).getInt("data");
    }

    @Test
    void createEditUpdateAndInfo() throws Exception {
        int id = create("test-app");
        JSONObject edit = new JSONObject(ApiTestSupport.get("/dashboards/app/" + id).body()).getJSONObject("data");
        assertEquals("test-app", edit.getString("name"));
        assertEquals("[3,4]", edit.getJSONArray("selectedWidgets").toString());
        // userSelectionType is 0 when specific users are chosen; after the update sets
        // allUsersAssociated to true it becomes 1.
        assertEquals(0, edit.getInt("userSelectionType"));

        // The body carries id 999, but the reads below by the path id show the new name, app and
        // widgets, so the path id decides which dashboard changes.
        assertEquals(200, ApiTestSupport.send("PUT", "/dashboards/app/" + id, "{\"id\":999,\"name\":\"test-app2\",\"appID\":8,\"associatedWidgets\":[5],\"allUsersAssociated\":true}").statusCode());
        // Info is read with a plain USERS-role key, not the admin key.
        JSONObject info = new JSONObject(ApiTestSupport.call("GET", "/dashboards/app/" + id + "/info", ApiTestSupport.user(9201, "dashuser", "USERS"), null, null).body()).getJSONObject("data");
        assertEquals("test-app2", info.getString("name"));
        assertEquals(8, info.getLong("appID"));
        assertEquals(1, info.getInt("userSelectionType"));
        assertEquals("[5]", new JSONObject(ApiTestSupport.get("/dashboards/app/" + id).body()).getJSONObject("data").getJSONArray("selectedWidgets").toString());
    }

    @Test
    void unknownIdAndDuplicateOrEmptyNameAnswerTheDashboardError() throws Exception {
        HttpResponse<String> missing = ApiTestSupport.get("/dashboards/app/987654/info");
        assertEquals(400, missing.statusCode());
        assertEquals("DASHBOARD_NOT_FOUND", new JSONObject(missing.body()).getString("code"));
        // An update on an unknown id returns the same code; only the body is checked here, not the
        // status.
        assertEquals("DASHBOARD_NOT_FOUND", new JSONObject(ApiTestSupport.send("PUT", "/dashboards/app/987654", "{\"name\":\"test-x\"}").body()).getString("code"));
        create("test-dup");
        assertEquals("DASHBOARD_NAME_EXISTS", new JSONObject(ApiTestSupport.send("POST", "/dashboards/app", "{\"name\":\"test-dup\"}").body()).getString("code"));
        // A name made only of whitespace counts as empty.
        assertEquals("DASHBOARD_NAME_EMPTY", new JSONObject(ApiTestSupport.send("POST", "/dashboards/app", "{\"name\":\" \"}").body()).getString("code"));
    }
}
