package BradeVel;

import java.util.ArrayList;

/**
 * elements : value | value , elements
 * mIdx is the cursor of NodeArray.getNext().
 */
public class NodeElements
{
// //////////////
// Variables
// //////////////
    protected ArrayList<NodeValue> mValueList = new ArrayList<>();
    protected int mIdx = 0;
} // End of NodeElements
