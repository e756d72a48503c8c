package com.pellevel.xmlparser;

/**
 * Thrown internally in the XMLParser when the end of the XML stream
 * for the root tag has been reached.  This should not be seen by clients.
 */
public class EndOfXMLException extends Exception {
}
