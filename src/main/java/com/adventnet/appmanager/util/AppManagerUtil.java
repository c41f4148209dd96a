package com.adventnet.appmanager.util;

public class AppManagerUtil {
}
