/*
 * Builds and checks ResultData replies: success carries code 200 with a payload, failure carries
 * code 100 with a message, and isOk treats a null reply as not ok.
 */
package com.melvalor.appbuild.core;

public class ResultManager {

	public static final int OK = 200;
	public static final int ERROR = 100;

	public static boolean isOk(ResultData resultData) {
		return resultData==null ? false : resultData.getCode() == OK;
	}

	public static ResultData createSuccessData(final Object data) {
		ResultData resultData = new ResultData();
		resultData.setCode(OK);
		resultData.setData(data);
		return resultData;
	}

	public static ResultData createFailData(final String errMsg) {
		ResultData resultData = new ResultData();
		resultData.setCode(ERROR);
		resultData.setMessage(errMsg);
		return resultData;
	}
}
