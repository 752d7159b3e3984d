/*
 * Runs the EDI service's operations on one tree model. X12Reader parses X12 text into nested
 * interchanges, groups, transactions and segments. Jackson turns that tree into JSON or XML and
 * back, and X12Writer writes a tree out as X12 with its SE, GE and IEA trailers recomputed.
 * Acknowledging, validating, splitting and scanning walk the same tree, while validate, view and
 * createSample also read model files, themselves X12, from Config's model directory. One lazily
 * built instance fills Config's properties and JSONata service in its constructor, and the 277 and
 * 855 conversions only throw.
 */
package taldelin.core.edi;

import taldelin.AbstractEdiService;
import taldelin.SplitResult;
import taldelin.TraceUtilForProject;
import taldelin.Util;
import taldelin.config.Config;
import taldelin.config.TaldelinProperties;
import taldelin.exception.CommunityEditionException;
import taldelin.exception.EdiProcessingException;
import taldelin.exception.InvalidEdiException;
import taldelin.exception.InvalidJsonataQueryException;
import taldelin.jsonata.JsonataQuery;
import taldelin.jsonata.JsonataService;
import taldelin.jsonata.JsonataServiceInterface;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Community Edition of the EDI service; AbstractEdiService.getEdiService loads it by name.
 */
public class EdiServiceCE extends AbstractEdiService {

    private static final Logger logger = LoggerFactory.getLogger(EdiServiceCE.class);
    /**
     * validate returns exactly this string when it finds no problem, and validateAndTransform
     * compares against it to decide whether to write JSON.
     */
    private static final String VALID = "Valid";
    /**
     * A model file is named after its type with this extension; readModel, modelNames and
     * createSample all rely on it.
     */
    private static final String MODEL_EXTENSION = ".edi";
    /**
     * Shared by every call; neither mapper is reconfigured after construction.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final XmlMapper xmlMapper = new XmlMapper();

    private static EdiServiceCE instance;

    /**
     * Taken at construction, so this is the Config that the constructor fills.
     */
    private final Config config = Config.getInstance();

    /**
     * Sets Config's properties from application.yml, hands Config the queries of the JSONata
     * directory, and sets tracing from the properties.
     */
    private EdiServiceCE() {
        // Runs first so the properties are in Config before the JSONata directory and the trace
        // flag are read from it.
        config.setTaldeLinProperties(TaldelinProperties.getInstance());
        config.setJsonataService(new JsonataService(config.getJsonataDirectoryPath()));
        setTraceEnabled(config.isTrace());
        logger.info(getLicenseInfo());
    }

    /**
     * Synchronized so two first callers cannot build two services and repeat the constructor's
     * setup.
     */
    public static synchronized EdiServiceCE getInstance() {
        if (instance == null) {
            instance = new EdiServiceCE();
        }
        return instance;
    }

    @Override
    public String getLicenseInfo() {
        return "Taldelin EDI Community Edition, licensed to " + config.getCompany();
    }

    /**
     * The Community Edition has no licence to expire.
     */
    @Override
    public int daysUntilExpiration() {
        return Integer.MAX_VALUE;
    }

    @Override
    public void setTraceEnabled(boolean newValue) {
        TraceUtilForProject.setTrace(newValue);
    }

    @Override
    public String ediToJson(String edi, String extraTag, boolean compact) throws IOException {
        JsonNode tree = X12Reader.read(edi);
        // A present extraTag wraps the whole tree as the only key of a new object.
        // X12Writer.segments unwraps any one-key object without an interchanges key, so this JSON
        // still converts back to EDI.
        return toJson(Util.isPresent(extraTag) ? mapper.createObjectNode().set(extraTag, tree) : tree, compact);
    }

    /**
     * Writes each interchange of the file as a tree of its own to rootDirectory/ISA_13.json.
     */
    @Override
    public void ediToJsonFiles(String masterEdi, String rootDirectory, boolean compact) throws IOException {
        // createDirectories also succeeds when the directory already exists.
        Path directory = Files.createDirectories(Path.of(rootDirectory));
        for (JsonNode interchange : X12Writer.items(X12Reader.read(Files.readString(Path.of(masterEdi))), "interchanges")) {
            // ISA_13 is trimmed of its padding. Two interchanges with the same control number go
            // to the same file, and the later one overwrites it.
            Path file = directory.resolve(interchange.path("ISA_13").asText().trim() + ".json");
            TraceUtilForProject.trace("writing " + file);
            // tree wraps the interchange so that each file has the root shape of a whole read
            // file.
            Files.writeString(file, toJson(tree(interchange), compact));
        }
    }

    @Override
    public String ediToJsonata(String edi, String jsonataQuery) throws IOException {
        JsonataServiceInterface jsonataService = config.getJsonataService();
        JsonataQuery query = jsonataService.getMap().get(jsonataQuery);
        // An unknown name and a query that failed to compile both give
        // InvalidJsonataQueryException, told apart only by the message.
        if (query == null) {
            throw new InvalidJsonataQueryException("No query named " + jsonataQuery);
        }
        if (! query.isCompiled()) {
            throw new InvalidJsonataQueryException(query.getSyntaxError());
        }
        TraceUtilForProject.trace("applying JSONata query " + jsonataQuery);
        // The query runs over the compact JSON of the whole file, with no extraTag wrapper.
        return jsonataService.transform(ediToJson(edi, null, true), query.getCompiledExpression());
    }

    @Override
    public String ediToXml(String edi, String extraTag) throws IOException {
        // Unlike ediToJson, extraTag adds no wrapping object here; it only renames the root
        // element, which is edi when extraTag is absent.
        return xmlMapper.writer().withRootName(Util.isPresent(extraTag) ? extraTag : "edi").writeValueAsString(X12Reader.read(edi));
    }

    @Override
    public void jsonToEdi(Reader jsonInput, Writer ediOutput) throws IOException {
        // Trailers in the JSON are ignored and recomputed. Config's delimiter, terminator and
        // suffix are used, not those of the EDI the JSON came from.
        ediOutput.write(toEdi(mapper.readTree(jsonInput), null, null));
    }

    @Override
    public void xmlToEdi(Reader xmlInput, Writer ediOutput) throws IOException {
        // X12Writer.items accepts a single object where an array is expected, so a lone repeated
        // element read back from XML is still handled.
        ediOutput.write(toEdi(xmlMapper.readTree(xmlInput), null, null));
    }

    @Override
    public String x837To277(String response276, String claim445, String sl1100) throws CommunityEditionException {
        throw new CommunityEditionException();
    }

    @Override
    public String x850To855(String purchaseOrders, String acknowledgeDate, String author) throws CommunityEditionException {
        throw new CommunityEditionException();
    }

    /**
     * A 997 interchange for each interchange read, with one 997 transaction set a group.
     */
    @Override
    public String acknowledge(String interchange, String author, String segmentTerminator) throws IOException {
        // now is taken once, so the dates and times of every ISA and GS written here agree.
        LocalDateTime now = LocalDateTime.now();
        String time = now.format(DateTimeFormatter.ofPattern("HHmm"));
        ObjectNode acknowledgements = mapper.createObjectNode();
        for (JsonNode received : X12Writer.items(X12Reader.read(interchange), "interchanges")) {
            // The copy keeps the received ISA elements, then swaps the sender pair ISA_05/06 with
            // the receiver pair ISA_07/08 so the reply goes back to the sender. author, when
            // given, becomes the new sender id. Copied IEA keys do no harm, because the writer
            // rebuilds IEA.
            ObjectNode isa = received.deepCopy();
            isa.put("ISA_05", received.path("ISA_07").asText())
                .put("ISA_06", Util.isPresent(author) ? author : received.path("ISA_08").asText())
                .put("ISA_07", received.path("ISA_05").asText())
                .put("ISA_08", received.path("ISA_06").asText())
                .put("ISA_09", now.format(DateTimeFormatter.ofPattern("yyMMdd")))
                .put("ISA_10", time)
                .put("ISA_14", "0");
            // putArray replaces the copied received groups, so only the acknowledgement groups are
            // written.
            ArrayNode groups = isa.putArray("groups");
            acknowledgements.withArray("interchanges").add(isa);
            for (JsonNode group : X12Writer.items(received, "groups")) {
                // GS_02 and GS_03 are swapped like the ISA ids, GS_04 is the date as yyyyMMdd, and
                // GS_06 to GS_08 repeat the received group, so each reply group has the received
                // control number.
                ObjectNode gs = groups.addObject()
                    .put("GS_01", "FA")
                    .put("GS_02", Util.isPresent(author) ? author : group.path("GS_03").asText())
                    .put("GS_03", group.path("GS_02").asText())
                    .put("GS_04", now.format(DateTimeFormatter.BASIC_ISO_DATE))
                    .put("GS_05", time)
                    .put("GS_06", group.path("GS_06").asText())
                    .put("GS_07", group.path("GS_07").asText())
                    .put("GS_08", group.path("GS_08").asText());
                // Each received group gets exactly one 997 transaction set, numbered 0001, whose
                // SE the writer computes from the segments added below.
                ArrayNode segments = gs.putArray("transactions").addObject().put("ST_01", "997").put("ST_02", "0001").putArray("segments");
                // AK1 names the received group by its functional code and control number.
                segments.addObject().put("AK1_01", group.path("GS_01").asText()).put("AK1_02", group.path("GS_06").asText());
                List<JsonNode> transactions = X12Writer.items(group, "transactions");
                int accepted = 0;
                for (JsonNode transaction : transactions) {
                    segments.addObject().put("AK2_01", transaction.path("ST_01").asText()).put("AK2_02", transaction.path("ST_02").asText());
                    // 4: number of included segments does not match actual count; 3: control number mismatch
                    String error = ! countMatches(transaction, "SE_01", X12Writer.segmentCount(transaction)) ? "4"
                        : ! numberMatches(transaction, "SE_02", "ST_02") ? "3" : null;
                    // The count is checked first, so a transaction set with both a wrong count and
                    // a wrong control number gets only code 4.
                    ObjectNode ak5 = segments.addObject().put("AK5_01", error == null ? "A" : "R");
                    if (error == null) {
                        accepted++;
                    } else {
                        ak5.put("AK5_02", error);
                    }
                }
                // All accepted gives A, none gives R and some give P. A group with no transaction
                // sets has 0 accepted out of 0, so it gives A.
                String status = accepted == transactions.size() ? "A" : accepted == 0 ? "R" : "P";
                TraceUtilForProject.trace("acknowledging group " + group.path("GS_06").asText() + " with " + status);
                // AK9_02 repeats the GE_01 count the sender claimed, while AK9_03 is the number
                // actually read.
                segments.addObject().put("AK9_01", status).put("AK9_02", group.path("GE_01").asText())
                    .put("AK9_03", String.valueOf(transactions.size())).put("AK9_04", String.valueOf(accepted));
            }
        }
        // segmentTerminator changes only the terminator; the delimiter and suffix come from
        // Config.
        return toEdi(acknowledgements, segmentTerminator, null);
    }

    /**
     * A report with one problem a line, or Valid when there is none.
     */
    @Override
    public String validate(String tradingPartner, String fileContents) throws IOException {
        // LinkedHashSet keeps problems in the order found and drops identical lines, such as the
        // same wrong segment in two sets with equal ST_02 in different groups.
        Set<String> problems = new LinkedHashSet<>();
        for (JsonNode interchange : X12Writer.items(X12Reader.read(fileContents), "interchanges")) {
            String where = "Interchange " + interchange.path("ISA_13").asText();
            List<JsonNode> groups = X12Writer.items(interchange, "groups");
            // IEA_01 must equal the number of groups read, and IEA_02 must equal ISA_13 as text.
            checkTrailer(problems, where, interchange, "IEA_01", groups.size(), "IEA_02", "ISA_13");
            // isPartner trims the padded ISA ids, so a partner name given without padding still
            // matches.
            if (Util.isPresent(tradingPartner) && ! isPartner(interchange, tradingPartner)) {
                problems.add(where + ": trading partner " + tradingPartner + " is neither ISA_06 nor ISA_08");
            }
            for (JsonNode group : groups) {
                List<JsonNode> transactions = X12Writer.items(group, "transactions");
                checkTrailer(problems, "Group " + group.path("GS_06").asText(), group, "GE_01", transactions.size(), "GE_02", "GS_06");
                for (JsonNode transaction : transactions) {
                    String type = transaction.path("ST_01").asText();
                    String set = "Transaction set " + transaction.path("ST_02").asText();
                    // SE_01 must equal the body segments plus 2 for ST and SE. A set with 5 body
                    // segments needs SE_01 7.
                    checkTrailer(problems, set, transaction, "SE_01", X12Writer.segmentCount(transaction), "SE_02", "ST_02");
                    // The model is read and parsed again for each transaction set. A type with no
                    // model file adds one problem and skips that set's segment check.
                    Set<String> allowed = segmentIds(readModel(type));
                    if (allowed == null) {
                        problems.add(set + ": no model for transaction set type " + type);
                        continue;
                    }
                    for (JsonNode segment : X12Writer.items(transaction, "segments")) {
                        String id = X12Writer.segmentId(segment);
                        // The segment id comes from the node's first key, so a segment node with
                        // no keys gives an empty id, which no model contains.
                        if (! allowed.contains(id)) {
                            problems.add(set + ": segment " + id + " is not in model " + type);
                        }
                    }
                }
            }
        }
        TraceUtilForProject.trace("validation found " + problems.size() + " problem(s)");
        return problems.isEmpty() ? VALID : String.join("\n", problems);
    }

    /**
     * Writes the indented JSON only when the input is valid; invalid EDI gives its message as
     * the report.
     */
    @Override
    public String validateAndTransform(String tradingPartnerName, String inputText, Writer outputText) throws IOException {
        // InvalidEdiException from reading, as for empty input or unbalanced envelopes, becomes
        // the returned report. An IOException from writing still propagates.
        try {
            String report = validate(tradingPartnerName, inputText);
            if (VALID.equals(report)) {
                outputText.write(ediToJson(inputText, null, false));
            }
            return report;
        } catch (InvalidEdiException e) {
            return e.getMessage();
        }
    }

    /**
     * Makes each transaction set an interchange of its own, with its ISA and GS around it.
     */
    @Override
    public SplitResult split(String input, String whiteSpaceReplacement, String company, String segmentTerminator) {
        List<String> interchanges = new ArrayList<>();
        for (JsonNode interchange : X12Writer.items(X12Reader.read(input), "interchanges")) {
            // An interchange is skipped only when company matches neither trimmed ISA_06 nor
            // ISA_08.
            if (Util.isPresent(company) && ! isPartner(interchange, company)) {
                continue;
            }
            for (JsonNode group : X12Writer.items(interchange, "groups")) {
                for (JsonNode transaction : X12Writer.items(group, "transactions")) {
                    // The copies keep their envelope elements but hold a single transaction set
                    // each, and their trailers are recomputed. Two groups of 3 and 1 sets become 4
                    // interchanges, all with the same ISA_13, each with GE_01 1 and IEA_01 1.
                    ObjectNode gs = group.deepCopy();
                    gs.putArray("transactions").add(transaction);
                    ObjectNode isa = interchange.deepCopy();
                    isa.putArray("groups").add(gs);
                    // whiteSpaceReplacement is what toEdi writes after every segment terminator;
                    // null falls back to Config's suffix.
                    interchanges.add(toEdi(tree(isa), segmentTerminator, whiteSpaceReplacement));
                }
            }
        }
        TraceUtilForProject.trace("split into " + interchanges.size() + " interchange(s)");
        return new EdiSplitResult(interchanges);
    }

    @Override
    public String view(String tradingPartner, String template) throws IOException {
        // The model's trailers in the table are the recomputed ones, not those written in the
        // file.
        JsonNode model = readModel(template);
        if (model == null) {
            throw new FileNotFoundException("No model named " + template);
        }
        // Every text goes through escape, and a null trading partner prints as null.
        StringBuilder html = new StringBuilder("<html><body>\n<h1>Model ").append(escape(template))
            .append(" for trading partner ").append(escape(tradingPartner)).append("</h1>\n<table>\n");
        for (List<String> segment : X12Writer.segments(model)) {
            html.append("<tr>");
            // One table row for each segment, with the segment id in the first cell.
            segment.forEach(element -> html.append("<td>").append(escape(element)).append("</td>"));
            html.append("</tr>\n");
        }
        return html.append("</table>\n</body></html>\n").toString();
    }

    @Override
    public String viewFileSelector() {
        // The form submits to the relative action view with the parameters tradingPartner and
        // template, matching view's arguments.
        StringBuilder html = new StringBuilder("<html><body>\n<form action=\"view\">\nTrading partner <input type=\"text\" name=\"tradingPartner\">\n")
            .append("Model <select name=\"template\">\n");
        for (String name : modelNames()) {
            html.append("<option>").append(escape(name)).append("</option>\n");
        }
        return html.append("</select>\n<input type=\"submit\" value=\"View\">\n</form>\n</body></html>\n").toString();
    }

    /**
     * One line a file whose name matches the glob filePattern: its transaction set types, or
     * why it is not EDI.
     */
    @Override
    public String scan(String dirPath, String filePattern, boolean recursive) throws IOException {
        Path directory = Path.of(dirPath);
        if (! Files.isDirectory(directory)) {
            throw new FileNotFoundException("Not a directory: " + dirPath);
        }
        // The glob is matched against the file name alone, so a pattern with a directory part
        // never matches. An absent pattern matches every file.
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + (Util.isPresent(filePattern) ? filePattern : "*"));
        List<Path> files;
        // Depth 1 lists only the directory's own entries. The try-with-resources closes the stream
        // that walk opens.
        try (Stream<Path> paths = Files.walk(directory, recursive ? Integer.MAX_VALUE : 1)) {
            // Sorting the paths keeps the report's order stable.
            files = paths.filter(Files::isRegularFile).filter(path -> matcher.matches(path.getFileName())).sorted().collect(Collectors.toList());
        }
        List<String> lines = new ArrayList<>();
        for (Path file : files) {
            TraceUtilForProject.trace("scanning " + file);
            String result;
            try {
                // ISO-8859-1 decodes any byte sequence, so a file that is not text reaches
                // X12Reader and is reported by its message instead of failing to decode.
                List<JsonNode> transactions = transactions(X12Reader.read(Files.readString(file, StandardCharsets.ISO_8859_1)));
                result = transactions.size() + " transaction set(s): "
                    + transactions.stream().map(transaction -> transaction.path("ST_01").asText()).collect(Collectors.joining(" "));
            } catch (InvalidEdiException e) {
                result = e.getMessage();
            }
            // Each line starts with the path relative to dirPath.
            lines.add(directory.relativize(file) + ": " + result);
        }
        return String.join("\n", lines);
    }

    /**
     * Writes the model as X12 in Config's syntax to directoryEdi/documentType.edi.
     */
    @Override
    public String createSample(String documentType, String directoryEdi) {
        try {
            JsonNode model = readModel(documentType);
            if (model == null) {
                throw new EdiProcessingException("No model named " + documentType);
            }
            // The sample uses the same extension as the models and replaces any file of that name.
            Path file = Files.createDirectories(Path.of(directoryEdi)).resolve(documentType + MODEL_EXTENSION);
            // The sample gets recomputed trailers and Config's delimiter, terminator and suffix.
            Files.writeString(file, toEdi(model, null, null));
            TraceUtilForProject.trace("wrote sample " + file);
            return file.toString();
        } catch (IOException e) {
            // IOException from reading the model or writing the file is wrapped with the document
            // type.
            throw new EdiProcessingException("Could not write the sample of " + documentType, e);
        }
    }

    @Override
    public String listModels() {
        return String.join("\n", modelNames());
    }

    private static String toJson(JsonNode tree, boolean compact) throws IOException {
        return compact ? mapper.writeValueAsString(tree) : mapper.writerWithDefaultPrettyPrinter().writeValueAsString(tree);
    }

    /**
     * A tree that holds the one interchange.
     */
    private static ObjectNode tree(JsonNode interchange) {
        // Gives a single interchange the root shape that X12Reader produces, so X12Writer writes
        // it like a whole file.
        ObjectNode tree = mapper.createObjectNode();
        tree.putArray("interchanges").add(interchange);
        return tree;
    }

    /**
     * The tree as X12 in Config's syntax, but for the first character of segmentTerminator and
     * the suffix, when given.
     */
    private String toEdi(JsonNode tree, String segmentTerminator, String suffix) {
        // Only the first character counts, so ~\n gives ~. A null or empty argument falls back to
        // Config's terminator.
        char terminator = segmentTerminator == null || segmentTerminator.isEmpty() ? config.getSegmentTerminator() : segmentTerminator.charAt(0);
        // A null suffix falls back to Config, while an empty string means nothing follows the
        // terminator.
        return X12Writer.write(tree, config.getDelimiter(), terminator, suffix == null ? config.getSegmentTerminatorSuffix() : suffix);
    }

    private static boolean isPartner(JsonNode interchange, String name) {
        // The ids are trimmed because ISA_06 and ISA_08 keep the padding of their fixed width.
        return interchange.path("ISA_06").asText().trim().equals(name) || interchange.path("ISA_08").asText().trim().equals(name);
    }

    private static boolean countMatches(JsonNode node, String key, int count) {
        // asInt(-1) turns a missing or non-numeric count into -1, which never equals a real count,
        // since counts here are 0 or more.
        return node.path(key).asInt(-1) == count;
    }

    private static boolean numberMatches(JsonNode node, String key, String headerKey) {
        // The comparison is on text, so 0001 and 1 do not match.
        return node.path(key).asText().equals(node.path(headerKey).asText());
    }

    /**
     * Adds up to two problems, such as "Group 12: GE_01 is 3, but 2 are counted".
     */
    private static void checkTrailer(Set<String> problems, String where, JsonNode node, String countKey, int count, String numberKey, String headerKey) {
        if (! countMatches(node, countKey, count)) {
            problems.add(where + ": " + countKey + " is " + node.path(countKey).asText() + ", but " + count + " are counted");
        }
        if (! numberMatches(node, numberKey, headerKey)) {
            problems.add(where + ": " + numberKey + " " + node.path(numberKey).asText() + " is not " + headerKey + " " + node.path(headerKey).asText());
        }
    }

    /**
     * The model of documentType, or null when there is none.
     */
    private JsonNode readModel(String documentType) throws IOException {
        // Nothing is cached; every call reads and parses the file again.
        Path file = Path.of(config.getModelDirectoryPath(), documentType + MODEL_EXTENSION);
        return Files.isRegularFile(file) ? X12Reader.read(Files.readString(file)) : null;
    }

    /**
     * The segment ids that the transaction sets of a model use, or null for no model.
     */
    private static Set<String> segmentIds(JsonNode model) {
        // Passing null through lets validate tell a missing model apart from a model with no
        // segments.
        if (model == null) {
            return null;
        }
        Set<String> ids = new TreeSet<>();
        for (JsonNode transaction : transactions(model)) {
            X12Writer.items(transaction, "segments").forEach(segment -> ids.add(X12Writer.segmentId(segment)));
        }
        return ids;
    }

    /**
     * Every transaction set of a tree.
     */
    private static List<JsonNode> transactions(JsonNode tree) {
        // Flattens every interchange and group in document order.
        List<JsonNode> transactions = new ArrayList<>();
        for (JsonNode interchange : X12Writer.items(tree, "interchanges")) {
            for (JsonNode group : X12Writer.items(interchange, "groups")) {
                transactions.addAll(X12Writer.items(group, "transactions"));
            }
        }
        return transactions;
    }

    private List<String> modelNames() {
        // list returns null when the directory is missing or cannot be read, and that gives an
        // empty list.
        String[] names = new File(config.getModelDirectoryPath()).list((directory, name) -> name.endsWith(MODEL_EXTENSION));
        return names == null ? List.of() : Arrays.stream(names)
            .map(name -> name.substring(0, name.length() - MODEL_EXTENSION.length())).sorted().collect(Collectors.toList());
    }

    private static String escape(String text) {
        // & is replaced first so that the entities added after it are not escaped again: < becomes
        // &lt;, not &amp;lt;. String.valueOf turns null into the text null.
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
