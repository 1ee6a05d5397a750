package BradeVel;

import java.util.ArrayList;

/**
 * members : pair | pair , members
 * mIdx is the cursor of NodeObj.getNext().
 */
public class NodeMembers
{
// //////////////
// Variables
// //////////////
    protected ArrayList<NodePair> mPairList = new ArrayList<>();
    protected int mIdx = 0;
} // End of NodeMembers
