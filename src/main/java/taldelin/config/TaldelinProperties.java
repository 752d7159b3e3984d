/*
 * Fills the licence company, the trace flag and the X12 syntax settings from the taldelin section
 * of a YAML file. It keeps one shared instance, built from Config's file path on the first
 * getInstance call.
 */
package taldelin.config;

import taldelin.SegmentTerminatorSuffix;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Properties filled from the taldelin section of Config's application.yml.
 */
public class TaldelinProperties extends AbstractTaldelinProperties {

    private static final Logger logger = LoggerFactory.getLogger(TaldelinProperties.class);

    /**
     * Reads Config's application.yml once; later calls return the same properties.
     */
    public static synchronized AbstractTaldelinProperties getInstance() {
        // The class lock makes two first callers share one instance, so the file is read only
        // once.
        if (instance == null) {
            instance = new TaldelinProperties(Config.getInstance().getConfigFilePath());
        }
        return instance;
    }

    /**
     * A file that can't be read is only logged, and leaves the properties as they are.
     */
    public TaldelinProperties(String configFilePath) {
        try {
            // path never returns null, so a missing section or key gives a missing node. The
            // setters then receive null, or false for trace, and nothing throws.
            JsonNode taldelin = new ObjectMapper(new YAMLFactory()).readTree(new File(configFilePath)).path("taldelin");
            getLicense().setCompany(taldelin.path("license").path("company").asText(null));
            JsonNode edi = taldelin.path("edi");
            getEdi().setTrace(edi.path("trace").asBoolean());
            JsonNode syntax = edi.path("syntax");
            getEdi().getSyntax().setDelimiter(syntax.path("delimiter").asText(null));
            getEdi().getSyntax().setSegmentTerminator(syntax.path("segment-terminator").asText(null));
            String suffix = syntax.path("segment-terminator-suffix").asText(null);
            // An unknown suffix name makes valueOf throw IllegalArgumentException, which the
            // IOException catch below does not take, so it leaves the constructor.
            getEdi().getSyntax().setSegmentTerminatorSuffix(suffix == null ? null : SegmentTerminatorSuffix.valueOf(suffix));
        } catch (IOException e) {
            // Settings already read before the failure stay set.
            logger.warn("Could not read config file: " + configFilePath, e);
        }
    }
}
