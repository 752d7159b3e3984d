package taldelin.core.edi;

import taldelin.TraceUtilForProject;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes a tree, as X12Reader reads it, back as X12 segments; the trailers SE, GE and IEA are
 * computed, not copied.
 */
final class X12Writer {

    /** Fixed widths of ISA_01 to ISA_16. */
    private static final int[] ISA_WIDTHS = {2, 10, 2, 10, 2, 15, 2, 15, 6, 4, 1, 5, 9, 1, 1, 1};

    private X12Writer() {
    }

    /**
     * The tree as X12 text; each segment ends with terminator and then suffix.
     */
    static String write(JsonNode tree, char delimiter, char terminator, String suffix) {
        StringBuilder text = new StringBuilder();
        for (List<String> segment : segments(tree)) {
            text.append(String.join(String.valueOf(delimiter), segment)).append(terminator).append(suffix);
        }
        return text.toString();
    }

    /**
     * The segments of a tree, each as its id followed by its elements.
     */
    static List<List<String>> segments(JsonNode tree) {
        // A one-key object without interchanges is taken as the extraTag wrapper and unwrapped; an
        // empty tree gives no segments.
        if (tree.size() == 1 && ! tree.has("interchanges")) {
            tree = tree.elements().next();  // the extraTag wrapper
        }
        List<List<String>> segments = new ArrayList<>();
        for (JsonNode interchange : items(tree, "interchanges")) {
            List<String> isa = segment("ISA", interchange);
            // Elements are right-padded to their fixed width but never cut; a longer value stays
            // whole. A 3-character ISA_06 gets 12 spaces.
            for (int position = 1; position < isa.size() && position <= ISA_WIDTHS.length; position++) {
                isa.set(position, String.format("%-" + ISA_WIDTHS[position - 1] + "s", isa.get(position)));
            }
            segments.add(isa);
            List<JsonNode> groups = items(interchange, "groups");
            for (JsonNode group : groups) {
                segments.add(segment("GS", group));
                List<JsonNode> transactions = items(group, "transactions");
                for (JsonNode transaction : transactions) {
                    segments.add(segment("ST", transaction));
                    for (JsonNode segment : items(transaction, "segments")) {
                        segments.add(segment(segmentId(segment), segment));
                    }
                    // Trailers are derived: SE_01 is segmentCount and SE_02 repeats ST_02; GE and
                    // IEA likewise count transactions and groups.
                    segments.add(List.of("SE", String.valueOf(segmentCount(transaction)), transaction.path("ST_02").asText()));
                }
                segments.add(List.of("GE", String.valueOf(transactions.size()), group.path("GS_06").asText()));
            }
            segments.add(List.of("IEA", String.valueOf(groups.size()), interchange.path("ISA_13").asText()));
        }
        TraceUtilForProject.trace("wrote " + segments.size() + " segments");
        return segments;
    }

    /**
     * The items under key: an array's elements, or one object given where an array belongs.
     */
    static List<JsonNode> items(JsonNode parent, String key) {
        JsonNode node = parent.path(key);
        List<JsonNode> items = new ArrayList<>();
        // A lone object, as XML gives for a single repeated element, counts as one item; missing
        // or scalar nodes give none.
        if (node.isArray()) {
            node.forEach(items::add);
        } else if (node.isObject()) {
            items.add(node);
        }
        return items;
    }

    /**
     * The number of segments of a transaction set, ST and SE included.
     */
    static int segmentCount(JsonNode transaction) {
        // Adds 2 for ST and SE: three body segments give 5.
        return items(transaction, "segments").size() + 2;
    }

    /**
     * The id of a segment node, taken from its first key, as "BEG" from "BEG_01".
     */
    static String segmentId(JsonNode segment) {
        // Relies on ObjectNode keeping insertion order. A key without '_' or a segment with no
        // keys gives "", as does a non-ISA segment whose elements were all empty.
        String key = segment.fieldNames().hasNext() ? segment.fieldNames().next() : "";
        return key.substring(0, Math.max(key.lastIndexOf('_'), 0));
    }

    /**
     * The id and the elements that node holds under id's keys, each at its key's position;
     * trailing empty elements are dropped.
     */
    private static List<String> segment(String id, JsonNode node) {
        List<String> elements = new ArrayList<>(List.of(id));
        node.properties().forEach(field -> {
            // Only scalar fields count, so nested groups and transactions are left out; the id_
            // prefix keeps N1_01 out of segment N.
            if (field.getKey().startsWith(id + "_") && field.getValue().isValueNode()) {
                // A key of id_ followed by non-digits throws NumberFormatException.
                int position = Integer.parseInt(field.getKey().substring(id.length() + 1));
                // Gaps become empty elements: BEG_01 and BEG_03 alone give BEG, a, empty, c.
                while (elements.size() <= position) {
                    elements.add("");
                }
                elements.set(position, field.getValue().asText());
            }
        });
        while (elements.size() > 1 && elements.get(elements.size() - 1).isEmpty()) {
            elements.remove(elements.size() - 1);
        }
        return elements;
    }
}
