/*
 * Prints log lines to standard output, filtered by message type through static flags that the
 * setters switch on. logMsg drops any message whose type is off, prints a column header once
 * before the first message that passes, then writes one pipe-separated line with time, type,
 * thread id, calling class and method, and the text. All flags start false, so until a setter
 * enables a type only ERR messages appear.
 */
package ralvivan;

import java.util.Calendar;
import java.util.GregorianCalendar;

// Class used for program logging output

public class Log
{
  private static boolean  mIsWrn=false, mIsCrt=false, 
    mIsTrc=false, mIsInf=false, mIsTrg=false, mIsEvt=false, mIsJsn=false, mIsDbg=false, mIsTmp=false;
  
  public static void setWrn(boolean enable) { mIsWrn=enable; }
  public static void setCrt(boolean enable) { mIsCrt=enable; }
  public static void setTrc(boolean enable) { mIsTrc=enable; }
  public static void setInf(boolean enable) { mIsInf=enable; }
  public static void setTrg(boolean enable) { mIsTrg=enable; }
  public static void setEvt(boolean enable) { mIsEvt=enable; }
  public static void setJsn(boolean enable) { mIsJsn=enable; }
  public static void setDbg(boolean enable) { mIsDbg=enable; }
  public static void setTmp(boolean enable) { mIsTmp=enable; }

  public enum Type {ERR, WRN, CRT, TRC, INF, TRG, EVT, JSN, DBG, TMP}
  private static boolean mIsFirstCall = true;
  
  public static void logMsg(Type type, String msg)
  {
    if (!checkType(type)) return;
 
    // Thread Id
    Thread thread = Thread.currentThread();
    long id = thread.getId();
    
    // The header is printed lazily, so if no message ever passes the filter nothing at all goes to
    // standard output.
    if (mIsFirstCall) 
    {
      createHeader();
      mIsFirstCall=false;
    }
     
    // Class and Method Name
    StackTraceElement[] ste = thread.getStackTrace();
    // With the usual stack layout element 0 is getStackTrace itself and element 1 is logMsg, so
    // element 2 is the method that called logMsg.
    String classNameLong=ste[2].getClassName();
    // If the name has no dot, lastIndexOf returns -1 and +1 gives 0, so the full name stays;
    // "ralvivan.Log" becomes "Log".
    String classNameShort=classNameLong.substring(classNameLong.lastIndexOf('.')+1);          
    String methodName=ste[2].getMethodName();
    String classAndMethod=classNameShort+"."+methodName;
    
    // Concatenate log msg
    String logString = String.format("%s|%s|%3d|%50s|%s", 
        getTime(), type.toString(), id, classAndMethod, msg);

    // Print msg
    System.out.println(logString);
  }
  
  private static boolean checkType(Type type)
  {
    // ERR passes without any flag, and each other type passes only while its own flag is set.
    boolean ok=false;
    
    if (type==Type.ERR) ok=true;
    if ((type==Type.WRN) && mIsWrn) ok=true;
    if ((type==Type.CRT) && mIsCrt) ok=true;
    if ((type==Type.TRC) && mIsTrc) ok=true;
    if ((type==Type.INF) && mIsInf) ok=true;
    if ((type==Type.TRG) && mIsTrg) ok=true;
    if ((type==Type.EVT) && mIsEvt) ok=true;
    if ((type==Type.JSN) && mIsJsn) ok=true;
    if ((type==Type.DBG) && mIsDbg) ok=true;
    if ((type==Type.TMP) && mIsTmp) ok=true;
    
    return ok;
  }

  private static void createHeader ()
  {
    System.out.println("------------------------------------------------------------------------------------------");
    System.out.println("Camera Remote Control Logging Output");
    System.out.println("------------------------------------------------------------------------------------------");
    System.out.println("    Time    |Typ|TID|                  Class And Method                |      LogMsg      ");
    System.out.println("------------+---+---+--------------------------------------------------+------------------");

  }

  public static String getTime()
  {
    GregorianCalendar now = new GregorianCalendar();
    int hour = now.get(Calendar.HOUR_OF_DAY);
    int min = now.get(Calendar.MINUTE);
    int sec = now.get(Calendar.SECOND);
    int msec= now.get(Calendar.MILLISECOND);
    // Pads each field with zeros so the width is always 12 characters, matching the header's Time
    // column; for example 9 h 5 min 3 s 7 ms gives "09:05:03.007".
    return String.format("%02d:%02d:%02d.%03d", hour, min, sec,msec);
  }
}
