/*
 * Loads a bracket-sectioned text resource into memory and answers lookups on it. load gets the
 * text through readBytes and readText, which decodes UTF-8 and drops anything before the first
 * '['. It then splits the text into lines, expands ${...} placeholders in each kept line and
 * stores each named section as a String array in sections. getEntry, getLine and getLines read
 * that table and report misses as marker strings instead of throwing; wrapText is a separate
 * helper that breaks display text into lines that fit a font and pixel width.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class ResourceLoader {
  /**
   * Maps a section name to its non-blank lines, in file order and untrimmed.
   */
  public Hashtable sections = new Hashtable();
  /**
   * Scratch buffer reused by expand and cleared at the start of each call.
   */
  public StringBuffer buffer = new StringBuffer();
  /**
   * Base name of the last loaded resource, substituted for ${app.locale}.
   */
  public String locale = null;

  
  public ResourceLoader() {
  }


  public ResourceLoader(MIDlet midlet, String filename) throws IOException {
    load(midlet, filename);
  }


  public void load(MIDlet midlet, String resource) throws IOException {
    String section = null;

    int next = 0;
    int start = 0;
    String token = null;
    Vector lines = new Vector();

    String contents = readText(resource);
    locale = baseName(resource);

    // Each pass cuts the text from start to the next newline; next == -1 marks the last piece,
    // which has no newline after it.
    while (true) {
      next = contents.indexOf("\n", next);
      // A \r just before the newline is dropped, so CRLF and LF line ends both give the bare line.
      token = contents.substring(start, (next == -1) ? contents.length()
          : ((next > start) && (contents.charAt(next - 1) == '\r')) ? next - 1 : next);

      // The last piece is added here because the flush below ends the loop before the else branch
      // could take it.
      if ((next == -1) && (section != null) && (token != null) && (token.trim().length() > 0)) {
        lines.addElement(expand(token, midlet));
      }

      if ((token.startsWith("[") && token.endsWith("]")) || (next == -1)) {
        // A section with no non-blank lines is never stored, and a repeated section name replaces
        // the earlier entry.
        if ((section != null) && (lines.size() > 0)) {
          String sectionLines[] = new String[lines.size()];
          lines.copyInto(sectionLines);
          sections.put(section, sectionLines);
          lines = new Vector();
        }

        if (next == -1) {
          break;
        }

        // Lines under [version] and [ignore] are skipped, since lines are kept only while section
        // is set.
        if (token.equals("[version]") || token.equals("[ignore]")) {
          section = null;
        } else {
          section = token.substring(1, token.length() - 1);
          lines = new Vector();
        }

      } else if ((section != null) && (token != null) && (token.trim().length() > 0)) {
        lines.addElement(expand(token, midlet));
      }

      start = ++next;
    }
  }


  /**
   * Strips any directory and everything from the first dot, so "/lang/en.txt" gives "en".
   */
  public String baseName(String resourceName) {
    if (resourceName.indexOf('/') != -1) {
      resourceName = resourceName.substring(resourceName.lastIndexOf('/') + 1, resourceName.length());
    }
    if (resourceName.indexOf('.') != -1) {
      resourceName = resourceName.substring(0, resourceName.indexOf('.'));
    }

    return resourceName;
   }


  public String readText(String resource) throws IOException {
    byte[] encoded = readBytes(resource);
    if (encoded == null) {
      throw new IOException("resource not found: " + resource);
    }

    int encodedLength = encoded.length;
    char[] chars = new char[encodedLength];
    int pos = 0;

    // utf-8 decoding
    for (int i = 0; i < encodedLength; ) { 
       int a = encoded[i] & 0xff;

       // The high nibble of the lead byte selects a one-, two- or three-byte sequence. A truncated
       // sequence, a bad continuation byte or any other lead byte abandons decoding and returns
       // the whole resource in the platform default encoding, with no section skip. For example C3
       // A9 gives (0x03 << 6) | 0x29 = 0xE9.
       switch (a >> 4) {
         case 0x0: case 0x1: case 0x2: case 0x3:
         case 0x4: case 0x5: case 0x6: case 0x7:
            // 0xxx xxxx 
            i++;
            chars[pos++] = (char) a;
            break;
         case 0xc: case 0xd:
            // 110x xxxx 10xx xxxx
            i += 2;
           if (i > encodedLength) {
             return new String(encoded, 0, encodedLength); 
           }
            int b = encoded[i - 1];
            if ((b & 0xc0) != 0x80) {
              return new String(encoded, 0, encodedLength); 
            }
            chars[pos++] = (char) (((a & 0x1f) << 6) | ((b & 0x3f) << 0));
            break;
         case 0xe:
            // 1110 xxxx 10xx xxxx 10xx xxxx
            i += 3;
            if (i > encodedLength) {
              return new String(encoded, 0, encodedLength); 
            }
            int c = encoded[i - 2];
            int d = encoded[i - 1];
            if (((c & 0xc0) == 0x80) && ((d & 0xc0) == 0x80)) {
                chars[pos++] = (char) (((a & 0x0f) << 12) | ((c & 0x3f) << 6) | ((d & 0x3f) << 0)); 
            } else {
              return new String(encoded, 0, encodedLength);
            }
           break;
         default:
           return new String(encoded, 0, encodedLength);               
        }
    }

    // Leading text such as a byte-order mark is dropped; if there is no '[' at all, firstBracket
    // ends at pos and the result is empty.
    int firstBracket = -1;
    for (firstBracket = 0; firstBracket < pos; firstBracket++) {
      if (chars[firstBracket] == '[') {
        break;
      }
    }
   
    // skip everything before the first section header
    return new String(chars, firstBracket, pos - firstBracket);
  }


  /**
   * Copies the resource one byte at a time; returns null when it is missing or any read fails,
   * since result is set only after the whole stream is copied.
   */
  public byte[] readBytes(String resource) {
    InputStream in = null;
    ByteArrayOutputStream out = null;
    byte[] result = null;

    try {
      in = getClass().getResourceAsStream(resource);
      if (in != null) {
        out = new ByteArrayOutputStream();
        int b = in.read();
        while (b >= 0) {
          out.write(b);
          b = in.read();
        }
        result = out.toByteArray();
      }
    } catch (Exception exc) {
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (Exception exc) {
      }
      try {
        if (out != null) {
          out.close();
        }
      } catch (Exception exc) {
      } 
    }      
    return result;
  }


  /**
   * Replaces each ${name} with the MIDlet's application property of that name, falling back to
   * locale for app.locale; any other unknown name is dropped. For "v${x}y" with property x set to
   * 1 the result is "v1y". A "${" with no closing brace ends the scan and is copied literally with
   * the rest of the input.
   */
  public String expand(String input, MIDlet midlet) {
    int start = 0;
    int next = -1;
    int end = -1;
    String name = null;
    
    buffer.setLength(0);
    
    while ((next = input.indexOf("${", start)) != -1) {
      buffer.append(input.substring(start, next));
      if ((end = input.indexOf("}", next)) == -1) {
        start = next;
        break;
      }
      
      name = input.substring(next + 2, end);
      if ((midlet != null) && (midlet.getAppProperty(name) != null)) {
        buffer.append(midlet.getAppProperty(name));
      } else if (name.equals("app.locale")) {
        buffer.append(locale);
     }

      start = end + 1;
    }
    buffer.append(input.substring(start));

    return buffer.toString();
  }


  /**
   * Splits the key at its first dot, so "a.b.c" looks up property "b.c" in section "a"; a key
   * without a dot returns the first line of that section. The first line whose text before '='
   * trims to the property wins, and its trimmed text after '=' is returned. A miss gives "null: "
   * plus the key, and any exception, including the one thrown for a null key, gives "error: " plus
   * the key.
   */
  public String getEntry(String propertyName) {
    try {
      if (propertyName == null) {
        throw new NullPointerException("key is null");
      }

      if (propertyName.indexOf(".") == -1) {
        return getLine(propertyName, 0);
      }
      
      String section = propertyName.substring(0, propertyName.indexOf("."));
      String property = propertyName.substring(propertyName.indexOf(".") + 1, propertyName.length());

      if (sections.get(section) == null) {
        return "null: " + propertyName;
      }

      String[] sectionLines = (String[]) sections.get(section);
      for (int i = 0; i < sectionLines.length; i++) {
        if ((sectionLines[i].indexOf("=") != -1) &&
            (sectionLines[i].substring(0, sectionLines[i].indexOf("=")).trim().equals(property))) {
          return sectionLines[i].substring(sectionLines[i].indexOf("=") + 1, sectionLines[i].length()).trim();
        }
      }

      return "null: " + propertyName;
    } catch (Exception exc) {
      return "error: " + propertyName;
    }
  }


  /**
   * Returns the line as stored when it has no '=', else the trimmed text after the first '='. A
   * negative index throws inside the try and so yields the "error: " string.
   */
  public String getLine(String section, int line) {
    try {
      if (section == null) {
        throw new NullPointerException("key is null");
      }

      if (sections.get(section) == null) {
        return "null: " + section + "[" + line + "]";
      }

      String[] sectionLines = (String[]) sections.get(section);

      if (line >= sectionLines.length) {
        return "out: " + section + "[" + line + "]";
      }

      if (sectionLines[line].indexOf("=") == -1) {
        return sectionLines[line];
      }
      return sectionLines[line].substring(sectionLines[line].indexOf("=") + 1, sectionLines[line].length()).trim();
    } catch (Exception exc) {
      return "error: " + section + "[" + line + "]";
    }
  }


  /**
   * Returns the stored array itself, so changes made by the caller alter the loaded data; a miss
   * gives a one-element array holding the marker string.
   */
  public String[] getLines(String section) {
    try {
      if (section == null) {
        throw new NullPointerException("key is null");
      }

      if (sections.get(section) == null) {
        String result[] = { "null: " + section };
        return result;
      }
           
      return (String[]) sections.get(section);
    } catch (Exception exc) {
      String result[] = { "error: " + section };
      return result;
    }
  }


  /**
   * Paragraphs are split at the two-character sequences backslash-n and backslash-r as written in
   * the text, not at real line breaks; each paragraph is then wrapped greedily word by word.
   */
  public String[] wrapText(String text, Font font, int width) {
    int i = 0;
    int j = 0;
    int p = 0;

    int length = text.length();
    int start = 0;

    Vector v = new Vector();
    String until = "";

    String newLine = "";
    String word = "";

    // gets one paragraph per line in a vector (marked with \n or \r)
    while (true) {
      i = text.indexOf("\\n", start);

      j = text.indexOf("\\r", start);
      // When both markers appear, the earlier one ends this paragraph.
      if ((j != -1) && ((i == -1) || (j < i))) {
        i = j;
      }

      if (i == -1) {
        v.addElement(text.substring(start, length));
        break;
      } else {
        until = text.substring(start, i);
        v.addElement(until);
        start = i + 2;
      }
    }

    int strings = v.size();
    String inputStrings[] = new String[strings];
    v.copyInto(inputStrings);
    v = new Vector();

    for (p = 0; p < strings; p++) {
      // prepares wraping
      i = 0;
      j = 0;
      newLine = "";
      length = inputStrings[p].length();

      // wraps to new line
      while (true) {
        // quick'nd'dirty, no html, no wiki    
        j = inputStrings[p].indexOf(" ", i);
        // For the last word of the paragraph, the word either joins the current line or, if too
        // wide, the current line is emitted and the word gets a line of its own.
        if (j == -1) {
          word = inputStrings[p].substring(i, length);
          if (font.stringWidth(newLine + " " + word) > width) {
            v.addElement(newLine);              
            if ((word != null) && (word.trim().length() != 0)) {
              v.addElement(word);
            }
          } else {
            v.addElement(newLine + ((i == 0) ? "" : " ") + word);
          }
          break;
        } else {
          word = inputStrings[p].substring(i, j);

          // The width test always counts a leading space. With 20-pixel words, 5-pixel spaces and
          // width 50, "aa bb cc" becomes "aa bb" (45) and "cc", since adding cc would reach 70. A
          // word wider than width still gets a line of its own.
          if (font.stringWidth(newLine + " " + word) > width) {
            v.addElement(newLine);
            newLine = word;
          } else {
            newLine = newLine + ((i == 0) ? "" : " ") + word; 
          }

          i = j + 1;
        }
      }
    }

    strings = v.size();
    String lines[] = new String[strings];
    v.copyInto(lines);

    return lines;  
  }
}
