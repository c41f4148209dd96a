/*
 * Turns a map of timestamp to (attribute to number) into one JFreeChart time series per attribute,
 * rebuilding the whole collection from scratch whenever either input is replaced.
 */
package com.adventnet.appmanager.reporting.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

public class ServerUtilizationGraph extends TimeSeriesCollection {
	private Map data = new TreeMap();
	private List attList = new ArrayList();

	public void setData(Map data) {
		this.data = data;
		build();
	}

	public void setAttList(List attList) {
		this.attList = attList;
		build();
	}

	private void build() {
		removeAllSeries();
		// A TreeSet orders the series by name, so keys must be mutually comparable; when attList
		// is empty every attribute seen in any sample is plotted.
		Set keys = new TreeSet(attList);
		if (keys.isEmpty()) {
			data.values().forEach(values -> keys.addAll(((Map) values).keySet()));
		}
		for (Object key : keys) {
			TimeSeries series = new TimeSeries(String.valueOf(key));
			data.forEach((time, values) -> {
				Object value = ((Map) values).get(key);
				if (value != null) {
					// Time keys must be Long milliseconds and values Numbers; samples lacking the
					// attribute leave a gap in that series.
					series.addOrUpdate(new FixedMillisecond((Long) time), ((Number) value).doubleValue());
				}
			});
			addSeries(series);
		}
	}
}
