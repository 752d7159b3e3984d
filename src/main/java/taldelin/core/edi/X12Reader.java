/*
 * Parses X12 text into a Jackson tree. The delimiter and terminator come from the fixed-width ISA
 * header. The text is then split into segments while the reader counts how many envelopes are
 * open. Each segment's required depth is checked against that count, so any ISA, GS or ST left
 * unclosed, or any stray closer or body segment, raises InvalidEdiException. A closer's elements
 * are merged into the node it closes.
 */
package taldelin.core.edi;

import taldelin.TraceUtilForProject;
import taldelin.Util;
import taldelin.exception.InvalidEdiException;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads X12 text into one tree: interchanges hold groups, groups hold transactions, and
 * transactions hold segments; a key is the segment id, '_' and the element's position.
 */
final class X12Reader {

    /**
     * ISA takes 3 characters, its 16 delimiters take 16, and the ISA element widths padded in
     * X12Writer add up to 86, giving 105. The terminator is therefore the 106th character.
     */
    private static final int ISA_LENGTH = 106;
    /** The segments that open and close the envelopes, and the arrays that hold what they open. */
    private static final List<String> OPENERS = List.of("ISA", "GS", "ST");
    private static final List<String> CLOSERS = List.of("IEA", "GE", "SE");
    private static final List<String> ENVELOPES = List.of("interchange", "functional group", "transaction set");
    private static final List<String> CHILDREN = List.of("interchanges", "groups", "transactions", "segments");

    private X12Reader() {
    }

    static ObjectNode read(String edi) {
        if (! Util.isPresent(edi)) {
            throw new InvalidEdiException("The input is empty");
        }
        String text = edi.stripLeading();
        if (! text.startsWith("ISA") || text.length() < ISA_LENGTH) {
            throw new InvalidEdiException("The input does not begin with a whole ISA segment");
        }
        // The delimiter is the character right after ISA, at index 3, and the terminator is the
        // character at index 105. Both are quoted so that a regex metacharacter such as | splits
        // literally.
        String delimiter = Pattern.quote(text.substring(3, 4));
        String terminator = Pattern.quote(text.substring(ISA_LENGTH - 1, ISA_LENGTH));
        TraceUtilForProject.trace("reading X12 with element delimiter " + text.charAt(3) + " and segment terminator " + text.charAt(ISA_LENGTH - 1));

        ObjectNode root = JsonNodeFactory.instance.objectNode();
        root.putArray(CHILDREN.get(0));
        // open[0] is the root, open[level] the innermost envelope still open
        ObjectNode[] open = new ObjectNode[OPENERS.size() + 1];
        open[0] = root;
        int level = 0;
        for (String segment : text.split(terminator)) {
            // Line breaks around a segment are dropped, so a file with a newline after each
            // terminator reads the same.
            segment = segment.replaceAll("^[\\r\\n]+|[\\r\\n]+$", "");
            if (segment.isEmpty()) {
                continue;
            }
            // The limit -1 keeps trailing empty elements, so positions stay right: A*B**C gives
            // A_01 B and A_03 C.
            String[] elements = segment.split(delimiter, -1);
            String id = elements[0];
            ObjectNode node = JsonNodeFactory.instance.objectNode();
            for (int position = 1; position < elements.length; position++) {
                // ISA keeps its empty elements, since its fields have fixed widths; other empty
                // elements are left out but still count as positions.
                if (id.equals("ISA") || ! elements[position].isEmpty()) {
                    node.put(String.format("%s_%02d", id, position), elements[position]);
                }
            }
            int opener = OPENERS.indexOf(id);
            int closer = CLOSERS.indexOf(id);
            // needed is the depth a segment must be read at: ISA 0, GS 1, ST 2, IEA 1, GE 2, SE 3,
            // and any other segment 3.
            int needed = opener >= 0 ? opener : closer >= 0 ? closer + 1 : OPENERS.size();
            if (level > needed) {
                throw new InvalidEdiException("The " + ENVELOPES.get(level - 1) + " is left open before " + id);
            }
            if (level < needed) {
                throw new InvalidEdiException("Segment " + id + " is outside any " + ENVELOPES.get(needed - 1));
            }
            if (opener >= 0) {
                // An opener is added to the children of its parent, gets an empty array for its
                // own children, and becomes the innermost open envelope.
                open[level].withArray(CHILDREN.get(level)).add(node);
                node.putArray(CHILDREN.get(level + 1));
                open[++level] = node;
            } else if (closer >= 0) {
                // The closer's keys, such as SE_01, are added to the node it closes, and the depth
                // drops by one.
                open[level--].setAll(node);
            } else {
                open[level].withArray(CHILDREN.get(level)).add(node);
            }
        }
        // Every envelope must be closed by the end of the input; an ISA without IEA fails here.
        if (level > 0) {
            throw new InvalidEdiException("The " + ENVELOPES.get(level - 1) + " is left open at the end of the input");
        }
        return root;
    }
}
