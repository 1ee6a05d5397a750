package BradeVel;

/**
 * object : { members }
 */
public class NodeObj extends NodeValue
{
// //////////////
// Variables
// //////////////
    protected NodeMembers mNodeMembers = new NodeMembers();
// ////////////
// Methods
// ////////////
    // Prints out the object with one member a line, members two blanks deeper than the braces
    @Override
    public String getAsString(int indentLev, boolean firstLine)
    {
        StringBuilder sb = new StringBuilder(firstLine ? "" : indent(indentLev));
        sb.append("{");
        for (int ii = 0; ii < mNodeMembers.mPairList.size(); ii++)
        {
            sb.append(ii == 0 ? "\n" : ",\n");
            sb.append(mNodeMembers.mPairList.get(ii).getAsString(indentLev + 2, false));
        }
        if (!mNodeMembers.mPairList.isEmpty())
        {
            sb.append("\n").append(indent(indentLev));
        }
        return sb.append("}").toString();
    } // End of getAsString()

    // Gets next name/value pair, null at the end
    @Override
    public NodePair getNext()
    {
        return mNodeMembers.mIdx < mNodeMembers.mPairList.size()
                ? mNodeMembers.mPairList.get(mNodeMembers.mIdx++) : null;
    } // End of getNext()

    // Gets name/value pair at the given index, null past the end
    public NodePair get(int index)
    {
        return index >= 0 && index < mNodeMembers.mPairList.size()
                ? mNodeMembers.mPairList.get(index) : null;
    } // End of get()

    public void add(NodePair nodePair)
    {
        mNodeMembers.mPairList.add(nodePair);
    } // End of add()

    // Finds value for name provided
    public NodeValue getValue(String name)
    {
        return new JsonObj(this).getValue(name);
    } // End of getValue()

    public void setIdx(int idx)
    {
        mNodeMembers.mIdx = idx;
    } // End of setIdx()
} // End of NodeObj
