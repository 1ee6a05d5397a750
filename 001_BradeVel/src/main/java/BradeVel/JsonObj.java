package BradeVel;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps a parsed or built NodeObj and adds name lookup and typed pair insertion on top of it.
 */
public class JsonObj
{
// //////////////
// Variables
// //////////////
    protected NodeObj mNodeObj;
// ////////////////////////
// Getter and setter
// ////////////////////////
    public NodeObj getNodeObj() { return mNodeObj; }
    public void setNodeObj(NodeObj nodeObj) { mNodeObj = nodeObj; }
// ////////////////////////
// Constructors
// ////////////////////////
    public JsonObj()
    {
        // Parsing "{}" gives an object with no members; a ParseErrorEx here is only logged and
        // leaves mNodeObj null.
        JsonParser jp = new JsonParser();
        try {
            // Create an empty JsonObj:
            mNodeObj = jp.createTree("{}");
        } catch (ParseErrorEx ex) {
            Logger.getLogger(JsonObj.class.getName()).log(Level.SEVERE, null, ex);
        }
    } // End of JsonObj()

    /**
     * The node is kept, not copied, so changes made through this wrapper show in every tree that
     * holds the same node.
     */
    public JsonObj(NodeObj nodeObj)
    {
        mNodeObj = nodeObj;
    } // End of JsonObj()
    
    public JsonObj(String jsonStr) throws ParseErrorEx
    {
        // A null string is reported as a ParseErrorEx rather than a NullPointerException, so
        // callers catch one exception type.
        if (jsonStr == null) throw new ParseErrorEx();
        JsonParser jp = new JsonParser();
        mNodeObj = jp.createTree(jsonStr);
    } // End of JsonObj()
// ////////////////////////
// Methods
// ////////////////////////
    // Prints out the object as string without indentation
    public String getAsString()
    {
        return mNodeObj.getAsString(0, false);
    } // End of getAsString()

    // Gets next name/value pair
    public NodePair getNext()
    {
        // Moves the member cursor mNodeMembers.mIdx, which getValue also sets and then restores.
        return mNodeObj.getNext();
    } // End of getNext()

    // Gets name/value pair at the given index
    public NodePair get(int index)
    {
        return mNodeObj.get(index);
    } // End of get()

    // Returns JSON string value for name as a raw string
    public String getValueAsString(String name)
    {
        // Get value for a given name:
        NodeValue nodeValue = getValue(name);
        // Return value as string:
        return nodeValue == null ? null : nodeValue.getAsString();  
    } // End of getValueAsString()
    
    
    // Finds value for name provided
    public NodeValue getValue(String name)
    {
        // Returns null when no pair has the name. The name must be non-empty; an empty or null
        // name throws before the search starts.
        NodeValue nodeValue = null;
        // Save the current position to restore it at the end:
        int idx = mNodeObj.mNodeMembers.mIdx;
        // Enclose name in double quotes if not yet done
        String quotedName = name.charAt(0) != '"' ? "\"" + name + "\"" : name;
        // Names are compared with their quotes, so "age" is looked up as "\"age\"". The scan
        // starts at the first pair, and the first match wins when a name occurs more than once.
        mNodeObj.mNodeMembers.mIdx = 0;
        for (NodePair nodePair = getNext(); nodePair != null; nodePair = getNext())
        {
            if (nodePair.mString.getAsString().equals(quotedName))
            {
                nodeValue = nodePair.mValue;
                break;
            }
        }
        // Restore position:
        mNodeObj.mNodeMembers.mIdx = idx;
        return nodeValue;
    } // End of getValue()
    
    public void addPair(String name, String val)
    {
        mNodeObj.add(new NodePair(name, val));
    } // End of addPair()

    public void addPair(String name, int val)
    {
        mNodeObj.add(new NodePair(name, val));
    } // End of addPair()

    public void addPair(String name, double val)
    {
        mNodeObj.add(new NodePair(name, val));
    } // End of addPair()

    public void addPair(String name, boolean val)
    {
        mNodeObj.add(new NodePair(name, val));
    } // End of addPair()

    public void addPair(String name)
    {
        mNodeObj.add(new NodePair(name));
    } // End of addPair()

    /**
     * The array node is stored by reference, so elements added to val later also appear under this
     * name.
     */
    public void addPair(String name, NodeArray val)
    {
        mNodeObj.add(new NodePair(name, val));
    } // End of addPair()

    /**
     * The nested object's node is stored by reference, so pairs added to val later also appear
     * under this name.
     */
    public void addPair(String name, JsonObj val)
    {
        mNodeObj.add(new NodePair(name, val));
    } // End of addPair()
    
    // ////////////////////////
    // Main method for testing
    // ////////////////////////
    public static void main(String[] args)
    {
        String jsonStr = "{\"name\" : \"Mike\",\"age\"  : 23,"
             + "\"hobbies\" : [ \"fishing\", \"rugby\", \"computer games\" ],"
             + "\"wife\" : { \"name\" : \"Eve\",\"age\"  : 21} }";
        try
        {
            // ///////////////////////////////
            // Parse JsonObj from a string
            // ///////////////////////////////
            JsonObj jsonObj = new JsonObj(jsonStr);
            System.out.println("A JSON object constructed from a string:\n"
                    + jsonObj.getAsString());
       } catch (ParseErrorEx e) { // End of try
            System.out.println(e.getErrMsg());
        } // End of catch
        // ///////////////////////////
        // Create JsonObj step by step
        // ///////////////////////////
        JsonObj mike = new JsonObj();
        JsonObj wife = new JsonObj();
        NodeArray hobbies = new NodeArray();
        hobbies.add(new NodeString("fishing"));
        hobbies.add(new NodeString("rugby"));
        hobbies.add(new NodeString("computer games"));
        wife.addPair("name", "Eve");
        wife.addPair("age", 21);
        mike.addPair("name", "Mike");
        mike.addPair("age", 23);
        mike.addPair("hobbies", hobbies);
        mike.addPair("wife", wife);
        System.out.println("A JSON object constructed step by step:\n"
                + mike.getAsString());
        //  ///////
        //  Example
        //  ///////
        NodeValue hobby2 = ((NodeArray) mike.getValue("hobbies")).get(1);
        System.out.println("Mike's second hobby: " + hobby2.getAsStrippedString());
        // Example: get JSON object "wife" from JSON object mike
        NodeObj wifeNode = (NodeObj) (mike.getValue("wife"));
        // Now we are going to use wifeNode to add a profession:
        JsonObj wifeObj = new JsonObj(wifeNode);
        wifeObj.addPair("profession", "sales representative");
        System.out.println("Mike's wife:\n" + wifeObj.getAsString());
    } // End of main()

} // End of JsonObj
