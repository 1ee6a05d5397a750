package ralvivan;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Thread that reads the live view stream packet by packet and shows each image. A packet consists
 * of an 8-byte common header, a 128-byte payload header, the image data and the padding.
 */
public class SonyLiveViewReader extends Thread {
    private RalviVan mAppl = null;
    private final SonyCameraProxy mCamProxy;
    private final String mUrlStr;
    private InputStream mInputStream;
    // Set by other threads while the reader loops; a stop before the loop begins holds as well.
    private volatile boolean mIsToRead = true;
    private volatile boolean mIsRunning = false;
    private final LiveViewPanel mLiveViewPanel;
    private HttpURLConnection mHttpConn;
    private final Packet mPacket;
    private HistogramPanel mHistogramPanel;

    /**
     * Big-endian conversion. The & 0xff prevents sign extension of each byte. Example: {0x01,
     * 0x02} gives 258. With 4 bytes and the top bit set, the result is negative.
     */
    private static int convertBytesToInt(byte []aByteAr, int aOffset, int aNoOfBytes) {
        int intVal = 0;
        for (int i = aOffset; i < aOffset + aNoOfBytes; i++) {
            intVal = (intVal << 8) | (aByteAr[i] & 0xff);
        }
        return intVal;
    }

    /**
     * Stops the live view thread.
     *
     * By setting the field mIsToRead to false the loop
     * of reading packets is stopped.
     */
    public void stopLiveView() {
        // Takes effect only after the current packet has been read and shown. A blocked read can
        // delay this by up to the 2000 ms read timeout.
        mIsToRead = false;
    }

    /**
     * Returns the image (frame or jpeg image) as an array of bytes
     * @return the data of the last frame or jpeg image read
     */
    public byte[] getFrameOrJpegData() {
        // Returns the array of the most recent packet, which is replaced on every read. It is null
        // before the first packet.
        return mPacket.mPl.mPld.mFrmOrJpgData.mData;
    }

    /**
     * Creates a reader for the live view stream at the given URL.
     */
    public SonyLiveViewReader(RalviVan aAppl, SonyCameraProxy aCamProxy, String aUrl, LiveViewPanel aLiveViewPanel) {
        mPacket = new Packet();
        mAppl = aAppl;
        mCamProxy = aCamProxy;
        mUrlStr = aUrl;
        mLiveViewPanel = aLiveViewPanel;
        // The histogram panel is fetched once here, not per frame.
        mHistogramPanel = mAppl.getHistogramPanel();
    }

    /* (non-Javadoc)
     * Loop reading packets from the HTTP stream until it is stopped
     * or a packet could not be read.
     */
    @Override
    public void run() {
        // Open a connection to the url with the live view stream
        boolean isToReadFirst = openConnection(mUrlStr);
        // On failure the thread closes what it opened and ends without signalling the proxy or
        // touching the panel. mIsRunning stays false, so stopAndWait returns at once.
        if (!isToReadFirst) {
            closeConnection();
            return;
        }
        Log.logMsg(Log.Type.TRC, "Thread for reading live view data started ...");
        mLiveViewPanel.setIsLiveView(true);
        mIsRunning = true;
        // The body runs exactly once. The break at the end always leaves the loop.
        while (true) {
            // Read all data of the packet into field mPacket
            while (mIsToRead) {
                // When mIsToRead is set to false read cycle finishes
                if (!mPacket.read()){
                    Log.logMsg(Log.Type.ERR, "Packet could not be read!");
                    mIsToRead = false;
                    break;
                }
                // Decoding runs on this reader thread, so a slow decode delays reading the next
                // packet.
                showJpeg();
            }
            // Close the connection to the stream
            closeConnection();
            // Signal the SonyCameraProxy that the reader has stopped
            mCamProxy.signalLiveViewStopped();
            // Announce in the liveView panel that LiveView has ended
            mLiveViewPanel.setIsLiveView(false);
            mLiveViewPanel.repaint();
            // Finally set the running mode to false
            mIsRunning = false;
            Log.logMsg(Log.Type.TRC, "Thread for reading live view data ended.");
            break;
        }
    }

    /**
     * Copies the JPEG data into a buffered image and shows it.
     */
    private void showJpeg() {
        final byte []jpegDataByteAr = mPacket.mPl.mPld.mFrmOrJpgData.mData;
        final ByteArrayInputStream jpegDataByteArIs = new ByteArrayInputStream(jpegDataByteAr);
        BufferedImage img;

        // Create a MediaTracker to guaranty that all image data has been loaded completely
        MediaTracker mediaTracker = new MediaTracker(mLiveViewPanel);
        try {
            img = ImageIO.read(jpegDataByteArIs);
            mediaTracker.addImage(img, 0);
            mediaTracker.waitForAll();
            // Set the image of the live view panel
            mLiveViewPanel.setImg(img);
            // Force the panel repaint itself
            mLiveViewPanel.repaint();
            // If the histogram window is visible and the Live histogram is activated set the image
            if (mAppl.getHistogramDlg().isVisible() &&
                mAppl.getIsLiveHistogram()) {
                mHistogramPanel.setImg(img, false);
            }
        } catch (InterruptedException | IOException e) {
            Log.logMsg(Log.Type.ERR, "LiveView could not be displayed!");
        }
    }

    /**
     * Converts a given image to a BufferedImage.
     *
     * @param img The image to be converted
     * @return The converted image
     */
    public static BufferedImage toBufferedImage(Image img)
    {
        if (img instanceof BufferedImage)  {
            return (BufferedImage) img;
        }

        // Create a buffered image with transparency
        BufferedImage bimage = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);

        // Draw the image on to the buffered image
        Graphics2D bGr = bimage.createGraphics();
        bGr.drawImage(img, 0, 0, null);
        bGr.dispose();

        // Return the buffered image
        return bimage;
    }

    /**
     * Opens connection to the live view URL.
     * 
     * @param aUrlStr String with live view URL
     * @return true if the connection has been opened successfully, false otherwise
     */
    private boolean openConnection(String aUrlStr) {
        boolean isToReadFirst = false;
        Log.logMsg(Log.Type.CRT, "Opening connection for live view ...");
        try {
            mHttpConn = (HttpURLConnection)new URL(aUrlStr).openConnection();
            mHttpConn.setRequestMethod("GET");
            // With 2000 ms timeouts, a stream that stays silent makes readBytes return short. The
            // packet then fails and the read loop ends.
            mHttpConn.setConnectTimeout(2000);
            mHttpConn.setReadTimeout(2000);
            mHttpConn.connect();
            // Any status other than 200 counts as failure, and mInputStream is left unset.
            if (mHttpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                mInputStream = mHttpConn.getInputStream();
                isToReadFirst = true;
            }
        } catch (MalformedURLException e) {
            Logger.getLogger(SonyLiveViewReader.class.getName()).log(Level.SEVERE, null, e);
        } catch (IOException e) {
            Logger.getLogger(SonyLiveViewReader.class.getName()).log(Level.SEVERE, null, e);
        }
        return isToReadFirst;
    }

    /**
     * Closes the connection to the live view URL and the input stream.
     */
    private void closeConnection() {
        Log.logMsg(Log.Type.CRT, "Closing connection for live view ...");
        // Close the input stream
        if (mInputStream != null) {
            try {
                mInputStream.close();
                mInputStream = null;
            } catch (IOException ex) {
                Logger.getLogger(SonyLiveViewReader.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Disconnect the HTTP connection
        if (mHttpConn != null) {
            mHttpConn.disconnect();
            mHttpConn = null;
        }
    }

    /**
     * Reads a specified number of bytes from a given input stream.
     * 
     * Reading stops when the specified number of bytes (aByteCount) is reached,
     * the end of the stream is reached or a read error occurs.
     * The bytes read are stored into a ByteArrayOutputStream and returned
     * to the caller.
     *
     * @param aIs InputStream to be read
     * @param aByteCount No of bytes to be read
     * @return The bytes read as an array of bytes
     */
    private static byte [] readBytes(InputStream aIs, int aByteCount) {
        ByteArrayOutputStream byteArOs = new ByteArrayOutputStream();
        byte[] dataByteAr = new byte[1024];
        do {
            int bytesRead = 0;
            // Reads at most 1024 bytes per call and never past aByteCount. Example: 3000 bytes are
            // read as 1024, 1024 and 952.
            int bytesToReadCount = Math.min(dataByteAr.length, aByteCount - byteArOs.size());
            try {
                bytesRead = aIs.read(dataByteAr, 0, bytesToReadCount);
                // A short result on end of stream or error is returned as is. Callers detect it by
                // comparing the length.
                if(bytesRead < 0) {           // End of stream
                    break;
                }
                byteArOs.write(dataByteAr, 0, bytesRead);
                // Stop reading if the count of expected bytes in reached
                if (aByteCount <= byteArOs.size()) {
                    break;
                }
            } catch (IOException ex) {
                Log.logMsg(Log.Type.ERR, "Reading from InputStream failed!");
                break;
            }
        } while(true);
        byte[] byteAr = byteArOs.toByteArray();
        try {
            byteArOs.close();
        } catch (IOException ex) {
            Logger.getLogger(SonyLiveViewReader.class.getName()).log(Level.SEVERE, null, ex);
        }
        return byteAr;
    }

    private class Packet {
        private final CommonHeader mCh;
        private final Payload mPl;

        private Packet() {
            mCh = new CommonHeader();
            mPl = new Payload();
        }

        private boolean read() {
            boolean isOk = mCh.read();
            if (isOk) {
                isOk = mPl.read();
            }
            return isOk;
        }
    }

    private class CommonHeader {
        private final int mSize = 8;
        private byte[] mData;
        private int mType;
        private int mSeqNo;
        private int mTimeStamp;

        /**
         * Reads the first 8 bytes of the live view data packet from the
         * stream input.
         *
         * These bytes cover the so called Common Header of the packet.
         *
         * @return true if the data could be read, false otherwise
         */
        private boolean read() {
            boolean isOk = false;

            mData = readBytes(mInputStream, mSize);
            if (mData.length == mSize) {
                // The first byte must be 0xff, otherwise the packet is rejected.
                if (mData[0] == (byte)0xff) {
                    // This is a signed byte, so values above 0x7f become negative.
                    mType =             mData[1];
                    // Bytes 2–3 hold the sequence number and bytes 4–7 the timestamp, both
                    // big-endian.
                    mSeqNo =        convertBytesToInt(mData, 2, 2);
                    mTimeStamp =    convertBytesToInt(mData, 4, 4);
                    isOk = true;
                } else {
                    Log.logMsg(Log.Type.ERR, "Startbyte 0xff missing in CommonHeader!");
                }
            } else {
                Log.logMsg(Log.Type.ERR, "Bytes expected: " + mSize + ", read: " + mData.length + "!");
            }
            return isOk;
        }
    }

    private class Payload {
        PayloadHeader mPlh;
        PayloadData mPld;

        private Payload() {
            mPlh = new PayloadHeader();
            mPld = new PayloadData();
        }

        private boolean read() {
            boolean isOk = mPlh.read();
            if (isOk) {
                isOk = mPld.read(mPlh);
            }
            return isOk;
        }
    }

    private class PayloadHeader {
        private final int mSize = 128;
        private byte[] mData;
        private int mPlSize;
        private int mPdSize;

        /**
         * Reads the first 128 bytes of the live view data packet from the
         * stream input.
         *
         * The 128 bytes read represent the so called Payload Header.
         *
         * @return true if the data could be read, false otherwise
         */
        private boolean read() {
            boolean isOk = false;
            mData = readBytes(mInputStream, mSize);
            if (mData.length == mSize) {
                // Bytes 0 to 3 must match this fixed start code, otherwise the packet is rejected.
                if (mData[0] == (byte)0x24 &&
                    mData[1] == (byte)0x35 &&
                    mData[2] == (byte)0x68 &&
                    mData[3] == (byte)0x79) {
                    // The image size is 3 bytes (0 to 16,777,215; e.g. 0x00 0x10 0x00 gives 4096).
                    // The padding size is 1 byte (0 to 255).
                    mPlSize = convertBytesToInt(mData,  4, 3);
                    mPdSize = convertBytesToInt(mData,  7, 1);
                    isOk = true;
                } else {
                    Log.logMsg(Log.Type.ERR, "Expected Payload Header sequence 0x24, 0x35, 0x68, 0x79 not found!");
                }
            } else {
                Log.logMsg(Log.Type.ERR, "Bytes expected: " + mSize + ", read: " + mData.length + "!");
            }
            return isOk;
        }
    }

    /**
     * Reads the next data section of the live view data packet from the
     * stream input.
     */
    private class PayloadData {
        private final FrameOrJpegData mFrmOrJpgData;
        private final PaddingData mPdData;

        private PayloadData() {
            mFrmOrJpgData = new FrameOrJpegData();
            mPdData = new PaddingData();
        }

        /**
         * The padding is read even though it is unused. This leaves the stream positioned at the
         * next packet's common header.
         */
        private boolean read(PayloadHeader aPlh) {
            boolean isOk = mFrmOrJpgData.read(aPlh.mPlSize);
            if (isOk) {
                isOk = mPdData.read(aPlh.mPdSize);
            } else {
                Log.logMsg(Log.Type.ERR, "Could not read FrameOrJpegData!");
            }
            return isOk;
        }
    }

    /**
     * Reads the image data section of a live view data packet.
     * 
     * The image data section contains either a JPEG image or frame data.
     */
    private class FrameOrJpegData {
        private byte[] mData;

        /**
         * Reads the image data.
         * 
         * @param aByteCount Number of bytes read from the input stream.
         * @return true if the expected number of bytes could be read; false otherwise
         */
        private boolean read(int aByteCount) {
            boolean isOk = false;
            mData = readBytes(mInputStream, aByteCount);
            if (mData.length == aByteCount) {
                isOk = true;
            } else {
                Log.logMsg(Log.Type.ERR, "Bytes expected: " + aByteCount + ", read: " + mData.length + "!");
            }
            return isOk;
        }
    }

    private class PaddingData {
        private byte[] mData;

        private boolean read(int aByteCount) {
            boolean isOk = false;
            mData = readBytes(mInputStream, aByteCount);
            if (mData.length == aByteCount) {
                isOk = true;
            } else {
                Log.logMsg(Log.Type.ERR, "Bytes expected: " + aByteCount + ", read: " + mData.length + "!");
            }
            return isOk;
        }
    }

    /**
     * Stops the reader and waits up to about one second for it to end.
     */
    public void stopAndWait() {
        int iter = 0;
        mIsToRead = false;
        while (mIsRunning) {
             if (iter++ < 10) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            } else {
                break;
            }
        }
    }
}
