package BradeVel;

/**
 * A JSON string, kept with its quotes and escapes as written.
 */
public class NodeString extends NodeValue
{
// //////////////
// Variables
// //////////////
    protected String mString;
// ////////////
// Constructors
// ////////////
    public NodeString(String str)
    {
        // The parser passes the string with its quotes, JsonObj.addPair without them:
        mString = str.startsWith("\"") ? str : "\"" + str + "\"";
    } // End of NodeString()
// ////////////
// Methods
// ////////////
    @Override
    public String getAsString(int indentLev, boolean firstLine)
    {
        return mString;
    } // End of getAsString()

    @Override
    public String getAsStrippedString()
    {
        return mString.substring(1, mString.length() - 1);
    } // End of getAsStrippedString()
} // End of NodeString
