/*
 * Loads every .job file in Job.jobDirectory at construction and keeps the jobs sorted newest
 * first, by submit date for submitted jobs and by modification date otherwise. A file that fails
 * to deserialize is deleted and replaced by a fresh, saved Job of the same name. It tracks the
 * highest Untitled_N number seen so that createJob can name the next job Untitled_(N+1). As a
 * FilenameFilter it passes only names ending in .job to File.list.
 */
package com.ralnozo.ralnozo.jobs;

import android.util.Log;

import com.ralnozo.ralnozo.utils.SDCardUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class JobList extends LinkedList<Job> implements FilenameFilter {
	
	private static final long serialVersionUID = -5568613174387212409L;
	
	public final static String untitledName = "Untitled";
    /**
     * For "Untitled_7.job", group 1 is "7".
     */
    private static final Pattern unnamedPattern = Pattern.compile("Untitled_([0-9]+)\\.job");
    private static final Pattern filenamePattern = Pattern.compile(".+\\.job");

	private int maxUnnamed;
	
	public JobList() {
		String[] list;
		Job loadedJob;
		// If the directory cannot be ensured, the list stays empty.
		if(SDCardUtils.ensurePathExist(Job.jobDirectory)) {
			list = getList();
			if(list != null && list.length > 0) {
				for(String s : list) {
					try {
						loadedJob = loadJob(s);
						checkUntitled(s);
						add(loadedJob);
					} catch (JobException jex) {
						jex.printStackTrace();
						try {
			                loadedJob = recreateJob(s);
			                checkUntitled(s);
	                        add(loadedJob);
                        } catch (IOException iex) {
                        	iex.printStackTrace();
                        }
					}
				}
				sort();
			}
		}
	}
	
	private String getName() {
		// Pre-increments, so when Untitled_3.job exists maxUnnamed goes from 3 to 4 and the name
		// is "Untitled_4".
		String name = untitledName + "_" + ++maxUnnamed;
        Log.d("JobList", "Create job name: " + name);
		return name;
	}
	
	public Job createJob() {
		Job job = new Job(getName());
		// Goes through the overridden add, so the job lands at its sorted position rather than at
		// the end.
		this.add(job);
		return job;
	}

    @Override
    public boolean accept(File dir, String filename) {
        Matcher m = filenamePattern.matcher(filename);
        return m.matches();
    }
    
    private Comparator<Job> mJobComparator = new Comparator<Job>() {

        public int compare(Job j1, Job j2) {
            Calendar j1Date = getJobDate(j1);
            Calendar j2Date = getJobDate(j2);
            // Negated so that later dates sort first. A job with no date is compared as the
            // current time, so it sorts as the newest.
            return -(j1Date.compareTo(j2Date));
        }

        private Calendar getJobDate(Job job) {
            Calendar jobDate;
            if(job.status == Job.STATUS_SUBMITTED)
                jobDate = job.submitDate;
            else
                jobDate = job.modificationDate;
            if(jobDate != null)
                return jobDate;
            else
                return new GregorianCalendar();
        }
        
    };

	@Override
	public boolean add(Job object) {
		int index;
		if(size() > 0) {
            // binarySearch assumes the list is already ordered by the same comparator. A miss
            // returns -(insertion point) - 1, which is converted back, e.g. -3 becomes index 2.
            index = Collections.binarySearch(this, object, mJobComparator);
		} else
			index = 0;
        index = index < 0 ? -index - 1 : index;
        add(index, object);
		return true;
	}

	private void checkUntitled(String name) {        
        Matcher m = unnamedPattern.matcher(name);
        if(!m.matches())
            return ;
        String number = m.group(1);
        int unnamedIndex = Integer.parseInt(number);
        if(unnamedIndex > maxUnnamed)
            maxUnnamed = unnamedIndex;
	}
	
	private static Job loadJob(String filename) throws JobException {
		try (FileInputStream fis = new FileInputStream(Job.jobDirectory + File.separator + filename);
				ObjectInputStream ois = new ObjectInputStream(fis)) {
			// markPictures restores each PhotoInfo's job reference, and the pending counter saved
			// with the object is cleared.
			Job loadedJob = (Job) ois.readObject();
			loadedJob.markPictures();
            loadedJob.resetPendingPictures();
			Log.d("JobList", "Loaded job: name = " + loadedJob.name + " duration = " + loadedJob.duration + " mod. date = " + loadedJob.modificationDate.getTime());
			return loadedJob;
		} catch (Exception ex) {
			throw new JobException("Failed to load job.", ex);
		} 
	}
	
	
	private Job recreateJob(final String filename) throws IOException {
		File file = new File(Job.jobDirectory + File.separator + filename);
		file.delete();
		// chomp removes the trailing ".job", so "Trip.job" recreates a job named "Trip".
		String name = StringUtils.chomp(filename, ".job");
		Job job = new Job(name);
		job.save();
		return job;
	}

	private void sort() {
		Collections.sort(this, mJobComparator);
	}
	


    private String[] getList() {
    	File file = new File(Job.jobDirectory);
        // File.list returns null when the directory cannot be listed; the constructor checks for
        // that.
        return file.list(this);
	}

}
