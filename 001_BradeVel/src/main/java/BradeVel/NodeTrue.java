package BradeVel;

/**
 * The JSON literal true.
 */
public class NodeTrue extends NodeValue
{
    @Override
    public String getAsString(int indentLev, boolean firstLine)
    {
        return "true";
    } // End of getAsString()
} // End of NodeTrue
