package ralvivan;

import BradeVel.JsonObj;
import BradeVel.NodeArray;
import BradeVel.NodeObj;
import BradeVel.NodePair;
import BradeVel.NodeString;
import BradeVel.NodeValue;
import BradeVel.ParseErrorEx;

import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * The class is a proxy for a camera. All exchanges with the camera go through this class.
 */
public class SonyCameraProxy implements java.io.Serializable {

    static final long serialVersionUID = 40;				// Series version ID.
    private RalviVan mAppl;									// Instance of RalviVan, main GUI class.
    private String mCameraApp = "";
    private String mCameraAppVersion = "";
    private SonyLiveViewReader mLiveViewReader;   			// instance handling the live views from the camera.
    private SonyEventParser mSonyEventParser;				// Instance of SonyEventParser, parses data from camera.
    private LiveViewPanel mLiveViewPanel;					// Instance for showing the camera live view images.
    private ArrayList<EventData> mEventDataOfInterest;		// List of events to subscribe to.
    private ArrayList<Method> mAvailableCameraMethods = new ArrayList<Method>();	// List of API methods from 'camera' service.
    private int mExpCompLast = -1;							// Last exposure compensation.
    private boolean mIsInRecMode = false;
    private boolean mIsInWrongMode = false;
    private boolean mIsBulbMode = false;
    private boolean mIsBulbShooting = false;
	private boolean mIsMovieMode = false;
    private boolean mIsRecording = false;
    private boolean mIsContShooting = false;
    private boolean mIsManualFocus = false;
    private String mRecTime = "";
    private String[] mPostViewImageSizes;
    public static final String mPostHttpTimeOutJoStr = "{ \"timeout\": true }";
    private static final String mPostHttpErrorJoStr  = "{ \"error\": true }";
    /**
     * Static, so all instances share one list, and every constructor run replaces it for all of
     * them.
     */
    private static ArrayList<Service> mServiceList;			// List of services available on the camera.
    private RalviVan.CameraState mCameraState = RalviVan.CameraState.IDLE;
    private final String mNl = System.getProperty("line.separator");	// Holds platform dependent newline string.
    private boolean mIsToAbort;											// Abort reading bytes via URL HTTP.
    private boolean mIsTriggeredBySoftware = false;		// DO NOT SET THIS TRUE, IF IT IS WANTED TO STOP THE LIVE VIEW!!!
    private String mCurrentShutterSpeed = "";			// Shutter speed of most recently taken image.

    /**
     * @return the mCameraApp
     */
    public String getCameraApp() {
        return mCameraApp;
    }

    /**
     * @return the mCameraAppVersion
     */
    public String getCameraAppVersion() {
        return mCameraAppVersion;
    }

    /**
     * @return the mServiceList
     */
    public ArrayList<Service> getServiceList() {
        return mServiceList;
    }

    /**
     * @param lvp the mLiveViewPanel to set
     */
    public void setLiveViewPanel(LiveViewPanel lvp) {
        mLiveViewPanel = lvp;
    }

    /**
     * @return the mAvailableCameraMethods
     */
    public ArrayList<Method> getAvailableCameraApiList() {
        return mAvailableCameraMethods;
    }

    /**
     * @param appl the mAppl to set
     */
    public void setAppl(RalviVan appl) {
        mAppl = appl;
    }

    /**
     * @return the mPostViewImageSizes
     */
    public String[] getPostViewImageSizes() {
        return mPostViewImageSizes;
    }

    /**
     * Forwards query to the SonyEventParser instance fillCameraStatusPanel().
     */
    public void fillCameraStatusPanel() {
        mSonyEventParser.fillCameraStatusPanel();
    }

    public void setCsdLabels(boolean clear) {
        mSonyEventParser.setLabels(clear);
    }

    /**
     * Forwards query to the SonyEventParser instance getAvailableFNumbers().
     */
    public ArrayList<String> getAvailableFNumbers() {
        return mSonyEventParser.getAvailableFNumbers();
    }

    /**
     * Forwards query to the SonyEventParser instance getAvailableShutterSpeeds().
     */
    public ArrayList<String> getAvailableShutterSpeeds() {
        return mSonyEventParser.getAvailableShutterSpeeds();
    }

    /**
     * Forwards query to the SonyEventParser instance getAvailableIsoSpeedRates().
     */
    public ArrayList<String> getAvailableIsoSpeedRates() {
        return mSonyEventParser.getAvailableIsoSpeedRates();
    }

    /**
     * @return the mIsMovieMode
     */
    public boolean getIsMovieMode() {
        return mIsMovieMode;
    }

    /**
     * @return the mIsBulbMode
     */
    public boolean getIsBulbMode() {
        return mIsBulbMode;
    }

    /**
     * @return the mIsContShooting
     */
    public boolean getIsContShooting() {
        return mIsContShooting;
    }

    /**
     * @return the mIsRecording
     */
    public boolean getIsRecording() {
        return mIsRecording;
    }

    /**
     * @return the mIsInRecMode
     */
    public boolean getIsInRecMode() {
        return mIsInRecMode;
    }

    /**
     * @return the mIsManualFocus
     */
    public boolean getIsManualFocus() {
        return mIsManualFocus;
    }

    /**
     * @return the mCameraState
     */
    public RalviVan.CameraState getCameraState() {
        return mCameraState;
    }

    /**
     * @param recTime the mRecTime to set
     */
    public void setRecTime(String recTime) {
        mRecTime = recTime;
    }

    /**
     * Sets the signal to abort the methods copying bytes from a URL.
     */
    public void abortOperation() {
        mIsToAbort = true;
    }

    /**
     * @param shutterSpeed the mCurrentShutterSpeed to set
     */
    public void setCurrentShutterSpeed(String shutterSpeed) {
        mCurrentShutterSpeed = shutterSpeed;
    }

    /**
     * Constructor.
     * @param appl an instance of the main CRC GUI class.
     * @param lvp an instance of the LV panel in the main CRC GUI panel on which the LV is to be shown.
     * @param ev an instance of the event panel in the main CRC GUI.
     */
    public SonyCameraProxy(RalviVan appl, LiveViewPanel lvp, JPanel ev) throws ConnectionException {
        Log.logMsg(Log.Type.CRT, "Constructing ...");
        // mAppl and the service list must be set before any postHttpMessage call. That call looks
        // up the service URL and writes the method name to the main GUI's command label.
        mAppl = appl;
        mEventDataOfInterest = createEventDataOfInterest();
        mLiveViewPanel = lvp;
        mSonyEventParser = new SonyEventParser(appl);				// Create an event parser.
        // Blocks on SSDP discovery and one HTTP round trip per service and version. Throws
        // ConnectionException when no camera answers.
        mServiceList = retrieveServiceList();
        Log.logMsg(Log.Type.CRT, "Found Services:");
        for (Service ss : mServiceList) {
            ss.logService(Log.Type.CRT);
        }
        final String appInfoVers = "1.0";
        // Check if application is the current one:
        String applicationInfoResp = postHttpMessage("camera", createJsonString("getApplicationInfo", null, appInfoVers), "getApplicationInfo");
        try {
            Log.logMsg(Log.Type.CRT, "applicationInfoResp: " + applicationInfoResp);
            final JsonObj jo = new JsonObj(applicationInfoResp);
            // The result array holds the application name, then its version, read in that order
            // with getNext.
            final NodeValue na = jo.getValue("result");
            mCameraApp = na.getNext().getAsStrippedString();
            mCameraAppVersion = na.getNext().getAsStrippedString();
            // Only this exact version string triggers the warning.
            if (mCameraAppVersion.equals("2.0.1")) {
                final String msg = mAppl.mBundle.getString("MSG_YOU-ARE-USING-THE-OUTDATED-APPLICATION")+"\n"
                + "'" + mCameraApp + ", "+ mCameraAppVersion + "'!\n\n"
                + mAppl.mBundle.getString("MSG_THIS-MEANS-LIMITED-FUNCTIONALITY");
                Toolkit.getDefaultToolkit().beep();
                JOptionPane.showMessageDialog(mAppl, msg, "Camera RC", JOptionPane.WARNING_MESSAGE);
            }
        } catch (ParseErrorEx ex) {
            // A parse error is only logged. Construction continues with empty name and version.
            Logger.getLogger(SonyCameraProxy.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Needs the complete service list. It fills the camera settings in the main GUI.
        createListOfGetAvailableXxxMethods();
        Log.logMsg(Log.Type.CRT, "Constructed.");
    }

    /**
     * Construct and return an ArrayList with the event data to subscribe to.
     * @return 
     */
    private ArrayList<EventData> createEventDataOfInterest() {
        ArrayList<EventData> eModi = new ArrayList<EventData>();
        // The indices are the positions of the events in the getEvent result.
        eModi.add(new EventData(0, "availableApiList", "names"));
        eModi.add(new EventData(1, "cameraStatus", "cameraStatus"));
        eModi.add(new EventData(3, "liveviewStatus", "liveviewStatus"));
        eModi.add(new EventData(18, "exposureMode", "currentExposureMode"));
        eModi.add(new EventData(25, "exposureCompensation", "currentExposureCompensation"));
        eModi.add(new EventData(27, "fNumber", "currentFNumber"));
        eModi.add(new EventData(28, "focusMode", "currentFocusMode"));
        eModi.add(new EventData(29, "isoSpeedRate", "currentIsoSpeedRate"));
        eModi.add(new EventData(32, "shutterSpeed", "currentShutterSpeed"));
        eModi.add(new EventData(56, "batteryInfo", "batteryInfo"));
        return eModi;
    }

    /**
     * Retrieves the list of available services from the camera hardware.
     *
     * @return list of service objects.
     * @throws SonyCameraProxy.ConnectionException
     */
    private ArrayList<Service> retrieveServiceList() throws ConnectionException {

        Log.logMsg(Log.Type.TRC, "Invoked.");
        DatagramSocket s = null;
        boolean success = true;
        ArrayList<Service> serviceList = null;
        // Every failure in this chain ends in ConnectionException. Socket and I/O errors are
        // logged and mapped to it, while ConnectionException from receiving or fetching passes
        // through. The finally block closes the socket in every case.
        try {
            s = sendSsdpRequest();			// Send request to camera.
            String ssdpResp = receiveSsdpResponse(s);
            String xmlUrlStr = getParValAfterColon(ssdpResp, "LOCATION");	// Get xml file url from this.			
            String xmlFile = getFileViaHttp(xmlUrlStr);
            serviceList = extractServices(xmlFile); // Fill the service list with the found services.
        } catch (SocketException ex) {
            Log.logMsg(Log.Type.ERR, "Socket for connecting the camera could not be created!");
            success = false;
        } catch (IOException | InterruptedException ex) {
            Log.logMsg(Log.Type.ERR, "Connecting with the camera failed!");
            success = false;
        } finally {
            if (s != null && !s.isClosed()) {
                s.close();
                Log.logMsg(Log.Type.CRT, "Socket '" + s.toString() + "' closed.");
            }
        }
        if (!success) {
            throw new ConnectionException();
        }
        return serviceList;
    }

    /**
     * Send an M-SEARCH request to the Sony hardware
     *
     * @return reference to the UDP socket
     */
    private DatagramSocket sendSsdpRequest() throws SocketException, IOException, InterruptedException {

        // The standard SSDP multicast group unless the setting ralvivan.ssdp.address names another
        // address; the port is the standard one.
        String ip = System.getProperty("ralvivan.ssdp.address", "239.255.255.250");
        int port = 1900;
        // MX: 1 gives devices up to one second to reply. ST limits replies to devices offering the
        // ScalarWebAPI service. The socket is returned open and closed by retrieveServiceList.
        String request = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + ip + ":" + port + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: 1\r\n"
                + "ST: urn:schemas-sony-com:service:ScalarWebAPI:1\r\n"
                + "\r\n";
        byte[] requestBytes = request.getBytes();
        // inetsocket address holds the SSDP multicast address
        InetSocketAddress addr = new InetSocketAddress(ip, port);
        // the datagram socket is bound to a local port.    you don't need the server IP address as the connection
        // will happen in the message
        DatagramSocket s = new DatagramSocket();
        // create a datagrampacket to be sent
        DatagramPacket dp = new DatagramPacket(requestBytes, requestBytes.length, addr);	
        Log.logMsg(Log.Type.CRT, "Socket '" + s.toString() + "' created.");    
        try {
            s.send(dp);
            // give some time to get things sent, received and processed
            Thread.sleep(100);
        } catch (IOException | InterruptedException ex) {
            // The caller never gets the socket, so it is closed here.
            s.close();
            throw ex;
        }
        return s;
    }

    /**
     * Wait for a message from the server for 2 seconds after which a ConnectionException is thrown.
     *
     * @param s	reference to the UDP socket the response is expected to back from
     */
    private String receiveSsdpResponse(DatagramSocket s) throws ConnectionException {

        boolean success = true;
        // Waits up to 2000 ms for the first reply only. A datagram longer than 1024 bytes is cut
        // to the buffer size. A timeout arrives as the IOException branch and becomes
        // ConnectionException.
        int timeout = 2000;
        int bufSize = 1024;
        String resp = null;
        byte[] rcvBuf = new byte[bufSize];
        // create a datagrampacket to receive the message with
        DatagramPacket dp = new DatagramPacket(rcvBuf, rcvBuf.length);
        try {
            s.setSoTimeout(timeout);		// set timeout
            s.receive(dp);					// receive
            resp = new String(dp.getData(), 0, dp.getLength(), "UTF-8");
        } catch (SocketException ex) {
            Log.logMsg(Log.Type.ERR, "Error setting timeout for socket!");
            success = false;
        } catch (IOException ex) {
            Log.logMsg(Log.Type.WRN, "Error receiving data from socket!"); // no point in logging ex.getMessage(). It is java.net.SocketTimeoutException: Receive timed out
            success = false;
        }
        if (!success) {
            throw new ConnectionException();
        }
        return resp;
    }

    /**
     * Searches the parameter 'par' in 'source'.<br/>
     * The function returns the following value up to the end of the line.<br/>
     * If not found, null is returned.
     *
     * @param source	string to be searched.
     * @param par	parameter of which the following string (after colon) is looked for.
     * @return the following string (after colon) or null if the parameter is not found.
     */
    private String getParValAfterColon(String source, String par) {

        int i1, i2;
        String	value = null;
        i1 = source.indexOf(par);
        if (i1 > -1) {
            i2 = source.indexOf("\n", i1);
            if (i2 < 0)
                i2 = source.length();
            // Skips the name plus two characters, the colon and one space. For par "LOCATION" and
            // the line "LOCATION: x", the value starts at "x" and runs to the next "\n" or the
            // end. The name is matched case-sensitively anywhere in source, not only at a line
            // start.
            value = source.substring(i1 + par.length() + 2, i2);
        }
        return value;
    }

    /**
     * Gets file without any further processing via HTTP.
     *
     * @param urlStr url of the file as a string.
     * @return the file as a string.
     * @throws SonyCameraProxy.ConnectionException if an error occurs.
     */
    String getFileViaHttp(String urlStr) throws ConnectionException {
        StringBuilder sb = new StringBuilder();
        boolean success = true;
        try {
            URL url = new URL(urlStr);        // Get URL of the file.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();	// Open connection to this url.
            conn.setRequestMethod("GET");
            // Copy the file to string:
            String inLine;	
            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                // readLine drops line breaks, so the lines are joined without separators.
                // extractServices only searches for tags, so it is unaffected.
                while ((inLine = in.readLine()) != null)
                    sb.append(inLine);
            }
        } catch (MalformedURLException ex) {
            Log.logMsg(Log.Type.ERR, "URL '" + urlStr + "' is malformed!");
            success = false;
        } catch (IOException ex) {
            Log.logMsg(Log.Type.ERR, "Opening URL '" + urlStr + "' failed!");
            success = false;
        }
        if (!success) {
            throw new ConnectionException();
        }
        return sb.toString();
    }

    /**
     * Extracts service names and service URLs from an XML string.
     * @param xmlFile string which holds the XML file.
     * @return an ArrayList of Service objects.
     */
    private ArrayList<Service> extractServices(String xmlFile) {
        ArrayList<Service> servLst = new ArrayList<Service>();     // Services extracted from the xml file.
        String servNameStart = "<av:X_ScalarWebAPI_ServiceType>";
        String servUrlStart = "<av:X_ScalarWebAPI_ActionList_URL>";
        int nxt;
        // Each service type is paired with the first action-list URL after its name. nxt carries
        // the search position into the next iteration, so the next type is searched for after that
        // URL. A type with no URL after it is not added.
        for (int servNameIdx = xmlFile.indexOf(servNameStart); servNameIdx > -1; servNameIdx = xmlFile.indexOf(servNameStart, nxt)) {
            int nameStart = servNameIdx + servNameStart.length();
            nxt = xmlFile.indexOf("<", nameStart);
            if (nxt >= 0) {
                String servName = xmlFile.substring(nameStart, nxt);
                int servUrlIdx = xmlFile.indexOf(servUrlStart, nxt);
                if (servUrlIdx >= 0) {
                    int urlStart = servUrlIdx + servUrlStart.length();
                    nxt = xmlFile.indexOf("<", urlStart);
                    if (nxt >= 0) {
                        String servUrl = xmlFile.substring(urlStart, nxt);
                        // Constructing a Service sends its getVersions and getMethodTypes
                        // requests, so this loop does network I/O for every service found.
                        servLst.add(new Service(servName, servUrl));
                    }
                }
            }
        }
        return servLst;
    }

    /**
     * Returns a sorted String[] filled with the names of the services on the camera hardware.
     * @return 
     */
    public String[] getServiceListStrAr() {
        // Returns a sorted copy; the order of mServiceList is not changed.
        final int servNum = mServiceList.size();
        final String[] servStrAr = new String[servNum];
        for(int ii=0; ii<servStrAr.length; ii++) {
            servStrAr[ii] = mServiceList.get(ii).getName();
        }
        Arrays.sort(servStrAr);
        return servStrAr;        
    }

    /**
     * Returns a sorted String[] filled with the methods on a specified service on the camera hardware.
     * @param serviceName name of the service for which the methods are queried.
     * @return 
     */
    public String[] getServiceMethodsStrAr(String serviceName) {
        // serviceName must be a discovered service, since findService returns null otherwise.
        final ArrayList<Method> metLs = findService(serviceName).getMethods();
        final int methNum = metLs.size();
        final String[] methStrAr = new String[methNum];
        for(int ii=0; ii<methStrAr.length; ii++) {
            methStrAr[ii] = metLs.get(ii).getName();
        }
        Arrays.sort(methStrAr);
        return methStrAr;        
    }

    /**
     * Returns a sorted String[] filled with the names of the currently available methods of the 'camera' service.
     * @return an array of strings with the names of the methods.
     */
    public String[] getAvailableCameraMethodsStrAr() {
        final int methNum = mAvailableCameraMethods.size();
        final String[] methStrAr = new String[methNum];
        for(int ii=0; ii<methStrAr.length; ii++) {
            methStrAr[ii] = mAvailableCameraMethods.get(ii).getName();
        }
        Arrays.sort(methStrAr);
        return methStrAr;
    }

    /**
     * Returns an array filled with the parameter string of the method 'methodName' on service 'serviceName'. The
     * strings list all input parameters required by this method.<br/>
     * @param serviceName	name of a service.
     * @param methodName	name of a mehod on this service.
     * @return 
     */
    public String[] getMethodInParamsStrAr(String serviceName, String methodName) {
        // A method the camera offers but did not report at start-up has no known parameters.
        final Method method = findService(serviceName).findMethod(methodName);
        return method == null ? new String[0] : method.getInParamsStrAr();
    }

    /**
     * Returns the URL of a service with name 'serviceName'.<br/>
     * It is build from:<br/>
     * 	base URL + service name.
     * @param serviceName	name of the service.
     * @return the URL of this service.
     */
    private static String getServiceUrl(String serviceName) {
        String serviceUrlStr = null;
        for (Service s : mServiceList)
            if (s.mName.equals(serviceName)) {
                // Example: a service "camera" with URL U gives U + "/camera". An unknown name
                // gives null.
                serviceUrlStr = s.mUrl + "/" + serviceName;
                break;
            }
        return serviceUrlStr;
    }

    /**
     * Sends a JSON string 'data' using the POST function via HTTP.
     *
     * @param serviceName name of the service to post to.
     * @param data JSON code as a String which is 'posted'.
     * @param callingMethod name of the method, appended to the command text label.
     * @return response string.
     * @throws SonyCameraProxy.ConnectionException
     */
    public final String postHttpMessage(String serviceName, String data, String callingMethod) throws ConnectionException {
        // When serviceName is not in mServiceList, this returns null before sending anything and
        // leaves the command label untouched.
        String urlStr = getServiceUrl(serviceName);
        OutputStream httpOutputStream = null;
        OutputStreamWriter wr = null;
        InputStream httpInputStream = null;
        String responseStr = null;
        boolean success = true;
        if (urlStr == null) {
            return responseStr;
        }
        appendMethodNameToCommandTextLabel(callingMethod);
        try {
            Log.logMsg(Log.Type.TRC, "Post '" + data + "' to " + urlStr);        
            URL url = new URL(urlStr);        // Get URL of the file.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();	// Open connection to this url.        
            conn.setRequestMethod("POST");
            // The connect timeout is 10 s and the read timeout 16 s. A getEvent long poll that
            // waits longer than 16 s ends in the SocketTimeoutException branch below.
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(16 * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            httpOutputStream = conn.getOutputStream();
            wr = new OutputStreamWriter(httpOutputStream, "UTF-8");
            wr.write(data);
            wr.flush();

            int resCode = conn.getResponseCode();
            if (resCode == HttpURLConnection.HTTP_OK) {
                httpInputStream = conn.getInputStream();
            }
            if (httpInputStream == null) {
                Log.logMsg(Log.Type.ERR, "httpPost: Response Code Error: " + resCode + ": " + urlStr);
                success = false;
            }
        } catch (SocketTimeoutException ex) {
            // getEvent compares the response with this exact string to tell a long-poll timeout
            // from an answer, so it must be returned unchanged and must stay valid JSON.
            responseStr = mPostHttpTimeOutJoStr;
            Log.logMsg(Log.Type.ERR, "SocketTimeoutException. resp: " + responseStr);
            success = false;
        } catch (MalformedURLException ex) {
            Log.logMsg(Log.Type.ERR, "URL '" + urlStr + "' is malformed!");
            success = false;
        } catch (IOException ex) {
            Log.logMsg(Log.Type.ERR, "Communication with URL '" + urlStr + "' failed!");
            success = false;
        } finally {
            try {
                if (wr != null)
                    wr.close();
            } catch (IOException ex) {
                Log.logMsg(Log.Type.ERR, "Closing OutputStreamWriter failed!");
                success = false;
            }
            try {
                if (httpOutputStream != null)
                    httpOutputStream.close();
            } catch (IOException ex) {
                Log.logMsg(Log.Type.ERR, "Closing OutputStream failed!");
                success = false;
            }
        }

        // The first phase only clears success and throws nothing. After a timeout, a non-200 code,
        // a malformed URL, an I/O error or a failed close of the request stream, the method
        // returns normally: mPostHttpTimeOutJoStr after a timeout, null in every other case. Only
        // a failure while reading or closing the response body ends in ConnectionException.
        if (success) {
            BufferedReader httpInReader = null;
            try {
                StringBuilder sb = new StringBuilder();
                httpInReader = new BufferedReader(new InputStreamReader(httpInputStream));
                int cp;
                while ((cp = httpInReader.read()) != -1) {
                    sb.append((char) cp);
                }
                responseStr = sb.toString();
            } catch (IOException ex) {
                Log.logMsg(Log.Type.ERR, "Reading response from camera failed!");
                success = false;
            } finally {
                try {
                    if (httpInReader != null)
                        httpInReader.close();
                } catch (IOException ex) {
                    Log.logMsg(Log.Type.ERR, "Closing BufferedReader failed!");
                    success = false;
                }
            }
            if (!success) {
                throw new ConnectionException();
            }
        }        
        checkOnError(responseStr);
        Log.logMsg(Log.Type.TRC, "resp: " + responseStr);
        return responseStr;
    }

    /**
     * Appends methodName to the command label, keeping only the most recent names. getEvent is
     * skipped because it is polled repeatedly and would push every other name out.
     */
    private void appendMethodNameToCommandTextLabel(String methodName) {
        if (methodName.equals("getEvent")) {
            return;
        }
        final String[] splMsgAr = mAppl.getCommandTextLabel().split(", ");
        // Keep only the most recent method names.
        int idx = splMsgAr.length < 4 ? 0 : 1;
        String appMsg = splMsgAr.length == 0 ? "" : splMsgAr[idx];
        for(int ii = idx+1; ii<splMsgAr.length; ii++) {
            String sep = appMsg.equals("") ? "" : appMsg+", ";
            appMsg = sep + splMsgAr[ii];
        }
        String newMsg = appMsg + ", " + methodName;
        mAppl.setCommandTextLabel(newMsg);
        Log.logMsg(Log.Type.DBG, "'" +methodName + "' appended.");
    }

    /**
     * Checks for an error in the http responce.
     *
     * @param resp http responce.
     */
    private void checkOnError(String resp) {
        // The substring test only spares parsing of responses that cannot hold an error. A
        // response containing the word elsewhere is parsed too and left alone when it has no
        // "error" member. Null and the timeout sentinel pass through untouched.
        if ((resp != null) && (resp.contains("error"))) {
            try {
                JsonObj jo = new JsonObj(resp);
                NodeValue no = jo.getValue("error");
                if (no != null) {
                    // The error member is an array whose element 1 is the text appended after " =>
                    // ". Element 0 is read but not used.
                    NodeArray na = (NodeArray) no;
                    na.get(0).getAsStrippedString();
                    String e1s = na.get(1).getAsStrippedString();
                    String appMsg = " => " + e1s;
                    mAppl.setCommandTextLabel(mAppl.getCommandTextLabel() + appMsg);
                }
            } catch (ParseErrorEx ex) {
                Logger.getLogger(SonyEventParser.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Show the service number 'idx' from the service list on the Console window.
     *
     * @param idx index of the service.
     */
    public void logService(int idx) {
        mServiceList.get(idx).logService(Log.Type.CRT);
    }

    /**
     * Sends a startMovieRec message to the camera. 
     */
    public synchronized void startMovieRec() {
        try {
            triggerMethod("camera", "startMovieRec", "");
            // The state changes only after the request succeeded. A ConnectionException leaves it
            // as it was.
            mCameraState = RalviVan.CameraState.RECORDING;
        } catch (ConnectionException ex) {
            Log.logMsg(Log.Type.ERR, "'startMovieRec' could not be executed!");
        }
    }

    /**
     * Sends a stopMovieRec message to the camera. 
     */
    public synchronized void stopMovieRec() {
        try {
            triggerMethod("camera", "stopMovieRec", "");
            mCameraState = RalviVan.CameraState.IDLE;
            mSonyEventParser.resetRecordingTime();
        } catch (ConnectionException ex) {
            Log.logMsg(Log.Type.ERR, "'stopMovieRec' could not be executed!");
        }
    }

    /**
     * Sends a startBulbShooting message to the camera. 
     */
    public synchronized void startBulbShooting() {
        try {
            // The state is set before the request is sent and is not changed back when the request
            // fails.
            mCameraState = RalviVan.CameraState.BULB_SHOOTING;
            triggerMethod("camera", "startBulbShooting", "");
        } catch (ConnectionException ex) {
            Log.logMsg(Log.Type.ERR, "'startBulbShooting' could not be executed!");
        }
    }

    /**
     * Sends a stopBulbShooting message to the camera. 
     */
    public synchronized void stopBulbShooting() {
        try {
            // The state goes to IDLE before the request. The bulb timer is reset only after the
            // request succeeded.
            mCameraState = RalviVan.CameraState.IDLE;
            triggerMethod("camera", "stopBulbShooting", "");
            mSonyEventParser.resetBulbCapturingTime();
        } catch (ConnectionException ex) {
            Log.logMsg(Log.Type.ERR, "'stopBulbShooting' could not be executed!");
        }
    }

    /**
     * Sends a startContShooting message to the camera. 
     */
    public synchronized void startContShooting() {
        try {
            triggerMethod("camera", "startContShooting", "");
            mCameraState = RalviVan.CameraState.CONT_SHOOTING;
        } catch (ConnectionException ex) {
            Log.logMsg(Log.Type.ERR, "'startContShooting' could not be executed!");
        }
    }

    /**
     * Sends a stopContShooting message to the camera. 
     */
    public synchronized void stopContShooting() {
        try {
            triggerMethod("camera", "stopContShooting", "");
            mCameraState = RalviVan.CameraState.IDLE;
        } catch (ConnectionException ex) {
            Log.logMsg(Log.Type.ERR, "'stopContShooting' could not be executed!");
        }
    }

    /**
     * Sends a actHalfPressShutter message to the camera. 
     */
    public synchronized void pressShutterHalf() {
        if (!mIsInRecMode) {
            return;
        }
        try {
            triggerMethod("camera", "actHalfPressShutter", "");
            mCameraState = RalviVan.CameraState.FOCUSING;
        } catch (ConnectionException ex) {
            Log.logMsg(Log.Type.ERR, "'actHalfPressShutter' could not be executed!");
        }
    }

    /**
     * Sends a cancelHalfPressShutter message to the camera. 
     */
    public synchronized void releaseShutterHalf() {
        if (!mIsInRecMode) {
            return;
        }
        try {
            triggerMethod("camera", "cancelHalfPressShutter", "");
            mCameraState = RalviVan.CameraState.IDLE;
        } catch (ConnectionException ex) {
            Log.logMsg(Log.Type.ERR, "'cancelHalfPressShutter' could not be executed!");
        }
    }

    /**
     * Sends a actTakePicture message to the camera. 
     */
    public synchronized void takePicture() {
        Log.logMsg(Log.Type.TRG, "Invoked.");
        try {
            // Set before the request, so the awaitTakePicture call below treats this as a software
            // trigger. After the shot it then restarts the live view only for exposures given in
            // seconds.
            mIsTriggeredBySoftware = true;
            triggerMethod("camera", "actTakePicture", "");
            awaitTakePicture(false);
        } catch (ConnectionException ex) {
            Log.logMsg(Log.Type.ERR, "Taking picture failed!");
        }
    }

    /**
     * Sends a awaitTakePicture message to the camera. 
     * @param isCameraEvent if true, nothing is awaited when the picture was triggered by software.
     */
    public synchronized void awaitTakePicture(boolean isCameraEvent) {
        // Returns without awaiting in continuous shooting, or when isCameraEvent is true and the
        // shot was triggered by takePicture. The software-trigger flag is cleared in both cases.
        if ((isCameraEvent && mIsTriggeredBySoftware) || mCameraState == RalviVan.CameraState.CONT_SHOOTING) {
            mIsTriggeredBySoftware = false;
            return;
        }
        Log.logMsg(Log.Type.TRG, "Invoked.");
        try {
            String actTakePictureResp;
            // awaitTakePicture is sent again for as long as the response contains "40403". There
            // is no retry limit, and the method holds the object lock throughout.
            do {
                actTakePictureResp = triggerMethod("camera", "awaitTakePicture", "");
            } while (actTakePictureResp.contains("40403"));
            // The picture is downloaded only when it is to be shown or saved automatically.
            // Otherwise only the response is used.
            if (mAppl.isTakenPicShown() || mAppl.getIsAutoSave()) {
                byte[] takenPicDatAr = getTakenPicture(actTakePictureResp);
                mAppl.setLastTakenImage(takenPicDatAr);
            }
            mCameraState = RalviVan.CameraState.IDLE;
        } catch (ConnectionException ex) {
            Log.logMsg(Log.Type.ERR, "Taking picture failed!");
        }
        final boolean isLongTimeShooting = checkOnLongTimeShooting();
        // The live view is restarted after a shot not triggered by takePicture, and after any shot
        // whose shutter speed is given in seconds. In both cases live view must be enabled in the
        // settings.
        if (!mIsTriggeredBySoftware || isLongTimeShooting) {
            if (mAppl.getSettings().mIsLiveView) {
                startLiveView();
            }
        }
        // Cleared last, so the flag stays set through the whole await and the live view decision
        // above.
        mIsTriggeredBySoftware = false;
    }

    /**
     * Checks whether the current shutter speed is given in seconds (e.g. 5.0").
     *
     * @return true if the shutter speed contains a '"'.
     */
    private boolean checkOnLongTimeShooting() {
        if (mCurrentShutterSpeed.contains("\"")) {
            return true;
        }
        return false;
    }

    /**
     * Parses the HTTP message 'pictureDataJSON' for the URL to the last picture taken by the camera and retrieves this
     * picture.<br/> The picture is then stored as an array of bytes for further doings.
     *
     * @param pictureDataJSON the HTTP message from the camera which contains the URL to the picture.
     * @return the picture as an array of bytes.
     */
    private byte[] getTakenPicture(String pictureDataJSON) {
        String urlStr;
        ByteArrayOutputStream fos = new ByteArrayOutputStream();
        byte[] imageBytes = null;
        try {
            JsonObj jo = new JsonObj(pictureDataJSON);
            NodeValue no = jo.getValue("result");
            // Returns null when the response has no result member, e.g. an error response.
            if (no == null) {
                return null;
            }
            NodeArray na = (NodeArray) no;
            // The picture URL is result[0][0]. Escaped "\/" is turned back into "/" before use.
            na = (NodeArray) na.getNext();
            urlStr = na.getNext().getAsStrippedString().replace("\\/", "/");
            int lastSlash = urlStr.lastIndexOf('/');
            int lastQuest = urlStr.lastIndexOf('?');
            if (lastQuest == -1) {
                lastQuest = urlStr.length();
            }
            Log.logMsg(Log.Type.DBG, "urlStr: " + urlStr);
            // The file name lies between the last '/' and the last '?', or the end. For example,
            // "a/b/IMG.JPG?size=2M" gives "IMG.JPG".
            String fileName = urlStr.substring(lastSlash+1, lastQuest);
            mAppl.setDataLabel(fileName);
            try {
                // A failed download is logged and null returned. The file name label is set
                // anyway.
                imageBytes = getByteArrayFromUrl(urlStr);		// Get the picture from the URL.
            } catch (IOException ex1) {
                Log.logMsg(Log.Type.ERR, "getByteArrayFromUrl("+urlStr+") failed!");
            }
            fos.close();

            mAppl.setDataLabel(fileName);

        } catch (ParseErrorEx ex) {
            Log.logMsg(Log.Type.ERR, ex.getErrMsg());
        } catch (MalformedURLException ex) {
            Logger.getLogger(SonyCameraProxy.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SonyCameraProxy.class.getName()).log(Level.SEVERE, null, ex);
        }
        return imageBytes;
    }

    /**
     * Gets the bytes from an online file, whose URL is given in 'urlStr'. After this, the bytes are returned as an
     * array of bytes.
     *
     * @param urlStr string defining the URL of an image or movie or some other data from which the array of bytes is to
     * be loaded.
     * @return the array of bytes corresponding to the image
     *
     * @throws java.io.IOException
     */
    public byte[] getByteArrayFromUrl(String urlStr) throws IOException {

        ByteArrayOutputStream fos = new ByteArrayOutputStream();
        int bufSiz = 16 * 1024;
        byte[] transferBuffer = new byte[bufSiz];
        int numBytesRead;
        int totalBytesRead = 0;
        byte[] imageBytes = null;
        // The abort flag is cleared here, so abortOperation only affects a download already
        // running. After an abort the bytes read so far are returned, minus the buffer read when
        // the abort was noticed. I/O errors other than a malformed URL propagate to the caller.
        mIsToAbort = false;
        try {
            Log.logMsg(Log.Type.TRC, "urlStr: " + urlStr);        
            URL u = new URL(urlStr);        // Get URL of the file.
            try (InputStream rawis = u.openStream()) {
                while ((numBytesRead = rawis.read(transferBuffer)) > 0) {
                    if (mIsToAbort) break;
                    fos.write(transferBuffer, 0, numBytesRead);
                    totalBytesRead += numBytesRead;
                }
            }
            imageBytes = fos.toByteArray();
            fos.close();

        } catch (MalformedURLException mue) {
            Logger.getLogger(SonyCameraProxy.class.getName()).log(Level.SEVERE, null, mue);
        }
        return imageBytes;
    }

    /**
     * Copies the online file, whose URL is given in 'urlStr', block by block into 'fos' and shows the progress
     * on 'trfrPrgBar'.
     *
     * @param urlStr string defining the URL of the file to be copied.
     * @param fos stream the file is written to.
     * @param trfrPrgBar progress bar showing the number of MB written.
     * @param avFName name of the file shown on the progress bar.
     * @param ii index of the file among the selected files.
     * @param numSelFiles number of selected files.
     * @throws java.io.IOException if the file cannot be read from the camera or written.
     */
    public void writeFileFromUrl(String urlStr, FileOutputStream fos, JProgressBar trfrPrgBar, String avFName, int ii, int numSelFiles) throws IOException {

        byte[] imageBytes = null;
        // A block ends once more than 1,000,000 bytes are read. Each full block is therefore
        // 1,000,001 to 1,016,384 bytes, and the "MB" shown is the block count. fos is not closed
        // here; the caller owns it.
        int blockSize = 1000*1000;
        int totalBytesRead = 0;
        int nrBlocks = 0;
        ResourceBundle bundle = ResourceBundle.getBundle("ralvivan/RalviVan");
        final String copyingTxt = bundle.getString("TRANSFER-FILES-DLG_COPYING");
        final String writtenTxt = bundle.getString("TRANSFER-FILES-DLG_WRITTEN");
        // Cleared at the start, so an abort requested before this call has no effect.
        mIsToAbort = false;
        try {
            URL u = new URL(urlStr);        // Get URL of the file.
            try (InputStream rawis = u.openStream()) {
                do {
                    imageBytes = getPartByteArrayFromUrl(rawis, blockSize);
                    if (imageBytes != null) {
                        trfrPrgBar.setString(copyingTxt+" '" + avFName + "' (" + (ii+1) + "/" + numSelFiles + ") " + (++nrBlocks) + " MB " + writtenTxt);
                        totalBytesRead += imageBytes.length;
                        fos.write(imageBytes);
                    }
                } while (imageBytes != null);
            }

        } catch (MalformedURLException mue) {
            Logger.getLogger(SonyCameraProxy.class.getName()).log(Level.SEVERE, null, mue);
            throw mue;
        } catch (IOException ex) {
            Logger.getLogger(SonyCameraProxy.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
    }
    
    /**
     * Reads the next part of a file from the stream 'is'. Reading stops after more than 'blckSiz' bytes.
     *
     * @param is stream to read from.
     * @param blckSiz number of bytes after which reading stops.
     * @return the bytes read or null if nothing has been read.
     * @throws java.io.IOException if reading fails.
     */
    public byte[] getPartByteArrayFromUrl(InputStream is, int blckSiz) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int bufSiz = 16 * 1024;
        byte[] transferBuffer = new byte[bufSiz];
        int numBytesRead;
        int totalBytesRead = 0;
        byte[] partOfImageBytes = null;
        try {
            // Abort is checked after a read, so that buffer is dropped. When nothing was collected
            // yet the result is null, which ends the caller's loop.
            while ((numBytesRead = is.read(transferBuffer)) > 0) {
                if (mIsToAbort) {
                    break;
                }
                baos.write(transferBuffer, 0, numBytesRead);
                totalBytesRead += numBytesRead;
                if (totalBytesRead > blckSiz) {
                    break;
                }
            }
            // Null at end of stream. A read error is passed on to the caller.
            if (totalBytesRead > 0) {
                partOfImageBytes = baos.toByteArray();
            }
            baos.close();                    
            
        } catch (IOException ex) {
            Logger.getLogger(SonyCameraProxy.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
        return partOfImageBytes;
            
    }

    /**
     * Trigger the method 'methodName' contained in the service with 'serviceName'.
     *
     * @param serviceName name of a service to e searched in the list.
     * @param methodName name of the method to be triggered.
     * @param params JSON string containing all necessary parameters.
     * @return response of triggering the method. It contains the maximum of information and should give all information
     * necessary for further understanding what has happened.
     * @throws SonyCameraProxy.ConnectionException
     */
    public String triggerMethod(String serviceName, String methodName, String params) throws ConnectionException {
        String response = null;
        boolean found = false;
        for (Service s : mServiceList)
            if (s.getName().equals(serviceName)) {
                Log.logMsg(Log.Type.TRG, "serviceName: " + serviceName + ", methodName: " + methodName + ", params: " + params);                
                response = triggerMethod(s, methodName, params);
                found = true;
                break;
            }
        // For a missing service, a modal error dialog is shown and null is returned, not "Error".
        if (!found) {
            Log.logMsg(Log.Type.ERR, "Service name '" + serviceName + "' not found!");
            final String ttl = mAppl.mBundle.getString("MSG_CAMERA-RC-ERROR");
            final String msg = "Service '" + serviceName + "' "+ mAppl.mBundle.getString("NOT-AVAILABLE");
            Toolkit.getDefaultToolkit().beep();
            JOptionPane.showMessageDialog(mAppl, msg, ttl, JOptionPane.ERROR_MESSAGE);            
        }
        return response;
    }

    /**
     * Trigger the API method 'methodName' contained in the service with index 'serviceIdx'.
     *
     * @param serviceIdx index of a service in the list.
     * @param methodName name of an API method to be triggered.
     * @param params	 JSON string containing all necessary parameters.
     * @return response of triggering the method. It contains the maximum of information and should give all information
     * necessary for further understanding what has happened.
     * @throws SonyCameraProxy.ConnectionException
     */
    public String triggerMethod(int serviceIdx, String methodName, String params) throws ConnectionException {
        // serviceIdx must be a valid index into mServiceList.
        return triggerMethod(mServiceList.get(serviceIdx), methodName, params);
    }

    /**
     * Trigger the API method 'methodName' defined on the service 's'.
     *
     * @param s service in which the method is to be triggered.
     * @param methodName name of an API method to be triggered.
     * @param paramsStr	 JSON string containing all necessary parameters.
     * @return response of triggering the method. It contains the maximum of information and should give all information
     * necessary for further understanding what has happened.
     * @throws SonyCameraProxy.ConnectionException
     */
    private String triggerMethod(Service s, String methodName, String paramsStr) throws ConnectionException {
        final String[] paramsAr = splitAtCommas(paramsStr);        
        final String jStr = s.createJsonString(methodName, paramsAr);        
        Log.logMsg(Log.Type.JSN, "s.mName: " + s.mName);
        Log.logMsg(Log.Type.JSN, "methodName: " + methodName);
        for(String par: paramsAr) {
            Log.logMsg(Log.Type.JSN, par);
        }
        Log.logMsg(Log.Type.JSN, jStr);
        try {
            // Parsed only to log a formatted copy. A parse error here is logged and the request is
            // still sent.
            JsonObj jJS = new JsonObj(jStr);
            Log.logMsg(Log.Type.JSN, "\n" + jJS.getAsString());
        } catch (ParseErrorEx ex) {
            Log.logMsg(Log.Type.ERR, "\n" + ex.getErrMsg());
        }        
        Log.logMsg(Log.Type.TRC, "postHttpMessage: " + jStr);        
        String resp = postHttpMessage(s.getName(), jStr, methodName);
        // A null response (non-200 code or failed request) becomes the literal text "Error", which
        // is not JSON.
        if (resp == null) {
            return "Error";
        }
        try {
            Log.logMsg(Log.Type.JSN, "resp: " + resp);
            JsonObj jJS1 = new JsonObj(resp);
            resp = jJS1.getAsString();
            Log.logMsg(Log.Type.JSN, "resp: \n" + resp);
        } catch (ParseErrorEx ex) {
            // On a parse error the caller gets the parser's error message in place of the
            // response. The timeout sentinel is valid JSON and passes through reformatted.
            resp = ex.getErrMsg();
            Log.logMsg(Log.Type.ERR, "\n" + ex.getErrMsg());
        }
        return resp;
    }

    /**
     * Splits a JSON string 'data' at the commas unless these are within quotes. Each substring is put in a line of the
     * array which is then returned.
     *
     * @param data string to be split
     * @return the split array of strings
     */
    private String[] splitAtCommas(String data) {
        // Splits only at commas outside double quotes and keeps surrounding spaces. Example:
        // "a,b", 3 (with the quotes) gives ["a,b" quoted, " 3"]. Every double quote toggles the
        // state, escaped ones included. Empty input gives one empty element, which
        // createJsonString turns into an empty params array.
        ArrayList<String> list = new ArrayList<String>();
        boolean inQuote = false;
        int prevIdx = 0;
        for (int charSeqIdx = 0; charSeqIdx < data.length(); charSeqIdx++) {
            char ch = data.charAt(charSeqIdx);
            if (ch == '\"')
                inQuote = !inQuote;
            if ((ch == ',') && (!inQuote)) {
                list.add(data.substring(prevIdx, charSeqIdx));
                prevIdx = charSeqIdx + 1;
            }
        }
        list.add(data.substring(prevIdx, data.length()));
        return list.toArray(new String[list.size()]);
    }

    /**
     * Releases the live view reader and signals the main GUI that the live view has stopped.
     */
    public void signalLiveViewStopped() {
        mLiveViewReader = null;
        mAppl.signalLiveViewStopped();
    }


    /**
     * Starts the Live View loop by sending the methods 'startRecMode' and 'startLiveview' and then calling the method
     * 'startLiveView(JsonObj jo, LiveViewPanel lvp)'.
     */
    public void startLiveView() {
        final Service srv = findService("camera");
        final String startRecModeStr = srv.createJsonString("startRecMode");
        final String startLiveViewStr = srv.createJsonString("startLiveview");
        try {
            // startRecMode is sent before startLiveview, and its response is only logged. The live
            // view URL comes from the startLiveview response.
            String startRecModeResp = postHttpMessage("camera", startRecModeStr, "startRecMode");
            Log.logMsg(Log.Type.DBG, "resp: " + startRecModeResp);
            String startLiveViewResp = postHttpMessage("camera", startLiveViewStr, "startLiveview");
            Log.logMsg(Log.Type.DBG, "resp: " + startLiveViewResp);
            final JsonObj jo = new JsonObj(startLiveViewResp);
            Log.logMsg(Log.Type.DBG, "resp: \n" + jo.getAsString());
            startLiveView(jo, mLiveViewPanel);
            mAppl.setLiveViewButtonsSelected(true);
        } catch (ParseErrorEx ex) {
            Log.logMsg(Log.Type.ERR, "\n" + ex.getErrMsg());
        } catch (ConnectionException ex) {            
            Logger.getLogger(SonyCameraProxy.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Parse the JSON code contained in jo for the URL to retrieve the live images from. Then start the loop to get and
     * display the live images.
     *
     * @param jo JSON code as an object.
     * @param lvp panel on which the live images are shown.
     */
    private void startLiveView(JsonObj jo, LiveViewPanel lvp) {
        Log.logMsg(Log.Type.TRC, "Invoked ...");
        String urlStr;
        NodeValue no = jo.getValue("result");
        // The URL is result[0]. A missing result or URL returns without creating a reader.
        NodeArray na = no == null ? null : (NodeArray) no;
        NodeString ni = na == null ? null : (NodeString)na.getNext();
        urlStr = ni == null ? null : ni.getAsStrippedString();
        if (urlStr == null) {
            return;
        }

        // Every backslash is removed, which turns JSON-escaped "\/" into "/".
        urlStr = urlStr.replace("\\", ""); 
        Log.logMsg(Log.Type.DBG, "url: " + urlStr);

        // One reader per start. signalLiveViewStopped sets the field back to null, and
        // handleLiveViewStatus reads null as "no live view running".
        mLiveViewReader = new SonyLiveViewReader(mAppl, this, urlStr, lvp);
        mLiveViewReader.start();
    }

    /**
     * Stops the loop which repeatedly gets the live view images.
     */
    public void stopLiveView() {
        final Service srv = findService("camera");
        final String methStr = "stopLiveview";
        String req = srv.createJsonString(methStr);        
        // The reader is told to stop before the camera is. The field is not cleared here;
        // signalLiveViewStopped does that.
        if (mLiveViewReader != null)
            mLiveViewReader.stopAndWait();
        try {
            String resp = postHttpMessage("camera", req, methStr);
            Log.logMsg(Log.Type.TRC, "resp: " + resp);
            JsonObj jo = new JsonObj(resp);
            Log.logMsg(Log.Type.TRC, "resp: \n" + jo.getAsString());
        } catch (ParseErrorEx ex) {
            Log.logMsg(Log.Type.ERR, "\n" + ex.getErrMsg());
        } catch (ConnectionException ex) {
            Logger.getLogger(SonyCameraProxy.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Get a String ArrayList which holds the available items of the kind 'dataType' queried, e.g. F numbers, shutter
     * speeds, ISO numbers, etc., and returns it. The items are taken from 'mSonyEventParser'.
     *
     * @param dataType the type of the list to be returned.
     * @return an ArrayList filled with the available items.
     */
    public ArrayList<String> getAvailableData(String dataType) {
        // Prefixes: "F" for f-numbers ("4.0" gives "F4.0"), "ISO " for ISO rates, "Size " for
        // post-view sizes. Shutter speeds are copied unchanged. An unknown dataType gives an empty
        // list.
        ArrayList<String> returnList = new ArrayList<String>();
        ArrayList<String> sourceList;
        if (dataType.equals("getAvailableFNumbers")) {
            sourceList = mSonyEventParser.getAvailableFNumbers();
            for (String arg : sourceList)
                returnList.add("F" + arg);

        } else if (dataType.equals("getAvailableShutterSpeeds")) {

            sourceList = mSonyEventParser.getAvailableShutterSpeeds();
            for (String arg : sourceList)
                returnList.add(arg);

        } else if (dataType.equals("getAvailableIsoSpeedRates")) {
            sourceList = mSonyEventParser.getAvailableIsoSpeedRates();
            for (String arg : sourceList)
                returnList.add("ISO " + arg);

        } else if (dataType.equals("getAvailablePostViewImageSizes")) {
            sourceList = mSonyEventParser.getAvailablePostviewImageSizes();
            for (String arg : sourceList)
                returnList.add("Size " + arg);

        } else {
            Log.logMsg(Log.Type.ERR, "Unknown dataType '" + dataType + "' requested!");
        }
        return returnList;
    }

    /**
     * Sends a getEvent request to the camera and parses the received event data.
     *
     * @param longPollingFlag whether the camera is to wait for a change before responding.
     * @return the response of the camera.
     */
    public String getEvent(boolean longPollingFlag) {
        // The flag goes in as a bare JSON literal, giving "params": [true] or [false].
        String fls = longPollingFlag ? "true" : "false"; 
        String[] paramsAr = {fls};
        final Service s = findService("camera");
        String data = s.createJsonString("getEvent", paramsAr);
        String resp = null;
        Log.logMsg(Log.Type.DBG, "longPollingFlag: " + longPollingFlag);
        try {
            resp = postHttpMessage("camera", data, "getEvent");
            // Nothing is parsed on null or on the timeout sentinel, so the mode flags and the
            // available method list keep their previous values.
            if ((resp != null) && (!resp.equals(mPostHttpTimeOutJoStr))) {
                JsonObj jo = new JsonObj(resp);
                mSonyEventParser.parse(jo, longPollingFlag);       // Parse received event data.
                createAvailableApiList(mSonyEventParser.getAvailableApis());
            } else {
                Log.logMsg(Log.Type.EVT, "getEvent(): Timeout.");
            }
            if (mIsInRecMode) {
                // While in recording mode, the sizes are fetched again on every event until at
                // least two are known. Each stored entry already carries the "Size " prefix.
                if ((mPostViewImageSizes == null) || (mPostViewImageSizes.length < 2)) {
                    mPostViewImageSizes = retrievePostViewImageSizes();
                    mAppl.enableSizeLabel(mPostViewImageSizes != null);                
                }
            }
        } catch (ParseErrorEx ex) {
            Log.logMsg(Log.Type.ERR, "\n" + ex.getErrMsg());
        } catch (ConnectionException ex) {
            Logger.getLogger(SonyCameraProxy.class.getName()).log(Level.SEVERE, null, ex);
        }        
        return resp;
    }    
    
    /**
     * Fill the list 'mAvailableCameraMethods' and the method combo box with those methods which have been reported
     * to be currently available, and derive the camera mode from them.
     *
     * @param apiList array with the names of the currently 'available' methods.
     */
    private synchronized void createAvailableApiList(ArrayList<String> apiList) {

        final Service s = findService("camera");
        boolean isStartRecModeThere = false;
        boolean isStopRecModeThere = false;
        boolean isActTakePictureThere = false;
        boolean isStartMovieRecThere = false;
        boolean isStopMovieRecThere = false;
        boolean isStartContShootingThere = false;
        boolean isStopContShootingThere = false;
        boolean isStartBulbShootingThere = false;
        boolean isStopBulbShootingThere = false;
        // Manual focus is assumed unless setTouchAFPosition is among the offered methods.
        boolean isManualFocus = true;
        // The list is rebuilt from scratch on every parsed event. getAvailableCameraApiList hands
        // out this same list object, so holders of it see it change.
        mAvailableCameraMethods.clear();

        for (String api : apiList) {

            if (api.equals("startRecMode"))					isStartRecModeThere = true;
            if (api.equals("stopRecMode"))					isStopRecModeThere = true;
            if (api.equals("actTakePicture"))				isActTakePictureThere = true;
            if (api.equals("startMovieRec"))				isStartMovieRecThere = true;
            if (api.equals("stopMovieRec"))					isStopMovieRecThere = true;
            if (api.equals("startContShooting"))			isStartContShootingThere = true;
            if (api.equals("stopContShooting"))				isStopContShootingThere = true;
            if (api.equals("startBulbShooting"))			isStartBulbShootingThere = true;
            if (api.equals("stopBulbShooting"))				isStopBulbShootingThere = true;
            if (api.equals("setTouchAFPosition"))			isManualFocus = false;
            // findMethod returns null for a name the 'camera' service did not report at start-up;
            // such a name is left out of the list.
            Method me = findMethod(s, api);
            if (me != null)
                mAvailableCameraMethods.add(me);            
            Log.logMsg(Log.Type.DBG, api);
        }

        if (mAppl.getService().equals("camera")) {
            // Sorts apiList in place after the loop above. mAvailableCameraMethods keeps the
            // camera's order while the combo box gets alphabetical order, and the caller's list is
            // reordered too.
            Collections.sort(apiList);
            Log.logMsg(Log.Type.DBG, "Sorted ...");

            mAppl.setMethodComboBox(apiList);
        }

        // The mode comes only from the methods the camera offers right now. It is in recording
        // mode when startRecMode is not offered. It is in the wrong mode when none of
        // actTakePicture, startMovieRec, stopMovieRec, startContShooting, stopContShooting,
        // startBulbShooting or stopBulbShooting is offered.
        mIsInRecMode = !isStartRecModeThere;
        mIsInWrongMode =
                (!isActTakePictureThere) && (!isStartMovieRecThere) && (!isStartContShootingThere) && (!isStopContShootingThere) &&
                (!isStopMovieRecThere)   && (!isStartBulbShootingThere) && (!isStopBulbShootingThere);
        
        // It is in bulb mode when either bulb method is offered. It is in movie mode when it is
        // not in bulb mode and neither actTakePicture nor a continuous-shooting method is offered.
        // Bulb shooting or movie recording is in progress exactly when the matching stop method is
        // offered.
        mIsBulbMode =                                        		isStartBulbShootingThere || isStopBulbShootingThere;
        mIsBulbShooting =                        mIsBulbMode && 	isStopBulbShootingThere;
        mIsMovieMode =           !mIsBulbMode && !isActTakePictureThere && !isStartContShootingThere && !isStopContShootingThere;
        mIsContShooting =      			    					isStartContShootingThere || isStopContShootingThere;
        mIsRecording =      				mIsMovieMode && 	isStopMovieRecThere;        
        mIsManualFocus = isManualFocus;
        
         	Log.logMsg(Log.Type.DBG,
                 "isStartRecModeThere: "		+ isStartRecModeThere
               + ", isStopRecModeThere: " 		+ isStopRecModeThere
               + ", isActTakePictureThere: " 	+ isActTakePictureThere
               + ", isStartMovieRecThere: " 	+ isStartMovieRecThere
               + ", isStopMovieRecThere: " 		+ isStopMovieRecThere
               + ", isStartContShootingThere: " + isStartContShootingThere 
               + ", isStopContShootingThere: " 	+ isStopContShootingThere
               + ", isManualFocus: " 			+ isManualFocus
               + ", isStartBulbShootingThere: " + isStartBulbShootingThere 
               + ", isStopBulbShootingThere: " 	+ isStopBulbShootingThere            
                 );
        Log.logMsg(Log.Type.DBG,
                 "mIsInRecMode: "		+ mIsInRecMode
               + ", mIsMovieMode: "		+ mIsMovieMode
               + ", mIsContShooting: "	+ mIsContShooting
               + ", mIsRecording: "		+ mIsRecording 
               + ", mIsManualFocus: "	+ mIsManualFocus
               + ", mIsBulbMode: "		+ mIsBulbMode
               + ", mIsBulbShooting: "	+ mIsBulbShooting            
                 );
        final RalviVan.CameraMode cmMode;
        if (mIsInWrongMode) {
            cmMode = RalviVan.CameraMode.TAKE_NOTHING;
        } else {
            // When several flags are set, the priority is movie, then bulb, then continuous, else
            // single picture. Touch AF buttons are updated only outside the wrong mode, so in the
            // wrong mode they keep their previous state.
            if (mIsMovieMode)
                cmMode = RalviVan.CameraMode.TAKE_MOVIE;
            else if (mIsBulbMode)
                cmMode = RalviVan.CameraMode.TAKE_BULB;
            else if (mIsContShooting)
                cmMode = RalviVan.CameraMode.TAKE_CONT;
            else
                cmMode = RalviVan.CameraMode.TAKE_PIC;

            mAppl.setTouchAFButtonsEnabled(!mIsManualFocus);
        }

        // The recording time is shown only while recording or bulb shooting, e.g. mRecTime "12"
        // gives " 12 s". Otherwise mRecTime is cleared so an old value cannot reappear at the next
        // recording.
        if ((mIsRecording)||(mIsBulbShooting)) {
            final String recTimeStr = mRecTime.equals("") ? "" : " " + mRecTime + " s";
            mAppl.setCameraMode(cmMode, recTimeStr);
        } else {
            mRecTime = "";
            mAppl.setCameraMode(cmMode, "");
        }
    }

    /**
     * Find the service with name 'serviceName' in the list.
     *
     * @param serviceName name of the service to be searched.
     * @return the service if it has been found, null otherwise.
     */
    private Service findService(String serviceName) {
        for (Service s : mServiceList)
            if (serviceName.equals(s.getName()))
                return s;
        Log.logMsg(Log.Type.ERR, "Service name '" + serviceName + "' not found!");
        return null;
    }

    /**
     * Find the method with name 'methodName' in service 'parentService'.
     *
     * @param parentService service in which the method will be searched.
     * @param methodName name of the method to be searched.
     * @return the method if it has been found, null otherwise.
     */
    private Method findMethod(Service parentService, String methodName) {
        for (Method m : parentService.getMethods())
            if (methodName.equals(m.getName()))
                return m;
        Log.logMsg(Log.Type.ERR, "Method name '" + methodName + "' not found!");
        return null;
    }

    /**
     * While the application is starting, starts or stops the live view according to the reported live view status.
     *
     * @param liveViewStatus "true" if the live view is on.
     */
    public void handleLiveViewStatus(String liveViewStatus) {

        // Only exactly "true" counts as on.
        final boolean isLiveViewOn = liveViewStatus.equals("true");
        boolean isStarting = mAppl.getIsStarting();
        Log.logMsg(Log.Type.TRC, isLiveViewOn+": " + isLiveViewOn);
        // Acts only during start-up and resets the start-up flag after the first status, so later
        // live view status changes are ignored here.
        if (isStarting) {
            if ((isLiveViewOn)&&(mLiveViewReader == null)) {
                startLiveView();
            }
            if ((!isLiveViewOn)&&(mLiveViewReader != null)) {
                stopLiveView();
            }
            mAppl.resetIsStarting();
        }
    }

    /**
     * Parse the JSON code contained in 'batteryStatusObj' for the battery status.
     *
     * @param batteryStatusObj JSON code as an object.
     */
    private void parseBatteryInfo(NodeObj batteryStatusObj) {

        Log.logMsg(Log.Type.DBG, "\n" + batteryStatusObj.getAsString());
        NodeArray batteryInfoAr = (NodeArray)batteryStatusObj.getValue("batteryInfo");
        NodeObj batteryInfoObj = (NodeObj)batteryInfoAr.getNext();
        if (batteryInfoObj == null) {
            Log.logMsg(Log.Type.ERR, "no = null!\n" + batteryStatusObj.getAsString());
            return;
        }
        NodeValue levelDenomNm = batteryInfoObj.getValue("levelDenom");	
        NodeValue levelNumerNm = batteryInfoObj.getValue("levelNumer");
        int levelDenomInt = Integer.parseInt(levelDenomNm.getAsString());
        int level = Integer.parseInt(levelNumerNm.getAsString())*4/levelDenomInt;            
        Log.logMsg(Log.Type.DBG, "levelDenom: " + levelDenomNm.getAsString());
        Log.logMsg(Log.Type.DBG, "levelNumer: " + levelNumerNm.getAsString());
        mAppl.setBatteryIcon(level);		
    }

    /**
     * Retrieves the sizes of the post view images available currently at the camera.
     *
     * @return an array of strings, each prefixed with "Size ". The array is null, if no sizes are available.
     */
    private String[] retrievePostViewImageSizes() {
        final int indWh = 1;		// index of the list of available sizes in the result.
        // Uses the fixed version "1.0", not the version reported for the method.
        final String data = createJsonString("getAvailablePostviewImageSize", null, "1.0");
        String[] postViewImageSizes = null;
        try {
            String resp = postHttpMessage("camera", data, "getAvailablePostviewImageSize");
            if (resp == null) {
                return null;
            }
            JsonObj jo = new JsonObj(resp);
            NodeValue rv = jo.getValue("result");
            NodeArray ra = (NodeArray)rv;
            // The sizes are result[1]. Each gets the "Size " prefix, e.g. "2M" becomes "Size 2M".
            // A missing result leaves the return value null.
            ra = (NodeArray)ra.get(indWh);
            int len = ra.size();
            postViewImageSizes = new String[len];
            for (int ii=0; ii<len; ii++) {
                NodeValue sv = ra.get(ii);
                postViewImageSizes[ii] = "Size " + sv.getAsStrippedString();
            }
        } catch (ConnectionException | ParseErrorEx ex) {
            Logger.getLogger(SonyCameraProxy.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NullPointerException ex) {
        }
        return postViewImageSizes;
    }


    /**
     * Generate resulting JSON string from parameter.<br/>
     * Appropriate for camera devices only.
     * @param methodName method name
     * @param param parameter
     * @return JSON string
     */
    private static String createJsonString(String methodName, String param) {
        // param is wrapped in quotes, e.g. 1.0 becomes "1.0". Null becomes "", which ends as an
        // empty params array. The request version is always "1.0".
        final String nonEmptyPar = param == null ? "" : "\""+param+"\"";
        final String[] paramAr = {nonEmptyPar};
        return createJsonString(methodName, paramAr, "1.0");
    }

    /**
     * Generate/Build resulting JSON string from parameter.
     * @param methodName method name
     * @param params parameter or null
     * @param version optional string
     * @return JSON string
     */
    public static String createJsonString(String methodName, String[] params, String version) {
        // Parameters are inserted verbatim, so each must already be a JSON value: a quoted string,
        // number, literal or object. They are joined with ", " and the final separator is cut off,
        // e.g. {"a","b"} gives "a, b". Null params give "params": []. The id is always 1.
        String netParam = "";
        if (params != null)
            for (String par : params)
                netParam += par + ", ";
        int len = netParam.length();
        if (len > 0) {
            // An element that is "" still adds ", ", which is cut here. So {""} also gives
            // "params": [].
            netParam = netParam.substring(0, len-2);
        }
        return "{\"method\": \"" + methodName + "\""
                + ",\"params\": [" + netParam + "]"
                + ",\"id\": 1"
                + ",\"version\": \""+version+"\""
                + "}";
    }


    /**
     * Creates a list of available method indentifiers using the parsed method
     * names.
     */
    public void createListOfGetAvailableXxxMethods() {
        // Strips the "getAvailable" prefix, e.g. "getAvailableFNumber" gives "FNumber", and leaves
        // out getAvailableApiList. All services are scanned, so a name found in two services is
        // added twice.
        ArrayList<String> methLs = new ArrayList<String>();
        final String getAvailable = "getAvailable";
        for (Service se : mServiceList) {
            for (Method me : se.mMethods) {
                final String mn = me.getName();
                if (mn.length()<getAvailable.length())
                    continue;
                final String os = mn.subSequence(0,getAvailable.length()).toString();
                if ((!os.equals(getAvailable)) || (mn.equals("getAvailableApiList"))){
                    continue;
                }
                methLs.add(mn.substring(getAvailable.length()));
            }
        }
        for (String s : methLs)
            Log.logMsg(Log.Type.DBG, s);
        mAppl.createCameraSettings(methLs);
    }

    /**
     * Retrieves the storage information from the camera.
     */
    public JsonObj getStorageInformation() {
        JsonObj sInfo = null;
        try {
            String res = triggerMethod("camera", "getStorageInformation", "");
            Log.logMsg(Log.Type.TRC, "resp: " + mNl + res);
            JsonObj jo = new JsonObj(res);
            NodeValue no = jo.getValue("result");
            NodeArray na = (NodeArray)no;
            // The storage entry is result[0][0], parsed again from its text into a separate
            // JsonObj. The method returns null after a connection or parse failure.
            na = (NodeArray)na.get(0);
            Log.logMsg(Log.Type.DBG, na.getAsString());
            sInfo = new JsonObj(na.get(0).getAsString());
        } catch (ConnectionException ex) {
            Log.logMsg(Log.Type.ERR, "'getStorageInformation' could not be executed - connection error!");
        } catch (ParseErrorEx ex) {
            Log.logMsg(Log.Type.ERR, "getStorageInformation() could not be executed - parse error!");
        }
        return sInfo;
    }

    public NodeArray setCameraFunction(boolean toCntTr) {
        // The value keeps its quotes so it becomes a JSON string parameter.
        String s = toCntTr ? "\"Contents Transfer\"" : "\"Remote Shooting\"";
        NodeArray na = null;
        try {
            String res = triggerMethod("camera", "setCameraFunction", s);
            Log.logMsg(Log.Type.TRC, "resp: " + mNl + res);
            JsonObj jo = new JsonObj(res);
            NodeValue no = jo.getValue("result");
            na = (NodeArray)no;
            // Falls back to the error array, so the caller gets either the result or the error
            // array.
            if (na == null) {
                no = jo.getValue("error");
                na = (NodeArray)no;
            }
            Log.logMsg(Log.Type.DBG, na.getAsString());        
        } catch (ConnectionException ex) {
            Log.logMsg(Log.Type.ERR, "'setCameraFunction' could not be executed - connection error!");
        } catch (ParseErrorEx ex) {
            Log.logMsg(Log.Type.ERR, "setCameraFunction() could not be executed - parse error!");
        }
        return na;
    }

    public String getSchemeList() {
        String res = null;
        try {
            String resp = triggerMethod("avContent", "getSchemeList", "");
            Log.logMsg(Log.Type.TRC, "resp: " + mNl + resp);
            JsonObj jo = new JsonObj(resp);
            NodeValue no = jo.getValue("result");
            // The scheme name is read from result[0][0]. Null is returned after a connection or
            // parse failure.
            NodeArray na = (NodeArray)no;
            no = na.getNext();
            na = (NodeArray)no;
            Log.logMsg(Log.Type.DBG, "na2: " + na.getAsString());
            res = na.getNext().getAsString();
            Log.logMsg(Log.Type.DBG, "res: " + mNl + res);
            jo = new JsonObj(res);
            res = jo.getValueAsString("scheme");
        } catch (ConnectionException ex) {
            Log.logMsg(Log.Type.ERR, "'getSchemeList' could not be executed - connection error!");
        } catch (ParseErrorEx ex) {
            Log.logMsg(Log.Type.ERR, "getSchemeList() could not be executed - parse error!");
        }
        Log.logMsg(Log.Type.DBG, "res: '" + res + "'");
        return res;
    }

    public String getSourceList() {
        String res = null;
        try {
            String s = "{\"scheme\": \"storage\"}";
            String resp = triggerMethod("avContent", "getSourceList", s);
            Log.logMsg(Log.Type.DBG, "resp: " + mNl + resp);
            JsonObj jo = new JsonObj(resp);
            NodeValue no = jo.getValue("result");
            NodeArray na = (NodeArray)no;
            // The source is read from the object at result[0][0].
            na = (NodeArray)na.getNext();
            no = na.getNext();
            NodeObj no2 = (NodeObj)no;
            jo = new JsonObj(no2);
            res = jo.getValueAsString("source");        
        } catch (ConnectionException ex) {
            Log.logMsg(Log.Type.ERR, "'getSourceList' could not be executed - connection error!");
        } catch (ParseErrorEx ex) {
            Log.logMsg(Log.Type.ERR, "getSourceList() could not be executed - parse error!");
        }
        Log.logMsg(Log.Type.DBG, "res: '" + res + "'");
        return res;
    }

    public int getContentCount() {
        String res = null;
        try {
            // Always queries memoryCard1, all targets, flat view.
            String s = "{\"uri\": \"storage:memoryCard1\", \"target\": \"all\", \"view\": \"flat\"}";
            String resp = triggerMethod("avContent", "getContentCount", s);
            Log.logMsg(Log.Type.DBG, "resp: " + mNl + resp);
            // Null only comes from a missing avContent service. -1 means no count: missing
            // service, no result member (an error dialog is shown then), or a connection or parse
            // failure.
            if (resp == null) {
                return -1;
            }
            JsonObj jo = new JsonObj(resp);
            NodeValue no = jo.getValue("result");
            if (no == null) {
                final String ttl = mAppl.mBundle.getString("MSG_CAMERA-RC-ERROR");
                final String msg = mAppl.mBundle.getString("TRANSFER-FILES-DLG_CONNECTION-ERR");
                Toolkit.getDefaultToolkit().beep();
                JOptionPane.showMessageDialog(mAppl, msg, ttl, JOptionPane.ERROR_MESSAGE);            
                return -1;
            }
            NodeArray na = (NodeArray)no;
            no = na.getNext();
            NodeObj no2 = (NodeObj)no;
            jo = new JsonObj(no2);
            res = jo.getValueAsString("count");
        } catch (ConnectionException ex) {
            Log.logMsg(Log.Type.ERR, "'getContentCount' could not be executed - connection error!");
        } catch (ParseErrorEx ex) {
            Log.logMsg(Log.Type.ERR, "getContentCount() could not be executed - parse error!");
        }
        Log.logMsg(Log.Type.DBG, "res: " + res);
        return res == null ? -1 : Integer.parseInt(res);
    }

    public NodeArray getContentList(int stIdx, int cnt) {
        NodeArray na = null;
        try {
            // stIdx and cnt go in as JSON numbers. The return value is result[0], or null when
            // there is no result member.
            String s = "{\"uri\": \"storage:memoryCard1\", \"stIdx\": " + stIdx + ", \"cnt\": " + cnt + ", \"view\": \"flat\", \"sort\": \"\" }";
            String resp = triggerMethod("avContent", "getContentList", s);
            JsonObj jo = new JsonObj(resp);
            Log.logMsg(Log.Type.DBG, "stIdx: " + stIdx + ", cnt: " + cnt  + ", jo: " + mNl + jo.getAsString());
            NodeValue no = jo.getValue("result");
            if (no != null) {
                na = (NodeArray)no;
                no = na.getNext();
                na = (NodeArray)no;
            }
        } catch (ConnectionException ex) {
            Log.logMsg(Log.Type.ERR, "'getContentList' could not be executed - connection error!");
        } catch (ParseErrorEx ex) {
            Log.logMsg(Log.Type.ERR, "getContentCount() could not be executed - parse error!");
        }
        return na;
    }

    public boolean deleteContent(String filePath) {
        ArrayList<String> fpAr = new ArrayList<String>();
        fpAr.add(filePath);
        return deleteContent(fpAr);
    }
    
    public boolean deleteContent(ArrayList<String> filePathLs) {
        boolean delCont = false;
        // filePathLs must not be empty, since the cut of the trailing comma would throw. Paths go
        // between quotes without escaping, e.g. a and b give {"uri": ["a","b"]}. Success means the
        // response has no "error" member.
        String names = "";
        for(String fp : filePathLs) {
            names += "\"" + fp + "\",";
        }
        names = names.substring(0, names.length()-1);
        String s = "{ \"uri\": [" + names + "] }";
        try {
            String resp = triggerMethod("avContent", "deleteContent", s);
            JsonObj jo = new JsonObj(resp);
            Log.logMsg(Log.Type.DBG, "resp: " + mNl + jo.getAsString());
            NodeValue no = jo.getValue("error");
            NodeArray na = (NodeArray)no;
            delCont = na == null;
        } catch (ConnectionException ex) {
            Log.logMsg(Log.Type.ERR, "'getContentList' could not be executed - connection error!");
        } catch (ParseErrorEx ex) {
            Log.logMsg(Log.Type.ERR, "getContentCount() could not be executed - parse error!");
        }
        return delCont;
    }

    /**
     * One discovered service. Its versions and methods are requested from the camera while it is
     * being constructed.
     */
    private class Service implements java.io.Serializable {

        static final long serialVersionUID = 40;			// Series version ID.
        private final String mName;
        private final String mUrl;
        private final ArrayList<String> mVersions;
        private final ArrayList<Method> mMethods;

        public String getName() {
            return mName;
        }

        public String getUrl() {
            return mUrl;
        }

        public ArrayList<String> getVersions() {
            return mVersions;
        }

        public ArrayList<Method> getMethods() {
            return mMethods;
        }

        /**
         * Construction blocks on the network: one getVersions request plus one getMethodTypes
         * request per version, each with 10 s timeouts.
         */
        private Service(String aName, String aUrl) {
            Log.logMsg(Log.Type.CRT, "Constructing " + aName + "' ...");
            mName = aName;
            mUrl = aUrl;
            mVersions = retrieveVersions();
            mMethods = retrieveMethods();
            Log.logMsg(Log.Type.CRT, "'"+ aName + "' constructed.");
        }

        private ArrayList<String> retrieveVersions() {
            ArrayList<String> verLst = new ArrayList<String>();
            final String data = SonyCameraProxy.createJsonString("getVersions", null, "1.0");
            // Resolves to Service.postHttpMessage. A failure yields null here instead of an
            // exception.
            final String verStr = postHttpMessage(data);

            try {
                final JsonObj jo = new JsonObj(verStr);
                Log.logMsg(Log.Type.CRT, mName);
                Log.logMsg(Log.Type.JSN, "jo:\n" + jo.getAsString());
                NodeValue no = jo.getValue("result");
                // The result array's first element is the list of version strings.
                NodeArray na = (NodeArray)no;
                no = na.getNext();
                na = (NodeArray)no;
                Log.logMsg(Log.Type.CRT, na.getAsString());
                for(no = na.getNext(); no != null; no = na.getNext()) {
                    verLst.add(no.getAsStrippedString());
                }        
            } catch (ParseErrorEx ex) {
                Logger.getLogger(SonyCameraProxy.class.getName()).log(Level.SEVERE, null, ex);
            }
            return verLst;
        }

        final ArrayList<Method> retrieveMethods() {
            ArrayList<Method> metLst = new ArrayList<Method>();
            Log.logMsg(Log.Type.CRT, "Number of versions in Service '" + mName + "': " + mVersions.size());
            // Versions are walked from last to first, and a method name already collected is
            // skipped. For a method offered under several versions, the entry from the version
            // listed last is kept. Its version string is the one later used in requests for that
            // method.
            for (int ii = mVersions.size() - 1; ii >= 0; ii--) {
                String ver = mVersions.get(ii);
                Log.logMsg(Log.Type.CRT, "Retrieving methods of Service '" + mName + "' with version " + ver + " ...");
                // The version goes in as the single quoted parameter, e.g. ver 1.1 gives "params":
                // ["1.1"]. The request itself always carries version "1.0".
                String data = SonyCameraProxy.createJsonString("getMethodTypes", ver);
                Log.logMsg(Log.Type.JSN, "data: " + data);
                String methStr = postHttpMessage(data);
                if (methStr != null) {

                    try {
                        JsonObj jo = new JsonObj(methStr);
                        Log.logMsg(Log.Type.JSN, "resp:\n" + jo.getAsString());
                        // The method list is read from the "results" member, unlike other
                        // responses, which use "result". Each element is one method description
                        // array.
                        NodeValue no = jo.getValue("results");
                        NodeArray na = (NodeArray)no;
                        for (no = na.getNext(); no != null; no = na.getNext()) {
                            Method m = new Method((NodeArray)no);
                            if (!findMethod(metLst, m.getName())) {
                                metLst.add(m);
                            }
                        }        
                    } catch (ParseErrorEx ex) {
                        Logger.getLogger(SonyCameraProxy.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
            return metLst;
        }

        private boolean findMethod(ArrayList<Method> mLst, String methodName) {
            boolean found = false;
            for (Method m : mLst)
                if (m.mName.equals(methodName)) {
                    found = true;
                    break;
                }
            return found;
        }

        private Method findMethod(String methodName) {
            for (Method m : mMethods)
                if (m.mName.equals(methodName)) {
                    return m;
                }
            Log.logMsg(Log.Type.ERR, "Method name '" + methodName + "' not found!");
            return null;
        }

        private String createJsonString(String methodName) {
            Method m = findMethod(methodName);
            // Falls back to version "1.0" when the method is unknown to this service. Otherwise
            // the version stored for the method is used.
            String ver = "1.0";
            if (m == null) {
                Log.logMsg(Log.Type.ERR, "Method '" + methodName + "' not found in service '" + mName + "'!");
            } else {
                ver = m.getVersion();
            }
            return SonyCameraProxy.createJsonString(methodName, null, ver);
        }

        /**
         * Generate resulting JSON string from parameters. The version is taken from the version defined for this method
         * in the given service
         *
         * @param methodName method name
         * @param params parameter or null
         * @return JSON string
         */
        private String createJsonString(String methodName, String[] params) {
            Method m = findMethod(methodName);
            String ver = "1.0";
            if (m == null) {
                Log.logMsg(Log.Type.ERR, "Method '" + methodName + "' not found in service '" + mName + "'!");
            } else {
                ver = m.getVersion();
            }
            return SonyCameraProxy.createJsonString(methodName, params, ver);
        }



        /**
         * Sends a JSON string 'data' using the POST function via HTTP.
         *
         * @param data JSON code as a String which is 'posted'.
         * @return response string or null if an error occurred.
         */
        public final String postHttpMessage(String data) {
            // Unlike the outer postHttpMessage, this never throws and never touches the command
            // label. Any failure, including a non-200 code, yields null. The read timeout here is
            // 10 s.
            OutputStream httpOutputStream = null;
            OutputStreamWriter wr = null;
            InputStream httpInputStream = null;
            String responseStr = null;
            String urlStr = mUrl + "/" + mName;
            if (urlStr == null) {
                return responseStr;
            }
            try {
                Log.logMsg(Log.Type.TRC, "data: " + data);
                Log.logMsg(Log.Type.TRC, "urls: " + urlStr);
				URL url = new URL(urlStr);        // Get URL of the file.
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();	// Open connection to this url.
				conn.setRequestMethod("POST");
				conn.setConnectTimeout(10 * 1000);
				conn.setReadTimeout(10 * 1000);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				if (conn == null) {

					Log.logMsg(Log.Type.ERR, "Open connection failed!");
				}
				else {
					httpOutputStream = conn.getOutputStream();
					wr = new OutputStreamWriter(httpOutputStream, "UTF-8");
                    wr.write(data);
                    wr.flush();

					int resCode = conn.getResponseCode();
					if (resCode == HttpURLConnection.HTTP_OK) {
						httpInputStream = conn.getInputStream();
					}
					if (httpInputStream == null) {
						Log.logMsg(Log.Type.ERR, "httpPost: Response Code Error: " + resCode + ": " + urlStr);
					}
				}
			} catch (MalformedURLException ex) {
	        	Logger.getLogger(SonyCameraProxy.class.getName()).log(Level.SEVERE, null, ex);
			} catch (IOException ex) {
	        	Logger.getLogger(SonyCameraProxy.class.getName()).log(Level.SEVERE, null, ex);
			} finally {
				try {
					if (wr != null) wr.close();
				} catch (IOException ex) {
					Logger.getLogger(SonyCameraProxy.class.getName()).log(Level.SEVERE, null, ex);
				}
				try {
					if (httpOutputStream != null) httpOutputStream.close();
				} catch (IOException ex) {
					Logger.getLogger(SonyCameraProxy.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
            if (httpInputStream == null) {                
                Log.logMsg(Log.Type.ERR, "Input stream not available!");
            } else {
                    BufferedReader httpInReader = null;
				try {
                    StringBuilder sb = new StringBuilder();
                    int cp;
                    httpInReader = new BufferedReader(new InputStreamReader(httpInputStream));
                    while ((cp = httpInReader.read()) != -1) {                                                
                        sb.append((char) cp);
                    }
                        return sb.toString();
                } catch (IOException ex) {
                    Logger.getLogger(SonyCameraProxy.class.getName()).log(Level.SEVERE, null, "httpPost: read error: " + ex);
                } finally {
                    try {
                        if (httpInReader != null) httpInReader.close();
                    } catch (IOException ex) {
                        Logger.getLogger(SonyCameraProxy.class.getName()).log(Level.SEVERE, null, "IOException while closing BufferedReader: " + ex);
                    }
                }
            }    
            return responseStr;
        }

        /**
         * Show data of the service in console window.
         *
         * @param typ type of the log message.
         */
        public void logService(Log.Type typ) {
            Log.logMsg(typ, "mName: " + mName + ", mUrl: " + mUrl);
            for (Method m : mMethods) {
                m.log(typ);
            }
        }
    } // End of class Service
    
    
    public class EventData {
        
        int mIdx;
        String mType;
        String mName;
        NodeValue mValue;
        
        public EventData(int id, String ty, String nm) {
            mIdx = id;
            mType = ty;
            mName = nm;
            mValue = null;
        }
    }

    public class ConnectionException extends Exception {
        
    }

    /**
     * One API method as reported by getMethodTypes, with its parameter types and the version used
     * in requests for it.
     */
    public class Method implements java.io.Serializable {
        static final long serialVersionUID = 40;				// Series version ID.
        private final String mName;
        private ArrayList<NamedParam> mInParams = null;			// incoming parameter
        private ArrayList<NamedParam> mOutParams = null;		// outgoing parameter
        private final String mVersion;
        private boolean mIsAvailable;

        public String getName() {
            return mName;
        }

        public String getVersion() {
            return mVersion;
        }

        public ArrayList<NamedParam> getInParams() {
            return mInParams;
        }

        public ArrayList<NamedParam> getOutParams() {
            return mOutParams;
        }

        public Method(NodeArray no) {
            Log.logMsg(Log.Type.INF, "Constructing ...");
            // The description array is read in fixed order: name, input types, output types,
            // version.
            mName = no.getNext().getAsStrippedString();
            NodeArray niIn = (NodeArray)no.getNext();
            NodeArray niOut = (NodeArray)no.getNext();
            mVersion = no.getNext().getAsStrippedString();
            Log.logMsg(Log.Type.DBG, "mName: " + mName+", mVersion: " + mVersion);
            mInParams = retrieveInOrOutParams(niIn);
            mOutParams = retrieveInOrOutParams(niOut);
            Log.logMsg(Log.Type.INF, "Constructed.");
        }

        final ArrayList<NamedParam> retrieveInOrOutParams(NodeArray no) {
            ArrayList<NamedParam> paramLst = new ArrayList<NamedParam>();
            NodeValue nv = no.getNext();
            if (nv != null) {
                paramLst = new ArrayList<NamedParam>();
            }
            for (; nv != null; nv = no.getNext()) {
                String s = nv.getAsStrippedString();
                // Entries starting with '{' describe an object: escaped quotes are unescaped, one
                // trailing '*' is dropped, and each member becomes a NamedParam. For example,
                // {\"uri\":\"string\"}* gives NamedParam("uri", "string"). Other entries become
                // one unnamed NamedParam holding the type. An empty entry fails at charAt(0).
                if (s.charAt(0) == '{') {
                    s = s.replace("\\\"", "\"");
                    if (s.charAt(s.length() - 1) == '*') {
                        Log.logMsg(Log.Type.INF, "Removing trailing '*' in '" + s + "'!");
                        s = s.substring(0, s.length() - 1);
                    }
                    retrieveNamedParams(s, paramLst);
                } else {
                    paramLst.add(new NamedParam("", nv.getAsStrippedString()));
                }
            }
            return paramLst;
        }

        /**
         * Extracts parameters from parameter list.
         *
         * @param json JSON code as a string.
         * @param retPar output array in which all the parameters found are copied.
         */
        final void retrieveNamedParams(String json, ArrayList<NamedParam> retPar) {
            try {
                Log.logMsg(Log.Type.DBG, "Parsing '" + json + "'.");
                JsonObj jo = new JsonObj(json);
                for (NodePair nv = jo.getNext(); nv != null; nv = jo.getNext()) {
                    String nm = nv.getString().getAsStrippedString();
                    String tp = nv.getValue().getAsStrippedString();
                    Log.logMsg(Log.Type.DBG, "name: " + nm + ", type: " + tp);
                    retPar.add(new NamedParam(nm, tp));
                }
            } catch (ParseErrorEx ex) {
                Log.logMsg(Log.Type.ERR, "\n" + ex.getErrMsg());
            }
        }

        public String[] getInParamsStrAr() {
            final int inParamsNum = mInParams.size();
            final String[] inParamsAr = new String[inParamsNum];
            for(int ii=0; ii<inParamsNum; ii++) {
                NamedParam np = mInParams.get(ii);
                // Example: an unnamed "bool" stays "bool", and a named ("uri", "string") gives
                // "uri": string with the name quoted.
                final String nm = np.getName().equals("") ? np.mType : "\"" + np.mName + "\": " + np.mType;
                inParamsAr[ii] = nm;
            }
            return inParamsAr;
        }
        
        public void log(Log.Type typ) {        
            Log.logMsg(typ, "mVersion: " + mVersion + ", mName: " + mName);
            if (mInParams != null) {
                for (NamedParam p : mInParams) {
                    Log.logMsg(typ, "\t inParam: " + p.getAsString());
                }
            }
            if (mOutParams != null) {
                for (NamedParam p : mOutParams) {
                    Log.logMsg(typ, "\toutParam: " + p.getAsString());
                }
            }
        }
    } // end-class Method

    public class NamedParam implements java.io.Serializable {
        
        static final long serialVersionUID = 40;				// Series version ID.
        String mName;
        String mType;
        
        public String getName() {
            return mName;
        }
        
        public String getType() {
            return mType;
        }

        public NamedParam(String nm, String tp) {

            mName = nm;
            mType = tp;
        }        
        
        public String getAsString() {
            String n = "";
            // A null or empty name gives only the type.
            if ((mName != null)&&(!mName.equals(""))) {
                n = mName + ": ";
            }
            return n + mType;
        }

    } // end-class NamedParam
}
