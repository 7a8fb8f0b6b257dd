/*
 * An ordered group of PhotoInfo entries with a cursor for stepping through them. getPhoto and
 * getLastPhoto both return the most recently added entry. The cursor methods return -1 once the
 * cursor runs off either end.
 */
package com.ralnozo.ralnozo.jobs;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedList;

public class PhotoHolder implements Serializable {
    private static final long serialVersionUID = 449076508538325832L;

    private LinkedList<PhotoInfo> mPhotos = new LinkedList<PhotoInfo>();
    /**
     * Cursor into mPhotos; -1 means it has run past an end.
     */
    private int mCurrentIndex = 0 ;

    public PhotoInfo getPhoto() {
        return mPhotos.getLast();
    }

    public PhotoInfo getLastPhoto() {
        return mPhotos.getLast();
    }

    public PhotoInfo getFirstPhoto() {
        return mPhotos.getFirst();
    }

    public void resetCurrentIndex() {
        mCurrentIndex = mPhotos.size() - 1 ;
    }

    public int getCurrentIndex() {
        return mCurrentIndex ;
    }

    public int incrementIndex() {
        ++mCurrentIndex ;
        // With three photos, index 2 increments to 3 and becomes -1; incrementing from -1 restarts
        // at 0.
        if(mCurrentIndex >= mPhotos.size())
            mCurrentIndex = -1 ;
        return mCurrentIndex ;
    }
    public int decrementIndex() {
        --mCurrentIndex ;
        // Once at -1, decrementing stays at -1 rather than wrapping around.
        if(mCurrentIndex < 0)
            mCurrentIndex = -1 ;
        return mCurrentIndex ;
    }

    public void addPhoto(PhotoInfo pi) {
        mPhotos.add(pi);
    }
    public int size() {
        return mPhotos.size();
    }
    public PhotoInfo get(int index) {
        return mPhotos.get(index);
    }

    /**
     * Deletes the files only; the entries stay in the list.
     */
    public void deletePhotos() {
        for(PhotoInfo pi : mPhotos)
            (new File(pi.filename)).delete();
    }

    public void remove(PhotoInfo photoInfo) {
        mPhotos.remove(photoInfo);
        // Moves the cursor to the last remaining photo, or to -1 when the holder is now empty.
        resetCurrentIndex();
    }

	public void setCurrentIndexToStart() {
        mCurrentIndex = 0 ;
    }
}
