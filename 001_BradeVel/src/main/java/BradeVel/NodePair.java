package BradeVel;

/**
 * One object member: mString holds the name and mValue the value.
 */
public class NodePair extends Node
{
// //////////////
// Variables
// //////////////
    protected NodeString mString;
    protected NodeValue mValue;
// //////////////
// Getters
// //////////////
    public NodeString getString() { return mString; }
    public NodeValue getValue() { return mValue; }
// ////////////
// Constructors
// ////////////
    public NodePair()
    {
    } // End of NodePair()
    
    public NodePair(String val0, String val1)
    {
        // Create strings
        mString = new NodeString(val0);
        mValue = new NodeString(val1); 
    } // End of NodePair()

    public NodePair(String val0, int val1)
    {
        // Create strings
        mString = new NodeString(val0);
        mValue = new NodeNumber(Integer.toString(val1));
    } // End of NodePair()

    public NodePair(String val0, double val1)
    {
        // Create strings
        mString = new NodeString(val0);
        // The value is written with Double.toString, so 21.0 appears as "21.0" and 1e10 as
        // "1.0E10".
        mValue = new NodeNumber(Double.toString(val1));
    } // End of NodePair()

    public NodePair(String val0, boolean val1)
    {
        // Create strings
        mString = new NodeString(val0);
        if (val1)
        {
            mValue = new NodeTrue();
        }
        else
        {
            mValue = new NodeFalse();
        }
    } // End of NodePair()
    
    /**
     * A name alone gets a JSON null value.
     */
    public NodePair(String val0)
    {
        // Create strings
        mString = new NodeString(val0);
        mValue = new NodeNull();
        }
        
    public NodePair(String val0, NodeArray val1)
    {
        // Create strings
        mString = new NodeString(val0);
        mValue = val1; 
    } // End of NodePair()

    public NodePair(String val0, JsonObj val1)
    {
        // Create strings
        mString = new NodeString(val0);
        // val's node is shared, not copied.
        mValue = val1.mNodeObj; 
    } // End of NodePair()

// ////////////
// Methods
// ////////////
    // Prints out the element as string with an indentation if provided
    // indentLev - Indentation level
    // firstLine - no indentation
    @Override
    public String getAsString(int indentLev, boolean firstLine)
    {
        // Get next name
        String nameStr = mString.getAsString(indentLev, firstLine);
        // Value lines after the first are indented past "name : ". For example, the 6-character
        // quoted name "wife" at level 2 gives 2 + 6 + 3 = 11.
        int nextIndentLev = indentLev + nameStr.length() + " : ".length();
        String value0 = indent(indentLev) + nameStr + " : "
                + mValue.getAsString(nextIndentLev, true);
        return value0;
    } // End of getAsString()

}
