/*
 * Parses a track response into user and track statistics once JsonResult has read the status
 * block, and serves them through getters that keep zero, null or an empty date string when a key
 * was absent.
 */
package com.torvifen.shagomer.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class FullTrackInfo extends JsonResult{
	/**
	 * Defaults of 0 and null stay when the response lacks a key.
	 */
	private Integer userId = 0;
	private Integer trackLength = 0;
	private Integer trackSteps = 0;
	private Date createDate = null;
	private String socialUserName = null;
	private String userAvatarUrl = null;
	private long trackDuration = 0;
	private SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
	private ArrayList<long[]> gpsCoords = null;
	
	public FullTrackInfo(){
		
	}

	public ArrayList<long[]> getGpsCoords() {
		return gpsCoords;
	}
	
	public long getTrackDuration(){
		return trackDuration;
	}

	public Integer getUserId() {
		return userId;
	}

	public Integer getTrackLength() {
		return trackLength;
	}

	public Integer getTrackSteps() {
		return trackSteps;
	}

	/**
	 * Returns an empty string when createDate was not set.
	 */
	public String getCreateDate() {
		return (createDate != null) ? sdf.format(createDate) : "";
	}

	public String getSocialUserName() {
		return socialUserName;
	}

	public String getUserAvatarUrl() {
		return userAvatarUrl;
	}	

	@Override
	public Boolean DeserializeJSON(JSONObject from){
		Boolean result = super.DeserializeJSON(from);
		if(result){
			try {
				if(from.has("response")){
					JSONObject response = from.getJSONObject("response");
					
					if(response.has("userId"))
						userId = response.getInt("userId");
					if(response.has("socialUserName"))
						socialUserName = response.getString("socialUserName");
					if(response.has("userAvatarUrl"))
						userAvatarUrl = response.getString("userAvatarUrl");
					if(response.has("trackLength"))
						trackLength = response.getInt("trackLength");
					if(response.has("trackSteps"))
						trackSteps = response.getInt("trackSteps");
					if(response.has("createDate"))
						createDate = new Date(response.getLong("createDate")*1000);
					if(response.has("trackDuration"))
						trackDuration = response.getLong("trackDuration");
					if(response.has("gpsCoords")){
						response.getString("gpsCoords");
					}
					if(response.has("smallPhotos")){
						JSONArray jsonPhotoArray = response.getJSONArray("smallPhotos");
						if(jsonPhotoArray != null){
							for(int i=0;i<jsonPhotoArray.length();i++){
								jsonPhotoArray.getJSONObject(i);
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}
		else{
			return false;
		}
		return true;
	}
	
}
