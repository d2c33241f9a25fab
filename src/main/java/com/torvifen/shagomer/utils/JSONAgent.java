/*
 * Talks to two remote back ends for a step-tracking app and decodes their replies. One is a
 * JSON-RPC endpoint (SERVER_URL) used to post tracks and photos and to fetch activity-name lists.
 * The other (SHAGOMER_SERVER_URL) receives a {"request":{"command","parameters"}} envelope through
 * makeRequest and returns JSON that the model classes deserialize. Many requests carry a "key": an
 * MD5 hex digest that GetKeyValue builds from pipe-joined values plus a fixed suffix. PostTrack
 * leads into PostPhotos, PostPhoto and getPhotoData, and failures generally come back as null,
 * false, empty or default values instead of exceptions.
 */
package com.torvifen.shagomer.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.torvifen.shagomer.model.ActivityTrack;
import com.torvifen.shagomer.model.DetailedTrackInfo;
import com.torvifen.shagomer.model.JsonResult;
import com.torvifen.shagomer.model.PhysiqueTestData;
import com.torvifen.shagomer.model.TrackInfo;
import com.torvifen.shagomer.model.TrackResult;
import com.torvifen.shagomer.model.TrackStartPointsResult;
import com.torvifen.shagomer.model.TrainingScheduleDataAdapter;
import com.torvifen.shagomer.model.UserInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;
import org.kobjects.base64.Base64;

/**
 * Communication with server and decoding received data.
 */
public class JSONAgent {

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private JSONAgent() {
    }

    /**
     * Sent as the only argument of the top-rated activities call, so it caps how many names the
     * server is asked for.
     */
    private static final int ACTIVITIES_COUNT = 6;

    private static final String TAG = "JSONAgent";

    /**
     * JSON-RPC endpoint shared by PostTrack, PostPhotos, getTopActivities and getOffersActivities.
     */
    private static final String SERVER_URL = "http://rpc.example/ws/Services/JSONService.ashx";

    // Server method name to get users top activities.
    private static final String GET_ACTIVITIES_METHOD_NAME = "GetTopRatedActivity";

    // Server method name to get top offer activities.
    private static final String GET_OFFER_ACTIVITIES_METHOD_NAME = "GetOffersActivities";

    // Server method name to post activity track to server.
    private static final String POST_TRACK_METHOD_NAME = "PostTrackShagomer";

    // Server method name to post activity track photos to server.
    private static final String POST_PHOTO_METHOD_NAME = "AddTrackPhotoShagomer";

    /**
     * Name of the array in activity-list responses; each element's "name" field becomes one list
     * entry.
     */
    private static final String ACTIVITIES_KEY = "activities";

    private static final String CHALLENGES_KEY = "challenges";

    /**
     * Command endpoint; every request to it goes through makeRequest as a form field named
     * "request".
     */
    private static final String SHAGOMER_SERVER_URL = "http://gm.example/api/gm/call/";

    /**
     * Post new track to remote server.
     */
    public static TrackResult PostTrack(ActivityTrack activityTrack,
                                        Integer userId, String socialUserId, String userName,
                                        String ImageStorageDirectory, boolean my_coins) {
        // Connect and read timeouts are 100000 ms, ten times longer than the activity-list calls,
        // because a track upload can be slow.
        JSONRPCClient client = JSONRPCClient.create(SERVER_URL);
        client.setConnectionTimeout(100000);
        client.setSoTimeout(100000);
        // Starts empty so that if the RPC call throws, DeserializeJSON still gets a non-null
        // string.
        String res = "";
        try {
            // Prepare request.
            long duration = activityTrack.getTrackDateDuration();
            int coins = activityTrack.getActivityCoins();
            String gpsCoods = activityTrack.getGpsCoods();
            String socialNetworkName = activityTrack.getSocialNetworkName();
            String trackDuration = String.valueOf(duration);
            String timeCoins = String.valueOf(coins);
            // The key signs only the duration; for a duration of 3944 the digest is taken over
            // "3944|appsign".
            String key = GetKeyValue(new String[]{trackDuration});
            // The cast to long drops any fraction, so a length of 67.9 is sent as "67".
            String trackLength = String.valueOf((long) activityTrack.getLength());
            String trackSteps = String.valueOf(activityTrack.getSteps());

            // Milliseconds are turned into seconds, e.g. 1353584057000 becomes 1353584057.
            long curDate = (activityTrack.getCreationTime()).getTime() / 1000L;

            Log.v("JSONAgent", "times simple " + (activityTrack.getCreationTime()).getTime() + " seconds " + (activityTrack.getCreationTime()).getTime() / 1000L);

            // When my_coins is true the creation date is sent as 0 instead of the real time.
            if (my_coins) curDate = 0L;

            Log.v("send data", "" + userId + " " + trackLength + " " + trackSteps + " " + curDate + " " + socialUserId + " " + trackDuration + " " + timeCoins + " " + gpsCoods + " " + convertFromUtfCodes(userName) + " " + socialNetworkName + " " + key);

            // Send request.
            res = client.callString(POST_TRACK_METHOD_NAME,
                    userId, trackLength, trackSteps, curDate, socialUserId, "",
                    trackDuration, timeCoins, gpsCoods, "", convertToUtf(userName), socialNetworkName, key);
            Log.v("post result=", res);
            Log.v(TAG, "post track with coords " + gpsCoods);
        } catch (JSONRPCException e) {
            e.printStackTrace();
        }
        // Deserialized whether or not the call succeeded; the result's error flag decides what
        // happens next.
        TrackResult result = new TrackResult();
        result.DeserializeJSON(res, false);

        // Only after a successful post is the server's track id stored against the local one and
        // the photos uploaded. If the photo upload fails, the error is set but the stored id is
        // kept.
        if (!result.getHasError()) {
            // Set server track id (received from server when track posted ) to internal database.
            PepUpService.getDatabaseProvider().setShagomerTrackIdToDB(
                    activityTrack.getInternalTrackId(), result.getTrackId());

            // The internal id locates the photo files on disk, and the server track id attaches
            // each photo to the posted track.
            if (!PostPhotos(ImageStorageDirectory, result.getTrackId(),
                    activityTrack.getInternalTrackId(), activityTrack)) {
                result.setError("Error sending photos");
            }

        }
        return result;
    }

    /**
     * Posting track photos to remote server.
     */
    public static Boolean PostPhotos(String imageStorageDirectory, int trackId,
                                     String internalTrackId, ActivityTrack track) {
        // One client with long timeouts is reused for every photo of the track.
        JSONRPCClient client = JSONRPCClient.create(SERVER_URL);
        client.setConnectionTimeout(100000);
        client.setSoTimeout(100000);

        // A flag rather than an early return, so one failed upload doesn't stop the others from
        // being tried.
        boolean anyPhotoFailed = false;

        // Photo numbers run from 1 in file names and in the number sent to the server, while the
        // per-photo coordinate and time lists are read at i - 1.
        for (int i = 1; i <= track.getPhotoNumber(); i++) {
            // For example, internal id "t7" and i = 2 give PHOTO_NAME + "_t7_2.jpg".
            String photoFileName = Constants.PHOTO_NAME + "_" + internalTrackId + "_"
                    + i + ".jpg";

            File file = new File(imageStorageDirectory, photoFileName);

            // A missing file is skipped and does not count as a failure.
            if (file.exists()) {
                String coord = track.getPhotoCoord(i - 1);
                long dateCreation = track.getPhotoCreationTime(i - 1);
                // A time of 0 means none was recorded for the photo, so the track's creation time
                // is used instead.
                if (dateCreation == 0L)
                    dateCreation = track.getCreationTime().getTime();
                // The key signs the coordinate string; String.valueOf turns a null coordinate into
                // the text "null".
                String key = GetKeyValue(new String[]{String.valueOf(coord)});
                Boolean postResult = PostPhoto(file.getAbsolutePath(), coord, dateCreation,
                        trackId, i, key, client);
                // Deleting each uploaded file means a later call only resends photos that failed,
                // because missing files are skipped.
                if (postResult) {
                    //file was successfully written to the server.
                    // So, delete it from phone
                    file.delete();
                } else {
                    //error sending photo
                    anyPhotoFailed = true;
                }
            }
            // Asks for garbage collection after each photo, because decoded bitmaps and base64
            // strings are large.
            System.gc();
        }
        if (anyPhotoFailed) return false;
        else {
            return true;
        }
    }

    /**
     * Sends one photo as base64 together with its coordinates, the fixed value "90", the track id,
     * the date in seconds, the photo number and the key. It returns true only when the JSON reply
     * has a "result" field equal to "ok"; any exception or missing field gives false.
     */
    private static boolean PostPhoto(String file, String coords, long dateCreation, int trackId,
                                     int photoNumber, String key, JSONRPCClient client) {

        // photo base64
        String image64 = getPhotoData(file);

        String result = "";
        try {
            // The server takes seconds; the photo time is in milliseconds.
            long curDate = dateCreation / 1000L;
            // Send request.
            result = client.callString(POST_PHOTO_METHOD_NAME, coords, image64, "90", trackId, curDate, photoNumber, key);
            System.gc();
            JSONObject response = new JSONObject(result);
            if (response.has("result")) {
                result = response.getString("result");
            } else {
                result = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }
        return (result.equals("ok"));
    }

    /**
     * Decodes the image file at reduced size, re-encodes it as JPEG and returns it as base64. It
     * returns an empty string when the file can't be decoded.
     */
    private static String getPhotoData(String fileName) {
        Bitmap image = null;
        byte[] imageData = new byte[]{};
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 4 divides each side by four, so a 3264x2448 photo decodes as 816x612, a
        // sixteenth of the pixels. This limits both memory use and upload size.
        options.inSampleSize = 4;


        image = BitmapFactory.decodeFile(fileName, options);
        if (image != null) {

            ByteArrayOutputStream bao = new ByteArrayOutputStream();

            // Quality 100 re-encodes the already downscaled image. The bitmap is recycled at once
            // to free its pixel memory before the byte array is copied out.
            image.compress(Bitmap.CompressFormat.JPEG, 100, bao);
            image.recycle();
            image = null;
            System.gc();
            imageData = bao.toByteArray();
            bao.reset();
            try {
                bao.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        String result = "";
        // If decoding failed the array is still empty, and the empty string returned is sent by
        // PostPhoto anyway.
        if (imageData.length > 0) {
            result = Base64.encode(imageData);
        }
        imageData = null;
        System.gc();
        return result;
    }

    /**
     * Each value is followed by "|" and then the fixed suffix is appended, so {"12","abc"} is
     * hashed as "12|abc|appsign". Both the order and the separator must match what the server
     * recomputes.
     */
    private static String GetKeyValue(String[] objects) {
        String addKey = "appsign";
        String delimeter = "|";
        String input = "";
        for (int i = 0; i < objects.length; i++) {
            input += objects[i] + delimeter;
        }
        input += addKey;
        return md5(input);
    }

    /**
     * Returns the digest as 32 lowercase hex characters, or "" if MD5 is unavailable. getBytes
     * uses the platform default charset, so the digest of any non-ASCII input depends on it.
     */
    private static String md5(String input) {

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF stops negative bytes from widening to "ffffff..". A byte of
                // 0x0a gives "a", which the loop pads to "0a".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2) h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Gets top activities list from server.
     */
    public static String[] getTopActivities() {
        // Default list of activity types. It will be used in case of any communication problem
        // with remote server.
        String def[] = {"shaking phone", "running", "jogging", "jumping",
                "walking"};
        // Short 10-second timeouts, because a failure here only falls back to the built-in list.
        JSONRPCClient client = JSONRPCClient.create(SERVER_URL);
        client.setConnectionTimeout(10000);
        client.setSoTimeout(10000);
        String res;
        try {
            res = client.callString(GET_ACTIVITIES_METHOD_NAME,
                    ACTIVITIES_COUNT);
            // With a null reply, parsing is skipped and the default list is returned.
            if (res != null && res != "") {
                try {
                    JSONObject jObj = new JSONObject(res);
                    JSONArray jArr = jObj.getJSONArray(ACTIVITIES_KEY);
                    // The array takes the server's length, which need not be ACTIVITIES_COUNT or
                    // the five defaults.
                    def = new String[jArr.length()];
                    JSONObject job;
                    for (int i = 0; i < jArr.length(); i++) {
                        job = jArr.getJSONObject(i);
                        def[i] = job.getString("name");
                    }
                    // Got some normal data.
                    return def;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONRPCException e) {
            e.printStackTrace();
        }
        // Default values unless the activities array was received.
        return def;
    }

    /**
     * Gets top offer activities list from server.
     */
    public static String[] getOffersActivities() {
        // Unlike getTopActivities there is no fallback list, so any failure returns null and
        // callers must handle it.
        String[] list = null;
        JSONRPCClient client = JSONRPCClient.create(SERVER_URL);
        client.setConnectionTimeout(10000);
        client.setSoTimeout(10000);
        String res;
        try {
            res = client.callString(GET_OFFER_ACTIVITIES_METHOD_NAME);
            if (res != null && res != "") {
                try {
                    JSONObject jObj = new JSONObject(res);
                    JSONArray jArr = jObj.getJSONArray(ACTIVITIES_KEY);
                    list = new String[jArr.length()];
                    JSONObject job;
                    for (int i = 0; i < jArr.length(); i++) {
                        job = jArr.getJSONObject(i);
                        list[i] = job.getString("name");
                    }
                    // Got some normal data.
                    return list;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONRPCException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Posts the JSON text as the single form field "request", using a new DefaultHttpClient on
     * each call. Network errors are thrown to the caller, and the response is returned unread.
     */
    public static HttpResponse makeRequest(String url, JSONObject json) throws Exception {
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("request", json.toString()));
        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        return httpclient.execute(httpPost);
    }

    /**
     * The key signs the social user id and network name but not the user name, which is sent
     * escaped by convertToUtf. Any exception, including a parse error, makes the method return
     * null.
     */
    public static UserInfo GetUserInfo(String userId, String userName, String socialNetworkName) {
        UserInfo result = null;
        Log.v(TAG, "GetUserInfo " + userId + " " + userName + " " + socialNetworkName);
        try {
            JSONObject req = new JSONObject();
            JSONObject request = new JSONObject();
            JSONObject parameters = new JSONObject();
            request.put("command", "getUserInfo");

            parameters.put("socialUserId", userId);
            parameters.put("socialUserName", convertToUtf(userName));
            parameters.put("socialNetworkName", socialNetworkName);
            String key = GetKeyValue(new String[]{userId, socialNetworkName});
            parameters.put("key", key);

            request.put("parameters", parameters);


            req.put("request", request);
            Log.v("GetUserInfo request", req.toString());

            HttpResponse hr = makeRequest(SHAGOMER_SERVER_URL, req);
            String res = EntityUtils.toString(hr.getEntity());
            Log.v("GetUserInfo result", res);

            result = new UserInfo();
            JSONObject response = new JSONObject(res);
            result.DeserializeJSON(response);

        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    public static String convertToUtf(String message) {
        char[] chars = message.toCharArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chars.length; i++) {
            int unipoint = chars[i];
            if (unipoint < 32 || unipoint > 127) {
                StringBuilder sb2 = new StringBuilder();
                // Exactly four digits are always produced, since a Java char never exceeds 0xFFFF;
                // each half of a surrogate pair is escaped on its own.
                for (int k = 0; k < 4; k++) {
                    sb2.insert(0, Integer.toHexString(unipoint % 16));
                    unipoint /= 16;
                }
                sb.append("\\u" + sb2);
            } else {
                sb.append(chars[i]);
            }
        }
        return sb.toString();
    }

    public static String convertFromUtfCodes(String message) {
        if (message == null)
            return message;
        if (message.length() == 0)
            return message;
        char[] unicode = message.toCharArray();

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < unicode.length; i++) {
            if (unicode[i] == '\\' && i <= unicode.length - 6 && unicode[i + 1] == 'u' && message.substring(i + 2, i + 6).matches("[0-9a-fA-F]{4}")) {
                Integer cp = Integer.parseInt(message.substring(i + 2, i + 6), 16);
                sb.append(Character.toChars(cp));
                // Jumping 5 plus the loop's own increment skips all six chars of the escape, so in
                // the example the next char read is 'b' at index 7.
                i += 5;
            } else {
                sb.append(unicode[i]);
            }
        }

        return sb.toString();
    }

    /**
     * Requests a track summary signed by the track id and returns null on any failure.
     */
    public static TrackInfo GetTrackInfo(String trackId) {
        TrackInfo result = null;
        try {
            JSONObject req = new JSONObject();
            JSONObject request = new JSONObject();
            JSONObject parameters = new JSONObject();
            request.put("command", "getTrackInfo");

            parameters.put("trackId", trackId);
            String key = GetKeyValue(new String[]{trackId});
            parameters.put("key", key);

            request.put("parameters", parameters);


            req.put("request", request);
            Log.v(TAG, "GetTrackInfo request " + req);
            HttpResponse hr = makeRequest(SHAGOMER_SERVER_URL, req);
            String str = EntityUtils.toString(hr.getEntity());
            String resultStr = str;
            if (str.contains("\\\\u")) {
                resultStr = str.replace("\\\\u", "\\u");
            }
            Log.v(TAG, "GetTrackInfo result " + resultStr);
            result = new TrackInfo();
            JSONObject response = new JSONObject(resultStr);
            result.DeserializeJSON(response);

        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * The key signs latitude and longitude but not the radius. currentUserId is not sent to the
     * server; it only goes to DeserializeJSON.
     */
    public static TrackStartPointsResult GetTrackStartPoints(int userLatitude, int userLongitude, int radiusInMeters, int currentUserId) {
        TrackStartPointsResult result = null;
        try {
            JSONObject req = new JSONObject();
            JSONObject request = new JSONObject();

            JSONObject parameters = new JSONObject();
            request.put("command", "getTrackStartPoints");

            parameters.put("latitude", userLatitude);
            parameters.put("longitude", userLongitude);
            parameters.put("radius", radiusInMeters);
            String key = GetKeyValue(new String[]{String.valueOf(userLatitude), String.valueOf(userLongitude)});
            parameters.put("key", key);

            request.put("parameters", parameters);


            req.put("request", request);

            HttpResponse hr = makeRequest(SHAGOMER_SERVER_URL, req);
            String str = EntityUtils.toString(hr.getEntity());
            Log.v("GetTrackStartPoints response", str);
            result = new TrackStartPointsResult();
            JSONObject response = new JSONObject(str);
            result.DeserializeJSON(response, currentUserId);

        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Returns null both when an exception occurs and when DeserializeJSON reports the response as
     * unusable.
     */
    public static DetailedTrackInfo GetTrack(String trackId) {
        try {
            JSONObject req = new JSONObject();
            JSONObject request = new JSONObject();

            JSONObject parameters = new JSONObject();
            request.put("command", "getDetailedTrackInfo");

            parameters.put("trackId", trackId);
            String key = GetKeyValue(new String[]{trackId});
            parameters.put("key", key);

            request.put("parameters", parameters);


            req.put("request", request);

            HttpResponse hr = makeRequest(SHAGOMER_SERVER_URL, req);
            String str = EntityUtils.toString(hr.getEntity());
            Log.v("getDetailedTrackInfo return", str);
            DetailedTrackInfo result = new DetailedTrackInfo();
            JSONObject response = new JSONObject(str);
            if (result.DeserializeJSON(response))
                return result;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sent without a key. The URL is read from response.photoURL only when the generic result
     * deserializes as true, and the method returns "" otherwise or on any exception.
     */
    public static String GetPhoto(String trackId, String photoId) {
        String fotoUrl = "";

        try {
            JSONObject req = new JSONObject();
            JSONObject request = new JSONObject();

            JSONObject parameters = new JSONObject();
            request.put("command", "getPhoto");

            parameters.put("trackId", trackId);
            parameters.put("photoId", photoId);

            request.put("parameters", parameters);
            req.put("request", request);

            HttpResponse hr = makeRequest(SHAGOMER_SERVER_URL, req);
            String str = EntityUtils.toString(hr.getEntity());
            Log.v("get Photo", str);

            JsonResult result = new JsonResult();
            JSONObject response = new JSONObject(str);
            if (result.DeserializeJSON(response) && response.has("response")) {
                JSONObject info = response.getJSONObject("response");
                if (info.has("photoURL"))
                    fotoUrl = info.getString("photoURL");
            }
            Log.v(TAG, "fotoUrl " + fotoUrl);
        } catch (Exception e) {
            e.printStackTrace();
            fotoUrl = "";
        }
        return fotoUrl;
    }

    /**
     * Sent without a key; returns null on failure or when the test data can't be deserialized.
     */
    public static PhysiqueTestData GetPhysique(int userId) {
        try {
            JSONObject req = new JSONObject();
            JSONObject request = new JSONObject();

            JSONObject parameters = new JSONObject();
            request.put("command", "getPhysicalConditionTestResults");
            parameters.put("userId", userId);
            request.put("parameters", parameters);
            req.put("request", request);

            Log.v("get physic request", req.toString());
            HttpResponse resp = makeRequest(SHAGOMER_SERVER_URL, req);
            String str = EntityUtils.toString(resp.getEntity());
            Log.v("get physic response", str);
            PhysiqueTestData result = new PhysiqueTestData();
            JSONObject response = new JSONObject(str);
            if (result.DeserializeJSON(response))
                return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The request envelope is built by PhysiqueTestData itself. The method returns true only if
     * the reply's code equals Constants.RESPONSE_OK, and false on any exception.
     */
    public static boolean SendPhysique(PhysiqueTestData physicData) {
        boolean result = true;
        try {
            JSONObject req = physicData.makeSendRequest();
            Log.v("send physics request", req.toString());
            HttpResponse hr = makeRequest(SHAGOMER_SERVER_URL, req);
            String str = EntityUtils.toString(hr.getEntity());
            Log.v("send physics response", str);
            JsonResult retCode = new JsonResult();
            JSONObject response = new JSONObject(str);
            retCode.DeserializeJSON(response);
            if (retCode.getCode() != Constants.RESPONSE_OK)
                result = false;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * The raw reply string, not a parsed object, is handed to the adapter's own deserializer
     * together with the context.
     */
    public static TrainingScheduleDataAdapter GetTrainingSchedule(Context context, int userId) {
        TrainingScheduleDataAdapter result = null;
        try {
            JSONObject req = new JSONObject();
            JSONObject request = new JSONObject();

            JSONObject parameters = new JSONObject();
            request.put("command", "getTrainingSchedule");
            parameters.put("userId", userId);
            request.put("parameters", parameters);
            req.put("request", request);

            Log.v("TabController", "TrainingScheduleDataAdapter request " + req);
            HttpResponse resp = makeRequest(SHAGOMER_SERVER_URL, req);
            String str = EntityUtils.toString(resp.getEntity());

            Log.v("training schedule response", str);
            result = TrainingScheduleDataAdapter.deserializeJSON(context, str);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * The notify flag is sent as 1 or 0 in "accept"; the method returns true only for a
     * RESPONSE_OK code.
     */
    public static boolean postUserSettings(int userId, boolean notify) {
        boolean result = true;
        try {

            JSONObject req = new JSONObject();
            JSONObject request = new JSONObject();


            JSONObject parameters = new JSONObject();
            parameters.put("userId", userId);
            parameters.put("accept", (notify ? 1 : 0));

            request.put("command", "postUserSettings");
            request.put("parameters", parameters);

            req.put("request", request);

            Log.v("send user settings request", req.toString());

            HttpResponse hr = makeRequest(SHAGOMER_SERVER_URL, req);
            String str = EntityUtils.toString(hr.getEntity());

            Log.v("send user settings response", str);

            JSONObject response = new JSONObject(str);
            JsonResult retCode = new JsonResult();
            retCode.DeserializeJSON(response);
            if (retCode.getCode() != Constants.RESPONSE_OK)
                result = false;

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Passes a fixed seconds value to testSendActivity as the track's createDate.
     */
    public static void sendSerie() {
        testSendActivity(1353584057L);
    }

    /**
     * Builds a postTrack command from a literal JSON string, splicing the time in unquoted as
     * createDate. The response is only logged, and all errors are caught.
     */
    private static void testSendActivity(Long time) {
        try {

            String str = "{\"request\":{\"command\":\"postTrack\",\"parameters\":{\"userId\":\"102988\",\"activityName\":\"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\",\"trackDuration\":\"3944\",\"gpsCoords\":\"(37418832; -122217566)(37418883; -122217936)(37418941; -122218317)\",\"trackLength\":\"67\",\"trackSteps\":\"90\",\"createDate\":" + time.toString() + ",\"key\":\"24342743e0b07d7fe314826eb57d6e8f\"}}}";

            JSONObject jReq = new JSONObject(str);

            HttpResponse hr = makeRequest(SHAGOMER_SERVER_URL, jReq);
            // toString(1) indents the logged JSON one space per level.
            Log.v("test send request", jReq.toString(1));
            String response = EntityUtils.toString(hr.getEntity());
            Log.v("test send response", response);

        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the page and parses the line right after the first one containing
     * class="pedometer" as a long, with spaces removed, so "1 234 567" becomes 1234567. It returns
     * -1 on a connection or read error or a non-numeric value, and 0 if the marker never appears
     * or is the last line.
     */
    public static long getNationalShagomerSteps() {
        long result = -1L;
        try {
            URL url = new URL("http://gm.example/events/green-marathon/map/");
            URLConnection conn = url.openConnection();
            // A desktop-browser User-Agent string is sent with the request.
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; " +
                    "en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            boolean founded = false;
            String inputLine;

            while ((inputLine = in.readLine()) != null) {
                // This test comes before the marker test, so the marker line itself is never
                // parsed; only the line after it is.
                if (founded) {
                    String resultStr = inputLine.replace(" ", "");
                    try {
                        result = Long.parseLong(resultStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = -1L;
                    }
                    in.close();
                    return result;
                }
                if (inputLine.contains("class=\"pedometer\""))
                    founded = true;
            }
            in.close();
            // Page ended without a value after the pedometer marker.
            return 0L;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
