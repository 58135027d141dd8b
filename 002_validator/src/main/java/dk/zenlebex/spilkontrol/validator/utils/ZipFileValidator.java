/*
 * Validates every file inside a ZIP stream against an XML Schema chosen from that file's root
 * element name. For each non-directory entry it first reads just far enough to learn the root tag,
 * rewinds, loads or reuses the matching XSD from the classpath and parses the whole entry again
 * with a schema-validating SAX parser. Errors are counted per entry in the static errorCount and
 * collected per file name for a summary logged at the end. The ZIP stream is closed by validate
 * once all entries are done.
 */
package dk.zenlebex.spilkontrol.validator.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class ZipFileValidator {

    private FirstXmlElementReader xmlReader = new FirstXmlElementReader();
    /**
     * Cache of compiled schemas keyed only by root tag name, so the schema version in effect when
     * a tag is first seen is the one reused for later files with that tag.
     */
    private final Map<String, Schema> schemas = new HashMap<String, Schema>();
    /**
     * Holds only entries whose error count was non-zero, which is what decides between "No errors
     * were found" and the per-file lines in the summary.
     */
    private Map<String, Integer> fileErrorMap = new HashMap<String, Integer>();
    private final static Logger LOGGER = LoggerFactory.getLogger(ZipFileValidator.class);

    /**
     * Shared static counter; validateZipFile sets it to zero at the start of each entry and
     * validate reads it straight after, so it always reflects the entry just processed.
     */
    public static int errorCount = 0;

    public void validate(String schemaVersion, ZipInputStream inputZipStream) {

        ZipEntry zipEntry = null;
        try {
            int validatedFileCount = 0;
            // getNextEntry positions the stream at the start of that entry's data, so reading from
            // inputZipStream returns only this entry's bytes until the next call.
            while ((zipEntry = inputZipStream.getNextEntry()) != null) {
                if (!zipEntry.isDirectory()) {
                    LOGGER.info("Validating file: " + zipEntry.getName());
                    validateZipFile(schemaVersion, inputZipStream, zipEntry.getName());

                    if (errorCount != 0) {
                        fileErrorMap.put(zipEntry.getName(), errorCount);
                    }
                    ++validatedFileCount;

                } else {
                    // Directory entries are not validated and do not count toward
                    // validatedFileCount.
                    inputZipStream.closeEntry();
                }
            }

            StringBuilder sb = new StringBuilder();
            sb.append("\n***Summary***: \n");
            sb.append(validatedFileCount + " files were processed \n");

            if (fileErrorMap.isEmpty()) {
                sb.append("No errors were found");
            } else {
                Iterator<Map.Entry<String, Integer>> it = fileErrorMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Integer> pairs = it.next();
                    if (pairs.getValue().intValue() != 0) {
                        sb.append("File '" + pairs.getKey() + "' contains " + pairs.getValue() + " errors \n");
                    }
                }
            }
            LOGGER.info(sb.toString());

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the real ZIP stream here, because the per-entry wrapper ignores close() and
            // leaves it open across entries.
            if (null != inputZipStream) {
                try {
                    inputZipStream.close();
                } catch (Exception e) {
                    LOGGER.error("zipStream.closeStream() failed");
                }
            }
        }
    }

    public void validateZipFile(String schemaVersion, ZipInputStream inputStream, String fileName) {

        // The wrapper's empty close() keeps the SAX parsers from closing the ZIP stream when they
        // finish an entry, and its buffering provides the mark/reset that findRootTagName relies
        // on.
        InputStream is = new ManualClosedInputStream(inputStream);

        errorCount = 0;
        try {
            // Order matters: the root tag must be known before the schema can be picked, and
            // findRootTagName rewinds the stream so the validating parse below starts again at the
            // first byte of the entry.
            String rootTagName = findRootTagName(is);
            SAXParser saxParser = getValidatingParser(is, rootTagName, schemaVersion);
            saxParser.parse(is, new ValidatorXMLHandler());
        } catch (SAXException e) {
            // Any single exception stops this entry's parse and adds one to the count, so a file
            // with a fatal schema or syntax error reports at least one error.
            ++errorCount;
            LOGGER.error(e.getMessage());
        } catch (IOException e) {
            ++errorCount;
            LOGGER.error(e.getMessage());
        } catch (ParserConfigurationException e) {
            ++errorCount;
            LOGGER.error(e.getMessage());
        }
    }

    public SAXParser getValidatingParser(InputStream is, String rootTagName, String schemaVersion) throws SAXException, IOException {

        try {
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            saxParserFactory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
            saxParserFactory.setFeature("http://xml.org/sax/features/namespaces", true);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            Schema schema = getSchemaForXmlFile(schemaVersion, rootTagName);

            saxParserFactory.setSchema(schema);
            return saxParserFactory.newSAXParser();

        } catch (Exception e) {
            // Every failure, including a missing or unreadable XSD, is rethrown as one exception
            // type with the cause attached.
            throw new StopXmlSaxParserException("Error configuring validating XML parser", e);
        }
    }

    private Schema getSchemaForXmlFile(String schemaVersion, String rootTagName) throws SAXException {

        Schema schema = null;

        // Each root tag name is compiled once and served from the cache after that, even if the
        // same tag appears in many files.
        if (schemas.containsKey(rootTagName)) {
            schema = schemas.get(rootTagName);
        } else {
            String pathToType = "";
            // Numeric versions get a "v" prefix: version "2" with root tag Foo resolves to
            // /v2/view/FooType.xsd, while "monopol" resolves to /monopol/view/FooType.xsd, after
            // replaceDanishChars has been applied to the tag.
            if (schemaVersion.matches("[0-9]+")) {
                pathToType = String.format("/v%1s/view/%2$sType.xsd", schemaVersion, StringUtil.replaceDanishChars(rootTagName));
            } else {
                pathToType = String.format("/%1s/view/%2$sType.xsd", schemaVersion, StringUtil.replaceDanishChars(rootTagName));
            }
            // The path is resolved on the classpath relative to this class; because it starts with
            // "/", it is looked up from the classpath root.
            URL xsdUrl = ZipFileValidator.class.getResource(pathToType);
            SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            schema = schemaFactory.newSchema(xsdUrl);
            schemas.put(rootTagName, schema);
        }

        return schema;
    }

    public String findRootTagName(InputStream is)
            throws SAXException, IOException, ParserConfigurationException {

        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        saxParserFactory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
        saxParserFactory.setFeature("http://xml.org/sax/features/namespaces", true);
        saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        SAXParser saxParser = saxParserFactory.newSAXParser();

        // The mark must be set before the probe parse so reset can return here; if the parser
        // reads past this limit before stopping, reset can fail with an IOException, which
        // validateZipFile counts as one error.
        is.mark(1000000); // at most 1mil bytes

        try {
            saxParser.parse(is, xmlReader);

        } catch (StopXmlSaxParserException stop) {
            // StopXmlSaxParserException is thrown whenever the first XML tag is
            // met. This is needed to find XML root tag name.
        }

        // Rewinds to the mark so the caller can parse the entry from its start; the tag name comes
        // from the reader shared across all entries.
        is.reset();
        return xmlReader.getFirstTagQName();
    }
}
