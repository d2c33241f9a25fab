/*
 * Caches bitmaps as PNG-encoded files under the app's files directory in a given subfolder, with
 * each file name built from the image URL. save writes a file only when none exists for that URL;
 * before writing, it trims the folder if the folder's total size has reached maxSize, by deleting
 * files older than the midpoint between the oldest and newest modification times. load rebuilds
 * the same name and decodes the file. The root directory is cached in a static field, so it is
 * shared by every instance.
 */
package com.torvifen.shagomer.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

//Предоставляет интерфейс работы с картинками
public class ImageProvider {
	private static final String TAG = "ImageProvider";

    public static final String SIMPLE_IMAGE = "simple";
    public static final String FULL_IMAGE = "full";
    private static final String IMAGE = "image";
	private String folder;
	private Context context;
	/**
	 * Root directory from GetStorageDirectory; each image path is the folder and the file name
	 * placed under it.
	 */
	private String fullPath;
	/**
	 * Byte limit compared against dirSize of the image folder.
	 */
	private long maxSize;

	//При создании указывается контекст, директория для сохранения
    //и размер памяти, которую можно выделить под сохранение картинок

	public ImageProvider(Context context, String folder, long maxSize) {
		this.context = context;
		this.maxSize = maxSize;
		this.folder = folder;
		fullPath=GetStorageDirectory(context);
		
	}

	//сохранение картинки
	public void save(String url, Bitmap image){

		try{
			ByteArrayOutputStream outstr = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 0 is ignored.
			image.compress(Bitmap.CompressFormat.PNG, 0, outstr);
			byte[] bytes = outstr.toByteArray();

            // Built the same way as in load, so the two methods must keep producing identical
            // names.
            String fName = IMAGE + "_" + fromUURLToName(url)+".jpg";
            String fullImagePath="/"+folder+"/"+fName;

			File photo = new File(fullPath, fullImagePath);
			Log.v(TAG, "save create photo "+photo);
			// An existing file is never overwritten, so saving a different bitmap under the same
			// URL keeps the first one.
			if (photo.exists()) {
				Log.v(TAG, "save photo already exist");
			} else{

				try {
                    // The folder is created first so that dirSize and the write below find it.
                    photo.getParentFile().mkdirs();
                    // The size is checked before writing, so after one save the folder can end up
                    // larger than maxSize by that one file.
                    if (dirSize(photo.getParentFile())>=maxSize)
                    {
                        deleteHalfOfOldFiles(photo.getParentFile());
                    }
					Log.v(TAG, "save absolute path "+photo.getAbsolutePath());
					FileOutputStream out = new FileOutputStream(photo.getAbsolutePath());
					try {
						out.write(bytes);
						out.flush();
					} finally {
						out.close();
					}
					Log.v(TAG, "save photo saved to file: "+fullImagePath);
					Log.v(TAG,"after saving dir size is equal to "+ dirSize(photo.getParentFile()));
				} catch (IOException e) {
					Log.e(TAG, "IOEXCEPTION", e);
				}
			}  
		} catch (Exception e) {
			Log.e(TAG, "EXCEPTION", e);
		}
	}
    //загрузка картинки

	public Bitmap load(String url) {
		// Stays null when there is no file, and BitmapFactory also returns null when the file
		// cannot be decoded.
		Bitmap bmp=null;
        String fName = IMAGE + "_" + fromUURLToName(url)+".jpg";
        String fullImageName="/"+folder+"/"+fName;
		File photo = new File(fullPath, fullImageName);
		Log.v(TAG, "save load image from file: "+fullImageName);
		if (!photo.exists()) {
			Log.v(TAG, "save no file with name "+fullImageName);
		} else{
			bmp=BitmapFactory.decodeFile(photo.getAbsolutePath());
			Log.v(TAG, "save load image: "+bmp);
			Log.v(TAG,"save load image: size is equal to "+ dirSize(photo.getParentFile()));
		}
		return bmp;
	}

    //возвращает размер директории
	private static long dirSize(File dir) {
		long foldersize = 0;
		Log.v(TAG, "save efasefdsfdfs "+dir);
		if (dir==null){
		Log.v(TAG, "save efasefdsfdfs dir == null");
            return foldersize;
		}
        if (dir.isDirectory()) {
		File[] filelist = dir.listFiles();

		for (int i = 0; i < filelist.length; i++) {
			if (filelist[i].isFile()) {
				foldersize += filelist[i].length();
			} else if (filelist[i].isDirectory()) {
				foldersize += filelist[i].length();
				foldersize += dirSize(filelist[i]);
			}
		}
		}else {
			Log.v(TAG, "save efasefdsfdfs !dir.isDirectory()");
            return foldersize;
		}
		
		
		return foldersize;
	}

    //преобразует url в строку, пригодную для имени файла
	private String fromUURLToName(String url) {
		String res=url;
		if (res.contains(":")) 
		{
			res=res.replaceAll(":", "!!");
		}
		if (res.contains("/")) 
		{
			res=res.replaceAll("/", "##");
		}
		return res;
	}
	//преобразует файловое имя обратно в url

    private String fromNameToURL(String name) {
        String res=name;
        if (res.contains("!!")) {
            res=res.replaceAll("!!", ":");
        }
        if (res.contains("##")) {
            res=res.replaceAll("##", "/");
        }
        return res;
    }

    //возвращает путь до директории с картинками

    private static String GetStorageDirectory(Context context) {
        // The first context passed in fixes the root for every later instance.
        if (StorageDirectory==null) {
            StorageDirectory=context.getFilesDir().getAbsolutePath();


        }
        return StorageDirectory;
    }

    /**
     * Public and mutable: a value assigned before the first construction is used as the root
     * instead of the context's files directory.
     */
    public static String StorageDirectory=null;


    /**
     * Deletes files modified strictly before the midpoint time, so the result is not always half.
     * Example: times 100, 200 and 300 give a midpoint of 200, and only the file at 100 is removed;
     * when all times are equal, nothing is removed.
     */
    private void deleteHalfOfOldFiles(File fileOrDirectory) {
        ArrayList<String> filenames=new ArrayList<String>();
        if (fileOrDirectory!=null&&fileOrDirectory.isDirectory())
        {
            File[] files=fileOrDirectory.listFiles();
            long minModTime=getMin(files);
            long maxModTime=getMax(files);
            // With no files, MAX_VALUE plus MIN_VALUE gives -1, so this does not overflow, and the
            // loop has nothing to delete anyway.
            long middleTime=(minModTime+maxModTime)/2;
            long lastModifiedTime = 0;
            for (File f: files)
            {
                lastModifiedTime = f.lastModified();
                if(lastModifiedTime<middleTime){
                    f.delete();
                }
            }
        }
    }

    /**
     * Returns Long.MIN_VALUE for an empty array.
     */
    private long getMax(File[] files) {
        long prev= Long.MIN_VALUE;
        for (int i=0;i<files.length;i++)
        {
            prev=Math.max(prev,files[i].lastModified());
        }
        return prev;
    }

    /**
     * Returns Long.MAX_VALUE for an empty array.
     */
    private long getMin(File[] files) {
        long prev= Long.MAX_VALUE;
        for (int i=0;i<files.length;i++)
        {
            prev=Math.min(prev,files[i].lastModified());
        }
        return prev;
    }
}
