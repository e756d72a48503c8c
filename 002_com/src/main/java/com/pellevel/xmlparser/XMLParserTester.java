/*
 * Parses a classpath resource with XMLParser, acting as its own listener whose three callbacks
 * ignore every event. The stream is closed even when parsing fails, and any exception is printed.
 */
package com.pellevel.xmlparser;

import java.io.InputStream;
import java.util.Hashtable;

public class XMLParserTester implements XMLEventListener {

  public XMLParserTester(String filename) {
    try {

      InputStream inputStream = getClass().getResourceAsStream(filename);
      XMLParser parser = new XMLParser(this);
      try {
        parser.parse(inputStream);
      } finally {
        inputStream.close();
      }
      System.out.println();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void tagStarted(String name, Hashtable attributes) {
  }

  public void tagEnded(String name) {
  }

  public void plaintextEncountered(String text) {
  }


}
