package com.adventnet.appmanager.util;

import java.security.SecureRandom;
import java.util.HexFormat;

public class AMSecurityUtil {
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String generateRBMKey() {
		byte[] key = new byte[16];
		RANDOM.nextBytes(key);
		return HexFormat.of().formatHex(key);
	}
}
