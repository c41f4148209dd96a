package com.adventnet.appmanager.struts.beans;

public class ClientDBUtil {
}
