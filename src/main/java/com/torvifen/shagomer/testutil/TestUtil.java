/*
 * Builds a fixed JSON string that imitates the server's reply to the detailed-track command, so
 * code that parses track details can run without a network. The text is built by appending
 * fragments, in order, to one StringBuilder. At the top level it holds the command name, a status
 * object with code and message, and a response object. The response holds user and track fields,
 * one route string of coordinate pairs, and an array of small-photo entries. Every brace and
 * bracket that is opened must be closed later in the same order, or the result will not parse.
 */
package com.torvifen.shagomer.testutil;

import com.torvifen.shagomer.utils.Constants;

/**
 * Has only static helpers and keeps no state, so each call builds a new string.
 */
public class TestUtil {

	// fake response for detailed track statistics
	public static String DetailedTrackResponse() {
		// Fragments are appended strictly in sequence, so moving one line changes the JSON
		// nesting.
		StringBuilder result = new StringBuilder();

		result.append("{");
		// The command text matches Constants.GET_TRACK but is written as a literal, so renaming
		// that constant does not change it.
		result.append("\"command\":" + "\"getDetailedTrackInfo\",");
		result.append("\"status\":");
		result.append("{");
		// Code 1 equals Constants.RESPONSE_OK, so readers that check the status treat this reply
		// as a success.
		result.append("\"code\":1,");
		result.append("\"message\":\"Request successful\"");
		result.append("},");
		// The key matches Constants.RESPONSE, the object that response parsers read their fields
		// from.
		result.append("\"response\":");
		result.append("{");
		// Keys from here on are literals that match the Constants tag names, such as USER_ID and
		// USER_AVATAR_URL, rather than references to them.
		result.append("\"userId\":111,");
		result.append("\"userAvatarUrl\":" + "\"" + "http://media.example/data/media/avatar/0001/02/106a57df227df28fb816a8cbb87e4fb7300a5df6.jpg" + "\",");
		// The value is a JSON number here, not a quoted string.
		result.append("\"socialUserName\":34000,");
		result.append("\"trackLength\":2,");
		result.append("\"trackSteps\":1586,");
		result.append("\"createDate\":2484112541,");
		result.append("\"socialProfileUrl\":" + "\"" + "https://www.facebook.com/profile.php?id=1000000001" + "\",");
		// One JSON string holds 19 pairs, each written as "(a;b)" and separated by commas, so the
		// consumer must split the string itself. The key is the "gpsCoords" spelling held in
		// GPS_COORDS2, not the one in GPS_COORDS.
		result.append("\"gpsCoords\":" + "\"" + "(43269206;95866699),(43004647;96207275),(42706660;96383057),(42787339;97174072),(42650122;98173828),(42561173;99492188),"
				+ "(42609706;100250244),(42666281;100843506),(42504503;101810303),(42130821;102425537),(41869561;103403320),(41787697;104051514),"
				+ "(41582580;105007324),(42261049;106677246),(42407235;107929688),(42399122;108830566),(42480200;109489746),(42317939;110148926),"
				+ "(42859860;110511475)" + "\",");
		// The array holds 21 photo entries; photoId runs from "101" to "121", and each photoNumber
		// is 20 more than its id, for example 101 gives 121.
		result.append("\"smallPhotos\":");
		result.append("[");
		result.append("{");
		// Each photo's coordinate string holds a single pair in the same "(a;b)" form as the
		// route.
		result.append("\"gpsCoords\":" + "\"(42714732;96372070)" + "\",");
		// photoId is a quoted string, while photoNumber below is an unquoted number.
		result.append("\"photoId\":\"101\",");
		// This key is taken from Constants.PHOTO_NUMBER, so it follows that constant, unlike the
		// literal keys around it.
		result.append("\"" + Constants.PHOTO_NUMBER + "\":121,");
		// Every entry uses the same preview address.
		result.append("\"photoPreviewURL\":\"http://lorempixel.com/50/50/\"");
		result.append("},");
		result.append("{");
		result.append("\"gpsCoords\":" + "\"(42795401;97207031)" + "\",");
		result.append("\"photoId\":\"102\",");
		result.append("\"" + Constants.PHOTO_NUMBER + "\":122,");
		result.append("\"photoPreviewURL\":\"http://lorempixel.com/50/50/\"");
		result.append("},");
		result.append("{");
		result.append("\"gpsCoords\":" + "\"(42666281;98020020)" + "\",");
		result.append("\"photoId\":\"103\",");
		result.append("\"" + Constants.PHOTO_NUMBER + "\":123,");
		result.append("\"photoPreviewURL\":\"http://lorempixel.com/50/50/\"");
		result.append("},");
		result.append("{");
		result.append("\"gpsCoords\":" + "\"(42601620;98723145)" + "\",");
		result.append("\"photoId\":\"104\",");
		result.append("\"" + Constants.PHOTO_NUMBER + "\":124,");
		result.append("\"photoPreviewURL\":\"http://lorempixel.com/50/50/\"");
		result.append("},");
		result.append("{");
		result.append("\"gpsCoords\":" + "\"(42553080;99514160)" + "\",");
		result.append("\"photoId\":\"105\",");
		result.append("\"" + Constants.PHOTO_NUMBER + "\":125,");
		result.append("\"photoPreviewURL\":\"http://lorempixel.com/50/50/\"");
		result.append("},");
		result.append("{");
		result.append("\"gpsCoords\":" + "\"(42617791;100283203)" + "\",");
		result.append("\"photoId\":\"106\",");
		result.append("\"" + Constants.PHOTO_NUMBER + "\":126,");
		result.append("\"photoPreviewURL\":\"http://lorempixel.com/50/50/\"");
		result.append("},");
		result.append("{");
		result.append("\"gpsCoords\":" + "\"(42650122;100876465)" + "\",");
		result.append("\"photoId\":\"107\",");
		result.append("\"" + Constants.PHOTO_NUMBER + "\":127,");
		result.append("\"photoPreviewURL\":\"http://lorempixel.com/50/50/\"");
		result.append("},");
		result.append("{");
		result.append("\"gpsCoords\":" + "\"(42488302;101799316)" + "\",");
		result.append("\"photoId\":\"108\",");
		result.append("\"" + Constants.PHOTO_NUMBER + "\":128,");
		result.append("\"photoPreviewURL\":\"http://lorempixel.com/50/50/\"");
		result.append("},");
		result.append("{");
		result.append("\"gpsCoords\":" + "\"(42195969;102041016)" + "\",");
		result.append("\"photoId\":\"109\",");
		result.append("\"" + Constants.PHOTO_NUMBER + "\":129,");
		result.append("\"photoPreviewURL\":\"http://lorempixel.com/50/50/\"");
		result.append("},");
		result.append("{");
		result.append("\"gpsCoords\":" + "\"(42114524;102722168)" + "\",");
		result.append("\"photoId\":\"110\",");
		result.append("\"" + Constants.PHOTO_NUMBER + "\":130,");
		result.append("\"photoPreviewURL\":\"http://lorempixel.com/50/50/\"");
		result.append("},");
		result.append("{");
		result.append("\"gpsCoords\":" + "\"(41918629;103249512)" + "\",");
		result.append("\"photoId\":\"111\",");
		result.append("\"" + Constants.PHOTO_NUMBER + "\":131,");
		result.append("\"photoPreviewURL\":\"http://lorempixel.com/50/50/\"");
		result.append("},");
		result.append("{");
		result.append("\"gpsCoords\":" + "\"(41804078;103864746)" + "\",");
		result.append("\"photoId\":\"112\",");
		result.append("\"" + Constants.PHOTO_NUMBER + "\":132,");
		result.append("\"photoPreviewURL\":\"http://lorempixel.com/50/50/\"");
		result.append("},");
		result.append("{");
		result.append("\"gpsCoords\":" + "\"(41836828;104479980)" + "\",");
		result.append("\"photoId\":\"113\",");
		result.append("\"" + Constants.PHOTO_NUMBER + "\":133,");
		result.append("\"photoPreviewURL\":\"http://lorempixel.com/50/50/\"");
		result.append("},");
		result.append("{");
		result.append("\"gpsCoords\":" + "\"(41623655;104523926)" + "\",");
		result.append("\"photoId\":\"114\",");
		result.append("\"" + Constants.PHOTO_NUMBER + "\":134,");
		result.append("\"photoPreviewURL\":\"http://lorempixel.com/50/50/\"");
		result.append("},");
		result.append("{");
		result.append("\"gpsCoords\":" + "\"(41590797;104985352)" + "\",");
		result.append("\"photoId\":\"115\",");
		result.append("\"" + Constants.PHOTO_NUMBER + "\":135,");
		result.append("\"photoPreviewURL\":\"http://lorempixel.com/50/50/\"");
		result.append("},");
		result.append("{");
		result.append("\"gpsCoords\":" + "\"(41918629;105710449)" + "\",");
		result.append("\"photoId\":\"116\",");
		result.append("\"" + Constants.PHOTO_NUMBER + "\":136,");
		result.append("\"photoPreviewURL\":\"http://lorempixel.com/50/50/\"");
		result.append("},");
		result.append("{");
		result.append("\"gpsCoords\":" + "\"(42455888;107457275)" + "\",");
		result.append("\"photoId\":\"117\",");
		result.append("\"" + Constants.PHOTO_NUMBER + "\":137,");
		result.append("\"photoPreviewURL\":\"http://lorempixel.com/50/50/\"");
		result.append("},");
		result.append("{");
		result.append("\"gpsCoords\":" + "\"(42399122;107556152)" + "\",");
		result.append("\"photoId\":\"118\",");
		result.append("\"" + Constants.PHOTO_NUMBER + "\":138,");
		result.append("\"photoPreviewURL\":\"http://lorempixel.com/50/50/\"");
		result.append("},");
		result.append("{");
		result.append("\"gpsCoords\":" + "\"(42391009;107907715)" + "\",");
		result.append("\"photoId\":\"119\",");
		result.append("\"" + Constants.PHOTO_NUMBER + "\":139,");
		result.append("\"photoPreviewURL\":\"http://lorempixel.com/50/50/\"");
		result.append("},");
		result.append("{");
		result.append("\"gpsCoords\":" + "\"(42472097;108237305)" + "\",");
		result.append("\"photoId\":\"120\",");
		result.append("\"" + Constants.PHOTO_NUMBER + "\":140,");
		result.append("\"photoPreviewURL\":\"http://lorempixel.com/50/50/\"");
		result.append("},");
		result.append("{");
		result.append("\"gpsCoords\":" + "\"(42439674;109061279)" + "\",");
		result.append("\"photoId\":\"121\",");
		result.append("\"" + Constants.PHOTO_NUMBER + "\":141,");
		result.append("\"photoPreviewURL\":\"http://lorempixel.com/50/50/\"");
		result.append("},");
		// Closes the photo array, then the response object, then the top-level object, in reverse
		// of their opening order.
		result.append("]");
		result.append("}");
		result.append("}");

		// Returns a new String on every call.
		return result.toString();
	}
}
