/*
 * Tests the validator's command-line entry point end to end. Each case builds a zip of XML records
 * in a temporary folder, starts Main in a separate JVM with -version and -file arguments, and
 * checks the exit code and the combined console output. The zip helper writes name and content
 * pairs, and record supplies a small document whose amount can vary. Usage errors are expected to
 * exit with 1, a failing archive or record with 255, and a clean run with 0.
 */
package dk.zenlebex.spilkontrol.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.zenlebex.spilkontrol.validator.utils.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the real Main in a child JVM, since it ends with System.exit.
 */
public class MainTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void badCommandLinesEndWithExitCodeOneAndTheirOwnMessage() throws Exception {
        // Only three arguments are passed, so the count check is expected to fire before any flag
        // name is examined.
        assertUsageError("Specify correct number of arguments", "-version", "1", "-file");
        assertUsageError("Specify version argument correctly", "-versio", "1", "-file", "records.zip");
        assertUsageError("Invalid version", "-version", "4", "-file", "records.zip");
        assertUsageError("Specify file argument correctly", "-version", "1", "-fil", "records.zip");
        // The path lies inside this test's own fresh temporary folder, so the file cannot exist.
        assertUsageError("not found", "-version", "1", "-file", new File(folder.getRoot(), "none.zip").getPath());
    }

    @Test
    public void validRecordsInFoldersPass() throws Exception {
        // "sub/" is a directory entry with empty content, and only the two XML records are
        // expected to count as processed files.
        File zip = zip("sub/", "", "one.xml", record("12.50"), "sub/two.xml", record("3"));

        String output = run(0, "-version", "1", "-file", zip.getPath());

        assertTrue(output, output.contains("2 files were processed"));
        assertTrue(output, output.contains("No errors were found"));
    }

    @Test
    public void summaryNamesEachFailingFile() throws Exception {
        // This builds one valid record, one with a non-numeric amount, a text file that is not
        // XML, and a document with a different root element.
        File zip = zip("valid.xml", record("7"), "amount.xml", record("abc"), "notes.txt", "not xml",
                "unknown.xml", "<Ukendt/>");

        // The archive is still processed with this version value, and 255 is expected because at
        // least one entry fails.
        String output = run(255, "-version", "monopol", "-file", zip.getPath());

        assertTrue(output, output.contains("4 files were processed"));
        // The bad amount is expected to give two errors, while each of the other failing files
        // gives one.
        assertTrue(output, output.contains("File 'amount.xml' contains 2 errors"));
        assertTrue(output, output.contains("File 'notes.txt' contains 1 errors"));
        assertTrue(output, output.contains("File 'unknown.xml' contains 1 errors"));
        assertFalse(output, output.contains("'valid.xml'"));
    }

    @Test
    public void truncatedArchiveFails() throws Exception {
        File zip = zip("one.xml", record("7"));
        // A zip local header has 30 fixed bytes before the entry name, so a length of 33 keeps
        // only "one" of "one.xml".
        try (RandomAccessFile file = new RandomAccessFile(zip, "rw")) {
            // Cut inside the first entry's name, so the archive cannot be read.
            file.setLength(33);
        }

        run(255, "-version", "1", "-file", zip.getPath());
    }

    @Test
    public void danishCharsAreWrittenOut() {
        assertEquals("AeaeOeoeAaaa", StringUtil.replaceDanishChars("ÆæØøÅå"));
    }

    private void assertUsageError(String message, String... args) throws Exception {
        String output = run(1, args);
        assertTrue(output, output.contains(message));
    }

    private static String record(String amount) {
        // The element names contain ø, so they depend on zip writing the content as UTF-8 to match
        // the declared encoding.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<Spilopgørelse><SpilId>A1</SpilId><Beløb>" + amount + "</Beløb></Spilopgørelse>";
    }

    /**
     * Writes a zip of name and content pairs; a name ending in / is a directory entry.
     */
    private File zip(String... namesAndContents) throws IOException {
        File zip = folder.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Arguments are taken in pairs, so an odd count throws ArrayIndexOutOfBoundsException
            // on the missing content.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }

    private static String run(int expectedExitCode, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into the output, so messages are caught whichever stream Main
        // uses.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, because waiting first could stall if the child fills
        // the pipe buffer.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, expectedExitCode, process.waitFor());
        return output;
    }
}
