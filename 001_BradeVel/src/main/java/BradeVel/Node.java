package BradeVel;

/**
 * Base of every node of the JSON tree: values and name/value pairs.
 */
public abstract class Node
{
// ////////////
// Methods
// ////////////
    // Prints out the node as string with an indentation if provided
    // indentLev - Indentation level
    // firstLine - no indentation
    public abstract String getAsString(int indentLev, boolean firstLine);

    // Prints out the node as string, starting at level 0
    public String getAsString()
    {
        return getAsString(0, false);
    } // End of getAsString()

    // Strings come without their quotes, all other nodes as getAsString()
    public String getAsStrippedString()
    {
        return getAsString();
    } // End of getAsStrippedString()

    // Gets next child; nodes without children have none
    public Node getNext()
    {
        return null;
    } // End of getNext()

    // Returns n blanks
    public String indent(int n)
    {
        return " ".repeat(Math.max(n, 0));
    } // End of indent()
} // End of Node
