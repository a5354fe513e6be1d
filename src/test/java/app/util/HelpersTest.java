/*
 * Checks PListParser, StringUtil, DigestUtil and ControlUtil against in-memory strings and
 * temporary files, under Robolectric so that views and resources work.
 */
package app.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ImageView;
import com.ValteVik.RMSingle.R;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	static Map<String, Object> parse(String xml) {
		return PListParser.parse(new ByteArrayInputStream(xml.getBytes(UTF_8)));
	}

	@Test
	public void plistNestingLookupAndEntities() {
		String xml = "<?xml version=\"1.0\"?><plist><dict><key>name</key><string> A &amp;lt; B </string>"
				+ "<key>list</key><array><string>x</string><dict><key>n</key><integer>2</integer></dict><array/></array>"
				+ "<key>sub</key><dict><key>t</key><true/><key>c</key><string><![CDATA[<c>]]>d</string></dict></dict></plist>";
		Map<String, Object> m = parse(xml);
		// parse decodes one level of entities, so &amp;lt; becomes &lt;, and it keeps the
		// surrounding spaces.
		assertEquals(" A &lt; B ", m.get("name"));
		List<?> list = (List<?>) m.get("list");
		assertEquals("x", list.get(0));
		// Integer values come back as strings, and an empty array comes back as an empty list.
		assertEquals("2", ((Map<?, ?>) list.get(1)).get("n"));
		assertTrue(((List<?>) list.get(2)).isEmpty());
		Map<?, ?> sub = (Map<?, ?>) m.get("sub");
		// An empty <true/> element reads as "", and CDATA text is taken literally and joined with
		// the text after it.
		assertEquals("", sub.get("t"));
		assertEquals("<c>d", sub.get("c"));
		// A root that isn't a dict, or an unfinished document, gives null.
		assertNull(parse("<plist><array/></plist>"));
		assertNull(parse("<plist><dict>"));

		// getPListValue trims the text, decodes the five standard entities in whatever element
		// follows the key, and returns "" for a non-text value or a missing key.
		assertEquals("A &lt; B", PListParser.getPListValue(xml, "name"));
		assertEquals("x", PListParser.getPListValue("<key>k</key><string>x</string>", "k"));
		assertEquals("<>\"'&", PListParser.getPListValue("<key>k</key><s>&lt;&gt;&quot;&apos;&amp;</s>", "k"));
		assertEquals("", PListParser.getPListValue(xml, "list"));
		assertEquals("", PListParser.getPListValue(xml, "none"));
	}

	@Test
	public void stringUtilValuesTrimAndUtf8() throws Exception {
		// Values are found in key=value pairs separated by ";", and a missing key gives the
		// default.
		assertEquals("2", StringUtil.getStringValue("a=1;b=2", "b", "d"));
		assertEquals("1", StringUtil.getStringValue("a=1;b=2", "a", "d"));
		assertEquals("d", StringUtil.getStringValue("a=1;b=2", "c", "d"));
		// trim strips any of the given characters from both ends; a string made only of them
		// becomes "".
		assertEquals("x", StringUtil.trim("..x,", ".,"));
		assertEquals("", StringUtil.trim("...", "."));

		// A long text of 2- and 3-byte UTF-8 characters must come back unchanged from both
		// readers; a missing file gives "".
		String text = "h\u00e9llo \ud55c\uae00 ".repeat(1000);
		File f = tmp.newFile();
		Files.write(f.toPath(), text.getBytes(UTF_8));
		assertEquals(text, StringUtil.readFromUTF8File(f.getPath()));
		assertEquals(text, StringUtil.readFromUTF8Stream(new ByteArrayInputStream(text.getBytes(UTF_8)), 4));
		assertEquals("", StringUtil.readFromUTF8File(f.getPath() + ".none"));
	}

	@Test
	public void digestAndTabIndicator() {
		// SHA-1 of "abc" is the standard test vector, written as lowercase hex.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", DigestUtil.sha1("abc"));
		ImageView v = (ImageView) ControlUtil.getTabIndicator(RuntimeEnvironment.getApplication(), R.drawable.bg_rank_list_top);
		// The tab indicator is an ImageView of the given drawable, sized to wrap its content in
		// both directions.
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, v.getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, v.getLayoutParams().height);
		assertEquals(R.drawable.bg_rank_list_top, shadowOf(v.getDrawable()).getCreatedFromResId());
	}
}
