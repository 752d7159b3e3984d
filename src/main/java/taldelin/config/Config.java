/*
 * Process-wide singleton. It finds the home directory (the folder of the running jar, otherwise
 * the working directory) and writes a default application.yml there if none exists. It answers
 * configuration queries from the current AbstractTaldelinProperties. The constructor runs at class
 * initialization, so the directory lookup and any file write happen the first time Config is
 * touched. setTaldeLinProperties swaps the object that every getter reads; the syntax getters turn
 * its strings into characters and a line-ending string.
 */
package taldelin.config;

import taldelin.SegmentTerminatorSuffix;
import taldelin.jsonata.JsonataServiceInterface;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Config {

    private static final Logger logger = LoggerFactory.getLogger(Config.class);

    public static final String DEFAULT_MODEL_DIRECTORY = "model-directory";
    public static final String DEFAULT_JSONATA_DIRECTORY = "jsonata-directory";
    private static final String CONFIGURATION_PROPERTIES_FILENAME = "application.yml";

    /**
     * Built eagerly; an exception thrown from getJarDirectory here makes class initialization of
     * Config fail.
     */
    private static final Config singleton = new Config();

    /**
     * Starts with all values null until setTaldeLinProperties replaces it; getDelimiter and
     * getSegmentTerminator need a replacement that sets them.
     */
    private AbstractTaldelinProperties taldeLinProperties = new DefaultTaldeLinProperties();
    private final File homeDirectory;
    private final String configFilePath;
    private JsonataServiceInterface jsonataService;

    public static Config getInstance() {
        return singleton;
    }

    private Config() {
        this.homeDirectory = getJarDirectory();
        logger.info("Home directory: " + homeDirectory.getAbsolutePath());

        configFilePath = homeDirectory.getAbsolutePath() + "/" + CONFIGURATION_PROPERTIES_FILENAME;

        File userVisibleConfigFile = new File(configFilePath);
        // An existing file is left as it is; only a missing one gets defaults.
        if (! userVisibleConfigFile.exists()) {
            logger.info("Creating config file: " + configFilePath);
            saveWithDefaults(userVisibleConfigFile);
        }
    }

    public String getConfigFilePath() {
        return configFilePath;
    }

    public AbstractTaldelinProperties getTaldeLinProperties() {
        return taldeLinProperties;
    }

    public void setTaldeLinProperties(AbstractTaldelinProperties props) {
        this.taldeLinProperties = props;
    }

    /**
     * A write failure is logged as a warning and not thrown, so construction finishes even without
     * the file.
     */
    private void saveWithDefaults(File userVisibleConfigFile) {
        try (FileWriter writer = new FileWriter(userVisibleConfigFile)) {
            // The syntax defaults written here are delimiter "*", terminator "~" and suffix LF.
            writer.write("server:\n" +
                "  port: 8080\n" +
                "\n" +
                "logging:\n" +
                "  level:\n" +
                "    root: INFO\n" +
                "\n" +
                "taldelin:\n" +
                "  license:\n" +
                "    company: (not configured)\n" +
                "  edi:\n" +
                "    syntax:\n" +
                "      delimiter: \"*\"\n" +
                "      segment-terminator: \"~\"\n" +
                "      segment-terminator-suffix: LF\n");
        } catch (IOException e) {
            logger.warn("Could not save config file: " + userVisibleConfigFile.getAbsolutePath(), e);
        }
    }

    public boolean isTrace() {
        return taldeLinProperties.getEdi().isTrace();
    }

    public String getCompany() {
        return taldeLinProperties.getLicense().getCompany();
    }

    public Character getSegmentTerminator() {
        String asString = taldeLinProperties.getEdi().getSyntax().getSegmentTerminator();
        // Takes only the first character, so a setting of "~\n" yields '~'.
        return asString.charAt(0);
    }

    public Character getDelimiter() {
        String asString = taldeLinProperties.getEdi().getSyntax().getDelimiter();
        return asString.charAt(0);
    }

    public String getSegmentTerminatorSuffix() {
        SegmentTerminatorSuffix terminatorSuffix = taldeLinProperties.getEdi().getSyntax().getSegmentTerminatorSuffix();
        return interpretTerminatorSuffix(terminatorSuffix);
    }

    /**
     * null and NONE give "", CRLF gives "\r\n", and LF or any other value gives "\n".
     */
    private String interpretTerminatorSuffix(SegmentTerminatorSuffix value) {
        if (value == null) {
            return "";
        }
        String result;
        switch (value) {
            case CRLF:
                result = "\r\n";
                break;
            case NONE:
                result = "";
                break;
            case LF:
            default:
                result = "\n";
                break;
        }
        return result;
    }

    /**
     * Static shortcut that reads the field through the singleton.
     */
    public static File getHomeDirectory() {
        return getInstance().homeDirectory;
    }

    /**
     * Get the model directory path.
     */
    public String getModelDirectoryPath() {
        // For a home of /opt/app this yields /opt/app/model-directory.
        return homeDirectory.getAbsolutePath() + "/" + DEFAULT_MODEL_DIRECTORY;
    }

    /**
     * Get the JSONata directory path.
     */
    public String getJsonataDirectoryPath() {
        return homeDirectory.getAbsolutePath() + "/" + DEFAULT_JSONATA_DIRECTORY;
    }

    /**
     * Returns the parent folder when the code source is a .jar file; for a class directory or any
     * other case it returns the JVM working directory from user.dir.
     */
    public static File getJarDirectory() {
        URL url = Config.class.getProtectionDomain().getCodeSource().getLocation();
        try {
            // Decoding turns escapes such as %20 back into spaces before the path is checked on
            // disk; a plus sign in the path stays a plus sign.
            String path = URLDecoder.decode(url.getPath().replace("+", "%2B"), StandardCharsets.UTF_8);
            File jarFile = new File(path);
            // The lowercase comparison also accepts ".JAR"; for example, /opt/app/tool.jar gives
            // /opt/app.
            if (jarFile.isFile() && path.toLowerCase().endsWith(".jar")) {
                return jarFile.getParentFile();
            }
            if (jarFile.isDirectory()) {
                return new File(System.getProperty("user.dir"));
            }
        } catch (Exception e) {
            // Decoding or file-check failures become an unchecked RuntimeException that keeps only
            // the message.
            throw new RuntimeException("Could not determine JAR location: " + e.getMessage());
        }
        return new File(System.getProperty("user.dir"));
    }

    /**
     * Shared slot for the JSONata service; null until set.
     */
    public void setJsonataService(JsonataServiceInterface jsonataService) {
        this.jsonataService = jsonataService;
    }

    public JsonataServiceInterface getJsonataService() {
        return jsonataService;
    }
}
