package com.torvifen.shagomer.model;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * Holds one user's physique test answers. A null field means "not set"; getters turn null into -1.
 */
public class PhysiqueTestData extends JsonResult {
	private Integer userId = null;
	private Integer sex = null;
	private Integer height = null;
	private Integer weight = null;
	private Integer age = null;
	private Integer workOutsPerWeek = null;
	private Integer constitution = null;
	
	public PhysiqueTestData() {}
	
	public PhysiqueTestData(Integer userId, Integer sex, Integer height, Integer weight, Integer age, Integer workOutsPerWeek, Integer constitution) {
		setUserId(userId);
		setSex(sex);
		setHeight(height);
		setWeight(weight);
		setAge(age);
		setWorkOutsPerWeek(workOutsPerWeek);
		setConstitution(constitution);
	}
	
	private void setUserId(int userId) {
		this.userId = userId;
	}
	/**
	 * stored shifted by one, null means that the value is not set
	 * setSex have to operate with {-1, 0, 1}
	 * @param sex 
	 */
	private void setSex(Integer sex) {
		// Unboxing throws NullPointerException if sex is null, so callers must pass -1 rather than
		// null. Example: 0 is stored as 1, 1 as 2.
		if (sex == -1)
			this.sex = null;
		else		
			this.sex = sex+1;
	}
	/**
	 * 
	 * @param height the height in centimeters, -1 means that the value is not set
	 */
	private void setHeight(Integer height) {
		if (height == -1)
			this.height = null;
		else		
			this.height = height;
	}
	/**
	 * 
	 * @param weight the weight in kilograms, -1 means that the value is not set
	 */
	private void setWeight(Integer weight) {
		if (weight == -1)
			this.weight = null;
		else		
			this.weight = weight;
	}
	/**
	 * 
	 * @param age the age in years, -1 means that the value is not set 
	 */
	private void setAge(Integer age) {
		if (age == -1)
			this.age = null;
		else		
			this.age = age;
	}
	/**
	 * stored shifted by one, null means that the value is not set
	 * setWorkOutsPerWeek have to operate with {-1, 0, 1, 2, 3, 4, 5}
	 * 
	 * @param workOutsPerWeek amount of work outs per week  
	 */
	private void setWorkOutsPerWeek(Integer workOutsPerWeek) {
		// Example: 3 workouts per week is stored as 4; getWorkOutsPerWeek gives back 3.
		if (workOutsPerWeek == -1)
			this.workOutsPerWeek = null;
		else
			this.workOutsPerWeek = workOutsPerWeek + 1;
	}
	/**
	 * stored shifted by one, null means that the value is not set
	 * setConstitution have to operate with {-1, 0, 1}
	 */
	private void setConstitution(Integer constitution) {
		if (constitution == -1)
			this.constitution = null;
		else		
			this.constitution = constitution + 1;
	}

	/**
	 * Missing userId reads as -1, the same "not set" marker the other getters use.
	 */
	public int getUserId() {
		return (userId == null) ? -1 : userId;
	}
	
	/**
	 * getSex returns {-1, 0, 1}, -1 means that the value is not set
	 */	
	public int getSex() {
		// Undoes the +1 shift from setSex, so stored 2 reads as 1.
		return (sex == null) ? -1 : sex-1;
	}

	/**
	 * @return the height in centimeters, -1 means that the value is not set
	 */	
	public int getHeight() {
		return (height == null) ? -1 : height;
	}

	/**
	 * @return the weight in kilograms, -1 means that the value is not set
	 */	
	public int getWeight() {
		return (weight == null) ? -1 : weight;
	}

	/**
	 * @return the age in years, -1 means that the value is not set 
	 */	
	public int getAge() {
		return (age == null) ? -1 : age;
	}

	/**
	 * getWorkOutsPerWeek returns {-1, 0, 1, 2, 3, 4, 5}, -1 means that the value is not set
	 */		
	public int getWorkOutsPerWeek() {
		return (workOutsPerWeek == null) ? -1 : workOutsPerWeek-1;
	}

	/**
	 * getConstitution returns {-1, 0, 1}, -1 means that the value is not set
	 */	
	public int getConstitution() {
		return (constitution == null) ? -1 : constitution-1;
	}
	
	@Override
	public Boolean DeserializeJSON(JSONObject from) {
		
		// Fields are only read when the base class reports success; otherwise false is returned
		// and nothing changes.
		Boolean result = super.DeserializeJSON(from);
		
		if(result)
		{
			try{
				if (from.has("response")) 
				{	
					JSONObject response = from.getJSONObject("response");
					
					// A key that is absent leaves the field as it was, while an explicit JSON null
					// clears it.
					if(response.has("userId")) {
						if (response.isNull("userId"))
							this.userId = null;
						else	
							this.userId = response.getInt("userId");
					}
					if(response.has("gender")) {
						if (response.isNull("gender"))
							this.sex = null;
						else	
							this.sex = response.getInt("gender");
					}
					if(response.has("height")) {
						if (response.isNull("height")) 
							this.height = null;
						else	
							this.height = response.getInt("height");
					}					
					if(response.has("weight")) {
						if (response.isNull("weight"))
							this.weight = null;
						else {
							// Weight may arrive as a fraction and is cut toward zero, so 72.9
							// becomes 72.
							Double dWeight = response.getDouble("weight");
							this.weight = dWeight.intValue();
							}
					}
					if(response.has("age")) {
						if (response.isNull("age"))
							this.age = null;
						else	
							this.age = response.getInt("age");
					}
					if(response.has("workoutsPerWeek")) {
						if (response.isNull("workoutsPerWeek"))
							this.workOutsPerWeek = null;
						else	
							this.workOutsPerWeek = response.getInt("workoutsPerWeek");
					}
					if(response.has("constitution")) {
						if (response.isNull("constitution"))
							this.constitution = null;
						else	
							this.constitution = response.getInt("constitution");
					}
					// Returns true only when a "response" object was present; a successful base
					// parse without one gives false.
					return true;
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}		
		} 	
		return false;
	}
	
	
	public boolean isTestPassed() {
		// True only when every field, userId included, holds a value.
		return userId != null && sex != null && height != null && weight != null && age != null && workOutsPerWeek != null && constitution != null; 
	}
	
	public JSONObject makeSendRequest() throws JSONException {
		JSONObject request = new JSONObject();
		JSONObject command = new JSONObject();
		JSONObject parameters = new JSONObject();	
		
		command.put("command", "postPhysicalConditionTestResults");
		// userId is written as it is; put with a null value leaves the key out instead of sending
		// JSON null.
		parameters.put("userId", userId);

		// Unset fields are sent as an explicit JSON null so the key is always there. Shifted
		// fields go out in their stored form, not the getter form.
		if (sex == null)
			parameters.putOpt("gender", JSONObject.NULL);
		else
			parameters.put("gender", sex);
		
		if (height == null)
			parameters.putOpt("height", JSONObject.NULL);
		else
			parameters.put("height", height);
		
		if (weight == null)
			parameters.putOpt("weight", JSONObject.NULL);
		else
			parameters.put("weight", weight);
		
		if (age == null)
			parameters.putOpt("age", JSONObject.NULL);
		else
			parameters.put("age", age);

		if (workOutsPerWeek == null)
			parameters.putOpt("workoutsPerWeek", JSONObject.NULL);
		else
			parameters.put("workoutsPerWeek", workOutsPerWeek);
		
		if (constitution == null)
			parameters.putOpt("constitution", JSONObject.NULL);
		else
			parameters.put("constitution", constitution);
				
		command.put("parameters", parameters);
		request.put("request", command);
		
		return request;
	}
}
