/*
 * Tests that JobList builds its jobs from the job files in Job.jobDirectory and names new jobs
 * past the highest Untitled number it finds. Each test points that directory at a fresh temporary
 * folder, so only the files the test writes are read.
 */
package com.ralnozo.ralnozo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class JobListTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() {
		Job.jobDirectory = folder.getRoot().getPath();
	}

	@Test
	public void newJobsAreNamedAfterTheHighestUntitledNumber() throws Exception {
		new Job("Untitled_2").save();
		new Job("Untitled_12").save();
		// "Untitled_08" counts as 8 and "Meeting" is not counted, so 12 is the highest and the
		// next name is Untitled_13.
		new Job("Untitled_08").save();
		new Job("Meeting").save();
		JobList list = new JobList();
		assertEquals(4, list.size());
		Job job = list.createJob();
		assertEquals("Untitled_13", job.name);
		assertEquals("Untitled_14", list.createJob().name);
	}

	@Test
	public void aJobFileThatCannotBeReadIsWrittenAgain() throws Exception {
		File broken = new File(folder.getRoot(), "Untitled_5.job");
		// The file is not a serialized Job, yet the list still holds a job named from the file
		// name, and the file is written again as a Job with a modification date.
		Files.write(broken.toPath(), "not a job".getBytes());
		JobList list = new JobList();
		assertEquals(1, list.size());
		assertEquals("Untitled_5", list.get(0).name);
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(broken))) {
			Job saved = (Job) in.readObject();
			assertEquals("Untitled_5", saved.name);
			assertNotNull(saved.modificationDate);
		}
		// The rewritten job counts toward numbering, so the next name is Untitled_6.
		assertEquals("Untitled_6", list.createJob().name);
	}
}
