package dk.zenlebex.spilkontrol.validator.utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Keeps the qName of the first element met and stops the parse there.
 */
public class FirstXmlElementReader extends DefaultHandler {

    private String firstTagQName;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        firstTagQName = qName;
        throw new StopXmlSaxParserException("First XML element found", null);
    }

    public String getFirstTagQName() {
        return firstTagQName;
    }
}
