/*
 * Mutable holder that Http's response handler fills in and callers read to tell success from
 * failure and to get the body.
 */
package com.melvalor.appbuild.core;

/**
 * 一次请求的结果。
 * code 为 ResultManager.OK 表示成功，新建的对象默认成功；httpCode 为服务器返回的 HTTP 状态码；
 * data 为返回的内容（请求所得为响应正文字符串）；message 为失败时的提示信息。
 */
public class ResultData {

	private int code = ResultManager.OK;
	/**
	 * Stays 0 until a response callback sets it; Http sets it on both success and failure.
	 */
	private int httpCode;
	private String message;
	private Object data;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getHttpCode() {
		return httpCode;
	}

	public void setHttpCode(int httpCode) {
		this.httpCode = httpCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
