/*
 * Represents one photo of a job: the constructor builds the image path from the job and capture
 * time, then attaches itself to a PhotoHolder in the job's photo list, creating the list or holder
 * when absent. saveImage can rotate the source file in place, then copies it to that path, marks
 * the picture taken, and updates and saves the job. The full and small bitmaps load lazily, and
 * loading the small one recycles the full one. toXmlString emits a Segment element. Custom
 * serialization writes only five fields, so job stays null after deserialization until setJob is
 * called.
 */
package com.ralnozo.ralnozo.jobs;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;

import com.ralnozo.ralnozo.utils.ImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.LinkedList;

public class PhotoInfo implements Serializable{
	
	private static final long serialVersionUID = 8072686356867886049L;

	private static final String ANSWER_NO = "NO";

	private static final String ANSWER_YES = "YES";

	private static final String EXTENTION = ".jpg";

	//Saved to xml
	public long time = 0;

	public boolean landscape = false;
	
	public float rotation = 0;
	
	//not saved to xml
	private boolean pictureTaken = false;
	
	/**
	 * Full path under Job.jobDirectory, set by generateFilename; toXmlString uses only its last
	 * name part.
	 */
	public String filename;
	
	private Bitmap mImage;
	private Bitmap mSmallImage;

	/**
	 * Not written by writeObject, so it must be restored with setJob before saveImage uses it.
	 */
	private Job job;

	public PhotoInfo(Job job, long timeMS){
		this.time = timeMS;
		generateFilename(job, timeMS);

		PhotoHolder ph;
		// The first photo of a job creates both the list and a fresh holder for it.
		if(job.photos == null){
			job.photos = new LinkedList<PhotoHolder>();
			ph = new PhotoHolder();
			job.photos.add(ph);
		}
		else{
			// Reuses the holder that findPhotoInfo returns for this time, otherwise appends a new
			// one.
			ph = job.findPhotoInfo(timeMS);
			if(ph == null){
				ph = new PhotoHolder();
				job.photos.add(ph);
			}
		}

		ph.addPhoto(this);
		this.job = job;
	}

	public synchronized Bitmap getImage(){
		// Returns null until saveImage has copied a file, and then decodes the file once and
		// caches it.
		if(mImage == null && pictureTaken){
			mImage = ImageUtils.getCorrectlyOrientedImage(null, Uri.fromFile(new File(filename)));
		}
		return mImage;
	}

	public synchronized Bitmap getSmallImage(int maxSize){
		if(mSmallImage == null){			
			int rotationAngle = 0;

			// A landscape default orientation adds a 90 rotation when decoding the thumbnail.
			if(ImageUtils.defaultOrientation == Configuration.ORIENTATION_LANDSCAPE)
				rotationAngle = 90;

			mSmallImage = ImageUtils.getResizedAndCorrectlyOrientedImage(filename, maxSize, rotationAngle);
			// Once a thumbnail exists the full bitmap is recycled to free its memory, and a later
			// getImage decodes it again.
			if(mImage != null){
				mImage.recycle();
				mImage = null;
			}
		}

		return mSmallImage;
	}
	
	
	public boolean isImageLoaded(){
		return mImage != null;
	}
	
	public boolean isSmallImageLoaded(){
		return mSmallImage != null;
	}
	
	public boolean isPictureTaken() {
		return pictureTaken;
	}
	
	/**
	 * Leaves both bitmaps null, so the next getter call decodes them again from the file.
	 */
	public void resetImage(){
		pictureTaken = false;

		if(mImage != null){
			mImage.recycle();
			mImage = null;
		}

		if(mSmallImage != null){
			mSmallImage.recycle();
			mSmallImage = null;
		}
	}
	
	
	public void generateFilename(Job job, long timeMS) {
		this.filename = Job.jobDirectory + File.separator + getImageName(job, timeMS);
	}

	public static String getImageName(Job job, long timeMS){
		// The current clock makes each call unique even for the same time; job "trip", time 5000,
		// clock 123456 gives "trip_5000_123456.jpg".
		return job.name + "_" + timeMS + "_" + System.currentTimeMillis() + EXTENTION;
	}

	public String toXmlString(){
		String photoName = (new File(filename)).getName();
		// Position is whole seconds by integer division (time 2500 gives 2), and Orientation
		// truncates rotation (89.7 gives 89).
		String retval = "<Segment Position=\"" + time/1000  + "\" " +
			"ImageName=\"" + photoName + "\" " +
			"Landscape=\"" + answerToXml(landscape) + "\" " +
			"Orientation=\"" + (int)rotation + "\" " +
			"IncludeGPS=\"FALSE\" " +
			"IncludeTime=\"FALSE\"" +
			"/>";

		return retval;
	}

	public void saveImage(File file, int rotation) throws IOException{

		// Clears cached bitmaps and pictureTaken first, so a failed copy leaves the photo marked
		// not taken.
		resetImage();
		
		// A null or missing source file makes this a no-op with no exception and no job update.
		if (file != null && file.exists()) {
			File destFile = new File(this.filename);

			if (rotation != 0) {
				
				// Decodes at the file's own width, rotates, and overwrites the source as JPEG at
				// quality 85 before it is copied.
				int bitmapWidth = ImageUtils.getImageWidth(file);
				
				Bitmap bitmap = ImageUtils.getBitmapFromFile(file, bitmapWidth);
				
				bitmap = ImageUtils.getRotatedBitmap(bitmap, rotation);
				
				FileOutputStream fOut = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
				fOut.close();
			}
			
			copy(file, destFile);
			// These steps run only after copy returns, so the pending count and saved job reflect
			// a completed copy.
			pictureTaken = true;
			job.subPicturesPending();
			job.save();
		}
	}
	
	public void setJob(Job job) {
		this.job = job;
	}
	
	

	/**
	 * Copy errors reach the caller before the job is updated and saved.
	 */
	private void copy(File src, File dst) throws IOException {
		try (InputStream in = new FileInputStream(src);
				OutputStream out = new FileOutputStream(dst)) {
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// A read result of zero or less ends the loop, and try-with-resources closes both
			// streams even on failure.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
	}

	private static String answerToXml(boolean value){
		return (value ? ANSWER_YES :  ANSWER_NO);
	}

	/**
	 * Custom serialization
	 */
	private void writeObject(java.io.ObjectOutputStream out)throws IOException{
		// This field order must match readObject exactly; job and the bitmaps are not written.
		out.writeBoolean(landscape);
		out.writeFloat(rotation);
		out.writeBoolean(pictureTaken);
		out.writeObject(filename);
		out.writeLong(time);
	}

	/**
	 * Custom deserialization
	 */
	private void readObject(java.io.ObjectInputStream in)throws IOException, ClassNotFoundException {
		// Reads in writeObject's order; bitmaps reload lazily and job must be set again with
		// setJob.
		landscape = in.readBoolean();
		rotation = in.readFloat();
		pictureTaken = in.readBoolean();
		filename = (String) in.readObject();
		time = in.readLong();			
	}
}
