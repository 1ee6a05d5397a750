package BradeVel;

/**
 * Thrown by JsonParser when a string is no valid JSON object, and for a null string.
 */
public class ParseErrorEx extends Exception
{
// //////////////
// Variables
// //////////////
    private final String mErrMsg;
// ////////////
// Constructors
// ////////////
    public ParseErrorEx()
    {
        this(null, 0, "JSON string is null!");
    } // End of ParseErrorEx()

    public ParseErrorEx(String json, int pos, String msg)
    {
        super(msg);
        mErrMsg = "JSON parse error at position " + pos + ": " + msg
                + (json == null ? "" : "\n" + json);
    } // End of ParseErrorEx()
// ////////////
// Methods
// ////////////
    public String getErrMsg()
    {
        return mErrMsg;
    } // End of getErrMsg()
} // End of ParseErrorEx
