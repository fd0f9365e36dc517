/*
 * Checks, against an in-process HDFS cluster with one datanode, that LoadPropertiesUtility turns
 * the file at a fixed path into a map of key=value lines, gives an empty map when that file is
 * absent, and throws IOException when the name node cannot be reached. The cluster is started once
 * before all tests and shut down after them.
 */
package com.midarix.edh.udf;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoadPropertiesUtilityTest {

	static MiniDFSCluster cluster;
	/**
	 * Each test sets this shared file's state itself, so results don't depend on test order.
	 */
	static Path file = new Path("/edh/conf/postgres.properties");

	@BeforeClass
	public static void startHdfs() throws Exception {
		cluster = new MiniDFSCluster.Builder(new Configuration()).numDataNodes(1).build();
	}

	@AfterClass
	public static void stopHdfs() {
		cluster.shutdown();
	}

	Map<String, String> load() throws Exception {
		// The name node port is picked at cluster startup, so the address is built on each call.
		return new LoadPropertiesUtility("localhost:" + cluster.getNameNodePort()).getDBProperties();
	}

	@Test
	public void readsKeyValueLinesFromSchemaLocation() throws Exception {
		try (OutputStream out = cluster.getFileSystem().create(file, true)) {
			// The expected map splits only at the first '=', keeping "?ssl=true" in the url value,
			// and drops the comment line, which has no '='.
			out.write("url=jdbc:postgresql://db:5432/edh?ssl=true\nuser=edh\n# no pair here\n"
					.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(Map.of("url", "jdbc:postgresql://db:5432/edh?ssl=true", "user", "edh"), load());
	}

	@Test
	public void missingFileGivesEmptyMap() throws Exception {
		// Deleting an already absent file does not fail, so this holds whichever test runs first.
		cluster.getFileSystem().delete(file, false);
		assertEquals(Map.of(), load());
	}

	@Test(expected = IOException.class)
	public void unreachableNameNodeIsAnError() throws Exception {
		new LoadPropertiesUtility("localhost:1").getDBProperties();
	}
}
