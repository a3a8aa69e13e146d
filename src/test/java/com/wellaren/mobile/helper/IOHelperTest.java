package com.wellaren.mobile.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

public class IOHelperTest {

	@Test
	public void detectsTheEncodingAndDecodesTheFeedBody() throws Exception {
		String body = "<rss><channel><title>新闻 中文 频道 资讯 更新</title><description>今天的新闻，明天的历史。这是一个中文的订阅源，用来测试编码的识别。</description></channel></rss>";
		byte[] gb = body.getBytes(Charset.forName("GB18030"));

		String encoding = IOHelper.detectEncoding(new ByteArrayInputStream(gb));
		assertEquals("GB18030", encoding);
		assertEquals(body, IOHelper.convertStreamToString(new ByteArrayInputStream(gb), encoding).toString());
	}
}
