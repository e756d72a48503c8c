package com.pellevel.xmlparser;

import java.util.Hashtable;

/**
 * Interface for event handlers.
 *
 */
public interface XMLEventListener {
  /**
   * The tag with the given name was parsed, and has the given attributes.
   */
  void tagStarted(String name, Hashtable attributes);

  /**
   * The end of the tag with the given name was parsed.
   */
  void tagEnded(String name);

  /**
   * Plain text was encountered.
   */
  void plaintextEncountered(String text);

}
