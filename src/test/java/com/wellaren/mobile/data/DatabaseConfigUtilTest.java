/*
 * Builds a throwaway project layout in a temporary folder and copies the entity sources into it.
 * It then runs DatabaseConfigUtil in a child JVM whose working directory is that folder. Finally
 * it searches the written res/raw/ormlite_config.txt for each entity's class and table lines and
 * for two column settings.
 */
package com.wellaren.mobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * DatabaseConfigUtil run as its comment says: a program started in the folder that holds res/ and
 * the entity sources writes the table config of each entity to res/raw/ormlite_config.txt.
 */
public class DatabaseConfigUtilTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@Test
	public void writesTheTableConfigOfEachEntity() throws Exception {
		File root = mFolder.getRoot();
		// The output folder is made up front so that the config file has a place to go.
		File raw = new File(root, "res/raw");
		raw.mkdirs();
		File sources = new File(root, "java/com/wellaren/mobile/data");
		sources.mkdirs();
		// This relative path resolves against the working directory of the test JVM, which must be
		// the module root for the sources to be found.
		for (File source : new File("src/main/java/com/wellaren/mobile/data").listFiles()) {
			Files.copy(source.toPath(), new File(sources, source.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// Under Maven Surefire the test class path is held in its own property; otherwise the
		// JVM's own class path is passed on.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath,
				DatabaseConfigUtil.class.getName()).directory(root).redirectErrorStream(true).start();
		// The output is drained before waitFor so that a full pipe cannot stall the child. It also
		// becomes the assertion message, so a non-zero exit shows the child's errors.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(output, 0, process.waitFor());

		String config = new String(Files.readAllBytes(new File(raw, "ormlite_config.txt").toPath()), StandardCharsets.UTF_8);
		for (String table : new String[] { "Feed", "FeedItem", "FileCache", "Widget", "Category" }) {
			// Each check needs a dataClass line directly followed by a tableName line, both naming
			// the class, for example dataClass=com.wellaren.mobile.data.Feed then tableName=Feed.
			assertTrue(table, config.contains("dataClass=com.wellaren.mobile.data." + table + "\ntableName=" + table + "\n"));
		}
		assertTrue(config.contains("columnName=WidgetId\nid=true"));
		assertTrue(config.contains("columnName=PubDate\ndataType=DATE_LONG"));
	}
}
