/*
 * Checks IOHelper on two inputs. The first is a GB18030-encoded feed body, whose encoding must be
 * detected and which must decode back to the same text. The second is a folder moved from one
 * filesystem to another.
 */
package com.wellaren.mobile.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

public class IOHelperTest {
	@Rule
	public TemporaryFolder mTarget = new TemporaryFolder();

	@Test
	public void detectsTheEncodingAndDecodesTheFeedBody() throws Exception {
		String body = "<rss><channel><title>新闻 中文 频道 资讯 更新</title><description>今天的新闻，明天的历史。这是一个中文的订阅源，用来测试编码的识别。</description></channel></rss>";
		byte[] gb = body.getBytes(Charset.forName("GB18030"));

		// The detected name goes straight to convertStreamToString, on a second stream over the
		// same bytes, so decoding starts at the first byte.
		String encoding = IOHelper.detectEncoding(new ByteArrayInputStream(gb));
		assertEquals("GB18030", encoding);
		assertEquals(body, IOHelper.convertStreamToString(new ByteArrayInputStream(gb), encoding).toString());
	}

	@Test
	public void movesAFolderToAnotherFilesystem() throws Exception {
		// The memory-backed /dev/shm stands for internal storage, the temporary folder for the card
		File source = Files.createTempDirectory(new File("/dev/shm").toPath(), "podcast").toFile();
		try {
			byte[] episode = new byte[5000];
			Files.write(new File(source, "episode.mp3").toPath(), episode);
			// Neither the target nor its cache parent is made beforehand.
			File target = new File(mTarget.getRoot(), "cache/Podcast");

			IOHelper.moveDirectory(source, target);
			assertArrayEquals(episode, Files.readAllBytes(new File(target, "episode.mp3").toPath()));
			// The source file must be gone afterwards, so a copy alone does not pass.
			assertFalse(new File(source, "episode.mp3").exists());
		} finally {
			// The cleanup runs in finally, so the shared memory folder is emptied even when an
			// assertion fails.
			new File(source, "episode.mp3").delete();
			source.delete();
		}
	}
}
