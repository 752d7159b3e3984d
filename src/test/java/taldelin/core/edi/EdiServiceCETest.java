/*
 * Runs each public job of the Community Edition service on the shipped 850 model file and often
 * compares the output with the model text itself. The service and the Config singleton, including
 * its JSONata registry, are shared across tests, so one test's registration stays visible
 * afterwards. Faulty inputs are made by string replacement on the model: twoSets adds a copy of
 * the transaction set with a wrong SE_01, and single replacements break trailers, control numbers
 * or segments. Files the tests write go to a JUnit temporary directory.
 */
package taldelin.core.edi;

import taldelin.AbstractEdiService;
import taldelin.SplitResult;
import taldelin.TraceUtilForProject;
import taldelin.config.Config;
import taldelin.exception.CommunityEditionException;
import taldelin.exception.EdiProcessingException;
import taldelin.exception.InvalidEdiException;
import taldelin.exception.InvalidJsonataQueryException;
import taldelin.jsonata.JsonataQuery;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The jobs, run through getEdiService on the shipped 850 model.
 */
class EdiServiceCETest {

    private final AbstractEdiService service = AbstractEdiService.getEdiService();
    /**
     * The model path is relative to the working directory, so tests must run from the project
     * root.
     */
    private final String edi = read("model-directory/850.edi");
    /** The model with a second transaction set whose SE_01 is wrong. */
    private final String twoSets = edi.replace("GE*1*1", edi.substring(edi.indexOf("ST*"), edi.indexOf("GE*")).replace("SE*6", "SE*5") + "GE*2*1");

    @TempDir
    Path temp;

    /**
     * IOException is wrapped in an unchecked exception because read is called from field
     * initializers, which cannot throw checked exceptions.
     */
    private static String read(String path) {
        try {
            return Files.readString(Path.of(path));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void startsTheCommunityEditionFromConfig() {
        assertTrue(service instanceof EdiServiceCE);
        assertEquals('*', Config.getInstance().getDelimiter());
        // The query purchase-order-numbers must already be registered from the JSONata directory
        // at startup.
        assertTrue(Config.getInstance().getJsonataService().getMap().containsKey("purchase-order-numbers"));
        assertTrue(service.getLicenseInfo().contains("Community Edition"));
        assertEquals(Integer.MAX_VALUE, service.daysUntilExpiration());
        // Trace is a shared static switch, so the test turns it off again before ending.
        service.setTraceEnabled(true);
        assertTrue(TraceUtilForProject.isTrace());
        service.setTraceEnabled(false);
        assertFalse(TraceUtilForProject.isTrace());
    }

    @Test
    void convertsToJsonAndXmlAndWritesBackWithComputedTrailers() throws Exception {
        String json = service.ediToJson(edi, null, false);
        // The JSON pointer reaches the first segment of the first transaction set, and that BEG
        // segment must have no BEG_04 key.
        JsonNode beg = new ObjectMapper().readTree(json).at("/interchanges/0/groups/0/transactions/0/segments/0");
        assertEquals("PO1234567", beg.path("BEG_03").asText());
        assertFalse(beg.has("BEG_04"));
        // The root name "po" wraps the document and the compact flag gives one line; the ISA_02
        // value keeps its padding spaces.
        String compact = service.ediToJson(edi, "po", true);
        assertTrue(compact.startsWith("{\"po\":{\"interchanges\":[{\"ISA_01\":\"00\",\"ISA_02\":\"          \"") && ! compact.contains("\n"));
        StringWriter fromJson = new StringWriter();
        // SE_01 is changed from 6 to 9 before writing back, yet the output equals the model, so
        // the segment count is computed, not copied.
        service.jsonToEdi(new StringReader(compact.replace("\"SE_01\":\"6\"", "\"SE_01\":\"9\"")), fromJson);
        assertEquals(edi, fromJson.toString());
        String xml = service.ediToXml(edi, "x12");
        assertTrue(xml.startsWith("<x12><interchanges><ISA_01>00</ISA_01>"));
        StringWriter fromXml = new StringWriter();
        service.xmlToEdi(new StringReader(xml), fromXml);
        assertEquals(edi, fromXml.toString());
        // Each interchange becomes a file named by its ISA_13 control number, here 000000001.json.
        service.ediToJsonFiles("model-directory/850.edi", temp.resolve("json").toString(), true);
        assertTrue(read(temp.resolve("json/000000001.json").toString()).contains("\"ISA_13\":\"000000001\""));
    }

    @Test
    void appliesANamedJsonataQuery() throws Exception {
        // The result is JSON text, so a string result keeps its quotes; an unknown name and a
        // query that failed to compile both raise InvalidJsonataQueryException.
        assertEquals("\"PO1234567\"", service.ediToJsonata(edi, "purchase-order-numbers"));
        assertThrows(InvalidJsonataQueryException.class, () -> service.ediToJsonata(edi, "unknown"));
        Config.getInstance().getJsonataService().register(new JsonataQuery("broken", "interchanges["));
        assertThrows(InvalidJsonataQueryException.class, () -> service.ediToJsonata(edi, "broken"));
    }

    @Test
    void leavesBusinessResponsesOutOfTheCommunityEdition() {
        assertThrows(CommunityEditionException.class, () -> service.x837To277("", "", ""));
        assertThrows(CommunityEditionException.class, () -> service.x850To855("", "", ""));
    }

    @Test
    void rejectsInputThatIsNotWholeX12() {
        // Each pair holds an input and the text its error message must contain: blank input, no
        // ISA, BEG with no open ST, a missing GE and a missing IEA.
        String[][] cases = {{" \n", "empty"}, {"GS*PO~", "ISA"}, {edi.replace("ST*850*0001~", ""), "Segment BEG is outside"},
            {edi.replace("GE*1*1~", ""), "group is left open"}, {edi.replace("IEA*1*000000001~", ""), "interchange is left open"}};
        for (String[] input : cases) {
            Exception e = assertThrows(InvalidEdiException.class, () -> service.ediToJson(input[0], null, true));
            // The message is passed as failure text so a mismatch shows what was reported.
            assertTrue(e.getMessage().contains(input[1]), e.getMessage());
        }
    }

    @Test
    void acknowledgesEachTransactionSet() throws Exception {
        // The sender ME appears padded to fifteen characters, and each segment ends with the given
        // "!" and a newline.
        String accepted = service.acknowledge(edi, "ME", "!");
        assertTrue(accepted.startsWith("ISA*00*          *00*          *ZZ*ME             *ZZ*BUYER          *"), accepted);
        assertTrue(accepted.contains("GS*FA*ME*BUYER*") && accepted.contains("*1*X*004010!\nST*997*0001!\nAK1*PO*1!\nAK2*850*0001!\nAK5*A!\nAK9*A*1*1*1!\n"), accepted);
        // In twoSets the first set is accepted, the second rejected with code 4 because its SE_01
        // says 5; the group gets P with 2 included, 2 received and 1 accepted.
        assertTrue(service.acknowledge(twoSets, null, null).contains("AK5*A~\nAK2*850*0001~\nAK5*R*4~\nAK9*P*2*2*1~"));
        // Giving SE_02 a control number that differs from ST_02 rejects the set with code 3; with
        // null sender the default SELLER is used.
        String rejected = service.acknowledge(edi.replace("SE*6*0001", "SE*6*0002"), null, null);
        assertTrue(rejected.contains("GS*FA*SELLER*BUYER*") && rejected.contains("AK5*R*3~\nAK9*R*1*1*0~"), rejected);
    }

    @Test
    void validatesTrailersPartnerAndModel() throws Exception {
        assertEquals("Valid", service.validate("SELLER", edi));
        // The copy breaks the ST control number, replaces CTT with two unknown XYZ segments, and
        // sets wrong GE and IEA values; with the unknown partner NOBODY this gives eight problems,
        // the last being the unknown segment.
        String invalid = edi.replace("ST*850*0001", "ST*850*0002").replace("CTT*1", "XYZ*1~XYZ*2").replace("GE*1*1", "GE*2*9")
            .replace("IEA*1*000000001", "IEA*3*000000002");
        String[] problems = service.validate("NOBODY", invalid).split("\n");
        assertEquals(8, problems.length, String.join("\n", problems));
        assertTrue(problems[7].endsWith("segment XYZ is not in model 850"));
        assertTrue(service.validate(null, edi.replace("ST*850", "ST*810")).endsWith("no model for transaction set type 810"));
        StringWriter json = new StringWriter();
        // When valid, the writer receives the same pretty JSON as ediToJson; when invalid, it
        // stays empty and the message is returned.
        assertEquals("Valid", service.validateAndTransform(null, edi, json));
        assertEquals(service.ediToJson(edi, null, false), json.toString());
        StringWriter nothing = new StringWriter();
        assertEquals("Invalid EDI. The input is empty", service.validateAndTransform(null, "", nothing));
        assertEquals("", nothing.toString());
    }

    @Test
    void splitsEachTransactionSetIntoAnInterchange() {
        // Each transaction set becomes its own interchange with suffix "\r\n" and terminator "|";
        // the second one, whose SE_01 said 5, ends with recomputed SE*6, GE*1 and IEA*1 trailers.
        SplitResult result = service.split(twoSets, "\r\n", null, "|");
        assertEquals(2, result.getCount());
        assertTrue(result.getInterchanges().get(1).endsWith("CTT*1|\r\nSE*6*0001|\r\nGE*1*1|\r\nIEA*1*000000001|\r\n"));
        // Partner SELLER keeps both sets, while NOBODY matches none and gives a count of 0.
        assertEquals(2, service.split(twoSets, null, "SELLER", null).getCount());
        assertEquals(0, service.split(twoSets, null, "NOBODY", null).getCount());
    }

    @Test
    void scansFilesMatchingThePattern() throws Exception {
        Files.writeString(temp.resolve("a.edi"), twoSets);
        Files.writeString(temp.resolve("notes.txt"), "hello");
        Files.createDirectories(temp.resolve("sub"));
        Files.writeString(temp.resolve("sub/b.edi"), edi);
        // The pattern *.edi without recursion reports only a.edi; a null pattern with recursion
        // lists all three files by relative path, and an invalid file reports its message instead
        // of stopping the scan.
        assertEquals("a.edi: 2 transaction set(s): 850 850", service.scan(temp.toString(), "*.edi", false));
        assertEquals("a.edi: 2 transaction set(s): 850 850\nnotes.txt: Invalid EDI. The input does not begin with a whole ISA segment\n"
            + "sub/b.edi: 1 transaction set(s): 850", service.scan(temp.toString(), null, true));
        assertThrows(IOException.class, () -> service.scan(temp.resolve("none").toString(), null, false));
    }

    @Test
    void listsViewsAndSamplesTheModels() throws Exception {
        assertEquals("850", service.listModels());
        // The sample written for 850 equals the model file, while the unknown type 999 raises
        // EdiProcessingException.
        assertEquals(edi, read(service.createSample("850", temp.resolve("samples").toString())));
        assertThrows(EdiProcessingException.class, () -> service.createSample("999", temp.toString()));
        String page = service.view("A&B", "850");
        // The partner name is HTML-escaped, so "&" appears as "&amp;" in the heading.
        assertTrue(page.contains("<h1>Model 850 for trading partner A&amp;B</h1>") && page.contains("<tr><td>BEG</td><td>00</td>"), page);
        assertThrows(IOException.class, () -> service.view("A&B", "999"));
        String selector = service.viewFileSelector();
        // The selector form submits to view with a tradingPartner field and one option per model.
        assertTrue(selector.contains("action=\"view\"") && selector.contains("name=\"tradingPartner\"") && selector.contains("<option>850</option>"));
    }
}
