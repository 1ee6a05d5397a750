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
    
    public NodePair(String name, String val)
    {
        // Create strings
        mString = new NodeString(name);
        mValue = new NodeString(val); 
    } // End of NodePair()

    public NodePair(String name, int val)
    {
        // Create strings
        mString = new NodeString(name);
        mValue = new NodeNumber(Integer.toString(val));
    } // End of NodePair()

    public NodePair(String name, double val)
    {
        // Create strings
        mString = new NodeString(name);
        // The value is written with Double.toString, so 21.0 appears as "21.0" and 1e10 as
        // "1.0E10".
        mValue = new NodeNumber(Double.toString(val));
    } // End of NodePair()

    public NodePair(String name, boolean val)
    {
        // Create strings
        mString = new NodeString(name);
        if (val)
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
    public NodePair(String name)
    {
        // Create strings
        mString = new NodeString(name);
        mValue = new NodeNull();
        }
        
    public NodePair(String name, NodeArray val)
    {
        // Create strings
        mString = new NodeString(name);
        mValue = val; 
    } // End of NodePair()

    public NodePair(String name, JsonObj val)
    {
        // Create strings
        mString = new NodeString(name);
        // val's node is shared, not copied.
        mValue = val.mNodeObj; 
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
        return indent(indentLev) + nameStr + " : "
                + mValue.getAsString(nextIndentLev, true);
    } // End of getAsString()

}
