package dk.zenlebex.spilkontrol.validator.utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps the shared zip stream so that parsers closing their input leave it open for later entries.
 * The buffer also gives the mark/reset that findRootTagName needs.
 */
public class ManualClosedInputStream extends BufferedInputStream {

    public ManualClosedInputStream(InputStream is) {
        super(is);
    }

    @Override
    public void close() throws IOException {
        // left open on purpose; the underlying stream is closed via closeManual()
    }

    public void closeManual() throws IOException {
        super.close();
    }
}
