/*
 * Checks the JSON tree end to end: strings are parsed, printed back and read through names,
 * indexes and cursors, and bad input must raise ParseErrorEx. Most checks compare getAsString or
 * getValueAsString output, which keeps quotes, escapes and number spellings exactly as written.
 * The error tests only look for phrases in the message text, so they depend on its wording. The
 * cursor test relies on getNext and lookups by name keeping separate state on the same object.
 */
package BradeVel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class JsonParserTest
{
    /**
     * Every test parses through this one constructor call, so a change in how JsonObj parses shows
     * up in all of them at once.
     */
    private static JsonObj parse(String json) throws ParseErrorEx
    {
        return new JsonObj(json);
    }

    /**
     * Fails the test unless parsing throws ParseErrorEx, and returns the full message, with
     * position and input, so callers can look for a phrase in it.
     */
    private static String errorOf(String json)
    {
        return assertThrows(ParseErrorEx.class, () -> parse(json)).getErrMsg();
    }

    // The library's own example parses, builds and queries.
    @Test
    void exampleParsesBuildsAndQueries() throws Exception
    {
        // main prints to System.out, so the stream is swapped for a buffer and restored in finally
        // even when main throws; otherwise later output would go into the dead buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            JsonObj.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String printed = buf.toString("UTF-8");
        assertTrue(printed.contains("Mike's second hobby: rugby"), printed);
        // 13 is the length of the heading in front of the printed object, 12 characters plus the
        // newline, so the substring starts right at the object.
        String wife = printed.substring(printed.indexOf("Mike's wife:\n") + 13).trim();
        JsonObj wifeObj = parse(wife);
        assertEquals("\"sales representative\"", wifeObj.getValueAsString("profession"));
        assertEquals("21", wifeObj.getValueAsString("age"));
        // The object built step by step prints as the one parsed from a string.
        String[] parts = printed.split("A JSON object constructed (from a string|step by step):\n");
        assertEquals(parts[1].trim(), parts[2].substring(0, parts[2].indexOf("Mike's")).trim());
    }

    @Test
    void nestedObjectsAndArraysPrintBackAsJson() throws Exception
    {
        JsonObj jo = parse("{\"a\":[1,[true,false,null],{\"b\":{}}],\"c\":[],\"d\":{\"e\":\"x\"}}");
        // Printing, parsing that print and printing again must give the same text, which shows
        // getAsString writes valid JSON with stable indentation.
        JsonObj again = parse(jo.getAsString());
        assertEquals(jo.getAsString(), again.getAsString());
        NodeArray a = (NodeArray) again.getValue("a");
        assertEquals(3, a.size());
        assertEquals("null", ((NodeArray) a.get(1)).get(2).getAsString());
        // Index 3 is one past the three elements, where get returns null rather than throwing.
        assertNull(a.get(3));
        NodeObj inner = (NodeObj) a.get(2);
        assertEquals("{}", inner.getValue("b").getAsString());
        assertEquals("[]", again.getValueAsString("c"));
        assertEquals("x", ((NodeObj) again.getValue("d")).getValue("e").getAsStrippedString());
        assertNull(again.getValue("missing"));
    }

    @Test
    void cursorWalksAndGetValueKeepsIt() throws Exception
    {
        JsonObj jo = parse("{\"a\":1,\"b\":2,\"c\":[5,6]}");
        // Names keep their quotes in getAsString.
        assertEquals("\"a\"", jo.getNext().getString().getAsString());
        // Looking up "b" by name must not move the cursor, so the next getNext still yields the
        // pair "b".
        assertEquals("2", jo.getValueAsString("b"));
        assertEquals("b", jo.getNext().getString().getAsStrippedString());
        NodeArray c = (NodeArray) jo.getNext().getValue();
        assertNull(jo.getNext());
        assertEquals(5, ((NodeNumber) c.getNext()).getAsInt());
        assertEquals("6", c.getNext().getAsString());
        assertNull(c.getNext());
        // Rewinding to 0 lets the same array be walked a second time.
        c.setIdx(0);
        assertEquals("5", c.getNext().getAsString());
    }

    @Test
    void numbersAreKeptAsWritten() throws Exception
    {
        JsonObj jo = parse("{\"a\":-12.5e+3,\"b\":0,\"c\":0.25,\"d\":7E2,\"e\":-0,\"f\":3e-1}");
        assertEquals("-12.5e+3", jo.getValueAsString("a"));
        assertEquals("0", jo.getValueAsString("b"));
        assertEquals("0.25", jo.getValueAsString("c"));
        assertEquals("7E2", jo.getValueAsString("d"));
        assertEquals("-0", jo.getValueAsString("e"));
        assertEquals("3e-1", jo.getValueAsString("f"));
        // Each of these breaks the JSON number grammar: a leading zero, a point with no digits
        // after it, an exponent with no digits, a lone sign.
        errorOf("{\"a\":012}");
        errorOf("{\"a\":1.}");
        errorOf("{\"a\":1e}");
        errorOf("{\"a\":-}");
    }

    @Test
    void literalsOnlyMatchExactly() throws Exception
    {
        JsonObj jo = parse("{\"t\":true,\"f\":false,\"n\":null}");
        assertEquals("true", jo.getValueAsString("t"));
        assertEquals("false", jo.getValueAsString("f"));
        assertEquals("null", jo.getValueAsString("n"));
        // Literals must match in full and end there, so both a shorter and a longer word fail.
        errorOf("{\"t\":tru}");
        errorOf("{\"n\":nulls}");
    }

    @Test
    void stringsKeepEscapesAndHex() throws Exception
    {
        JsonObj jo = parse("{\"s\":\"a\\\"b\\\\c\\/d\\n\\u00e9\\u12AB\"}");
        assertEquals("\"a\\\"b\\\\c\\/d\\n\\u00e9\\u12AB\"", jo.getValueAsString("s"));
        assertEquals("a\\\"b\\\\c\\/d\\n\\u00e9\\u12AB", jo.getValue("s").getAsStrippedString());
        assertTrue(errorOf("{\"s\":\"a\\x\"}").contains("Unknown control character"));
        assertTrue(errorOf("{\"s\":\"\\u12G4\"}").contains("Hex digit expected"));
        // A string with no closing quote must fail too.
        errorOf("{\"s\":\"open");
    }

    @Test
    void whitespaceBetweenSymbols() throws Exception
    {
        JsonObj jo = parse("{ \t\r\n\"a\" \n: [ 1 ,\t2 ] ,\r\n \"b\" : { } }");
        assertEquals(2, ((NodeArray) jo.getValue("a")).size());
        assertEquals("{}", jo.getValueAsString("b"));
        // Whitespace after the closing brace, as a document read from a file ends.
        assertEquals("1", parse("{\"a\":1}\n \t\r\n").getValueAsString("a"));
    }

    @Test
    void errorsNameWhatIsMissing()
    {
        assertTrue(errorOf("[1]").contains("'{' expected!"));
        assertTrue(errorOf("{\"a\" 1}").contains("':' expected!"));
        assertTrue(errorOf("{\"a\":1 \"b\":2}").contains("'}' expected!"));
        assertTrue(errorOf("{\"a\":[1 2]}").contains("']' or ',' expected!"));
        assertTrue(errorOf("{\"a\":#}").contains("Unexpected character!"));
        assertTrue(errorOf("{} x").contains("Unparsed character(s) detected!"));
        // Input that ends inside the object is reported as reading past its end.
        assertTrue(errorOf("{\"a\":1").contains("Unexpected access"));
        assertTrue(errorOf(null).contains("null"));
    }

    @Test
    void builtPairsShareTheirNodes() throws Exception
    {
        // Pairs are added before inner and list get their content, so seeing that content in the
        // print proves addPair keeps the node itself, not a copy.
        JsonObj outer = new JsonObj();
        JsonObj inner = new JsonObj();
        NodeArray list = new NodeArray();
        outer.addPair("inner", inner);
        outer.addPair("list", list);
        outer.addPair("d", 1.5);
        outer.addPair("b", false);
        // A name without a value is stored as null.
        outer.addPair("z");
        inner.addPair("k", "v");
        list.add(new NodeString("\"q\""));
        JsonObj again = parse(outer.getAsString());
        assertEquals("\"v\"", ((NodeObj) again.getValue("inner")).getValue("k").getAsString());
        assertEquals("q", ((NodeArray) again.getValue("list")).get(0).getAsStrippedString());
        assertEquals("1.5", again.getValueAsString("d"));
        assertEquals("false", again.getValueAsString("b"));
        assertEquals("null", again.getValueAsString("z"));
    }
}
