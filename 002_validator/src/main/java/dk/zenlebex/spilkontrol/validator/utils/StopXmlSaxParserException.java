package dk.zenlebex.spilkontrol.validator.utils;

import org.xml.sax.SAXException;

/**
 * Thrown to stop a SAX parse early, or to report that a validating parser could not be set up.
 */
public class StopXmlSaxParserException extends SAXException {

    public StopXmlSaxParserException(String message, Exception e) {
        super(message, e);
    }
}
