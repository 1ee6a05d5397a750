/*
 * CameraStandIn: a plain stand-in for the camera, which is a device and is not rebuilt here.
 *
 * It answers what Camera RC sends to a camera, on 127.0.0.1 only: an SSDP M-SEARCH on UDP port
 * 1900, the device description over HTTP, JSON-RPC over HTTP POST for the services "camera",
 * "avContent" and "system", a JPEG live-view stream and the files it holds. Every answer is
 * computed from its own state: the pictures it draws, the settings it was given, its zoom
 * position and its running recordings.
 *
 * Start: java stubs/CameraStandIn.java [http-port]      (default port 8080)
 * Tests start it in-process through CameraStandIn.start(port), port 0 picking a free one.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class CameraStandIn
{
    private static final String HOST = "127.0.0.1";
    private static final String[] SYSTEM_METHODS = {"getVersions", "getMethodTypes"};
    private static final String[] AVCONTENT_METHODS = {"getVersions", "getMethodTypes", "getSchemeList",
        "getSourceList", "getContentCount", "getContentList", "deleteContent"};
    private static final String[] CAMERA_METHODS = {"getVersions", "getMethodTypes", "getApplicationInfo",
        "getAvailableApiList", "getEvent", "startRecMode", "stopRecMode", "startLiveview", "stopLiveview",
        "actTakePicture", "awaitTakePicture", "startMovieRec", "stopMovieRec", "startBulbShooting",
        "stopBulbShooting", "startContShooting", "stopContShooting", "actHalfPressShutter",
        "cancelHalfPressShutter", "setTouchAFPosition", "actZoom", "setFNumber", "getAvailableFNumber",
        "setShutterSpeed", "getAvailableShutterSpeed", "setIsoSpeedRate", "getAvailableIsoSpeedRate",
        "setExposureMode", "getAvailableExposureMode", "setShootMode", "getAvailableShootMode",
        "setPostviewImageSize", "getAvailablePostviewImageSize", "setFocusMode", "getAvailableFocusMode",
        "setExposureCompensation", "setWhiteBalance", "getAvailableWhiteBalance", "setContShootingMode",
        "getAvailableContShootingMode", "setZoomSetting", "setCameraFunction", "getStorageInformation"};
    // Methods that are always offered, whatever the camera does.
    private static final List<String> ALWAYS = Arrays.asList("getVersions", "getMethodTypes",
        "getApplicationInfo", "getAvailableApiList", "getEvent", "setCameraFunction", "getStorageInformation",
        "getAvailableWhiteBalance", "awaitTakePicture");

    private final HttpServer mServer;
    private final DatagramSocket mSsdpSocket;
    private final ScheduledExecutorService mTicker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "camera-stand-in-ticker");
        t.setDaemon(true);
        return t;
    });
    private final int mPort;

    // The camera's state; every change raises mVersion and wakes a waiting getEvent.
    private long mVersion = 1;
    private long mDeliveredVersion = 0;
    private boolean mIsRecMode = false;
    private boolean mIsLiveView = false;
    private int mStreamGeneration = 0;
    private String mCameraFunction = "Remote Shooting";
    private String mExposureMode = "Manual";
    private String mShootMode = "still";
    private String mFNumber = "4.0";
    private String mShutterSpeed = "1/125";
    private String mIsoSpeedRate = "AUTO";
    private String mFocusMode = "AF-S";
    private String mFocusStatus = "Not Focusing";
    private String mPostviewImageSize = "2M";
    private String mWhiteBalance = "Auto WB";
    private int mColorTemperature = -1;
    private boolean mIsWhiteBalanceNew = true;
    private int mExposureCompensation = 0;
    private String mContShootingMode = "Single";
    private String mZoomSetting = "Optical zoom only";
    private int mZoomPosition = 0;
    private int mZoomDirection = 0;
    private double mTouchX = -1;
    private double mTouchY = -1;
    private boolean mIsRecording = false;
    private boolean mIsBulbShooting = false;
    private boolean mIsContShooting = false;
    private int mRecordingTime = 0;
    private int mBulbTime = 0;
    private int mBatteryLevel = 4;
    private int mFileNo = 0;
    private final List<Picture> mPictures = new ArrayList<>();
    private final List<Picture> mContShots = new ArrayList<>();
    private Picture mPendingPicture;
    private Map<String, Object> mTakePictureEvent;
    private Map<String, Object> mBulbShootingEvent;
    private Map<String, Object> mContShootingEvent;

    private static final class Picture
    {
        final String mName;
        final String mCreated;
        final byte[] mJpeg;
        final byte[] mThumbnail;

        Picture(String name, String created, byte[] jpeg, byte[] thumbnail)
        {
            mName = name;
            mCreated = created;
            mJpeg = jpeg;
            mThumbnail = thumbnail;
        }
    }

    public static void main(String[] args) throws IOException
    {
        CameraStandIn camera = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Camera stand-in: SSDP on udp://" + HOST + ":1900, HTTP on " + camera.baseUrl());
    }

    public static CameraStandIn start(int port) throws IOException
    {
        return new CameraStandIn(port);
    }

    private CameraStandIn(int port) throws IOException
    {
        mSsdpSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(HOST), 1900));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 0);
        mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "camera-stand-in-http");
            t.setDaemon(true);
            return t;
        }));
        mServer.createContext("/dd.xml", this::handleDeviceDescription);
        mServer.createContext("/sony/", this::handleRpc);
        mServer.createContext("/liveview/", this::handleLiveView);
        mServer.createContext("/files/", this::handleFile);
        mServer.start();
        mPort = mServer.getAddress().getPort();
        for (int ii = 0; ii < 3; ii++)
        {
            mPictures.add(drawPicture());
        }
        Thread ssdp = new Thread(this::answerSsdp, "camera-stand-in-ssdp");
        ssdp.setDaemon(true);
        ssdp.start();
        mTicker.scheduleAtFixedRate(this::tick, 100, 100, TimeUnit.MILLISECONDS);
    }

    public String baseUrl()
    {
        return "http://" + HOST + ":" + mPort;
    }

    public void stop()
    {
        mTicker.shutdownNow();
        mServer.stop(0);
        mSsdpSocket.close();
        synchronized (this)
        {
            mIsLiveView = false;
            changed();
        }
    }

    // ----------------------------------------------------------------------------------------
    // SSDP and the device description
    // ----------------------------------------------------------------------------------------
    private void answerSsdp()
    {
        byte[] buf = new byte[2048];
        while (!mSsdpSocket.isClosed())
        {
            try
            {
                DatagramPacket request = new DatagramPacket(buf, buf.length);
                mSsdpSocket.receive(request);
                String text = new String(request.getData(), 0, request.getLength(), StandardCharsets.UTF_8);
                // Any datagram starting with M-SEARCH gets an answer, because its ST header is not
                // checked. An SSDP device answers only searches whose target matches it, or
                // ssdp:all.
                if (!text.startsWith("M-SEARCH"))
                {
                    continue;
                }
                byte[] reply = ("HTTP/1.1 200 OK\r\n"
                        + "CACHE-CONTROL: max-age=1800\r\n"
                        + "EXT:\r\n"
                        + "LOCATION: " + baseUrl() + "/dd.xml\r\n"
                        + "SERVER: Camera stand-in UPnP/1.0\r\n"
                        + "ST: urn:schemas-sony-com:service:ScalarWebAPI:1\r\n"
                        + "USN: uuid:00000000-0000-0000-0000-000000000001::urn:schemas-sony-com:service:ScalarWebAPI:1\r\n"
                        + "\r\n").getBytes(StandardCharsets.UTF_8);
                mSsdpSocket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            } catch (IOException ex)
            {
                if (!mSsdpSocket.isClosed())
                {
                    System.err.println("Camera stand-in: SSDP: " + ex);
                }
            }
        }
    }

    private void handleDeviceDescription(HttpExchange ex) throws IOException
    {
        StringBuilder services = new StringBuilder();
        for (String service : new String[] {"camera", "avContent", "system"})
        {
            services.append("      <av:X_ScalarWebAPI_Service>\n")
                    .append("        <av:X_ScalarWebAPI_ServiceType>").append(service).append("</av:X_ScalarWebAPI_ServiceType>\n")
                    .append("        <av:X_ScalarWebAPI_ActionList_URL>").append(baseUrl()).append("/sony</av:X_ScalarWebAPI_ActionList_URL>\n")
                    .append("      </av:X_ScalarWebAPI_Service>\n");
        }
        String xml = "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\""
                + " xmlns:av=\"urn:schemas-sony-com:av\">\n  <device>\n"
                + "    <friendlyName>Camera stand-in</friendlyName>\n"
                + "    <av:X_ScalarWebAPI_DeviceInfo>\n     <av:X_ScalarWebAPI_ServiceList>\n"
                + services
                + "     </av:X_ScalarWebAPI_ServiceList>\n    </av:X_ScalarWebAPI_DeviceInfo>\n  </device>\n</root>\n";
        send(ex, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    // ----------------------------------------------------------------------------------------
    // JSON-RPC
    // ----------------------------------------------------------------------------------------
    private void handleRpc(HttpExchange ex) throws IOException
    {
        String service = ex.getRequestURI().getPath().substring("/sony/".length());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object answer;
        try
        {
            @SuppressWarnings("unchecked")
            Map<String, Object> request = (Map<String, Object>) new Json(body).parse();
            String method = (String) request.get("method");
            @SuppressWarnings("unchecked")
            List<Object> params = request.get("params") == null ? new ArrayList<>() : (List<Object>) request.get("params");
            answer = call(service, method, params);
        } catch (RuntimeException e)
        {
            answer = error(2, "Illegal Argument: " + e.getMessage());
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> response = (Map<String, Object>) answer;
        // Every answer carries id 1, whatever id the request sent, whereas in JSON-RPC an answer
        // repeats the request's id.
        response.put("id", 1);
        send(ex, "application/json", Json.write(response).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> result(Object... values)
    {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", new ArrayList<>(Arrays.asList(values)));
        return m;
    }

    private static Map<String, Object> error(int code, String text)
    {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", Arrays.asList(code, text));
        return m;
    }

    private static Map<String, Object> obj(Object... keyValues)
    {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int ii = 0; ii < keyValues.length; ii += 2)
        {
            m.put((String) keyValues[ii], keyValues[ii + 1]);
        }
        return m;
    }

    private Object call(String service, String method, List<Object> params)
    {
        String[] served = service.equals("camera") ? CAMERA_METHODS
                : service.equals("avContent") ? AVCONTENT_METHODS
                : service.equals("system") ? SYSTEM_METHODS : new String[0];
        if (!Arrays.asList(served).contains(method))
        {
            return error(12, "No Such Method");
        }
        if (method.equals("getVersions"))
        {
            return result(Arrays.asList("1.0"));
        }
        if (method.equals("getMethodTypes"))
        {
            List<Object> list = new ArrayList<>();
            for (String name : served)
            {
                list.add(Arrays.asList(name, inTypes(name), outTypes(name), "1.0"));
            }
            return obj("results", list);
        }
        if (method.equals("getEvent"))
        {
            return getEvent(!params.isEmpty() && Boolean.TRUE.equals(params.get(0)));
        }
        synchronized (this)
        {
            if (service.equals("avContent"))
            {
                return callAvContent(method, params);
            }
            // Entering the recording mode again does no harm, so it is always accepted.
            if (!availableApis().contains(method) && !method.equals("startRecMode"))
            {
                return error(1, "Not Available Now");
            }
            Object answer = callCamera(method, params);
            changed();
            return answer;
        }
    }

    private static List<String> inTypes(String method)
    {
        if (method.startsWith("set") && !method.equals("setTouchAFPosition") && !method.equals("setWhiteBalance"))
        {
            return method.equals("setExposureCompensation") ? Arrays.asList("int")
                    : method.equals("setContShootingMode") || method.equals("setZoomSetting")
                    ? Arrays.asList("{\"" + (method.equals("setZoomSetting") ? "zoom" : "contShootingMode") + "\":\"string\"}")
                    : Arrays.asList("string");
        }
        switch (method)
        {
            case "getEvent": return Arrays.asList("bool");
            case "getMethodTypes": return Arrays.asList("string");
            case "setTouchAFPosition": return Arrays.asList("double", "double");
            case "setWhiteBalance": return Arrays.asList("string", "bool", "int");
            case "actZoom": return Arrays.asList("string", "string");
            case "getSourceList": return Arrays.asList("{\"scheme\":\"string\"}");
            case "getContentCount": return Arrays.asList("{\"uri\":\"string\", \"target\":\"string\", \"view\":\"string\"}");
            case "getContentList": return Arrays.asList("{\"uri\":\"string\", \"stIdx\":\"int\", \"cnt\":\"int\", \"view\":\"string\", \"sort\":\"string\"}");
            case "deleteContent": return Arrays.asList("{\"uri\":\"string*\"}");
            default: return new ArrayList<>();
        }
    }

    private static List<String> outTypes(String method)
    {
        return method.startsWith("getAvailable") ? Arrays.asList("string", "string*")
                : method.startsWith("get") ? Arrays.asList("string*") : Arrays.asList("int");
    }

    private Object callCamera(String method, List<Object> params)
    {
        String p0 = params.isEmpty() ? null : String.valueOf(params.get(0));
        switch (method)
        {
            case "getApplicationInfo": return result("Camera stand-in", "2.1.0");
            case "getAvailableApiList": return result(availableApis());
            case "startRecMode": mIsRecMode = true; return result(0);
            case "stopRecMode": mIsRecMode = false; stopStream(); return result(0);
            case "startLiveview":
                mIsLiveView = true;
                return result(baseUrl() + "/liveview/stream");
            case "stopLiveview": stopStream(); return result(0);
            case "actTakePicture":
                if (mShutterSpeed.contains("\""))
                {
                    stopStream();
                }
                mPendingPicture = drawPicture();
                mPictures.add(mPendingPicture);
                mTakePictureEvent = obj("type", "takePicture", "takePictureUrl", Arrays.asList(postviewUrl(mPendingPicture)));
                return result(Arrays.asList(postviewUrl(mPendingPicture)));
            case "awaitTakePicture":
                if (mPendingPicture == null)
                {
                    return error(40402, "Not Available Now: no picture to await");
                }
                Picture picture = mPendingPicture;
                mPendingPicture = null;
                return result(Arrays.asList(postviewUrl(picture)));
            case "startMovieRec": mIsRecording = true; mRecordingTime = 0; return result(0);
            case "stopMovieRec":
                mIsRecording = false;
                mPictures.add(drawPicture());
                return result(mPictures.get(mPictures.size() - 1).mName);
            case "startBulbShooting": mIsBulbShooting = true; mBulbTime = 0; stopStream(); return result(0);
            case "stopBulbShooting":
                mIsBulbShooting = false;
                mPendingPicture = drawPicture();
                mPictures.add(mPendingPicture);
                mBulbShootingEvent = obj("type", "bulbShooting",
                        "bulbShootingUrl", Arrays.asList(obj("postviewUrl", postviewUrl(mPendingPicture))));
                return result(0);
            case "startContShooting":
                mIsContShooting = true;
                mContShots.clear();
                mContShots.add(drawPicture());
                mPictures.add(mContShots.get(0));
                return result(0);
            case "stopContShooting":
                mIsContShooting = false;
                List<Object> urls = new ArrayList<>();
                for (Picture shot : mContShots)
                {
                    urls.add(obj("postviewUrl", postviewUrl(shot), "thumbnailUrl", baseUrl() + "/files/thumb/" + shot.mName));
                }
                mContShootingEvent = obj("type", "contShooting", "contShootingUrl", urls);
                return result(0);
            case "actHalfPressShutter": mFocusStatus = "Focused"; return result(0);
            case "cancelHalfPressShutter": mFocusStatus = "Not Focusing"; return result(0);
            case "setTouchAFPosition":
                mTouchX = ((Number) params.get(0)).doubleValue();
                mTouchY = ((Number) params.get(1)).doubleValue();
                mFocusStatus = "Focused";
                return result(0, obj("AFResult", true, "AFType", "Touch"));
            case "actZoom":
                int direction = p0.equals("in") ? 1 : -1;
                String movement = String.valueOf(params.get(1));
                if (movement.equals("start"))
                {
                    mZoomDirection = direction;
                } else if (movement.equals("stop"))
                {
                    mZoomDirection = 0;
                } else
                {
                    mZoomPosition = Math.max(0, Math.min(100, mZoomPosition + 10 * direction));
                }
                return result(0);
            case "getAvailableFNumber": return result(mFNumber, fNumbers());
            case "getAvailableShutterSpeed": return result(mShutterSpeed, shutterSpeeds());
            case "getAvailableIsoSpeedRate": return result(mIsoSpeedRate, isoSpeedRates());
            case "getAvailableExposureMode": return result(mExposureMode, exposureModes());
            case "getAvailableShootMode": return result(mShootMode, shootModes());
            case "getAvailablePostviewImageSize": return result(mPostviewImageSize, postviewImageSizes());
            case "getAvailableFocusMode": return result(mFocusMode, focusModes());
            case "getAvailableContShootingMode":
                return result(obj("contShootingMode", mContShootingMode), obj("candidate", contShootingModes()));
            case "getAvailableWhiteBalance":
                List<Object> modes = new ArrayList<>();
                for (String mode : whiteBalances())
                {
                    modes.add(obj("whiteBalanceMode", mode, "colorTemperatureRange",
                            mode.equals("Color Temperature") ? Arrays.asList(2500, 5500, 9900) : new ArrayList<>()));
                }
                return result(obj("whiteBalanceMode", mWhiteBalance, "colorTemperature", mColorTemperature), modes);
            case "getStorageInformation":
                return result(Arrays.asList(storageInformation()));
            case "setCameraFunction":
                if (!Arrays.asList("Remote Shooting", "Contents Transfer").contains(p0))
                {
                    return error(3, "Illegal Argument");
                }
                mCameraFunction = p0;
                stopStream();
                return result(0);
            case "setExposureCompensation":
                int value = ((Number) params.get(0)).intValue();
                if (value < -9 || value > 9)
                {
                    return error(3, "Illegal Argument");
                }
                mExposureCompensation = value;
                return result(0);
            case "setWhiteBalance":
                if (!whiteBalances().contains(p0))
                {
                    return error(3, "Illegal Argument");
                }
                mWhiteBalance = p0;
                mIsWhiteBalanceNew = true;
                mColorTemperature = Boolean.TRUE.equals(params.get(1)) ? ((Number) params.get(2)).intValue() : -1;
                return result(0);
            case "setContShootingMode":
            case "setZoomSetting":
                @SuppressWarnings("unchecked")
                Map<String, Object> setting = (Map<String, Object>) params.get(0);
                String choice = String.valueOf(setting.get(method.equals("setZoomSetting") ? "zoom" : "contShootingMode"));
                List<String> allowed = method.equals("setZoomSetting") ? zoomSettings() : contShootingModes();
                if (!allowed.contains(choice))
                {
                    return error(3, "Illegal Argument");
                }
                if (method.equals("setZoomSetting"))
                {
                    mZoomSetting = choice;
                } else
                {
                    mContShootingMode = choice;
                }
                return result(0);
            default:
                return setString(method, p0);
        }
    }

    // setFNumber, setShutterSpeed, ...: one string out of the candidates of that setting.
    private Object setString(String method, String value)
    {
        switch (method)
        {
            case "setFNumber": if (fNumbers().contains(value)) { mFNumber = value; return result(0); } break;
            case "setShutterSpeed": if (shutterSpeeds().contains(value)) { mShutterSpeed = value; return result(0); } break;
            case "setIsoSpeedRate": if (isoSpeedRates().contains(value)) { mIsoSpeedRate = value; return result(0); } break;
            case "setExposureMode": if (exposureModes().contains(value)) { mExposureMode = value; return result(0); } break;
            case "setShootMode": if (shootModes().contains(value)) { mShootMode = value; return result(0); } break;
            case "setPostviewImageSize": if (postviewImageSizes().contains(value)) { mPostviewImageSize = value; return result(0); } break;
            case "setFocusMode": if (focusModes().contains(value)) { mFocusMode = value; return result(0); } break;
            default: return error(12, "No Such Method");
        }
        return error(3, "Illegal Argument");
    }

    private static List<String> fNumbers() { return Arrays.asList("2.8", "4.0", "5.6", "8.0", "11", "16"); }
    private static List<String> shutterSpeeds() { return Arrays.asList("BULB", "30\"", "2\"", "0.8\"", "1/30", "1/125", "1/500", "1/2000"); }
    private static List<String> isoSpeedRates() { return Arrays.asList("AUTO", "100", "200", "400", "800", "1600", "3200"); }
    private static List<String> exposureModes() { return Arrays.asList("Intelligent Auto", "Program Auto", "Aperture", "Shutter", "Manual"); }
    private static List<String> shootModes() { return Arrays.asList("still", "movie"); }
    private static List<String> postviewImageSizes() { return Arrays.asList("Original", "2M"); }
    private static List<String> focusModes() { return Arrays.asList("AF-S", "AF-C", "MF"); }
    private static List<String> whiteBalances() { return Arrays.asList("Auto WB", "Daylight", "Shade", "Cloudy", "Color Temperature"); }
    private static List<String> contShootingModes() { return Arrays.asList("Single", "Continuous", "Spd Priority Cont."); }
    private static List<String> zoomSettings() { return Arrays.asList("Optical zoom only", "On:Clear Image Zoom", "On:Digital Zoom"); }

    private List<String> availableApis()
    {
        List<String> apis = new ArrayList<>(ALWAYS);
        apis.add(mIsRecMode ? "stopRecMode" : "startRecMode");
        if (mCameraFunction.equals("Contents Transfer"))
        {
            return apis;
        }
        apis.addAll(Arrays.asList("startLiveview", "stopLiveview", "actZoom", "setZoomSetting",
                "actHalfPressShutter", "cancelHalfPressShutter"));
        for (String name : CAMERA_METHODS)
        {
            if ((name.startsWith("set") || name.startsWith("getAvailable")) && !apis.contains(name)
                    && !name.equals("setTouchAFPosition"))
            {
                apis.add(name);
            }
        }
        if (!mFocusMode.equals("MF"))
        {
            apis.add("setTouchAFPosition");
        }
        if (mShootMode.equals("movie"))
        {
            apis.add(mIsRecording ? "stopMovieRec" : "startMovieRec");
        } else if (mShutterSpeed.equals("BULB"))
        {
            apis.add(mIsBulbShooting ? "stopBulbShooting" : "startBulbShooting");
        } else if (!mContShootingMode.equals("Single"))
        {
            apis.add(mIsContShooting ? "stopContShooting" : "startContShooting");
        } else
        {
            apis.add("actTakePicture");
        }
        return apis;
    }

    private Map<String, Object> storageInformation()
    {
        return obj("type", "storageInformation", "storageID", "Memory Card 1", "recordTarget", true,
                "numberOfRecordableImages", 9999 - mPictures.size(), "recordableTime", -1,
                "storageDescription", "stand-in card");
    }

    // ----------------------------------------------------------------------------------------
    // getEvent with long polling
    // ----------------------------------------------------------------------------------------
    private synchronized void changed()
    {
        mVersion++;
        notifyAll();
    }

    private synchronized Object getEvent(boolean isLongPolling)
    {
        long deadline = System.currentTimeMillis() + 5000;
        while (isLongPolling && mVersion == mDeliveredVersion && System.currentTimeMillis() < deadline)
        {
            try
            {
                wait(Math.max(1, deadline - System.currentTimeMillis()));
            } catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                break;
            }
        }
        mDeliveredVersion = mVersion;
        Object[] events = new Object[66];
        events[0] = obj("type", "availableApiList", "names", availableApis());
        String status = mIsRecording ? "MovieRecording" : mIsBulbShooting ? "StillCapturing"
                : mCameraFunction.equals("Contents Transfer") ? "ContentsTransfer" : "IDLE";
        events[1] = obj("type", "cameraStatus", "cameraStatus", status);
        events[2] = obj("type", "zoomInformation", "zoomPosition", mZoomPosition, "zoomNumberBox", 1,
                "zoomIndexCurrentBox", 0, "zoomPositionCurrentBox", mZoomPosition);
        events[3] = obj("type", "liveviewStatus", "liveviewStatus", mIsLiveView);
        events[5] = mTakePictureEvent == null ? null : Arrays.asList(mTakePictureEvent);
        events[10] = Arrays.asList(storageInformation());
        events[12] = obj("type", "cameraFunction", "currentCameraFunction", mCameraFunction,
                "cameraFunctionCandidates", Arrays.asList("Remote Shooting", "Contents Transfer"));
        events[13] = mShootMode.equals("movie") ? obj("type", "movieQuality", "currentMovieQuality", "HQ",
                "movieQualityCandidates", Arrays.asList("HQ", "STD")) : null;
        events[18] = obj("type", "exposureMode", "currentExposureMode", mExposureMode, "exposureModeCandidates", exposureModes());
        events[19] = obj("type", "postviewImageSize", "currentPostviewImageSize", mPostviewImageSize,
                "postviewImageSizeCandidates", postviewImageSizes());
        events[21] = obj("type", "shootMode", "currentShootMode", mShootMode, "shootModeCandidates", shootModes());
        events[25] = obj("type", "exposureCompensation", "currentExposureCompensation", mExposureCompensation,
                "maxExposureCompensation", 9, "minExposureCompensation", -9, "stepIndexOfExposureCompensation", 1);
        events[27] = obj("type", "fNumber", "currentFNumber", mFNumber, "fNumberCandidates", fNumbers());
        events[28] = obj("type", "focusMode", "currentFocusMode", mFocusMode, "focusModeCandidates", focusModes());
        events[29] = obj("type", "isoSpeedRate", "currentIsoSpeedRate", mIsoSpeedRate, "isoSpeedRateCandidates", isoSpeedRates());
        events[32] = obj("type", "shutterSpeed", "currentShutterSpeed", mShutterSpeed, "shutterSpeedCandidates", shutterSpeeds());
        events[33] = obj("type", "whiteBalance", "checkAvailability", mIsWhiteBalanceNew, "currentWhiteBalanceMode", mWhiteBalance,
                "currentColorTemperature", mColorTemperature);
        events[35] = obj("type", "focusStatus", "focusStatus", mFocusStatus);
        events[36] = obj("type", "zoomSetting", "zoom", mZoomSetting, "candidate", zoomSettings());
        events[38] = obj("type", "contShootingMode", "contShootingMode", mContShootingMode, "candidate", contShootingModes());
        events[40] = mContShootingEvent;
        events[56] = obj("type", "batteryInfo", "batteryInfo", Arrays.asList(obj("batteryID", "1", "status", "active",
                "additionalStatus", "", "levelNumer", mBatteryLevel, "levelDenom", 4, "description", "")));
        events[57] = mIsRecording ? obj("type", "recordingTime", "recordingTime", mRecordingTime) : null;
        events[64] = mIsBulbShooting ? obj("type", "bulbCapturingTime", "bulbCapturingTime", mBulbTime) : null;
        events[65] = mBulbShootingEvent;
        mIsWhiteBalanceNew = false;
        mTakePictureEvent = null;
        mContShootingEvent = null;
        mBulbShootingEvent = null;
        return result(events);
    }

    // Moves the zoom while it is held and counts recording, bulb and continuous shooting.
    private int mTicks = 0;

    private synchronized void tick()
    {
        mTicks++;
        boolean isChanged = false;
        if (mZoomDirection != 0)
        {
            int old = mZoomPosition;
            mZoomPosition = Math.max(0, Math.min(100, mZoomPosition + 2 * mZoomDirection));
            isChanged = old != mZoomPosition;
        }
        if (mTicks % 10 == 0)
        {
            if (mIsRecording)
            {
                mRecordingTime++;
                isChanged = true;
            }
            if (mIsBulbShooting)
            {
                mBulbTime++;
                isChanged = true;
            }
            if (mIsContShooting)
            {
                Picture shot = drawPicture();
                mPictures.add(shot);
                mContShots.add(shot);
                isChanged = true;
            }
        }
        if (isChanged)
        {
            changed();
        }
    }

    // ----------------------------------------------------------------------------------------
    // avContent: the pictures the stand-in holds
    // ----------------------------------------------------------------------------------------
    private Object callAvContent(String method, List<Object> params)
    {
        if (method.equals("getSchemeList"))
        {
            return result(Arrays.asList(obj("scheme", "storage")));
        }
        if (method.equals("getSourceList"))
        {
            return result(Arrays.asList(obj("source", "storage:memoryCard1")));
        }
        if (!mCameraFunction.equals("Contents Transfer"))
        {
            return error(1, "Not Available Now");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> p = params.isEmpty() ? new LinkedHashMap<>() : (Map<String, Object>) params.get(0);
        if (method.equals("getContentCount"))
        {
            return result(obj("count", mPictures.size()));
        }
        if (method.equals("getContentList"))
        {
            int start = ((Number) p.get("stIdx")).intValue();
            int count = ((Number) p.get("cnt")).intValue();
            List<Object> list = new ArrayList<>();
            for (int ii = start; ii < Math.min(mPictures.size(), start + count); ii++)
            {
                Picture pic = mPictures.get(ii);
                String url = baseUrl() + "/files/" + pic.mName;
                list.add(obj("uri", "image:content?contentId=" + pic.mName, "title", "",
                        "content", obj("original", Arrays.asList(obj("fileName", pic.mName, "stillObject", "jpeg", "url", url)),
                                "smallUrl", url, "largeUrl", url, "thumbnailUrl", baseUrl() + "/files/thumb/" + pic.mName),
                        "createdTime", pic.mCreated, "contentKind", "still", "folderNo", "100",
                        "fileNo", pic.mName.substring(3, 8), "isPlayable", "false", "isBrowsable", "false", "isProtected", ""));
            }
            return result(list);
        }
        // deleteContent
        @SuppressWarnings("unchecked")
        List<Object> uris = (List<Object>) p.get("uri");
        for (Object uri : uris)
        {
            String name = String.valueOf(uri).substring(String.valueOf(uri).indexOf('=') + 1);
            if (!mPictures.removeIf(pic -> pic.mName.equals(name)))
            {
                return error(3, "Illegal Argument: no content " + uri);
            }
        }
        changed();
        return result();
    }

    private String postviewUrl(Picture picture)
    {
        return baseUrl() + "/files/" + picture.mName + "?size=" + mPostviewImageSize;
    }

    private void handleFile(HttpExchange ex) throws IOException
    {
        String path = ex.getRequestURI().getPath().substring("/files/".length());
        boolean isThumbnail = path.startsWith("thumb/");
        String name = isThumbnail ? path.substring("thumb/".length()) : path;
        Picture found = null;
        synchronized (this)
        {
            for (Picture pic : mPictures)
            {
                if (pic.mName.equals(name))
                {
                    found = pic;
                }
            }
        }
        if (found == null)
        {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        send(ex, "image/jpeg", isThumbnail ? found.mThumbnail : found.mJpeg);
    }

    // Draws a new picture of the scene as the camera sees it now.
    private Picture drawPicture()
    {
        mFileNo++;
        String name = String.format("DSC%05d.JPG", mFileNo);
        BufferedImage img = drawScene(640, 424, name);
        BufferedImage thumb = new BufferedImage(160, 106, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.drawImage(img, 0, 0, 160, 106, null);
        g.dispose();
        String created = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        return new Picture(name, created, jpeg(img), jpeg(thumb));
    }

    private BufferedImage drawScene(int width, int height, String text)
    {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // The brighter the aperture and the longer the shutter, the brighter the scene.
        int light = Math.max(40, Math.min(220, 180 - (int) (10 * Double.parseDouble(mFNumber)) + 10 * mExposureCompensation));
        for (int y = 0; y < height; y += 8)
        {
            g.setColor(new Color(light * y / height, light, 255 - light * y / height));
            g.fillRect(0, y, width, 8);
        }
        int zoom = 40 + mZoomPosition * 2;
        g.setColor(Color.ORANGE);
        g.fillOval(width / 2 - zoom, height / 2 - zoom, 2 * zoom, 2 * zoom);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
        g.drawString(text, 20, 36);
        g.drawString("F" + mFNumber + "  " + mShutterSpeed + "  ISO " + mIsoSpeedRate + "  zoom " + mZoomPosition, 20, height - 20);
        if (mTouchX >= 0)
        {
            int x = (int) (width * mTouchX / 100);
            int y = (int) (height * mTouchY / 100);
            g.setColor(mFocusStatus.equals("Focused") ? Color.GREEN : Color.WHITE);
            g.drawRect(x - 20, y - 20, 40, 40);
        }
        g.dispose();
        return img;
    }

    private static byte[] jpeg(BufferedImage img)
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            return out.toByteArray();
        } catch (IOException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    // ----------------------------------------------------------------------------------------
    // The live-view stream: common header, payload header, JPEG, padding; until it is stopped
    // ----------------------------------------------------------------------------------------
    private synchronized void stopStream()
    {
        mIsLiveView = false;
        mStreamGeneration++;
    }

    private void handleLiveView(HttpExchange ex) throws IOException
    {
        int generation;
        synchronized (this)
        {
            if (!mIsLiveView)
            {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            generation = mStreamGeneration;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, 0);
        int seq = 0;
        long start = System.currentTimeMillis();
        try (OutputStream out = ex.getResponseBody())
        {
            while (true)
            {
                byte[] frame;
                synchronized (this)
                {
                    if (!mIsLiveView || generation != mStreamGeneration)
                    {
                        break;
                    }
                    frame = jpeg(drawScene(640, 424, "Live view " + seq));
                }
                byte[] header = new byte[8 + 128];
                int time = (int) (System.currentTimeMillis() - start);
                header[0] = (byte) 0xFF;
                header[1] = 0x01;
                header[2] = (byte) (seq >> 8);
                header[3] = (byte) seq;
                for (int ii = 0; ii < 4; ii++)
                {
                    header[4 + ii] = (byte) (time >> (24 - 8 * ii));
                }
                header[8] = 0x24;
                header[9] = 0x35;
                header[10] = 0x68;
                header[11] = 0x79;
                header[12] = (byte) (frame.length >> 16);
                header[13] = (byte) (frame.length >> 8);
                header[14] = (byte) frame.length;
                header[15] = 0;
                out.write(header);
                out.write(frame);
                out.flush();
                seq = (seq + 1) & 0xFFFF;
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e)
        {
            // The client closed the stream.
        }
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(body);
        }
    }

    // ----------------------------------------------------------------------------------------
    // A small JSON reader and writer for the requests and answers
    // ----------------------------------------------------------------------------------------
    private static final class Json
    {
        private final String mText;
        private int mPos;

        Json(String text)
        {
            mText = text;
        }

        Object parse()
        {
            Object value = value();
            skip();
            if (mPos != mText.length())
            {
                throw new IllegalArgumentException("text after the JSON value at " + mPos);
            }
            return value;
        }

        private void skip()
        {
            while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos)))
            {
                mPos++;
            }
        }

        private Object value()
        {
            skip();
            if (mPos >= mText.length())
            {
                throw new IllegalArgumentException("unexpected end");
            }
            char c = mText.charAt(mPos);
            if (c == '{')
            {
                Map<String, Object> m = new LinkedHashMap<>();
                mPos++;
                skip();
                if (mText.charAt(mPos) == '}')
                {
                    mPos++;
                    return m;
                }
                do
                {
                    skip();
                    String key = (String) value();
                    skip();
                    expect(':');
                    m.put(key, value());
                    skip();
                } while (mText.charAt(mPos++) == ',');
                if (mText.charAt(mPos - 1) != '}')
                {
                    throw new IllegalArgumentException("'}' expected at " + mPos);
                }
                return m;
            }
            if (c == '[')
            {
                List<Object> list = new ArrayList<>();
                mPos++;
                skip();
                if (mText.charAt(mPos) == ']')
                {
                    mPos++;
                    return list;
                }
                do
                {
                    list.add(value());
                    skip();
                } while (mText.charAt(mPos++) == ',');
                if (mText.charAt(mPos - 1) != ']')
                {
                    throw new IllegalArgumentException("']' expected at " + mPos);
                }
                return list;
            }
            if (c == '"')
            {
                StringBuilder sb = new StringBuilder();
                mPos++;
                while (mText.charAt(mPos) != '"')
                {
                    char ch = mText.charAt(mPos++);
                    if (ch == '\\')
                    {
                        char e = mText.charAt(mPos++);
                        switch (e)
                        {
                            case 'n': sb.append('\n'); break;
                            case 't': sb.append('\t'); break;
                            case 'r': sb.append('\r'); break;
                            case 'b': sb.append('\b'); break;
                            case 'f': sb.append('\f'); break;
                            case 'u': sb.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16)); mPos += 4; break;
                            default: sb.append(e);
                        }
                    } else
                    {
                        sb.append(ch);
                    }
                }
                mPos++;
                return sb.toString();
            }
            for (String literal : new String[] {"true", "false", "null"})
            {
                if (mText.startsWith(literal, mPos))
                {
                    mPos += literal.length();
                    return literal.equals("null") ? null : Boolean.valueOf(literal);
                }
            }
            int start = mPos;
            while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0)
            {
                mPos++;
            }
            String number = mText.substring(start, mPos);
            if (number.isEmpty())
            {
                throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
            }
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private void expect(char c)
        {
            if (mText.charAt(mPos++) != c)
            {
                throw new IllegalArgumentException("'" + c + "' expected at " + (mPos - 1));
            }
        }

        static String write(Object value)
        {
            if (value == null)
            {
                return "null";
            }
            if (value instanceof Map)
            {
                StringBuilder sb = new StringBuilder("{");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                {
                    sb.append(sb.length() > 1 ? ", " : "").append(write(e.getKey())).append(": ").append(write(e.getValue()));
                }
                return sb.append("}").toString();
            }
            if (value instanceof List || value instanceof Object[])
            {
                List<?> list = value instanceof List ? (List<?>) value : Arrays.asList((Object[]) value);
                StringBuilder sb = new StringBuilder("[");
                for (Object item : list)
                {
                    sb.append(sb.length() > 1 ? ", " : "").append(write(item));
                }
                return sb.append("]").toString();
            }
            if (value instanceof String)
            {
                return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
            }
            return String.valueOf(value);
        }
    }
}
