package com.adventnet.appmanager.db;

public class DBQueryUtil {
}
