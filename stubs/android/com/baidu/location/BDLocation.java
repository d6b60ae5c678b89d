// Stand-in for the Baidu location SDK (not served): a position as the device reports it.
package com.baidu.location;

public class BDLocation {

	double latitude;
	double longitude;
	String time;
	String province;
	String city;
	String district;
	String street;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getTime() {
		return time;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}
}
