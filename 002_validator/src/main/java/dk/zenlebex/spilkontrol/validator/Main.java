/*
 * Command-line entry point that checks four arguments, opens the named ZIP file and hands it to
 * ZipFileValidator together with the schema version. Any argument or file-open error is logged and
 * ends the process with exit status 1 before validation starts.
 */
package dk.zenlebex.spilkontrol.validator;

import dk.zenlebex.spilkontrol.validator.utils.ZipFileValidator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

    private final static int CMDLINE_ARGS_LENGTH = 4;
    private final static String FILE = "-file";
    private final static String VERSION = "-version";

    private final static Logger LOGGER = LoggerFactory.getLogger(Main.class);

    public static void main(String[] args) {

        // Exits the process on any bad argument, so the fixed indexes 1 and 3 below are only
        // reached with four well-formed arguments.
        Main.validateParameters(args);

        String schemaVersion = args[1];
        String pathToFile = args[3];

        ZipInputStream inputZipStream = null;
        try {
            inputZipStream = new ZipInputStream(new FileInputStream(new File(pathToFile)));
        } catch (FileNotFoundException e) {
            LOGGER.error("File " + pathToFile + " not found !!!" );
            // Exiting here is required because inputZipStream would otherwise stay null and be
            // passed to validate.
            System.exit(1);
        }

        LOGGER.info(" >>> Validator started for file " + pathToFile + " >>>");
        ZipFileValidator zipFileValidator = new ZipFileValidator();
        // validate closes the ZIP stream itself when it finishes, so it is not closed here.
        zipFileValidator.validate(schemaVersion, inputZipStream);
        LOGGER.info(" <<< Validator ended for file " + pathToFile + " <<<");
    }

    private static void validateParameters(String[] args) {

        // The order is fixed: "-version 2 -file data.zip" passes, while the same pairs swapped
        // fail the first check.
        if (args.length == CMDLINE_ARGS_LENGTH) {
            if (!args[0].equals(VERSION)) {
                LOGGER.error("Specify version argument correctly: standard-record-validator.cmd -version 1 -file pathToFile");
                System.exit(1);
            }

            String schema = args[1];
            // Only these four literal values are accepted; for example "01" or "v2" is rejected.
            if (!schema.equals("1") && !schema.equals("2") && !schema.equals("3") &&
                    !schema.equals("monopol")) {
                LOGGER.error("Invalid version. Schema version should be '1' or '2' or '3' or 'monopol'");
                System.exit(1);
            }

            if (!args[2].equals(FILE)) {
                LOGGER.error("Specify file argument correctly: standard-record-validator.cmd -version 1 -file pathToFile");
                System.exit(1);
            }

            if (null == args[3]) {
                LOGGER.error("Path to file should be specified");
                System.exit(1);
            }

        } else {
            LOGGER.error("Specify correct number of arguments: standard-record-validator.cmd -version 1 -file pathToFile");
            System.exit(1);
        }
    }
}
