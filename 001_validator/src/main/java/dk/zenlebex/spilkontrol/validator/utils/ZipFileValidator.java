/*
 * Validates each file in a zip archive against an XML schema chosen from that file's root element
 * and the requested version, then logs a summary and reports overall success. For each
 * non-directory entry, validateZipFile resets the shared static errorCount and reads the root tag
 * with a first parse. It then rewinds the stream, gets the matching schema (cached per root tag)
 * and runs a validating parse whose handler adds to errorCount. validate stores any nonzero count
 * in fileErrorMap under the entry name.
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

    /**
     * Reused for every entry; findRootTagName reads its first tag name after each parse.
     */
    private FirstXmlElementReader xmlReader = new FirstXmlElementReader();
    private final Map<String, Schema> schemas = new HashMap<String, Schema>();
    private Map<String, Integer> fileErrorMap = new HashMap<String, Integer>();

    private static final Logger LOGGER = LoggerFactory.getLogger(ZipFileValidator.class);

    /**
     * Shared with ValidatorXMLHandler, which increments it; it holds the count for the entry
     * currently being validated only.
     */
    public static int errorCount = 0;

    public boolean validate(String schemaVersion, ZipInputStream inputZipStream) {

        ZipEntry zipEntry = null;

        try {
            int validatedFileCount = 0;

            // getNextEntry positions the stream at the next entry's data, so validateZipFile reads
            // only that entry's bytes. Directory entries are skipped and not counted.
            while ((zipEntry = inputZipStream.getNextEntry()) != null) {
                if (!zipEntry.isDirectory()) {
                    LOGGER.info(new StringBuilder("Validating file: ").append(zipEntry.getName()).toString());
                    validateZipFile(schemaVersion, inputZipStream, zipEntry.getName());

                    if (errorCount != 0) {
                        fileErrorMap.put(zipEntry.getName(), errorCount);
                    }

                    validatedFileCount++;
                } else {
                    inputZipStream.closeEntry();
                }
            }

            // Example: three files where the second has 2 errors give "3 files were processed"
            // plus one line for that file, and validate returns false. HashMap order makes the
            // order of per-file lines arbitrary.
            StringBuilder sb = new StringBuilder();
            sb.append("\n***Summary***: \n");
            sb.append(new StringBuilder(String.valueOf(validatedFileCount))
                    .append(" files were processed \n").toString());
            if (!fileErrorMap.isEmpty()) {
                Iterator<Map.Entry<String, Integer>> it = fileErrorMap.entrySet()
                        .iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Integer> pairs = it
                            .next();
                    if (pairs.getValue() != 0)
                        sb.append(new StringBuilder("File '").append(pairs.getKey())
                                .append("' contains ").append(pairs.getValue())
                                .append(" errors \n").toString());
                }
            } else {
                sb.append("No errors were found");
            }

            LOGGER.info(sb.toString());

        } catch (IOException e) {
            e.printStackTrace();
            // An archive that cannot be read to its end did not pass.
            return false;
        } finally {

            // Closes the archive even after a read failure; a failed close is logged but does not
            // change the result.
            if (inputZipStream != null) {
                try {
                    inputZipStream.close();

                } catch (Exception e) {

                    LOGGER.error("zipStream.closeStream() failed");
                }
            }

        }

        // Success only if no file in the archive had errors
        if (errorCount == 0 && fileErrorMap.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    public void validateZipFile(String schemaVersion, ZipInputStream inputStream, String fileName) {
        // Workaround the SAX prematurely closing the stream
        InputStream is = new ManualClosedInputStream(inputStream);

        // Reset first so errors from the previous entry are not carried into this one. Each caught
        // exception adds one error.
        errorCount = 0;
        try {

            String rootTagName = findRootTagName(is);
            // Runs after findRootTagName has reset the stream, so the validating parse starts at
            // the entry's first byte.
            SAXParser saxParser = getValidatingParser(is, rootTagName, schemaVersion);
            saxParser.parse(is, new ValidatorXMLHandler());

        } catch (SAXException e) {
            errorCount++;
            LOGGER.error(e.getMessage());
        } catch (IOException e) {
            errorCount++;
            LOGGER.error(e.getMessage());
        } catch (ParserConfigurationException e) {
            errorCount++;
            LOGGER.error(e.getMessage());
        }
    }

    public SAXParser getValidatingParser(InputStream is, String rootTagName, String schemaVersion) throws SAXException,
            IOException {
        // Namespace features are on and external entities are off, as in findRootTagName. Any
        // setup failure, including a schema that cannot be built, is rethrown as
        // StopXmlSaxParserException.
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
            throw new StopXmlSaxParserException("Error configuring validating XML parser", e);
        }
    }

    /**
     * A purely numeric version gets a "v" prefix; other versions are used as they are. For
     * example, version 2 with a root tag that replaceDanishChars leaves as Foo gives
     * /v2/view/FooType.xsd, and monopol gives /monopol/view/FooType.xsd, both looked up on the
     * classpath. The cache key is the root tag alone, so a cached schema is reused whatever
     * version a later call passes.
     */
    private Schema getSchemaForXmlFile(String schemaVersion, String rootTagName) throws SAXException {

        Schema schema = null;
        if (schemas.containsKey(rootTagName)) {
            schema = schemas.get(rootTagName);
        } else {

            String pathToType = "";
            if(schemaVersion.matches("[0-9]+")) {
                pathToType = String.format("/v%1s/view/%2$sType.xsd", schemaVersion,
                    StringUtil.replaceDanishChars(rootTagName));
            } else {
                pathToType = String.format("/%1s/view/%2$sType.xsd", schemaVersion,
                        StringUtil.replaceDanishChars(rootTagName));
            }
            URL xsdUrl = ZipFileValidator.class.getResource(pathToType);

            SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            schema = schemaFactory.newSchema(xsdUrl);

            schemas.put(rootTagName, schema);
        }

        return schema;
    }

    public String findRootTagName(InputStream is) throws SAXException, IOException, ParserConfigurationException {
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        saxParserFactory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
        saxParserFactory.setFeature("http://xml.org/sax/features/namespaces", true);
        saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        SAXParser saxParser = saxParserFactory.newSAXParser();

        // The mark lets reset rewind to the entry's start after the first parse, provided that
        // parse reads no more than 1,000,000 bytes, per the InputStream mark contract. A
        // StopXmlSaxParserException that ends that parse early is ignored.
        is.mark(1000000);
        try {
            saxParser.parse(is, xmlReader);
        } catch (StopXmlSaxParserException e) {
        }
        is.reset();

        return xmlReader.getFirstTagQName();
    }

}
