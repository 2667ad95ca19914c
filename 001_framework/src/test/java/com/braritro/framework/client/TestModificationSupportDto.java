/*
 * Checks that an IntegerIdDTO can be written with Java serialization. The test passes when
 * writeObject raises no exception.
 */
package com.braritro.framework.client;

import com.braritro.framework.client.base.IntegerIdDTO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import junit.framework.TestCase;

public class TestModificationSupportDto extends TestCase {

	private File ouputFile = null;
	
	public TestModificationSupportDto(String name) {
		super(name);
	}

	protected void setUp() throws Exception {
		super.setUp();
		// The file is created in the working directory and recreated empty before each test, so
		// every run starts from an empty file.
		ouputFile = new File("modificationDto.ser");
		if (ouputFile.exists()) {
			ouputFile.delete();
		}
		ouputFile.createNewFile();
	}
	
	public void testSerialization() throws IOException {
		ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(ouputFile));
		// A NotSerializableException here, raised for the DTO or any field it holds, fails the
		// test.
		os.writeObject(new IntegerIdDTO());
		os.close();
	}

	protected void tearDown() throws Exception {
		// Only the reference is cleared; the file written by the test stays on disk until the next
		// setUp deletes it.
		ouputFile = null;
		super.tearDown();
	}

}
