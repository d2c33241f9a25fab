/*
 * Holds an achievement's text, level and name as three strings, all empty at first, and fills them
 * from an XML string. Deserialize walks the XML with a pull parser and looks up each start tag's
 * name in achievementParamNames. The position it finds is the slot in achievementParams that
 * receives that tag's text.
 */
package com.torvifen.shagomer.model;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Achievement {
	//default output Param
	private List<String> achievementParams = new ArrayList<String>(){{
		add("");
		add("");
		add("");
	}};
	/**
	 * Position in this list is the index used by the getters, setters and Deserialize, so its
	 * order must match the three index fields below.
	 */
	private List<String> achievementParamNames = new ArrayList<String>(){{
		add("AchievementText");//0
		add("AchivementLevel");//1
		add("AchievementName");//2
	}};

	private int mAchievementTextIndex = 0;
	private int mAchivementLevelIndex = 1;
	private int mAchievementNameIndex = 2;

	public String getAchievementText() {
		return achievementParams.get(mAchievementTextIndex);
	}

	public void setAchievementText(String value) {
		achievementParams.set(mAchievementTextIndex, value);
	}

	public String getAchivementLevel() {
		return achievementParams.get(mAchivementLevelIndex);
	}

	public void setAchivementLevel(String value) {
		achievementParams.set(mAchivementLevelIndex, value);
	}

	public String getAchievementName() {
		return achievementParams.get(mAchievementNameIndex);
	}

	public void setAchievementName(String value) {
		achievementParams.set(mAchievementNameIndex, value);
	}
	
	public void Deserialize(String value)
	{
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput( new StringReader (value) );
			int eventType = xpp.getEventType();
			int currentNodeIndex = 0;
			while (eventType != XmlPullParser.END_DOCUMENT) 
			{
				if(eventType == XmlPullParser.START_TAG) 
				{
					String startTagName = xpp.getName();
					// An unknown tag gives -1, so its text is skipped.
					currentNodeIndex = achievementParamNames.indexOf(startTagName);
				}
				
				else if(eventType == XmlPullParser.TEXT)
				{
					String tagText = xpp.getText();
					// Only the first text event after a known start tag is stored. Resetting to -1
					// stops later text, such as whitespace between tags, from overwriting it.
					if(currentNodeIndex != -1)
					{
						achievementParams.set(currentNodeIndex, tagText);
						currentNodeIndex = -1;
					}
				}	
				else if(eventType == XmlPullParser.END_TAG)
				{
					// An empty element takes no text, so whitespace after it is not its value.
					currentNodeIndex = -1;
				}
				eventType = xpp.next();
			}
		}
		catch (Exception ex)
		{
			// Parse errors are only printed: fields set before the failure keep their new values,
			// the rest keep their old ones.
			ex.printStackTrace();
		}
	}
}
