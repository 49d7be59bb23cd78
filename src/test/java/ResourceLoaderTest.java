/*
 * Loads sample.txt once per class, and lf.txt in one test, through the running MIDlet, and checks
 * lookups. getLines gives a section's lines, getEntry a section's first line or a key's value, and
 * getLine one line's value by index. Misses come back as marker text, not null or exceptions.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The text loader: sections, key=value lines, CRLF or LF ends, ${} expansion and word wrap.
 */
public class ResourceLoaderTest {
  static ResourceLoader text;

  @BeforeClass
  public static void load() throws Exception {
    Phone.start();
    text = new ResourceLoader(LodeRunner.getInstance(), "sample.txt");
  }

  @AfterClass
  public static void stop() {
    Phone.stop();
  }

  @Test
  public void sectionsHoldTheirLinesWithoutLineEndsOrSkippedParts() throws Exception {
    // getLines keeps "second = two" whole, while getLine returns only the part after "=".
    assertArrayEquals(new String[] {"first", "second = two"}, text.getLines("menu"));
    assertEquals("first", text.getEntry("menu"));
    assertEquals("two", text.getLine("menu", 1));
    assertEquals("Leave", text.getEntry("cmd.exit"));
    // An empty section yields its marker as the only line. Keys in the version and ignore sections
    // are not readable, matching the skipped parts in the class comment.
    assertArrayEquals(new String[] {"null: empty"}, text.getLines("empty"));
    assertEquals("null: version.v", text.getEntry("version.v"));
    assertEquals("null: ignore.hidden", text.getEntry("ignore.hidden"));
    ResourceLoader lf = new ResourceLoader(LodeRunner.getInstance(), "lf.txt");
    assertArrayEquals(new String[] {"first", "second = two"}, lf.getLines("menu"));
    assertEquals("Leave", lf.getEntry("cmd.exit"));
  }

  @Test
  public void missingEntriesComeBackAsText() {
    // Markers: "null: " plus the key for an unknown key or section, "out: " for an index past the
    // end, "error: " for a negative one.
    assertEquals("null: cmd.missing", text.getEntry("cmd.missing"));
    assertEquals("null: nothing.exit", text.getEntry("nothing.exit"));
    assertEquals("out: menu[5]", text.getLine("menu", 5));
    assertEquals("error: menu[-1]", text.getLine("menu", -1));
  }

  @Test
  public void placeholdersExpandToAttributesAndTheLocale() {
    assertEquals("v1.0.0!", text.getEntry("cmd.version"));
    // A "${" with no closing brace is kept as written.
    assertEquals("sample//${open", text.getEntry("cmd.where"));
  }

  @Test
  public void wrapTextSplitsParagraphsAndWrapsWords() {
    Font font = Font.getDefaultFont();
    // The Java "\\n" puts a backslash and n in the text, which wrapText treats as a paragraph
    // break. At width 1000 each paragraph fits on one line.
    String[] wide = text.wrapText("aaa bbb\\nccc", font, 1000);
    assertEquals(2, wide.length);
    assertEquals("aaa bbb", wide[0].trim());
    assertEquals("ccc", wide[1].trim());
    // One pixel narrower than "aaa bbb" forces a break at the space, giving three lines.
    String[] narrow = text.wrapText("aaa bbb\\nccc", font, font.stringWidth("aaa bbb") - 1);
    assertEquals(3, narrow.length);
    assertEquals("aaa", narrow[0].trim());
    assertEquals("bbb", narrow[1].trim());
  }
}
