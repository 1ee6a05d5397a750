package BradeVel;

/**
 * The JSON literal false.
 */
public class NodeFalse extends NodeValue
{
    @Override
    public String getAsString(int indentLev, boolean firstLine)
    {
        return "false";
    } // End of getAsString()
} // End of NodeFalse
