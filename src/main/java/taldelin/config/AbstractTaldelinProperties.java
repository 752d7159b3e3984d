/*
 * Holds the settings in nested mutable groups: the license company, and the EDI syntax (delimiter,
 * segment terminator, terminator suffix) plus a trace flag. The License and Edi groups are created
 * with the object and have getters only. Callers therefore change values through each group's
 * setters and never replace a group. Config reads every value from here, and each one stays null
 * or false until something sets it.
 */
package taldelin.config;

import taldelin.SegmentTerminatorSuffix;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration properties for Taldelin: license and EDI syntax settings.
 */
public abstract class AbstractTaldelinProperties {

    private static final Logger logger = LoggerFactory.getLogger(AbstractTaldelinProperties.class);

    protected static AbstractTaldelinProperties instance;

    /**
     * Final and built at construction, so getLicense and getEdi never return null.
     */
    private final License license = new License();
    private final Edi edi = new Edi();

    public License getLicense() { return license; }
    public Edi getEdi() { return edi; }

    /**
     * These groups match the taldelin.license and taldelin.edi sections of the default
     * application.yml that Config writes.
     */
    public static class License {
        private String company;
        public String getCompany() { return company; }
        public void setCompany(String company) { this.company = company; }
    }

    public static class Edi {
        private final Syntax syntax = new Syntax();
        private boolean trace;

        public Syntax getSyntax() { return syntax; }

        public void setTrace(boolean trace) { this.trace = trace; }
        public boolean isTrace() { return trace; }

        public static class Syntax {
            /**
             * Kept as a String; Config.getDelimiter uses only its first character.
             */
            private String delimiter;
            private String segmentTerminator;
            /**
             * Config.interpretTerminatorSuffix treats null like NONE and returns an empty suffix.
             */
            private SegmentTerminatorSuffix segmentTerminatorSuffix;

            public String getDelimiter() { return delimiter; }
            public void setDelimiter(String delimiter) { this.delimiter = delimiter; }

            public String getSegmentTerminator() { return segmentTerminator; }
            public void setSegmentTerminator(String segmentTerminator) { this.segmentTerminator = segmentTerminator; }

            public SegmentTerminatorSuffix getSegmentTerminatorSuffix() { return segmentTerminatorSuffix; }
            public void setSegmentTerminatorSuffix(SegmentTerminatorSuffix segmentTerminatorSuffix) { this.segmentTerminatorSuffix = segmentTerminatorSuffix; }
        }
    }
}
