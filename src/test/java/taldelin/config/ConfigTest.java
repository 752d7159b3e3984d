/*
 * Checks the Config singleton against the real configuration file and a temporary one, then checks
 * how a JSONata query keeps a syntax error and how the exceptions build their messages. The first
 * two tests change shared state, the file on disk and the properties held by the singleton, and
 * each restores it in a finally block so that later tests see the original.
 */
package taldelin.config;

import taldelin.SegmentTerminatorSuffix;
import taldelin.exception.CommunityEditionException;
import taldelin.exception.EdiProcessingException;
import taldelin.exception.InvalidEdiException;
import taldelin.jsonata.JsonataQuery;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ConfigTest {

    private final Config config = Config.getInstance();

    @Test
    void writesTheDefaultApplicationYmlOnceAndNeverOverwritesIt() throws Exception {
        // The test edits the same file the singleton uses, so it keeps the file's text first and
        // writes it back at the end.
        Path file = Path.of(config.getConfigFilePath());
        String original = Files.readString(file);
        // Reflection lets the test run the constructor again; each newInstance call repeats the
        // constructor's file handling, and only the file is checked afterwards.
        Constructor<Config> constructor = Config.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        try {
            Files.writeString(file, "edited: true\n");
            // While the file exists, even with edited content, construction must leave it
            // untouched.
            constructor.newInstance();
            assertEquals("edited: true\n", Files.readString(file));
            Files.delete(file);
            // After the file is deleted, construction writes the default again, recognized here by
            // its LF suffix setting.
            constructor.newInstance();
            assertTrue(Files.readString(file).contains("segment-terminator-suffix: LF"));
        } finally {
            Files.writeString(file, original);
        }
    }

    @Test
    void readsSyntaxFromApplicationYmlAndMapsTheSuffix(@TempDir Path temp) throws Exception {
        Path yml = Files.writeString(temp.resolve("application.yml"), "taldelin:\n  license:\n    company: ACME\n"
            + "  edi:\n    syntax:\n      delimiter: \"|x\"\n      segment-terminator: \"!\\n\"\n      segment-terminator-suffix: CRLF\n");
        // The singleton's properties are swapped for ones read from the temporary file and put
        // back in finally, because other tests share the instance.
        AbstractTaldelinProperties original = config.getTaldeLinProperties();
        TaldelinProperties properties = new TaldelinProperties(yml.toString());
        try {
            config.setTaldeLinProperties(properties);
            assertEquals("ACME", config.getCompany());
            // Only the first character of each configured value is returned: "|x" gives '|', and
            // "!" followed by a newline gives '!'.
            assertEquals('|', config.getDelimiter());
            assertEquals('!', config.getSegmentTerminator());
            // CRLF maps to "\r\n"; the live properties object is then changed, and both NONE and
            // null give an empty suffix.
            assertEquals("\r\n", config.getSegmentTerminatorSuffix());
            properties.getEdi().getSyntax().setSegmentTerminatorSuffix(SegmentTerminatorSuffix.NONE);
            assertEquals("", config.getSegmentTerminatorSuffix());
            properties.getEdi().getSyntax().setSegmentTerminatorSuffix(null);
            assertEquals("", config.getSegmentTerminatorSuffix());
        } finally {
            config.setTaldeLinProperties(original);
        }
    }

    @Test
    void compilesAJsonataQueryOrKeepsItsSyntaxError() {
        // A parse failure does not throw: the query reports not compiled and keeps the error for
        // later use.
        assertTrue(new JsonataQuery("numbers", "interchanges.ISA_13").isCompiled());
        JsonataQuery broken = new JsonataQuery("broken", "interchanges[");
        assertFalse(broken.isCompiled());
        assertNotNull(broken.getSyntaxError());
    }

    @Test
    void exceptionMessagesSayWhatFailed() {
        // A blank message falls back to the placeholder text, and a null message takes the cause's
        // message.
        assertEquals("(no message available)", new EdiProcessingException(" ").getMessage());
        assertEquals("disk full", new EdiProcessingException(null, new RuntimeException("disk full")).getMessage());
        // InvalidEdiException puts "Invalid EDI. " before the given message.
        assertEquals("Invalid EDI. no ISA", new InvalidEdiException("no ISA").getMessage());
        assertEquals("Feature not included in the Community Edition", new CommunityEditionException().getMessage());
    }
}
