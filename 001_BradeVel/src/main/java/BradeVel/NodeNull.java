package BradeVel;

/**
 * The JSON literal null.
 */
public class NodeNull extends NodeValue
{
    @Override
    public String getAsString(int indentLev, boolean firstLine)
    {
        return "null";
    } // End of getAsString()
} // End of NodeNull
