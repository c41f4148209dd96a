package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class UserUtil {

	public static final String DEFAULT_PROFILE_IMAGE_PATH = "/images/icon_user_default.png";

	public static Map<Long, String> getAllUserImagePath() {
		Map<Long, String> images = new HashMap<>();
		ResultSet rs = null;
		try {
			rs = AMConnectionPool.executeQueryStmt("SELECT USERID, IMAGEPATH FROM AM_USERS WHERE IMAGEPATH IS NOT NULL");
			while (rs.next()) {
				images.put(rs.getLong(1), rs.getString(2));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSet(rs);
		}
		return images;
	}
}
