package ralvivan;

/** A double that can be handed on and changed in place, as FseSplitPane does with its divider share. */
public class MutableDouble implements java.io.Serializable
  {
  static final long serialVersionUID = 40;
  public double mValue;
  public MutableDouble(double value)
    {
    mValue = value;
    }
  }
