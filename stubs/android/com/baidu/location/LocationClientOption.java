// Stand-in for the Baidu location SDK (not served): the options are kept and not used.
package com.baidu.location;

public class LocationClientOption {

	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	public void setPriority(int priority) {
	}

	public void setAddrType(String addrType) {
	}
}
