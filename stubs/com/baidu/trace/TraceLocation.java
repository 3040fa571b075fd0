// Replacement for the Baidu trace SDK's TraceLocation: one reported point of an entity.
package com.baidu.trace;

public class TraceLocation {

	private double latitude;
	private double longitude;
	private double radius;
	private double speed;
	private double direction;
	private String time;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * Radius, speed, direction and time are stored, but this stub has no getters for them.
	 */
	public void setRadius(double radius) {
		this.radius = radius;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public void setDirection(double direction) {
		this.direction = direction;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
