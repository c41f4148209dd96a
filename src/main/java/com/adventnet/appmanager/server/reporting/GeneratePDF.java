package com.adventnet.appmanager.server.reporting;

public class GeneratePDF {
}
