/*
 * Serializable recording job. It holds a name, a duration, PhotoHolder groups, a status and dates,
 * and derives all file paths from the static jobDirectory plus the name. save writes the whole
 * object with Java serialization to name.job. The sound file sits beside it as a .3gp recording
 * that convertJob turns into .amr through AudioConverter. Photo lookups run through findPhoto with
 * a PhotoComparer strategy that scans every holder, keeps the best match and prunes empty holders;
 * findPhotoInfo adds a one-entry cache. A synchronized counter tracks pictures still being taken.
 */
package com.ralnozo.ralnozo.jobs;

import android.util.Log;

import com.ralnozo.ralnozo.R;
import com.ralnozo.ralnozo.audio.AudioConverter;
import com.ralnozo.ralnozo.utils.DateUtils;
import com.ralnozo.ralnozo.utils.SDCardUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;

public class Job implements Serializable {
	
	private static final String JOB_TAG = "Job";

    public LinkedList<PhotoHolder> photos;
	public long duration = 0;
    public String customerJobNumber;
	public String name;
    public boolean nameIsCustom = false;
    public Calendar submitDate;

	public int status = STATUS_NOT_SUBMITTED;	
	public static final int STATUS_NOT_SUBMITTED	= 0;
	public static final int STATUS_SUBMITTED		= 1;

	/**
	 * Static, so it is not serialized; it must be set before constructing a Job or calling any
	 * path method.
	 */
	public static String jobDirectory	= null;
	public static final String EXTENTION						= ".job";
	public static final String SOUND_EXTENTION					= ".amr";
	public static final String UNCONVERTED_SOUND_EXTENTION		= ".3gp";

	private static final long serialVersionUID					= -6291394464042734031L;
	
	/**
	 * Not transient, so it is written by save; loaders reset it with resetPendingPictures.
	 */
	private int picturesInProgress = 0;

    public Calendar modificationDate;

	/**
	 * photos is not assigned here, so it starts null.
	 */
	public Job(String name) {
		SDCardUtils.ensurePathExist(jobDirectory);
		this.name = name;
	}

	public String getSoundName() {
		return jobDirectory + File.separator + name + SOUND_EXTENTION;
	}

	public String getUnconvertedSoundName() {
		return jobDirectory + File.separator + name + UNCONVERTED_SOUND_EXTENTION;
	}

    public boolean shouldConvertJob() {
        File convertedSoundFile = new File(getSoundName());
        File unconvertedSoundFile = new File(getUnconvertedSoundName());
        // Converts only when the .amr is missing and the .3gp exists, so an existing conversion is
        // never redone.
        return !convertedSoundFile.exists() && unconvertedSoundFile.exists();
    }

    public boolean convertJob() {
        return AudioConverter.convert3GPToAMR(getUnconvertedSoundName(), getSoundName());
    }

    public File getFileToSubmit() {
        File unconvertedSoundFile = new File(getUnconvertedSoundName());
        File soundFile = new File(getSoundName());

        // A missing file reports lastModified 0, so an existing file wins over a missing one;
        // otherwise the newer file is submitted.
        return unconvertedSoundFile.lastModified() > soundFile.lastModified() ? unconvertedSoundFile : soundFile;
    }

	public String getFilename() {
		return jobDirectory + File.separator + name + EXTENTION;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Emits every PhotoInfo of every holder in list order; photos must be non-null.
	 */
	public String photosToXml() {		
		String retval = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<Job>";
		PhotoInfo pi;

		for(PhotoHolder ph : photos) {
            int len =ph.size();
            for(int i = 0 ; i < len ; i++) {
                pi = ph.get(i);
			    retval += "\n" + pi.toXmlString();
            }
        }
			
		retval += "\n</Job>";
		return retval;
	}

	/**
	 * writeObject serializes this object, including photos, dates, status and the pending-picture
	 * counter.
	 */
	public void save(boolean saveModificationDate) throws IOException {
        if(saveModificationDate)
		    modificationDate = DateUtils.getToday();

		try (FileOutputStream fos = new FileOutputStream(getFilename());
				ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			oos.writeObject(this);
		}
	}

	public void save() throws IOException {
        save(true);
    }

	/**
	 * Returns a string resource id; any status other than submitted maps to the not-submitted
	 * text.
	 */
	public int getStatusString() {
		int retval;
		switch(status) {
		case STATUS_SUBMITTED:
			retval = R.string.status_submitted;
			break;
		default:
			retval = R.string.status_not_submitted;
			break;
		}
		return retval;
	}

	private static final String TEMP_MODIFIER					= "_temp";

	public String getTempFilename() {
		return jobDirectory + File.separator + name + TEMP_MODIFIER + SOUND_EXTENTION;
	}

    private PhotoHolder photoChached ;
    public PhotoHolder findPhotoInfo(long timeShift) {
        // The else binds to the inner if: a cached holder that has become empty is removed from
        // photos before the search.
        if(photoChached != null)
            if(photoChached.size() > 0) {
                if(photoChached.getPhoto().time == timeShift)
                    return photoChached ;
            }
            else
                photos.remove(photoChached);
        
        photoChached = null ;
        if(photos == null || photos.size() <= 0)
            return photoChached ;
        
        Log.d(JOB_TAG,"There are " + photos.size() + " photos");
        for(PhotoHolder pi : photos) {
            // Compares against each holder's newest photo and returns the first holder whose time
            // equals timeShift exactly.
            if(pi.getPhoto().time == timeShift) {
                photoChached = pi ;
                break ;
            }
        }

        return photoChached ;
	}

	public PhotoInfo getPhotoInfo(long time) {
		return new PhotoInfo(this, time);
	}
	
	public void markPictures() {
		PhotoInfo pi ;
        if(photos == null)
            return ;
		for(PhotoHolder ph : photos) {
            int len = ph.size();
            for(int i = 0 ; i < len ; i++) {
                pi = ph.get(i);
                pi.setJob(this);
            }
		}
	}
	
	public synchronized boolean picturesPending() {
		return picturesInProgress > 0;
	}
	
	public synchronized void addPicturePending() {
		picturesInProgress++;
	}
	
	public synchronized void subPicturesPending() {
		picturesInProgress--;
	}

    /**
     * Drops the holder from the list and cache and deletes every photo file it holds.
     */
    public void removePhoto(PhotoHolder pi) {
        photos.remove(pi);
        if(photoChached == pi)
            photoChached = null ;
        pi.deletePhotos();
    }
    
    public interface PhotoComparer {
        boolean match(PhotoHolder p);
        PhotoInfo getPhotoInfo();
    }

    /**
     * Selects the latest photo at or before currentTime. match returns true only when it improves
     * the best time so far, so the last true match in findPhoto is the best one.
     */
    public static class currentImageFinder implements PhotoComparer {
        private long maxTime ;
        private long currentTime ;
        private PhotoInfo mPhotoInfo ;

        public currentImageFinder(long currentTime) {
            maxTime = -1 ;
            this.currentTime = currentTime ;
        }

        public boolean match(PhotoHolder ph) {
            PhotoInfo p = ph.getPhoto();
            // With times 100, 300 and 200 and a current time of 250, the results are true, false,
            // true, so the photo at 200 is kept.
            if(maxTime < p.time && p.time <= currentTime) {
                maxTime = p.time ;
                mPhotoInfo = p ;
                return true ;
            }
            
            return false ;
        }

        public PhotoInfo getPhotoInfo() {
            return mPhotoInfo ;
        }

    }

    /**
     * Selects the earliest photo strictly after currentTime; minTime starts at Long.MAX_VALUE so
     * any later time can match.
     */
    public static class nextImageFinder implements PhotoComparer {
        private long minTime ;
        private long currentTime ;
        private PhotoInfo mPhotoInfo ;

        public nextImageFinder(long currentTime) {
            minTime = Long.MAX_VALUE ;
            this.currentTime = currentTime ;
        }

        public boolean match(PhotoHolder ph) {
            PhotoInfo p = ph.getPhoto();
            if(minTime > p.time && p.time > currentTime) {
                minTime = p.time ;
                mPhotoInfo = p ;
                return true ;
            }
            
            return false ;
        }

        public PhotoInfo getPhotoInfo() {
            return mPhotoInfo ;
        }

    }

    /**
     * Selects the latest photo strictly before currentTime; because maxTime starts at -1, negative
     * times never match.
     */
    public static class prevImageFinder implements PhotoComparer {
        private long maxTime ;
        private long currentTime ;
        private PhotoInfo mPhotoInfo ;

        public prevImageFinder(long currentTime) {
            maxTime = -1 ;
            this.currentTime = currentTime ;
        }

        public boolean match(PhotoHolder ph) {
            PhotoInfo p = ph.getPhoto();
            if(maxTime < p.time && p.time < currentTime) {
                maxTime = p.time ;
                mPhotoInfo = p ;
                return true ;
            }
            
            return false ;
        }

        public PhotoInfo getPhotoInfo() {
            return mPhotoInfo ;
        }

    }

    /**
     * Returns the last holder for which the comparer reported a match. Empty holders are collected
     * and removed only after the loop, because removing them during the for-each would throw
     * ConcurrentModificationException.
     */
    public PhotoHolder findPhoto(PhotoComparer comparer) {
        PhotoHolder retval = null ;
        ArrayList<PhotoHolder> removeList = new ArrayList<PhotoHolder>();
        if(photos == null || photos.size() <= 0)
            return retval ;
        
        for(PhotoHolder pi : photos) {
            if(pi.size() < 1) {
                removeList.add(pi);
                continue ;
            }
            if(comparer.match(pi))
                retval = pi ;
        }

        for(PhotoHolder pi : removeList)
            photos.remove(pi);
        removeList.clear();

        return retval ;
    }

    public PhotoHolder findPhotoInfoBefore(long currentTime) {
        return findPhoto(new prevImageFinder(currentTime));
    }

    public PhotoHolder findPhotoInfoAfter(long currentTime) {
        return findPhoto(new nextImageFinder(currentTime));
    }

    public PhotoHolder findPhotoInfoCurrent(long currentTime) {
        return findPhoto(new currentImageFinder(currentTime));
    }

    public synchronized void resetPendingPictures() {
        picturesInProgress = 0 ;
    }

    /**
     * Removes a single photo. When its holder empties, the holder is dropped and the cache
     * cleared; the photo file is deleted in either case.
     */
    public void removePhoto(PhotoHolder photoHolder,PhotoInfo photoInfo) {
        photoHolder.remove(photoInfo);
        if(photoHolder.size() == 0) {
            photos.remove(photoHolder);
            photoChached = null ;
        }

        (new File(photoInfo.filename)).delete(); 
    }
}
