/*
 * Stores bitmaps in a SQLite table keyed by URL, each image saved as Base64 text of its PNG bytes.
 * Before storage, both the URL and the Base64 text are wrapped in double quotes, and every quote
 * is stripped again when they are read back. getImage and popImage clear one shared map, put at
 * most one decoded image into it, and return that same map instance. closeTable closes the whole
 * database, and open reopens it with the stored context.
 */
package com.torvifen.shagomer.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public class SimpleImageProvider {
	private static final String TAG = "SimpleImageProvider";

    public static final String DB_NAME = "simpleImageDB";
    public static final String SIMAGE_TABLE_NAME = "SImages";
    public static final String URL = "url";
    public static final String BITMAP = "bitmap";
    public static final String DELETED = "Deleted";


    private SQLiteDatabase database;

    /**
     * Columns read by popImage.
     */
    private String [] dbField=new String[]{
            URL,
            BITMAP,
    };
    
    /**
     * One map is reused for all lookups and handed to callers, so every getImage or popImage call
     * clears the result a caller got earlier.
     */
    private HashMap<String, Bitmap> imageMap=new HashMap<String, Bitmap>();
    
    private String dbName="simpleImageDB";
    
    /**
     * Only incremented inside a log message, as a call counter.
     */
    int req=0;
	private Context context;

	public SimpleImageProvider(Context context) 
	{
		Log.v(TAG, "before SimpleImageProvider");
		String[] dbList= context.databaseList();
		boolean isDbAlreadyCreated=false;
		for(int i=0;i<dbList.length;i++)
		{
			if(dbName.equals(dbList[i]))
			{

				isDbAlreadyCreated = true;
			}


		}
		
		this.context=context;
		database=context.openOrCreateDatabase(dbName,Context.MODE_PRIVATE, null);
		// url is the primary key, so a second insert for the same URL fails.
		String createSImageTableQuery = 
                "CREATE TABLE IF NOT EXISTS "+
                SIMAGE_TABLE_NAME+" ("+
                URL+" TEXT PRIMARY KEY ASC, "+
                BITMAP+" TEXT);";
		// A failure here is only logged, and the constructor still completes.
		try{
		database.execSQL(createSImageTableQuery);
		}catch (SQLException e )
		{
			Log.v(TAG, "SQLException");
			e.printStackTrace();
		}
		Log.v(TAG, "database "+database+" t "+database.getPath());
	}

	public void pushImage(String url, Bitmap image) 
	{
		Log.v(TAG, "pushImage before push image url "+url+" image "+image+" req "+(req++));
		// The url must not be null, since equals is called on it; an empty url or a null image is
		// ignored.
		if (!url.equals("")&&image!=null){
			ContentValues cv=formImageContentValues(normURLToDb(url), image);
			try{
			// insertOrThrow throws on a constraint failure such as a duplicate URL; the catch
			// below only logs it, so the stored image for that URL stays unchanged.
			long result =database.insertOrThrow(SIMAGE_TABLE_NAME, null, cv);
			if(result==-1)
			{
				Log.v(TAG, "pushImage error!!");
			}
			if (result!=-1) 
				Log.v(TAG, "pushImage is no error");
				
			Log.v(TAG, "pushImage url "+url+" image "+image+" cv "+cv+"result "+result+" size "+database.getPageSize());
			}catch(SQLException e)
			{
			     Log.v(TAG, "pushImage exception while insert ");
			     Log.v(TAG, "pushImage exception while insert message "+e.getMessage()+" "+e.getLocalizedMessage()+" "+e.getCause());
			     e.printStackTrace();
			}
		}
	}

	public HashMap<String, Bitmap> popImage(String imageUrl) {
		imageMap.clear();
		
		// Takes the first image by url; the map stays empty when the table has none.
		Cursor queryResult=database.query(SIMAGE_TABLE_NAME,dbField , null, null, null, null, URL);
		putFirstImage(queryResult, "popImage");
		queryResult.close();
		return imageMap;
	}

	/** Puts the cursor's first row, if it has one, into imageMap under its url. */
	private void putFirstImage(Cursor queryResult, String caller) {
		// The cursor starts before the first row, so it must be moved before reading; getCount
		// guards the empty case.
		queryResult.moveToFirst();
		if (queryResult.getCount()>0)
		{
			// dbURLToNorm removes every quote character, not only the two added ones.
			String url=dbURLToNorm(queryResult.getString(queryResult.getColumnIndex(URL)));	
			String bimage=queryResult.getString(queryResult.getColumnIndex(BITMAP));
			Bitmap bitmap = getBitmapFromBase64(bimage);
			imageMap.put(url, bitmap);
			Log.v(TAG, caller+" url "+url+" image "+bitmap);
		}
	}
	
	public HashMap<String, Bitmap> getImage(String imageURL) {
		
		imageMap.clear();
		
		// The URL must be wrapped exactly as pushImage stored it, or no row matches; "a/b" becomes
		// "\"a/b\"".
		String [] args=new String[]{normURLToDb(imageURL)};
		
		Cursor queryResult=database.rawQuery("SELECT * FROM "+SIMAGE_TABLE_NAME+" WHERE url = ?", args);

		Log.v(TAG, "getImage par url "+imageURL+" normURLToDb(imageURL) "+normURLToDb(imageURL)+" database "+database+" cursor "+queryResult+" isOpen "+database.isOpen());
		putFirstImage(queryResult, "getImage");
		if (queryResult!=null && !queryResult.isClosed())
		{
			queryResult.close();
		}

		return imageMap;
	}

	/**
	 * Applies the same quoting as pushImage, so it deletes the row a pushImage call stored for the
	 * same URL.
	 */
	public void RemoveImage(String url) 
	{
		int result=database.delete(SIMAGE_TABLE_NAME,
                URL+"= ?", new String[]{normURLToDb(url)});
		Log.d(TAG, "deleted rows count = "+result);
	}
    
	private ContentValues formImageContentValues(String url, Bitmap image) {
		ContentValues values=new ContentValues();
		values.put(URL, url);
		String bImage = getBase64FromBitmap(image);
		Log.v(TAG, "image byte data "+bImage);
		values.put(BITMAP, bImage);
		return values;
	}

	public String getBase64FromBitmap(Bitmap bitmap) {
		Log.v(TAG, "convert bitmap to bytes [] bitmap"+" "+bitmap);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
		byte[] b = bos.toByteArray();
		
		// Base64.DEFAULT inserts line breaks. Base64 text never contains a quote, so the quoting
		// added next is removed exactly on decode.
		String encoded = Base64.encodeToString(b,Base64.DEFAULT);
		Log.v(TAG, "convert bitmap to bytes [] "+encoded.length());
		return normURLToDb(encoded);
	}

	/**
	 * Strips the quotes before decoding; Base64.decode throws IllegalArgumentException on
	 * malformed text, and BitmapFactory returns null when the bytes are not an image.
	 */
	public Bitmap getBitmapFromBase64(String bitmap) {
		String rightBmp=dbURLToNorm(bitmap);

		byte [] imageAsBytes = Base64.decode(rightBmp.getBytes(),Base64.DEFAULT);
		Bitmap bmp=BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
		
		return bmp;
	}

	/**
	 * Example: abc becomes "abc", quotes included.
	 */
	private String normURLToDb(String url) {
		String normURL="\""+url+"\"";
		Log.v(TAG, "normURLToDb "+normURL);
		return normURL;
	}
	/**
	 * Example: "abc" becomes abc; a value that itself contained quotes loses them and does not
	 * round-trip.
	 */
	private String dbURLToNorm(String url) {
		String normURL=url.replaceAll("\"", "");
		Log.v(TAG, "dbURLToNorm "+normURL);
		return normURL;
	}

	public void open() 
	{
		Log.v(TAG, "open "+database.isOpen());
		// Only a closed handle is replaced, so calling open on an open database does nothing.
		if(!database.isOpen())
		{
			try{
				Log.v(TAG, "params : name "+dbName+" context "+context);
				database=context.openOrCreateDatabase(dbName,Context.MODE_PRIVATE, null);
				Log.v(TAG, "database "+database+" t "+database.getPath()+" isOpen "+database.isOpen());
                  
				}catch (SQLException e )
				{
					Log.v(TAG, "SQLException i open");
					e.printStackTrace();
				}
		}
	}

    /**
     * Closes the whole database, not one table; every later call needs open() first.
     */
    public void closeTable()
    {
        Log.v(TAG,"close table");
        database.close();
    }

}
