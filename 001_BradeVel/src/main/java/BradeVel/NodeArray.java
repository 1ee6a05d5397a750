package BradeVel;

/**
 * array : [ ] | [ elements ]
 */
public class NodeArray extends NodeValue
{
// //////////////
// Variables
// //////////////
    protected NodeElements mNodeElements = new NodeElements();
// ////////////
// Methods
// ////////////
    // Prints out the array with one element a line, elements two blanks deeper than the brackets
    @Override
    public String getAsString(int indentLev, boolean firstLine)
    {
        StringBuilder sb = new StringBuilder(firstLine ? "" : indent(indentLev));
        sb.append("[");
        for (int ii = 0; ii < mNodeElements.mValueList.size(); ii++)
        {
            sb.append(ii == 0 ? "\n" : ",\n").append(indent(indentLev + 2));
            sb.append(mNodeElements.mValueList.get(ii).getAsString(indentLev + 2, true));
        }
        if (!mNodeElements.mValueList.isEmpty())
        {
            sb.append("\n").append(indent(indentLev));
        }
        return sb.append("]").toString();
    } // End of getAsString()

    // Gets next element, null at the end
    @Override
    public NodeValue getNext()
    {
        return mNodeElements.mIdx < mNodeElements.mValueList.size()
                ? mNodeElements.mValueList.get(mNodeElements.mIdx++) : null;
    } // End of getNext()

    // Gets element at the given index, null past the end
    public NodeValue get(int index)
    {
        return index >= 0 && index < mNodeElements.mValueList.size()
                ? mNodeElements.mValueList.get(index) : null;
    } // End of get()

    public void add(NodeValue nodeValue)
    {
        mNodeElements.mValueList.add(nodeValue);
    } // End of add()

    public int size()
    {
        return mNodeElements.mValueList.size();
    } // End of size()

    public void setIdx(int idx)
    {
        mNodeElements.mIdx = idx;
    } // End of setIdx()
} // End of NodeArray
