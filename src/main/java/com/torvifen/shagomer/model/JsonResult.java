/*
 * Base for server responses: reads code and message from an optional status object and reports
 * whether parsing succeeded.
 */
package com.torvifen.shagomer.model;

import com.torvifen.shagomer.utils.Constants;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class JsonResult {
	private int code;
	private String message;
	
	public Integer getCode()
	{
		return code;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	/**
	 * Returns true even without a status block, leaving code 0 and message null; on JSONException
	 * it sets code to Constants.RESPONSE_ERROR with a fixed message and returns false.
	 */
	public Boolean DeserializeJSON(JSONObject from)
	{
		try {
			if (from.has("status")) {
				JSONObject status = from.getJSONObject("status");
				if(status.has("code"))
					code = status.getInt("code");
				if(status.has("message"))
					message = status.getString("message");
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			code = Constants.RESPONSE_ERROR;
			message = "Error deserializing JSON";
			return false;
		}
	}
}
