package com.pellevel.xmlparser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UTFDataFormatException;
import java.util.Hashtable;

/**
 * Parses a XML file. An input stream is read byte by byte unless the XML
 * header declares UTF-8; US-ASCII and ISO-8859-1 are accepted as well, any
 * other declared encoding is rejected with an IOException. A Reader is read
 * character by character.
 *
 */
public class XMLParser {

  /**
   * Reader used for reading the data.
   */
  private Reader inputReader;

  /**
   * Read only while inputReader is null.
   */
  private InputStream inputStream;

  /**
   * Event handler.
   */
  private XMLEventListener eventHandler;

  /**
   * Tag that is encountered first.  The parsing ends when this tag is
   * closed.
   */
  private String rootTag = null;

  /**
   * Set from the encoding in the XML header; parse(InputStream) clears it before each run.
   */
  private boolean utf8Encoded;

  /**
   * Creates a new XML parser with the specified event handler.
   */
  public XMLParser(XMLEventListener eventHandler) {
    this.eventHandler = eventHandler;
  }

  private int readChar() throws IOException{
    if (inputReader != null) {
      // The Reader already delivers decoded characters
      return inputReader.read();        
    } else {
      if (utf8Encoded) {
        int firstByte = inputStream.read();
        // A lead byte with the high bit clear is plain ASCII, e.g. 0x41 gives 'A'.
        if (firstByte < 0x80) {
          return firstByte;
       } else if ((firstByte & 0xE0) == 0xE0) {
          int c1 = firstByte & 0x0F;
          int c2 = inputStream.read() & 0x3F;
          int c3 = inputStream.read() & 0x3F;
          int i = (c1 << 12) | (c2 << 6) | c3;
          return i;
        } else if ((firstByte & 0xC0) == 0xC0) {
          // Two-byte form, e.g. C3 A9 gives (3<<6)|0x29 = 0xE9.
          int c1 = firstByte & 0x1F;
          int c2 = inputStream.read() & 0x3F;
          int i = (c1 << 6) | c2;
          return i;
        } else {
          // A continuation byte (10xxxxxx) in lead position is rejected.
          throw  new UTFDataFormatException();
        }
      } else {
        // Each byte becomes the char of the same value, 0 to 255, which fits ISO-8859-1 and
        // US-ASCII.
        return inputStream.read();
      }
    }
  }
  
  /**
   * Reads characters until one is encounterd that is the same as the given stop 
   * character. The stop character is kept unless it is '<' or '>'.
   * @throws com.pellevel.xmlparser.EndOfXMLException if the end of the input is reached
   */
  private String readUntilEnd(char stopCharacter) throws IOException,EndOfXMLException {
    int b;
    final StringBuffer s = new StringBuffer();
    while ((b = readChar()) != -1) {
      if (b != stopCharacter) {
        s.append((char)b);
      } else {
        break;
      }
    }
    // End of input ends the whole parse, so text after the last tag is never reported.
    if (b == -1) {
      throw new EndOfXMLException();
    } else {
      if (b != '<' && b != '>') {
        s.append((char)b);
      }
      return s.toString();
    }    
  }

  /**
   * Indicates whether the given character is a whitespace-character, 
   * i.e. space (0x20), carriage return (0x0D), tab (0x09) or
   * newline (0x0A).
   */
  private boolean isWhitespace(char c) {
    return (
      c == 0x20 ||
      c == 0x09 ||
      c == 0x0D ||
      c == 0x0A);
  }

  /**
   * Handles a list of attributes.
   */
  private Hashtable handleAttributes(String input) {
    // Example: a="1" b=2 gives {a=1, b=2}. A repeated name keeps its last value.
    final Hashtable attributes = new Hashtable();
    final int length = input.length();
    int i = 0;
		  
    while (i < length) { 
      final StringBuffer attributeName = new StringBuffer();
      final StringBuffer value = new StringBuffer();
  
      char c = input.charAt(i);		
  		  
      // pass whitespace
      while ( isWhitespace(c) ) { 
        if (i < length) { 
          i++;
          if (i == length) {
            return attributes;
          } else {
    	      c = input.charAt(i);
          }
        } else {
          return attributes;
        }
      }
  		
      if ( c == '>' || i == length  ) {
        break;        
      }
  		  
      while (c != '=') {
        attributeName.append(c);
        i++;
        if (i == length) {
          return attributes;
        }   
        c = input.charAt(i);
      }
  		  
      i++;
      if (i == length) {
        return attributes;
      }
      c = input.charAt(i);
      
      // pass whitespace; at the end of the input the last whitespace is kept as value
      while ( isWhitespace(c) && i < length ) { 
        i++;
        if (i == length) {
          break;
        }
        c = input.charAt(i);
      }
  
      int quote;      
      if (c == '"') {
    	quote = 1;
      } else if (c == '\'') { 
    	quote = 2;
      } else {
    	quote = 0;
      }
      
      // An unquoted value begins with the character already read and ends at whitespace; quoted
      // values drop their quotes and end at the matching quote.
      if (quote == 0) {
        value.append(c);
      }
      
      i++;
      while (i < length) {
        c = input.charAt(i);
        i++;
        if ((quote == 0 && isWhitespace(c)) || (quote == 1 && c == '"') || (quote == 2 && c == '\'')) {
          break;
        }
        value.append(c);
      }
  
      attributes.put(attributeName.toString(), value.toString());
    }
    return attributes;
  }

  /**
   * Reads one tag and reports its start and/or end to the event handler.
   * The XML header only sets the encoding.
   */
  private void handleTag() throws IOException, EndOfXMLException {
    boolean isOpeningTag = true;
    boolean isSelfClosing = false;
    boolean xmlHeaderTag = false;
    String tagName = null;
    Hashtable attributes = null;
    // The text between '<' and '>', brackets removed.
    String tag = readUntilEnd('>');
    if (tag.startsWith("?")) {
      if (tag.startsWith("?xml")) {
        xmlHeaderTag = true; 
      } else {
        return; // other processing instructions are ignored
      }
    }
    if (tag.startsWith("!")) {
      return; // so are comments and declarations
    }
    int strStart = 0;
    int strEnd = tag.length();
    if (tag.startsWith("/")) {
      isOpeningTag = false;
      strStart++;
    }
    // Example: <item id='3'/> yields name "item", attributes "id='3'", and both start and end
    // events.
    if (tag.endsWith("/")) {
      isSelfClosing = true;
      strEnd--;
    }
    tag = tag.substring(strStart, strEnd);
    int i = 0;
    while ((i < tag.length()) && !isWhitespace(tag.charAt(i))) {
      i++;
    }
    tagName = tag.substring(0,i);
    if (i != tag.length()) {
      // attributes found
      attributes = handleAttributes(tag.substring(i + 1,xmlHeaderTag ? tag.length()-1 : tag.length()));
      if (xmlHeaderTag) {
    	String encoding = (String)attributes.get("encoding");
    	if (encoding != null) {
    	  // Upper-casing makes the match case-insensitive, so "utf-8" is accepted.
    	  encoding = encoding.toUpperCase();
          if ("UTF-8".equals(encoding)) {
            utf8Encoded = true;
          } else if ("US-ASCII".equals(encoding) || "ISO-8859-1".equals(encoding)) {
            utf8Encoded = false;
  		} else {
  	      throw new IOException("Unsupported encoding \"" + encoding + '"');
  	    }
        }
        // The header with attributes never reaches the event handler.
        return;
      } 
    }
    if (isOpeningTag) {
      // The first opening tag becomes the root; closing it stops reading, so anything after it is
      // left unread.
      if (rootTag == null) {
        rootTag = tagName;
      } 
      // attributes is null when the tag has none.
      eventHandler.tagStarted(tagName,attributes);        
    }
    if (isSelfClosing || !isOpeningTag) {
      eventHandler.tagEnded(tagName);
      if ((rootTag != null) && (tagName.equals(rootTag))) {      
        // End of XML stream
        throw new EndOfXMLException();
      }
    }
  }

  /**
   * Parses plain text within an XML stream. If the XML reaches its 
   * end when parsing text, an EndOfXMLException is thrown.
   */
  private void handlePlainText() throws IOException,EndOfXMLException {        
    String text = readUntilEnd('<');
    // Empty text between adjacent tags is not reported; whitespace-only text is.
    if (text.length() > 0) {
      eventHandler.plaintextEncountered(text);
    }  
  }

  /**
   * Parses the current XML stream using the event handler passed to the 
   * constructor.
   */
  private void parse() throws IOException {    
	rootTag = null;
	try {
	  while (true) {
        // Text comes first because each round consumes up to the next '<'; text before the first
        // tag is included.
        handlePlainText();
        handleTag();
      }
	} catch (EndOfXMLException eoxe) {
	  // End of XML stream
	}
  }
  
  /**
   * Parses the XML data from the given input stream.
   */
  public void parse(InputStream inputStream) throws IOException {
  	this.inputStream = inputStream;
  	// Cleared because readChar prefers a Reader left from an earlier call.
  	inputReader = null;
  	utf8Encoded = false;
  	parse();
  }

  /**
   * Parses the XML data from the given Reader.
   */
  public void parse(Reader inputReader) throws IOException {
  	// readChar checks the Reader first, so any stream from an earlier call is ignored.
  	this.inputReader = inputReader;
    parse();
  }

  
}
