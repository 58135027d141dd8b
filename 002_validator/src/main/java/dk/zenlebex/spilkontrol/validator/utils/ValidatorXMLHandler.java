/*
 * Counts and logs problems found during a schema-validating SAX parse. Element callbacks do no
 * work, while error and fatalError each log the parser position and message and add one to
 * ZipFileValidator.errorCount. validateZipFile resets that counter for each zip entry.
 */
package dk.zenlebex.spilkontrol.validator.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class ValidatorXMLHandler extends DefaultHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ValidatorXMLHandler.class);

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName,
                             Attributes attributes) throws SAXException {
    }

    @Override
    public void endElement(String namespaceURI,
                           String localName,
                           String qName
    ) throws SAXException {
        super.endElement(namespaceURI, localName, qName);
    }

    @Override
    public void error(SAXParseException e) throws SAXException {
        printInfo(e, "Error");
        // Because the counter is a static field, the increment counts against the entry currently
        // being parsed, and validate reads it straight after that entry finishes.
        ZipFileValidator.errorCount++;
    }

    @Override
    public void fatalError(SAXParseException e) throws SAXException {
        printInfo(e, "Fatal error");
        ZipFileValidator.errorCount++;
    }

    /**
     * Formats the error type, line number, column number and message as indented lines of a single
     * error log entry.
     */
    private void printInfo(SAXParseException e, String errorType) {
        StringBuilder sb = new StringBuilder();
        sb.append(new StringBuilder("\n   ").append(errorType).append("\n").toString());
        sb.append(new StringBuilder("   Line number: ").append(e.getLineNumber()).append("\n").toString());
        sb.append(new StringBuilder("   Column number: ").append(e.getColumnNumber()).append("\n").toString());
        sb.append(new StringBuilder("   Message: ").append(e.getMessage()).append("\n").toString());
        LOGGER.error(sb.toString());
    }
}
