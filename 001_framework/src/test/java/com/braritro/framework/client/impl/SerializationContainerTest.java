package com.braritro.framework.client.impl;

import com.braritro.framework.client.base.SerializableNode;

import java.io.File;
import java.nio.file.Files;

import junit.framework.TestCase;

public class SerializationContainerTest extends TestCase
{
	private String home;

	@Override
	protected void setUp() throws Exception
	{
		home = System.getProperty("user.home");
		// This must happen before any container is built, because the file path comes from
		// user.home.
		System.setProperty("user.home", Files.createTempDirectory("container").toString());
	}

	@Override
	protected void tearDown()
	{
		System.setProperty("user.home", home);
	}

	public void testTreeIsWrittenToAFileAndReadBack() throws Exception
	{
		DefaultSerializableContainer container = new DefaultSerializableContainer("app", "settings.ser");
		// Reading when no file exists yet leaves an empty root named "root".
		container.read();
		assertEquals("root", container.getName());
		SerializableNode window = container.createRootNode("window");
		window.putValue("width", 640);
		window.createChild("toolbar").putValue("visible", Boolean.TRUE);
		container.write();
		assertTrue(new File(System.getProperty("user.home"), "app/settings.ser").isFile());

		DefaultSerializableContainer read = new DefaultSerializableContainer("app", "settings.ser");
		read.read();
		assertEquals(640, read.getRootNode("window").getValue("width"));
		assertEquals(Boolean.TRUE, read.getRootNode("window").getChild("toolbar").getValue("visible"));

		DefaultSerializationNode merged = new DefaultSerializationNode("other");
		merged.putValue("height", 480);
		// makeAsNode takes the other node's name and values and keeps its own, so height 480 stays
		// and width 640 is added.
		merged.makeAsNode(read.getRootNode("window"));
		assertEquals("window", merged.getName());
		assertEquals(480, merged.getValue("height"));
		assertEquals(640, merged.getValue("width"));

		read.clear();
		assertNull(read.getRootNode("window"));
	}

	public void testUnreadableFileGivesAnEmptyContainer() throws Exception
	{
		File dir = new File(System.getProperty("user.home"), "app");
		dir.mkdirs();
		// Three bytes are not a valid serialized stream, so reading this file fails.
		Files.write(new File(dir, "broken.ser").toPath(), new byte[] { 1, 2, 3 });
		DefaultSerializableContainer container = new DefaultSerializableContainer("app", "broken.ser");
		// A node created before the failed read is gone afterwards, which shows that the failed
		// read resets the container to an empty root.
		container.createRootNode("left");
		container.read();
		assertEquals("root", container.getName());
		assertTrue(container.getChildNames().isEmpty());
	}
}
