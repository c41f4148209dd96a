/*
 * Stand-in for the host charting library's ChartInfo (not served by any registry): draws the time chart
 * of a dataset as a JPEG file with JFreeChart.
 */
package com.adventnet.awolf.chart;

import java.io.File;
import java.text.SimpleDateFormat;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;

public class ChartInfo {
	private XYDataset dataSet;
	private int height = 300;
	private int width = 600;
	private String xaxisLabel;
	private String yaxisLabel;
	private boolean shape;
	private boolean customDateAxis;
	private double customAngle;

	public void setDataSet(XYDataset dataSet) {
		this.dataSet = dataSet;
	}

	public void setHeight(String height) {
		this.height = Integer.parseInt(height);
	}

	public void setWidth(String width) {
		this.width = Integer.parseInt(width);
	}

	public void setXaxisLabel(String xaxisLabel) {
		this.xaxisLabel = xaxisLabel;
	}

	public void setYaxisLabel(String yaxisLabel) {
		this.yaxisLabel = yaxisLabel;
	}

	public void setShape(boolean shape) {
		this.shape = shape;
	}

	public void setCustomDateAxis(boolean customDateAxis) {
		this.customDateAxis = customDateAxis;
	}

	public void setCustomAngle(double customAngle) {
		this.customAngle = customAngle;
	}

	public String getTimeChartAsJPG() throws Exception {
		JFreeChart chart = ChartFactory.createTimeSeriesChart(null, xaxisLabel, yaxisLabel, dataSet);
		((XYLineAndShapeRenderer) chart.getXYPlot().getRenderer()).setDefaultShapesVisible(shape);
		DateAxis axis = (DateAxis) chart.getXYPlot().getDomainAxis();
		axis.setVerticalTickLabels(customAngle % 180 != 0);
		if (customDateAxis) {
			axis.setDateFormatOverride(new SimpleDateFormat("MMM d HH:mm"));
		}
		File dir = new File(System.getProperty("webnms.rootdir", "."), "temp");
		dir.mkdirs();
		File file = File.createTempFile("chart", ".jpg", dir);
		ChartUtils.saveChartAsJPEG(file, chart, width, height);
		return file.getAbsolutePath();
	}
}
