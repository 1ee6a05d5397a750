package BradeVel;

/**
 * value : string | number | object | array | true | false | null
 */
public abstract class NodeValue extends Node
{
} // End of NodeValue
