package com.calvodex.apminsight.server.dao;

/**
 * Web (HTTP) and background (BGT) transactions.
 */
public enum TransactionType {
	HTTP,
	BGT
}
