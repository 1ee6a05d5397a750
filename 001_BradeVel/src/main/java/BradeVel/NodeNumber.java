package BradeVel;

/**
 * A JSON number, kept as written.
 */
public class NodeNumber extends NodeValue
{
// //////////////
// Variables
// //////////////
    protected String mNumber;
// ////////////
// Constructors
// ////////////
    public NodeNumber(String number)
    {
        mNumber = number;
    } // End of NodeNumber()
// ////////////
// Methods
// ////////////
    @Override
    public String getAsString(int indentLev, boolean firstLine)
    {
        return mNumber;
    } // End of getAsString()

    public int getAsInt()
    {
        return Integer.parseInt(mNumber);
    } // End of getAsInt()
} // End of NodeNumber
