/*
 * Declares the contract for EDI conversion, validation, acknowledgment, splitting, viewing and
 * scanning, and supplies a static lookup that picks and caches one implementation. getEdiService
 * chooses a class name from the edition flag and loads that class by reflection. It then calls the
 * class's static no-argument getInstance and keeps the result in a static field, so later calls
 * return it without loading again. A load or call failure is logged and traced, then raised as an
 * EdiProcessingException. Trace output goes through TraceUtilForProject and appears only while its
 * flag is on.
 */
package taldelin;

import taldelin.exception.CommunityEditionException;
import taldelin.exception.EdiProcessingException;
import taldelin.exception.InvalidEdiException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractEdiService {

    private static final Logger logger = LoggerFactory.getLogger(AbstractEdiService.class);
    /**
     * A final constant, so getEdiService picks the CE class name.
     */
    private static final boolean COMMUNITY_EDITION = true;
    /**
     * Resolved by Class.forName at runtime; the class must offer a public static no-argument
     * getInstance.
     */
    private static final String TALDELIN_CORE_EDI_EDI_SERVICE_CE = "taldelin.core.edi.EdiServiceCE";
    private static final String TALDELIN_CORE_EDI_EDI_SERVICE = "taldelin.core.edi.EdiService";

    /**
     * Set by getEdiService after its first successful lookup and returned directly from then on.
     */
    private static AbstractEdiService instance;

    public abstract String getLicenseInfo();

    public abstract int daysUntilExpiration();

    public abstract void setTraceEnabled(boolean newValue);

    public abstract String ediToJson(String edi, String extraTag, boolean compact)
        throws IOException, InvalidEdiException;
    
    public abstract void ediToJsonFiles(String masterEdi, String rootDirectory, boolean compact)
        throws IOException, InvalidEdiException;

    public abstract String ediToJsonata(String edi, String jsonataQuery)
        throws IOException, InvalidEdiException;

    public abstract String ediToXml(String edi, String extraTag)
        throws IOException, InvalidEdiException;

    public abstract void jsonToEdi(Reader jsonInput, Writer ediOutput) throws Exception;

    public abstract void xmlToEdi(Reader xmlInput, Writer ediOutput) throws Exception;

    /**
     * CommunityEditionException is unchecked; naming it here documents that an implementation may
     * refuse this feature.
     */
    public abstract String x837To277(String response276, String claim445, String sl1100)
        throws CommunityEditionException;

    public abstract String x850To855(String purchaseOrders, String acknowledgeDate, String author)
        throws CommunityEditionException;

    public abstract String acknowledge(String interchange, String author, String segmentTerminator)
        throws IOException, InvalidEdiException;

    public abstract String validate(String tradingPartner, String fileContents)
        throws IOException, InvalidEdiException;

    public abstract String validateAndTransform(String tradingPartnerName, String inputText, Writer outputText)
        throws IOException;

    public abstract SplitResult split(String input, String whiteSpaceReplacement, String company, String segmentTerminator);

    public abstract String view(String tradingPartner, String template)
        throws IOException, InvalidEdiException;

    public abstract String viewFileSelector();

    public abstract String scan(String dirPath, String filePattern, boolean recursive)
        throws IOException, InvalidEdiException;

    public abstract String createSample(String documentType, String directoryEdi);

    public abstract String listModels();

    public static boolean isCommunityEdition() {
        TraceUtilForProject.trace("isCommunityEdition() says " + COMMUNITY_EDITION);
        return COMMUNITY_EDITION;
    }

    /**
     * Loads the implementation only on the first call; after that the cached instance is returned.
     */
    public static AbstractEdiService getEdiService() {
        if (instance != null) {
            return instance;
        }
        String realClassName = isCommunityEdition()
            ? TALDELIN_CORE_EDI_EDI_SERVICE_CE
            : TALDELIN_CORE_EDI_EDI_SERVICE;
        TraceUtilForProject.trace("creating an implementation of EdiServiceInterface named " + realClassName);
        Object obj = null;
        try {
            Class<?> aClass = Class.forName(realClassName);
            TraceUtilForProject.trace("loaded class " + aClass.getName());
            // invoke(null) works only because getInstance is static; on an instance method it
            // would throw, and the catch below would take it.
            obj = aClass.getMethod("getInstance").invoke(null);
            TraceUtilForProject.trace("getInstance() on the loaded class returned an object of class " + obj.getClass().getSimpleName());
        } catch (Exception e) {
            String msg = "Unable to create EdiService " + realClassName + " due to " + e.getMessage();
            TraceUtilForProject.trace(msg);
            logger.error(msg);
        }
        // Turns every failure into one unchecked exception, so callers never receive null.
        if (obj == null) {
            throw new EdiProcessingException("Unable to get EDI service instance");
        }
        String name = obj.getClass().getSimpleName() + " " + obj;
        logger.debug("Getting EDI service " + name);
        TraceUtilForProject.trace("created " + name);
        // The cast sits outside the try, so a loaded class that does not extend AbstractEdiService
        // fails with ClassCastException, not EdiProcessingException.
        instance = (AbstractEdiService) obj;
        return instance;
    }
}
