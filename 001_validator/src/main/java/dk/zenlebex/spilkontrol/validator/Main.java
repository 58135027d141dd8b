/*
 * Command-line entry point that accepts exactly the arguments -version <v> -file <path>, opens the
 * named file as a zip stream and passes it to ZipFileValidator. It then ends the process with a
 * status that reflects the outcome. A bad argument or a missing file is logged and ends the run
 * with status 1 before any validation starts.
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
    /**
     * Exact argument count: the two flags plus their two values.
     */
    private static final int CMDLINE_ARGS_LENGTH = 4;
    private static final String FILE = "-file";
    private static final String VERSION = "-version";

    private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);

    /**
     * Relies on validateParameters exiting on any bad input, so args[1] and args[3] are present by
     * the time they are read.
     */
    public static void main(String[] args) {
        validateParameters(args);

        String schemaVersion = args[1];
        String pathToFile = args[3];

        ZipInputStream inputZipStream = null;
        try {
            inputZipStream = new ZipInputStream(new FileInputStream(new File(pathToFile)));
        } catch (FileNotFoundException e) {
            LOGGER.error(new StringBuilder("File ").append(pathToFile).append(" not found !!!").toString());
            System.exit(1);
        }

        LOGGER.info(new StringBuilder(" >>> Validator started for file ").append(pathToFile).append(" >>>").toString());

        ZipFileValidator zipFileValidator = new ZipFileValidator();
        boolean success = zipFileValidator.validate(schemaVersion, inputZipStream);

        LOGGER.info(new StringBuilder(" <<< Validator ended for file ").append(pathToFile).append(" <<<").toString());
        // Exit 0 means every entry validated without errors. Any error or an unreadable archive
        // gives -1, which differs from the status 1 used for argument and file problems.
        if (success) {
            System.exit(0);
        } else {
            System.exit(-1);
        }
    }

    /**
     * Checks positions in a fixed order: flag, version value, flag, path. For example, "-file x
     * -version 1" fails at the first check because args[0] is not "-version". Version values are
     * compared case-sensitively against 1, 2, 3 and monopol.
     */
    private static void validateParameters(String[] args) {
        if (args.length == CMDLINE_ARGS_LENGTH) {
            if (!args[0].equals(VERSION)) {
                LOGGER.error("Specify version argument correctly: standard-record-validator.cmd -version 1 -file pathToFile");
                System.exit(1);
            }
            String schema = args[1];
            if (!(schema.equals("1") || schema.equals("2") || schema.equals("3") || schema.equals("monopol"))) {
                LOGGER.error("Invalid version. Schema version should be '1' or '2' or '3' or 'monopol'");
                System.exit(1);
            }
            if (!args[2].equals(FILE)) {
                LOGGER.error("Specify file argument correctly: standard-record-validator.cmd -version 1 -file pathToFile");
                System.exit(1);
            }
            if (args[3] == null) {
                LOGGER.error("Path to file should be specified");
                System.exit(1);
            }
        } else {
            LOGGER.error("Specify correct number of arguments: standard-record-validator.cmd -version 1 -file pathToFile");
            System.exit(1);
        }
    }
}
