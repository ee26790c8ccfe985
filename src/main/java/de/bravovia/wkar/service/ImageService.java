/*
 * Keeps a disk cache of downloaded bitmaps: each image is stored as a PNG file in the app-private
 * "imageDir" directory and recorded by name in the "images" table. When the single instance is
 * created it reads every row and marks all cached names as not yet requested. getImage serves a
 * cached name from its file and removes it from that set, or downloads, records and saves an
 * unknown one. clearImageCache later deletes the row and file of every name still in the set.
 */
package de.bravovia.wkar.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import de.bravovia.wkar.helper.SQLiteHelper;
import de.bravovia.wkar.model.Image;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImageService {
	
	private static ImageService instance = null;
	
	private SQLiteDatabase database;
	private SQLiteHelper dbHelper;
    private Context context;
	/**
	 * Names cached at startup that no getImage call has asked for yet; clearImageCache deletes
	 * exactly these.
	 */
	private ArrayList<String> imagesNotLoaded;
	/**
	 * Snapshot of the table taken once in the constructor and used to decide whether a name is
	 * cached.
	 */
	private ArrayList<Image> storedImageNames;
    /**
     * The order here fixes the cursor indices read in cursorToImage: 0 id, 1 name, 2 path.
     */
    private String[] allColumns = { "_id", "imgname", "imgpath" };
    
    private ImageService(Context context) {
        this.context = context;
    	dbHelper = SQLiteHelper.getInstance(context);

    	try {
            open();
        } catch (SQLException e){
            e.printStackTrace();
        }

		// The cast holds because getAllImages always builds an ArrayList.
		storedImageNames = (ArrayList<Image>) getAllImages();
		Log.v("NWZPlus", "ImageService construc() storedImageNames: " + storedImageNames.size());
		// Every cached name starts as not requested, so an empty table gives an empty list and
		// clearImageCache deletes nothing.
		imagesNotLoaded = imgListToStringList(storedImageNames);
		Log.v("NWZPlus", "ImageService construc() imagesNotLoaded: " + imagesNotLoaded.size());
    }
    
    /**
     * The first caller's context is kept; contexts passed on later calls are ignored.
     */
    public synchronized static ImageService getInstance(Context context){
    	if(null == instance){
    		instance = new ImageService(context);
    	}
    	
    	return instance;
    }
	
	public Bitmap getImage(String basedir, String name) {

		Log.v("NWZPlus", "ImageService getImage() " + basedir + name);
		Bitmap bmp;
		// The name is compared ignoring case, so a request for "A.png" counts as cached when
		// "a.png" is stored.
		if(arrayListContainsImageWithName(storedImageNames, name)) {
			Log.v("NWZPlus", "image found");
			// Image is already in cache
			imagesNotLoaded.remove(name);
			Log.v("NWZPlus", "imagesNotLoaded length: "+ imagesNotLoaded.size());
			// Gives null when the name escapes the cache directory, the file cannot be opened, or
			// it does not decode.
			bmp = loadImageFromStorage(name);
		}else{
			Log.v("NWZPlus", "image not found");
			// Image not in cache
			// Download and store in Internal Storage and add reference to the db
			URL url = null;
			try {
				url = new URL(basedir+name);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			bmp = null;
			try {
				// The table row is only created once opening and decoding the stream raised no
				// IOException and gave a bitmap. The file is written after the row exists.
				InputStream in = url.openConnection().getInputStream();
				bmp = BitmapFactory.decodeStream(in);
				in.close();
				if (bmp != null) {
					createImageEntry(name);
					saveToInternalStorage(bmp, name);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return bmp;
	}
    
    /**
     * Reads every row in table order; on an empty table moveToFirst leaves the cursor after the
     * last row, so the loop is skipped and an empty list comes back.
     */
    public List<Image> getAllImages() {
        List<Image> images = new ArrayList<Image>();
        Cursor cursor = database.query("images", allColumns, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Image img = cursorToImage(cursor);
            images.add(img);
            cursor.moveToNext();
        }
        // close the cursor
        cursor.close();
        return images;
    }
    
    /**
     * Only the name column is set; the new row is read back by the id that insert returned, so the
     * Image carries its generated id.
     */
    public Image createImageEntry(String imgName) {
        ContentValues values = new ContentValues();
        values.put("imgname", imgName);
        long insertId = database.insert("images", null, values);
        Cursor cursor = database.query("images", allColumns, "_id = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        Image newImage = cursorToImage(cursor);
        cursor.close();
        return newImage;
    }
    
    /**
     * Removes every row whose name matches exactly, so duplicate rows for one name all go.
     */
    public void deleteImageEntry(String imagename) {
    	System.out.println("deleteImageEntry from db : " + imagename);
        database.delete("images", "imgname = ?", new String[] { imagename });
    }
	
    private void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    private void close() {
        dbHelper.close();
    }
	
	private Image cursorToImage(Cursor cursor) {
		Image image = new Image();
		image.setId(cursor.getLong(0));
		image.setFilename(cursor.getString(1));
		image.setPath(cursor.getString(2));
		return image;
	}
	
	/**
	 * Gives the directory path whether or not the write succeeded; a name that resolves outside
	 * the directory writes nothing.
	 */
	private String saveToInternalStorage(Bitmap bitmapImage, String imgName) {
		ContextWrapper cw = new ContextWrapper(context);
	    File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
	    File mypath = resolveInDirectory(directory, imgName);
	    if (mypath == null) {
	        return directory.getAbsolutePath();
	    }

	    FileOutputStream fos = null;
	    try {           
	        fos = new FileOutputStream(mypath);
	        // PNG is lossless, so the quality argument of 100 has no effect on the output.
	        bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            if (fos != null) fos.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return directory.getAbsolutePath();
	}
	
	private Bitmap loadImageFromStorage(String imgName)
	{

	    ContextWrapper cw = new ContextWrapper(context);
	    File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

	    Bitmap b = null;
	    try {
	        File f = resolveInDirectory(directory, imgName);
	        if (f == null) {
	            return null;
	        }
	        FileInputStream in = new FileInputStream(f);
	        b = BitmapFactory.decodeStream(in);
	        in.close();
	    } catch (IOException e)   {
	        e.printStackTrace();
	    }
	    return b;
	}
	
	/**
	 * Gives true only when a file inside the cache directory existed and was deleted.
	 */
	private boolean deleteImageFromStorage(String name) {
		ContextWrapper cw = new ContextWrapper(context);
	    File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
	    File del = resolveInDirectory(directory, name);
	    if (del == null) {
	        return false;
	    }
	    return del.delete(); 
	}
	
	/**
	 * Gives the file only if its canonical path lies inside the directory: with base
	 * "/d/imageDir/", the name "a.png" resolves to "/d/imageDir/a.png" and is returned, while
	 * "../x" resolves to "/d/x" and gives null.
	 */
	private File resolveInDirectory(File directory, String imgName) {
		try {
			File file = new File(directory, imgName);
			// The trailing separator stops a sibling such as "/d/imageDir2/a" from passing the
			// prefix test.
			String base = directory.getCanonicalPath() + File.separator;
			if (file.getCanonicalPath().startsWith(base)) {
				return file;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private boolean arrayListContainsImageWithName(ArrayList<Image> imgList, String filename) {
		for(Image img : imgList) {
			if(img.getFilename().equalsIgnoreCase(filename)) {
				Log.v("NWZPlus", "arrayListContainsImageWithName() " + filename + " true"); 
				return true;
			}
		}
		Log.v("NWZPlus", "arrayListContainsImageWithName() " + filename + " false"); 
		return false;
	}
	
	private ArrayList<String> imgListToStringList(ArrayList<Image> imgList) {
		ArrayList<String> imagenames = new ArrayList<String>();
		for(Image img : imgList) {
			imagenames.add(img.getFilename());
		}
		return imagenames;	
	}
	
	public void clearImageCache() {
		// Removes every cached image that was not requested since startup
		for(String imageToDelete : imagesNotLoaded) {
			deleteImageEntry(imageToDelete);
			deleteImageFromStorage(imageToDelete);
		}
	}

}
