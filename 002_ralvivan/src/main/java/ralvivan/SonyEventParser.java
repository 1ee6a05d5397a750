/*
 * Turns camera event replies, given as parsed JSON trees, into per-setting state and Swing panels
 * for a status dialog, and sends the user's combo-box choices back to the camera. The constructor
 * creates one entry per event type, and each entry adds itself to mEventDataList. parse walks the
 * reply's result array, and parseSingleEventData hands each event object to the entry whose type
 * matches; that entry parses the event and rebuilds its own panel only when something changed.
 * fillCameraStatusPanel then sorts the shared list, re-adds the panels that pass the dialog's
 * filters and pushes selected current values to the main window and the camera proxy. List entries
 * send a set call through their combo-box listener and go back to the previous selection when the
 * camera reports an error.
 */
package ralvivan;

import static ralvivan.Log.Type.CRT;
import static ralvivan.Log.Type.DBG;
import static ralvivan.Log.Type.ERR;
import static ralvivan.Log.Type.EVT;
import static ralvivan.Log.Type.TRC;
import static ralvivan.Log.Type.TRG;

import BradeVel.JsonObj;
import BradeVel.NodeArray;
import BradeVel.NodeNull;
import BradeVel.NodeNumber;
import BradeVel.NodeObj;
import BradeVel.NodePair;
import BradeVel.NodeTrue;
import BradeVel.NodeValue;
import BradeVel.ParseErrorEx;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class SonyEventParser {

	/**
	 * Main application, used for the dialog's display settings, the labels on the main window and
	 * the camera proxy.
	 */
	private final RalviVan mAppl;
	/**
	 * Container that fillCameraStatusPanel empties and refills with the visible entries' panels on
	 * every update.
	 */
	private final JPanel mCameraStatusPanel;
	/**
	 * Every entry adds itself here from the EventData constructor, so the list starts in creation
	 * order; it is then re-sorted in place by the dialog's sort mode on each fill.
	 */
	private final ArrayList<EventData> mEventDataList;

	private final AvailableApiList mAvailableApiList;
	private final MapEventData mCameraStatus;
	private final MapEventData mZoomInformation;
	private final MapEventData mLiveviewStatus;
	private final MapEventData mLiveviewOrientation;
	private final ListEventData mTakePicture;
	private final MapEventData mStorageInformation;
	private final ListEventData mBeepMode;
	private final ListEventData mCameraFunction;
	private final ListEventData mMovieQuality;
	private final MapEventData mStillSize;
	private final MapEventData mCameraFunctionResult;
	private final ListEventData mSteadyMode;
	private final ListEventData mViewAngle;
	private final ListEventData mExposureMode;
	private final ListEventData mPostviewImageSize;
	private final ListEventData mSelfTimer;
	private final ListEventData mShootMode;
	private final MapEventData mExposureCompensation;
	private final ListEventData mFlashMode;
	private final ListEventData mFNumber;
	private final ListEventData mFocusMode;
	private final ListEventData mIsoSpeedRate;
	private final MapEventData mProgramShift;
	private final ListEventData mShutterSpeed;
	private final MapEventData mWhiteBalance;
	private final MapEventData mTouchAFPosition;
	private final MapEventData mFocusStatus;
	private final ListEventData mZoomSetting;
	private final ListEventData mStillQuality;
	private final ListEventData mContShootingMode;
	private final ListEventData mContShootingSpeed;
	private final MapEventData mContShooting;
	private final ListEventData mFlipSetting;
	private final ListEventData mSceneSelection;
	private final ListEventData mIntervalTime;
	private final ListEventData mColorSetting;
	private final ListEventData mMovieFileFormat;
	private final ListEventData mInfraredRemoteControl;
	private final ListEventData mTvColorSystem;
	private final MapEventData mTrackingFocusStatus;
	private final ListEventData mTrackingFocus;
	private final MapEventData mBatteryInfo;
	private final MapEventData mRecordingTime;
	private final MapEventData mBulbCapturingTime;
	private final MapEventData mNumberOfShots;
	private final ListEventData mAutoPowerOff;
	private final ListEventData mLoopRecTime;
	private final ListEventData mAudioRecording;
	private final ListEventData mWindNoiseReduction;
	/**
	 * Filled only from exposureCompensation map events (idx 25) through
	 * createExposureCompensationAsList; no branch of parseSingleEventData hands an event to it.
	 */
	private final ListEventData mExposureCompensationAsList;
	private final ListEventData mWhiteBalanceAsList; // technically a MapEventData, is converted into ListEventData for better usability.
	private final MapEventData mBulbShooting;

	/**
	 * Priority order is the default mode. List.sort is stable, so entries with equal priority,
	 * such as the two with 1000, keep their current relative order.
	 */
	private void sortPrio() {
		mEventDataList.sort(new PrioComparator());
	}

	/**
	 * exposureCompensation and whiteBalance each have a list entry and a map entry with the same
	 * type name; such pairs keep their current relative order.
	 */
	private void sortAlpha() {
		mEventDataList.sort(new AlphaComparator());
	}

	/**
	 * Orders entries by the numeric idx given to each one in the constructor.
	 */
	private void sortIndex() {
		mEventDataList.sort(new IndexComparator());
	}

	/**
	 * Returns the entry's own list, not a copy; the next availableApiList event clears and refills
	 * it in place.
	 */
	public ArrayList<String> getAvailableApis() {
		return mAvailableApiList.getAvailableValues();
	}

	/**
	 * This is the same live list that the fNumber combo box is built from, and every fNumber event
	 * rebuilds it.
	 */
	public ArrayList<String> getAvailableFNumbers() {
		return mFNumber.getAvailableValues();
	}

	public ArrayList<String> getAvailableShutterSpeeds() {
		return mShutterSpeed.getAvailableValues();
	}

	public ArrayList<String> getAvailableIsoSpeedRates() {
		return mIsoSpeedRate.getAvailableValues();
	}

	public ArrayList<String> getAvailablePostviewImageSizes() {
		return mPostviewImageSize.getAvailableValues();
	}

	/**
	 * An empty value makes fillCameraStatusPanel skip the recordingTime hook, because hooks run
	 * only for non-empty values. The hook stays off until the next recordingTime event sets a
	 * value again.
	 */
	public void resetRecordingTime() {
		mRecordingTime.setCurrentValue("");
	}

	/**
	 * Same effect for the bulbCapturingTime hook: the timeout check in handleBulbCapturingTime
	 * stops until a new bulbCapturingTime event arrives.
	 */
	public void resetBulbCapturingTime() {
		mBulbCapturingTime.setCurrentValue("");
	}

	/////////////////////////////
	//
	// SonyEventParser()
	//
	/////////////////////////////
	public SonyEventParser(RalviVan appl) {
		// Read before any entry exists, because it is needed for the setLabels call at the end of
		// the constructor.
		final boolean showIndex = appl.getCameraStatusDialog().getShowIndex();
		mAppl = appl;
		mCameraStatusPanel = mAppl.getCameraStatusPanel();
		// Must be assigned before any entry is created, because each EventData constructor adds
		// itself to this list.
		mEventDataList = new ArrayList<>();

		//                                                                 prioIdx
		// String LIST type event data
		//                              idx  mytype                        listname                   parname                     prio
		mFNumber = new ListEventDataStr(27, "fNumber", "fNumberCandidates", "currentFNumber", 100);
		mShutterSpeed = new ListEventDataStr(32, "shutterSpeed", "shutterSpeedCandidates", "currentShutterSpeed", 110);
		mIsoSpeedRate = new ListEventDataStr(29, "isoSpeedRate", "isoSpeedRateCandidates", "currentIsoSpeedRate", 120);
		// These two list entries share their type names with map entries created further down.
		// They get their values only when those map events arrive.
		mExposureCompensationAsList = new ListEventDataExp(98, "exposureCompensation", "candidate", "windNoiseReduction", 130);
		mWhiteBalanceAsList = new ListEventDataWbl(99, "whiteBalance", "candidate", "windNoiseReduction", 140);
		mFocusMode = new ListEventDataStr(28, "focusMode", "focusModeCandidates", "currentFocusMode", 150);
		mSelfTimer = new ListEventDataInt(20, "selfTimer", "selfTimerCandidates", "currentSelfTimer", 160);
		// ListEventDataObj entries read their choices from a 'candidate' array. When a value is
		// set, the selection is wrapped in a JSON object.
		mContShootingMode = new ListEventDataObj(38, "contShootingMode", "candidate", "contShootingMode", 170);
		mContShootingSpeed = new ListEventDataObj(39, "contShootingSpeed", "candidate", "contShootingSpeed", 180);
		mPostviewImageSize = new ListEventDataStr(19, "postviewImageSize", "postviewImageSizeCandidates", "currentPostviewImageSize", 190);
		mZoomSetting = new ListEventDataObj(36, "zoomSetting", "candidate", "zoom", 200);

		// the main controls
		mCameraFunction = new ListEventDataStr(12, "cameraFunction", "cameraFunctionCandidates", "currentCameraFunction", 210);
		mExposureMode = new ListEventDataStr(18, "exposureMode", "exposureModeCandidates", "currentExposureMode", 300);
		mFlashMode = new ListEventDataStr(26, "flashMode", "flashModeCandidates", "currentFlashMode", 310);
		mShootMode = new ListEventDataStr(21, "shootMode", "shootModeCandidates", "currentShootMode", 320);

		// methods
		mTakePicture = new ListEventData(5, "takePicture", "takePictureUrl", null, 1000);

		// smaller priority
		mBeepMode = new ListEventDataStr(11, "beepMode", "beepModeCandidates", "currentBeepMode", 410);
		mMovieQuality = new ListEventDataStr(13, "movieQuality", "movieQualityCandidates", "currentMovieQuality", 430);
		mSteadyMode = new ListEventDataStr(16, "steadyMode", "steadyModeCandidates", "currentSteadyMode", 440);
		mViewAngle = new ListEventDataInt(17, "viewAngle", "viewAngleCandidates", "currentViewAngle", 450);
		mStillQuality = new ListEventDataObj(37, "stillQuality", "candidate", "stillQuality", 470);
		mFlipSetting = new ListEventDataObj(41, "flipSetting", "candidate", "flip", 480);
		mSceneSelection = new ListEventDataObj(42, "sceneSelection", "candidate", "scene", 490);
		mIntervalTime = new ListEventDataObj(43, "intervalTime", "candidate", "intervalTimeSec", 500);
		mColorSetting = new ListEventDataObj(44, "colorSetting", "candidate", "colorSetting", 510);
		mMovieFileFormat = new ListEventDataObj(45, "movieFileFormat", "candidate", "movieFileFormat", 520);
		mInfraredRemoteControl = new ListEventDataObj(52, "infraredRemoteControl", "candidate", "infraredRemoteControl", 530);
		mTvColorSystem = new ListEventDataObj(53, "tvColorSystem", "candidate", "tvColorSystem", 540);
		mTrackingFocus = new ListEventDataObj(55, "trackingFocus", "candidate", "trackingFocus", 550);
		mAutoPowerOff = new ListEventDataObj(59, "autoPowerOff", "candidate", "autoPowerOff", 560);
		mLoopRecTime = new ListEventDataObj(60, "loopRecTime", "candidate", "loopRecTime", 570);
		mAudioRecording = new ListEventDataObj(61, "audioRecording", "candidate", "audioRecording", 580);
		mWindNoiseReduction = new ListEventDataObj(62, "windNoiseReduction", "candidate", "windNoiseReduction", 590);


		// and finally never show the available API list.
		mAvailableApiList = new AvailableApiList(0, 1000);


		//                                           idx  type                   prioIdx
		mCameraStatus = new MapEventData(1, "cameraStatus", 700);
		mZoomInformation = new MapEventData(2, "zoomInformation", 710);
		mLiveviewStatus = new MapEventData(3, "liveviewStatus", 720);
		mLiveviewOrientation = new MapEventData(4, "liveviewOrientation", 730);
		mStorageInformation = new MapEventData(10, "storageInformation", 740);
		mStillSize = new MapEventData(14, "stillSize", 750);
		mCameraFunctionResult = new MapEventData(15, "cameraFunctionResult", 760);
		mExposureCompensation = new MapEventData(25, "exposureCompensation", 770);
		mProgramShift = new MapEventData(31, "programShift", 780);
		mWhiteBalance = new MapEventData(33, "whiteBalance", 790);
		mTouchAFPosition = new MapEventData(34, "touchAFPosition", 800);
		mFocusStatus = new MapEventData(35, "focusStatus", 810);
		mContShooting = new MapEventData(40, "contShooting", 820);

		// information only
		mTrackingFocusStatus = new MapEventData(54, "trackingFocusStatus", 830);
		mBatteryInfo = new MapEventData(56, "batteryInfo", 840);
		mRecordingTime = new MapEventData(57, "recordingTime", 850);
		mNumberOfShots = new MapEventData(58, "numberOfShots", 860);
		mBulbCapturingTime = new MapEventData(64, "bulbCapturingTime", 870);
		mBulbShooting = new MapEventData(65, "bulbShooting", 880);

		// Runs only after every entry is registered, so each one gets its label text in a single
		// pass.
		setLabels(showIndex);
		// At this point every list is empty and every map panel holds only its spacer. The first
		// fill therefore shows entries only when the dialog shows unused data.
		fillCameraStatusPanel();
	}


	////////////////////////////
	//
	// parse()
	//
	////////////////////////////
	public void parse(JsonObj jsonObj, boolean logToScreen) {
		NodeValue nv;
		NodeObj no;
		NodeArray na;
		NodeArray na2;
		NodeValue nv2;

		// Each element of the result array is handled as null (skipped), as a nested array of
		// event objects or as one event object; any other kind of node throws ClassCastException
		// at the casts.
		na = (NodeArray) jsonObj.getValue("result");
		Log.logMsg(TRC, "Invoked.");
		// Resets the array's read cursor so that getNext starts at the first element, even if this
		// tree was walked before.
		na.setIdx(0);
		nv = na.getNext();

		while (nv != null) {
			if (nv instanceof NodeNull) {
				// just step over
			} else if (nv instanceof NodeArray) {
				// Each element of a nested array is cast to an object and parsed on its own, in
				// array order.
				na2 = (NodeArray) nv;
				nv2 = na2.getNext();
				while (nv2 != null) {
					no = (NodeObj) nv2;
					parseSingleEventData(no);
					nv2 = na2.getNext();
				}
			} else {
				no = (NodeObj) nv;
				parseSingleEventData(no);
			}
			nv = na.getNext();
		}

		// The panel is rebuilt once after all events of the reply, not after each event, so
		// sorting and hooks run one time per reply.
		fillCameraStatusPanel();
	}


	////////////////////////////
	//
	// parseSingleEventData()
	//
	////////////////////////////
	private void parseSingleEventData(NodeObj no) {
		// Each event object carries its type in a 'type' member, and that string picks the entry
		// that handles it.
		String type = no.getValue("type").getAsStrippedString();

		// An event without a readable type is dropped without any log.
		if (type == null) {
			return;
		}

		// Each branch compares against an entry's mType. The first match wins, and a type that
		// matches no branch is only logged.
		if (type.equals(mAvailableApiList.mType)) {
			mAvailableApiList.parseAndFillPanel(no);
		} else if (type.equals(mCameraStatus.mType)) {
			mCameraStatus.parseAndFillPanel(no);
			// Besides updating its panel, a cameraStatus event may also tell the proxy to wait for
			// a picture.
			checkOnStillCapturing(no);
		} else if (type.equals(mZoomInformation.mType)) {
			mZoomInformation.parseAndFillPanel(no);
		} else if (type.equals(mLiveviewStatus.mType)) {
			mLiveviewStatus.parseAndFillPanel(no);
		} else if (type.equals(mLiveviewOrientation.mType)) {
			mLiveviewOrientation.parseAndFillPanel(no);
		} else if (type.equals(mTakePicture.mType)) {
			mTakePicture.parseAndFillPanel(no);
		} else if (type.equals(mStorageInformation.mType)) {
			mStorageInformation.parseAndFillPanel(no);
		} else if (type.equals(mBeepMode.mType)) {
			mBeepMode.parseAndFillPanel(no);
		} else if (type.equals(mCameraFunction.mType)) {
			mCameraFunction.parseAndFillPanel(no);
		} else if (type.equals(mMovieQuality.mType)) {
			mMovieQuality.parseAndFillPanel(no);
		} else if (type.equals(mStillSize.mType)) {
			mStillSize.parseAndFillPanel(no);
		} else if (type.equals(mCameraFunctionResult.mType)) {
			mCameraFunctionResult.parseAndFillPanel(no);
		} else if (type.equals(mSteadyMode.mType)) {
			mSteadyMode.parseAndFillPanel(no);
		} else if (type.equals(mViewAngle.mType)) {
			mViewAngle.parseAndFillPanel(no);
		} else if (type.equals(mExposureMode.mType)) {
			mExposureMode.parseAndFillPanel(no);
		} else if (type.equals(mPostviewImageSize.mType)) {
			mPostviewImageSize.parseAndFillPanel(no);
		} else if (type.equals(mSelfTimer.mType)) {
			mSelfTimer.parseAndFillPanel(no);
		} else if (type.equals(mShootMode.mType)) {
			mShootMode.parseAndFillPanel(no);
		} else if (type.equals(mExposureCompensation.mType)) {
			mExposureCompensation.parseAndFillPanel(no);
		} else if (type.equals(mFlashMode.mType)) {
			mFlashMode.parseAndFillPanel(no);
		} else if (type.equals(mFNumber.mType)) {
			mFNumber.parseAndFillPanel(no);
		} else if (type.equals(mFocusMode.mType)) {
			mFocusMode.parseAndFillPanel(no);
		} else if (type.equals(mIsoSpeedRate.mType)) {
			mIsoSpeedRate.parseAndFillPanel(no);
		} else if (type.equals(mProgramShift.mType)) {
			mProgramShift.parseAndFillPanel(no);
		} else if (type.equals(mShutterSpeed.mType)) {
			mShutterSpeed.parseAndFillPanel(no);
		} else if (type.equals(mWhiteBalance.mType)) {
			mWhiteBalance.parseAndFillPanel(no);
		} else if (type.equals(mTouchAFPosition.mType)) {
			mTouchAFPosition.parseAndFillPanel(no);
		} else if (type.equals(mFocusStatus.mType)) {
			mFocusStatus.parseAndFillPanel(no);
		} else if (type.equals(mZoomSetting.mType)) {
			mZoomSetting.parseAndFillPanel(no);
		} else if (type.equals(mStillQuality.mType)) {
			mStillQuality.parseAndFillPanel(no);
		} else if (type.equals(mContShootingMode.mType)) {
			mContShootingMode.parseAndFillPanel(no);
		} else if (type.equals(mContShootingSpeed.mType)) {
			mContShootingSpeed.parseAndFillPanel(no);
		} else if (type.equals(mContShooting.mType)) {
			// Continuous-shooting events use their own parser, which lists URLs per shot instead
			// of merging pairs into the map.
			mContShooting.parseAndFillPanelContShootingPanel(no);
		} else if (type.equals(mFlipSetting.mType)) {
			mFlipSetting.parseAndFillPanel(no);
		} else if (type.equals(mSceneSelection.mType)) {
			mSceneSelection.parseAndFillPanel(no);
		} else if (type.equals(mIntervalTime.mType)) {
			mIntervalTime.parseAndFillPanel(no);
		} else if (type.equals(mColorSetting.mType)) {
			mColorSetting.parseAndFillPanel(no);
		} else if (type.equals(mMovieFileFormat.mType)) {
			mMovieFileFormat.parseAndFillPanel(no);
		} else if (type.equals(mInfraredRemoteControl.mType)) {
			mInfraredRemoteControl.parseAndFillPanel(no);
		} else if (type.equals(mTvColorSystem.mType)) {
			mTvColorSystem.parseAndFillPanel(no);
		} else if (type.equals(mTrackingFocusStatus.mType)) {
			mTrackingFocusStatus.parseAndFillPanel(no);
		} else if (type.equals(mTrackingFocus.mType)) {
			mTrackingFocus.parseAndFillPanel(no);
		} else if (type.equals(mBatteryInfo.mType)) {
			// Battery data arrives as an array. Only its first object is used, and that object has
			// no type member of its own.
			NodeArray na = (NodeArray) no.getValue("batteryInfo");
			NodeObj nobj = (NodeObj) na.get(0);
			if (nobj != null) {
				// the type is missing, adding it
				nobj.add(new NodePair("type", "batteryInfo"));
				// Because a type pair was added, the map ends up with a 'type' key;
				// MapEventData.fillPanel skips that key.
				mBatteryInfo.parseAndFillPanel(nobj);
			}
		} else if (type.equals(mRecordingTime.mType)) {
			mRecordingTime.parseAndFillPanel(no);
		} else if (type.equals(mNumberOfShots.mType)) {
			mNumberOfShots.parseAndFillPanel(no);
		} else if (type.equals(mAutoPowerOff.mType)) {
			mAutoPowerOff.parseAndFillPanel(no);
		} else if (type.equals(mLoopRecTime.mType)) {
			mLoopRecTime.parseAndFillPanel(no);
		} else if (type.equals(mAudioRecording.mType)) {
			mAudioRecording.parseAndFillPanel(no);
		} else if (type.equals(mWindNoiseReduction.mType)) {
			mWindNoiseReduction.parseAndFillPanel(no);
		} else if (type.equals(mBulbCapturingTime.mType)) {
			mBulbCapturingTime.parseAndFillPanel(no);
		} else if (type.equals(mBulbShooting.mType)) {
			// Bulb-shooting data is likewise an array, and its first object gets a type pair added
			// before parsing.
			NodeArray na = (NodeArray) no.getValue("\"bulbShootingUrl\"");
			NodeObj nobj = (NodeObj) na.get(0);
			if (nobj != null) {
				// the type is missing, adding it
				nobj.add(new NodePair("type", "bulbShooting"));
				mBulbShooting.parseAndFillPanel(nobj);
				// After a bulb result is parsed, the proxy is told to wait for the picture, as
				// happens for still capturing.
				mAppl.getCameraProxy().awaitTakePicture(true);
			}
		} else {
			// Unknown types are logged and otherwise ignored, so the rest of the reply is still
			// parsed.
			Log.logMsg(ERR, "Unhandled type '" + type + "' detected!");
		}
	}

	//////////////////////////////
	//
	// checkOnStillCapturing()
	//
	/////////////////////////////
	private void checkOnStillCapturing(NodeObj no) {
		// Reads the status straight from the event, so it reflects this event even when the map
		// entry saw no change.
		String status = no.getValue("cameraStatus").getAsStrippedString();

		RalviVan.CameraState cameraState = mAppl.getCameraState();
		Log.logMsg(DBG, "status: " + status);
		// During bulb shooting, the StillCapturing status does not start the wait; the
		// bulbShooting branch of parseSingleEventData starts it instead.
		if (status.equals("StillCapturing") && cameraState != RalviVan.CameraState.BULB_SHOOTING) {
			mAppl.getCameraProxy().awaitTakePicture(true);
		}
	}


	////////////////////////////
	//
	// fillCameraStatusPanel()
	//
	////////////////////////////
	public final void fillCameraStatusPanel() {
		boolean isList;
		boolean isMap;
		boolean isToShow;
		boolean isEmpty;
		JPanel panel;

		// All visibility switches and the sort mode are read from the dialog on every call, so a
		// settings change takes effect on the next fill.
		CameraStatusDialog dlg = mAppl.getCameraStatusDialog();
		final boolean showChangeableData = dlg.getShowChangeableData();
		final boolean showInfoData = dlg.getShowInfoData();
		final boolean showUnusedData = dlg.getShowUnusedData();
		final RalviVan.Settings.SortMode sm = dlg.getSortMode();

		// Any mode other than INDEX and ALPHA falls back to priority order.
		switch (sm) {
			case INDEX:
				sortIndex();
				break;
			case ALPHA:
				sortAlpha();
				break;
			default:
				sortPrio();
		}

		// All panels are removed, and only those that pass the filters below are added back, in
		// the newly sorted order.
		mCameraStatusPanel.removeAll();

		for (EventData eventData : mEventDataList) {
			panel = eventData.mPanel;
			isList = eventData instanceof ListEventData;
			isMap = eventData instanceof MapEventData;
			// The starting point depends on the kind of entry: list entries need the
			// changeable-data switch and map entries need the info-data switch.
			isToShow = (isList && showChangeableData) || (isMap && showInfoData);
			if (isList) {
				// A list entry is empty only before its first fill, because fillPanel always adds
				// at least the current value as an item.
				isEmpty = ((ListEventData) eventData).mComboBox.getItemCount() == 0;
			} else {
				// A map panel always contains the spacer label, so a count of one means that no
				// key/value rows were added.
				isEmpty = (panel.getComponentCount() == 1);
			}
			// Empty entries and entries with priority 1000 or more are hidden first. The next two
			// checks can show them again when unused data is on. Example: takePicture (priority
			// 1000) appears only when showUnusedData is set, whatever the other switches say.
			if (isEmpty || eventData.mPrioIdx >= 1000) {
				isToShow = false;
			}
			// With unused data on, an empty list entry is shown even if changeable data is off.
			// Empty map entries below priority 1000 stay hidden.
			if (isEmpty && isList && showUnusedData) {
				isToShow = true;
			}
			if (showUnusedData && eventData.mPrioIdx >= 1000) {
				isToShow = true;
			}

			Log.logMsg(DBG, eventData.mType + " (" + eventData.mIdx + "): "
					+ "isList: " + isList
					+ ", isMap: " + isMap
					+ ", isEmpty: " + isEmpty
					+ ", isToShow: " + isToShow
					+ ", count: " + panel.getComponentCount());

			if (isToShow) {
				mCameraStatusPanel.add(panel);
			}

			// Handle special cases

			// The parsing of these data take place regardless of the visibility of these fields in
			// the config table (!).
			if (!eventData.mCurrentValue.equals("")) {
				// Hooks are keyed by the constructor's idx. Every idx is distinct, so each case
				// reaches exactly one entry.
				switch (eventData.mIdx) {
					case 1:     // cameraStatus: change label in screen fieldset
						mAppl.setCameraTextLabel(eventData.mCurrentValue);
						break;
					case 3:
						mAppl.getCameraProxy().handleLiveViewStatus(eventData.mCurrentValue);
						break;
					case 18:    // exposureMode: change label in screen fieldset
						// Only the first character of the mode name is shown; for example, a value
						// of 'Manual' gives 'M'. An empty value never reaches this case, so
						// substring cannot fail here.
						mAppl.setModeLabel(eventData.mCurrentValue.substring(0, 1));
						break;
					case 27:    // fNumber: change label in screen fieldset
						mAppl.setApertureLabel("F" + eventData.mCurrentValue);
						break;
					case 29:    // isoSpeedRate: change label in screen fieldset
						mAppl.setIsoLabel("ISO " + eventData.mCurrentValue);
						break;
					case 32:    // mShutterSpeed: change label in screen fieldset
						mAppl.setShutterLabel(eventData.mCurrentValue);
						break;
					case 36:    // zoomSetting: set zoom lever
						// The cast holds because idx 36 is the zoomSetting list entry. The zoom
						// lever gets both the list of choices and the current one.
						mAppl.setZoomSetting(((ListEventData) eventData).getAvailableValues(), eventData.mCurrentValue);
						break;
					case 56:    // batteryInfo: change battery indicator in screen fieldset
						// The value is the 0 to 4 level that createBatteryIndicator computed for
						// idx 56.
						mAppl.setBatteryIcon(eventData.mCurrentValue);
						break;
					case 57:     // recordingTime: display recording time on main fieldset
						mAppl.getCameraProxy().setRecTime(eventData.mCurrentValue);
						break;
					case 64:    // bulbCapturingTime: check for timeout.
						handleBulbCapturingTime(eventData.mCurrentValue);
						break;
					default:
				}
			}
		}

		// Components were removed and added after the panel was laid out, so it must be
		// revalidated and repainted to show the new set.
		dlg.getCameraStatusPanel().revalidate();
		dlg.getCameraStatusPanel().repaint();
	}

	//////////////////////////////
	//
	// handleBulbCapturingTime()
	//
	/////////////////////////////
	private void handleBulbCapturingTime(String bulbCapturingTime) {
		// A configured bulb time of zero or less turns off the automatic trigger below.
		int bulbTime = mAppl.getSettings().mBulbTime;

		mAppl.getCameraProxy().setRecTime(bulbCapturingTime);
		// The reported time must be a decimal integer, or Integer.parseInt throws
		// NumberFormatException. Example: with mBulbTime 30, reports up to 29 only update the
		// displayed time, and 30 calls triggerFromMenu(true).
		int bulbRunningTime = Integer.parseInt(bulbCapturingTime);
		Log.logMsg(TRG, bulbCapturingTime);
		if (bulbTime > 0 && bulbRunningTime >= bulbTime) {
			mAppl.triggerFromMenu(true);
		}
	}

	////////////////////////////
	//
	// setLabels()
	//
	////////////////////////////
	public final void setLabels(boolean showIndex) {
		// Can be called again at any time. Map entries change their border title, and list entries
		// reload their label text from the resource bundle.
		for (EventData eventData : mEventDataList) {
			eventData.setLabel(showIndex);
		}
	}

	/////////////////////////////////
	/////////////////////////////////
	//
	// helper classes
	//
	/////////////////////////////////
	/////////////////////////////////

	///////////////////////////
	//
	// class EventData
	//
	///////////////////////////
	private class EventData {
		/**
		 * Unique number for the event type. It selects the special-case hooks in
		 * fillCameraStatusPanel and MapEventData.parse, and it is the key for INDEX sorting.
		 */
		protected int mIdx;
		/**
		 * Event type name, matched against each event's 'type' member in parseSingleEventData.
		 */
		protected String mType;
		protected NodeValue mNv;
		/**
		 * Raw JSON text of the last event seen. The next event is compared with it to decide
		 * whether the panel must be rebuilt.
		 */
		protected String mLastNvAsStr = "";
		/**
		 * Current setting as text. Empty means unknown, and fillCameraStatusPanel runs no hook for
		 * an empty value.
		 */
		protected String mCurrentValue = "";
		/**
		 * Used only by list entries, which count a new current value as a change even when the raw
		 * text is the same.
		 */
		protected String mLastValue = "";
		protected boolean mHasChanged = false;
		protected boolean mIsChangeable = false;
		protected JPanel mPanel = new JPanel();
		/**
		 * Blank label of fixed width, placed in the first grid column so that panels share a
		 * minimum width. Its font is set to monospaced in the constructor.
		 */
		protected final JLabel mSpacerLabel = new JLabel("                                       ");
		/**
		 * Sort key for priority order. A value of 1000 or more hides the entry unless unused data
		 * is shown.
		 */
		protected Integer mPrioIdx;

		/**
		 * These base methods only log an error. Every entry actually created is a list or map
		 * entry, and those override them.
		 */
		public void setLabel(boolean showIndex) {
			Log.logMsg(ERR, "Event type '" + mType + "' not implemented yet!");
		}

		public void parseAndFillPanel(NodeValue nv) {
			Log.logMsg(ERR, "Event type '" + mType + "' not implemented yet!");
		}

		public void parse(NodeValue nv) {
			Log.logMsg(ERR, "Event type '" + mType + "' not implemented yet!");
		}

		public void fillPanel() {
			Log.logMsg(ERR, "Event type '" + mType + "' not implemented yet!");
		}

		public void log() {
			Log.logMsg(ERR, "Event type '" + mType + "' not implemented yet!");
		}

		public boolean hasChanged() {
			return mHasChanged;
		}

		public void setCurrentValue(String s) {
			mCurrentValue = s;
		}

		/////////////////////////////
		//
		// EventData
		//
		/////////////////////////////
		public EventData(int idx, String type, Integer prioIdx) {
			mIdx = idx;
			mType = type;
			mPrioIdx = prioIdx;

			// Registration happens here, before any subclass constructor body runs, so every entry
			// lands in the shared list in creation order.
			mEventDataList.add(this);
			Log.logMsg(CRT, "Adding " + mType + "(" + idx + ")");
			mSpacerLabel.setFont(new Font("Monospaced", Font.PLAIN, 11));
		}

	}       // EventData


	/////////////////////////////
	//
	// MapEventData
	//
	/////////////////////////////
	private class MapEventData extends EventData {
		/**
		 * Key/value pairs from this type's events. parse adds and overwrites keys but never
		 * removes any, so keys from earlier events stay listed.
		 */
		protected final HashMap mMap = new HashMap();
		protected final HashMap mLastMap = new HashMap();
		protected TitledBorder mBorder;

		public MapEventData(int idx, String type, Integer prioIdx) {
			super(idx, type, prioIdx);
			// The title set next is replaced once setLabels runs at the end of the SonyEventParser
			// constructor.
			mBorder = BorderFactory.createTitledBorder("");
			mPanel.setBorder(mBorder);
			((TitledBorder) mPanel.getBorder()).setTitle(mType + " (" + idx + ") empty");
			// Draws the empty grid, which holds only the spacer label; fillCameraStatusPanel
			// treats that state as an empty map panel.
			fillPanel();
		}

		@Override
		public void setLabel(boolean showIndex) {
			// Example: for cameraStatus with idx 1 and showIndex true, the title becomes '(1)
			// cameraStatus'.
			String s = showIndex ?  "(" + mIdx + ") " + mType : mType;
			((TitledBorder) mPanel.getBorder()).setTitle(s);
		}


		//////////////////////////////////////
		//
		// parseAndFillPanel( NodeValue nv )
		//
		/////////////////////////////////////
		@Override
		public void parseAndFillPanel(NodeValue nv) {
			Log.logMsg(TRC, "Parsing mType '" + mType + "' ...");

			// The panel is rebuilt only when parse saw different raw event text. The idx hooks
			// inside parse run either way.
			parse(nv);
			if (mHasChanged) {
				fillPanel();
			}
		}


		/////////////////////////////
		//
		// parse( NodeValue nv )
		//
		/////////////////////////////
		@Override
		public void parse(NodeValue nv) {
			NodeObj no;
			NodePair np;

			// A null event is ignored and leaves the change flag as it was.
			if (nv == null) {
				return;
			}

			no = ((NodeObj) nv);
			// Resets the object's pair cursor so that getNext walks its pairs from the first one.
			no.setIdx(0);
			np = no.getNext();
			String s = nv.getAsString();

			while (np != null) {
				// Keys and values are stored as stripped strings, one entry per pair; a later pair
				// with the same key overwrites the earlier one.
				mMap.put(np.getString().getAsStrippedString(), np.getValue().getAsStrippedString());
				np = no.getNext();
			}

			// Change is judged on the whole raw text, so any member that differs counts as a
			// change.
			if (s.equals(mLastNvAsStr)) {
				mHasChanged = false;
			} else {
				mHasChanged = true;
				Log.logMsg(EVT, "Type '" + mType + "' has changed.");
				Log.logMsg(EVT, "mLastNvAsStr: '" + mLastNvAsStr + "'");
				Log.logMsg(EVT, "       nvStr: '" + s + "'");
				mLastNvAsStr = s;
			}
			log();

			// The hooks below run on every event of their type, changed or not. They either update
			// the main window directly or set mCurrentValue for fillCameraStatusPanel to use.
			if (mIdx == 1) {
				setCameraStatus(no);
			}

			if (mIdx == 2) {
				setZoomSlider(no);
			}

			if (mIdx == 3) {
				mCurrentValue = no.getValue("liveviewStatus").getAsStrippedString();
			}

			// Rebuilds the separate exposure-compensation list entry from this map event.
			if (mIdx == 25) {
				createExposureCompensationAsList(no);
			}

			// May query the camera for the white-balance choices when the event asks for an
			// availability check.
			if (mIdx == 33) {
				createWhiteBalanceAsList(no);
			}

			if (mIdx == 35) {
				setFocusStatus(no);
			}

			if (mIdx == 56) {
				createBatteryIndicator(no);
			}

			if (mIdx == 57) {
				mCurrentValue = no.getValue("recordingTime").getAsStrippedString();
			}

			if (mIdx == 64) {
				mCurrentValue = no.getValue("bulbCapturingTime").getAsStrippedString();
			}

		}


		////////////////////////////
		//
		// setCameraStatus()
		//
		/////////////////////////////
		private void setCameraStatus(NodeObj map) {
			String s;

			s = map.getValue("cameraStatus").getAsStrippedString();
			// The main window's camera label is set directly here, on every cameraStatus event.
			mAppl.setCameraTextLabel(s);
		}


		////////////////////////////
		//
		// setZoomSlider()
		//
		/////////////////////////////
		private void setZoomSlider(NodeObj map) {
			String s;

			s = map.getValue("zoomPosition").getAsStrippedString();
			mAppl.setZoomSlider(s);
		}


		////////////////////////////
		//
		// setFocusStatus()
		//
		////////////////////////////
		private void setFocusStatus(NodeObj map) {
			String s;

			s = map.getValue("focusStatus").getAsStrippedString();
			mAppl.setFocusTextLabel(s);
		}


		/////////////////////////////////////////////////////////////
		//
		// parseAndFillPanelContShootingPanel( NodeObj nobj )
		//
		////////////////////////////////////////////////////////////
		private void parseAndFillPanelContShootingPanel(NodeObj nobj) {
			String s;
			int idx = 0;
			NodePair np1;
			NodePair np2;
			JsonObj nobj1;
			NodeObj nobj2;
			NodeArray na;
			// Wraps the event object so that its 'contShootingUrl' array can be looked up by name.
			JsonObj jsonObj = new JsonObj(nobj);

			na = (NodeArray) jsonObj.getValue("contShootingUrl");
			// The first element drives the change check, and the loop below also starts from it.
			nobj2 = (NodeObj) na.getNext();
			s = nobj2.getAsString();
			Log.logMsg(EVT, nobj.getAsString());

			// Only the first URL object is compared with the stored text, so a difference in a
			// later object alone does not rebuild the panel.
			mHasChanged = !s.equals(mLastNvAsStr);
			if (mHasChanged) {
				// Unlike parse, this map is cleared, so only the current batch of URLs is shown.
				mMap.clear();

				while (nobj2 != null) {
					nobj1 = new JsonObj(nobj2);
					np1 = nobj1.getNext();
					// The first two pairs of each object are stored with a running index added to
					// the key, and JSON-escaped slashes are turned back into plain ones. Example:
					// two objects with pairs a and b give the keys 'a 0', 'b 0', 'a 1' and 'b 1'.
					mMap.put(np1.getString().getAsStrippedString() + " " + idx, np1.getValue().getAsStrippedString().replace("\\/", "/"));
					np2 = nobj1.getNext();
					mMap.put(np2.getString().getAsStrippedString() + " " + idx++, np2.getValue().getAsStrippedString().replace("\\/", "/"));
					nobj2 = (NodeObj) na.getNext();
				}
				fillPanel();
			}
		}


		////////////////////////////
		//
		// createBatteryIndicator()
		//
		/////////////////////////////
		private void createBatteryIndicator(NodeObj map) {
			NodeValue nv1;
			NodeValue nv2;
			int no;
			int levelDenom;
			int levelNumer;

			if (map == null) {
				Log.logMsg(ERR, "no = null!\n" + map.getAsString());
				mCurrentValue = "9999";
				return;
			}

			nv1 = map.getValue("levelDenom");
			nv2 = map.getValue("levelNumer");
			// Both levels are parsed as decimal integers from their raw text.
			levelDenom = Integer.parseInt(nv1.getAsString());
			levelNumer = Integer.parseInt(nv2.getAsString());
			// Integer division truncates. Example: levelNumer 2 over levelDenom 3 gives 8 / 3 = 2,
			// and equal numerator and denominator give 4.
			no = (levelNumer * 4) / levelDenom;     // battery level scaled to 0 .. 4

			Log.logMsg(DBG, "levelDenom: " + nv1.getAsString());
			Log.logMsg(DBG, "levelNumer: " + nv2.getAsString());
			mCurrentValue = String.valueOf(no);
		}

		/**
		 * Turns the minimum and maximum step indices of an exposureCompensation event into one
		 * display label per step for the list entry, and marks the current step. Step index 1
		 * means thirds of an EV, and any other non-zero step index means halves.
		 */
		void createExposureCompensationAsList(NodeObj nobj) {
			int maxExposureCompensation;
			int minExposureCompensation;
			int stepIndexOfExposureCompensation;
			int n;
			int currEV;
			int currIdx;
			int idx = 0;
			int no;
			int rest;
			int div;
			String s;
			String ss;
			String sss;


			if (mExposureCompensationAsList == null) {
				return;
			}

			if (nobj == null) {
				return;
			}

			// All four members must be number nodes, or the casts throw ClassCastException.
			currEV = ((NodeNumber)nobj.getValue("currentExposureCompensation")).getAsInt();
			maxExposureCompensation = ((NodeNumber)nobj.getValue("maxExposureCompensation")).getAsInt();
			minExposureCompensation = ((NodeNumber)nobj.getValue("minExposureCompensation")).getAsInt();
			stepIndexOfExposureCompensation = ((NodeNumber)nobj.getValue("stepIndexOfExposureCompensation")).getAsInt();

			div = stepIndexOfExposureCompensation == 1 ? 3 : 2;
			// Gives the position of the current step in the list, counted from the minimum.
			// Example: min -9, max 9 and current 0 give 0 + (19 - 1) / 2 = 9, which is where n = 0
			// falls.
			currIdx = currEV + (((maxExposureCompensation-minExposureCompensation + 1) - 1) / 2);
			// A step index of 0 returns before the old list is cleared, so the previous labels
			// stay.
			if (stepIndexOfExposureCompensation == 0) {
				return;
			}

			mExposureCompensationAsList.mAvailableValues.clear();

			// Example with div 3: n = -4 gives rest -1 and no -1, because Java truncates toward
			// zero, so the label is '-1-1/3 EV'. n = 1 gives ' 0+1/3 EV', and n = 3 gives '+1
			// EV', padded with spaces.
			for (n = minExposureCompensation; n <= maxExposureCompensation; n++) {
				rest = n % div;
				no = n / div;

				s = no == 0 ? "0" : String.valueOf(no);
				ss = rest > 0 ? "+" : "" ;
				ss += rest;
				// Whole zero gets a leading space where other values have a sign, which keeps the
				// labels aligned in the monospaced combo box.
				sss = no == 0 ? " " : no >= 0 ? "+" : "";
				sss += rest == 0 ? s + "    "     //  -4 has a length of 2.
						: s + ss + "/" + div;
				sss += " EV";
				mExposureCompensationAsList.mAvailableValues.add(sss);
				// idx counts list positions from 0 in step with n, so the label at position
				// currIdx becomes the current value.
				if (idx++ == currIdx) {
					mExposureCompensationAsList.mCurrentValue = sss;
				}
			}
			// The list entry's panel is refilled directly, because that entry never goes through
			// its own parse.
			mExposureCompensationAsList.fillPanel();

		}

		/**
		 * Runs only when the event's checkAvailability member is true. It then makes a blocking
		 * getAvailableWhiteBalance call and rebuilds the white-balance list from the reply;
		 * connection or parse failures are logged and leave the list as it was.
		 */
		void createWhiteBalanceAsList(NodeObj nobj) {
			NodeValue nv1;
			NodeArray na;
			String resp;
			boolean checkAvailableElement;

			checkAvailableElement = (nobj.getValue("checkAvailability") instanceof NodeTrue);
			SonyCameraProxy proxy = mAppl.getCameraProxy();
			if (checkAvailableElement) {
				try {
					resp = proxy.triggerMethod("camera", "getAvailableWhiteBalance", "");
					JsonObj jo = new JsonObj(resp);
					nv1 = jo.getValue("result");
					// A reply without a 'result' member leaves the list untouched.
					if (nv1 != null) {
						na = (NodeArray) nv1;
						parseWhiteBalance(na);
						mWhiteBalanceAsList.fillPanel();
					}
				} catch (SonyCameraProxy.ConnectionException e) {
					Log.logMsg(ERR, "Triggering method 'getAvailableWhiteBalance' failed!");
				} catch (ParseErrorEx ex) {
					Log.logMsg(ERR, "Parsing 'getAvailableWhiteBalance' failed!");
				}
			}
		}

		/**
		 * Expects the result array to hold the current-setting object first and the array of
		 * choices second.
		 */
		void parseWhiteBalance(NodeArray na) {
			String s;
			NodeObj nobj0;
			NodeObj nobj1;
			NodeArray na1;
			NodeArray na2;
			NodeValue nv;

			nobj0 = (NodeObj) na.getNext();
			na1 = (NodeArray) na.getNext();

			s = nobj0.getValue("whiteBalanceMode").getAsStrippedString();
			// For colour temperature, the current value is written as 'Color Temperature: ' plus
			// the number. This is the same form the choices use, so fillPanel can find it among
			// them.
			if (s.equals("Color Temperature")) {
				s += ": " + nobj0.getValue("colorTemperature").getAsStrippedString();
			}
			mWhiteBalanceAsList.mCurrentValue = s;

			mWhiteBalanceAsList.mAvailableValues.clear();
			nobj1 = (NodeObj) na1.getNext();
			while (nobj1 != null) {
				s = nobj1.getValue("whiteBalanceMode").getAsStrippedString();
				if (s.equals("Color Temperature")) {
					// Each temperature in the range becomes its own choice; for example, a range
					// holding 2500 and 2600 gives 'Color Temperature: 2500' and 'Color
					// Temperature: 2600'.
					na2 = (NodeArray) nobj1.getValue("colorTemperatureRange");
					nv = na2.getNext();
					while (nv != null) {
						s = "Color Temperature: " + nv.getAsStrippedString();
						mWhiteBalanceAsList.mAvailableValues.add(s);
						nv = na2.getNext();
					}
				} else {
					mWhiteBalanceAsList.mAvailableValues.add(s);
				}
				nobj1 = (NodeObj) na1.getNext();
			}
		}


		////////////////////////////
		//
		// fillPanel()
		//
		/////////////////////////////
		@Override
		public void fillPanel() {
			int n;
			JLabel label1;
			JLabel label2;
			GridBagLayout gbl;
			GridBagConstraints gbc;
			Iterator it;
			Map.Entry pair;
			String key;
			String value;

			// HashMap iteration order sets the row order, so rows are not sorted and may move
			// between rebuilds.
			it = mMap.entrySet().iterator();
			n = 0;
			// A new layout is built each time because all components are removed and added again.
			gbl = new GridBagLayout();

			Log.logMsg(EVT, "Filling panel with '" + mType + "' ...");
			mPanel.removeAll();
			while (it.hasNext()) {
				pair = (Map.Entry) it.next();
				key = (String) pair.getKey();
				value = (String) pair.getValue();
				// The 'type' member is kept in the map but never shown.
				if (key.equals("type")) {
					continue;
				}


				label1 = new JLabel(key + ":");
				gbc = new GridBagConstraints();
				gbc.gridx = 0;
				gbc.gridy = n;
				gbc.anchor = GridBagConstraints.EAST;
				gbc.insets = new Insets(0, 0, 0, 3);
				gbl.setConstraints(label1, gbc);

				label2 = new JLabel(value);
				gbc = new GridBagConstraints();
				gbc.gridx = 1;
				// n advances only here, after both labels of a row have used it, so skipped keys
				// leave no empty row.
				gbc.gridy = n++;
				gbc.anchor = GridBagConstraints.WEST;
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.weightx = 1.0;
				gbl.setConstraints(label2, gbc);

				mPanel.add(label1);
				mPanel.add(label2);
			}

			// The spacer shares the first cell with the first key label, which gives the key
			// column a minimum width.
			gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbl.setConstraints(mSpacerLabel, gbc);
			mPanel.add(mSpacerLabel);
			mPanel.setLayout(gbl);
		}


		////////////////////////////
		//
		// log()
		//
		/////////////////////////////
		@Override
		public void log() {
			Iterator it;
			Map.Entry pair;

			it = mMap.entrySet().iterator();
			Log.logMsg(DBG, "mIdx: " + mIdx + ", mType: " + mType);
			while (it.hasNext()) {
				pair = (Map.Entry) it.next();
				Log.logMsg(DBG, "\tentry: " + pair.getKey() + ", " + pair.getValue());
			}
		}

	}       // MapEventData


	/////////////////////////////
	//
	// class ListEventData
	//
	/////////////////////////////
	private class ListEventData extends EventData {
		/**
		 * Choices from the latest event, in the order the camera sent them; cleared and refilled
		 * on every parse.
		 */
		protected final ArrayList<String> mAvailableValues = new ArrayList();
		/**
		 * Name of the member that holds the array of choices.
		 */
		protected final String mListName;
		/**
		 * Name of the member that holds the current value. When it is null, mCurrentValue is not
		 * read from the event.
		 */
		protected final String mParName;
		protected final JLabel mLabel = new JLabel("unknown");
		protected final JComboBox mComboBox = new JComboBox();
		protected final GridBagLayout mGbl = new GridBagLayout();
		protected final GridBagConstraints mLabelGbc = new GridBagConstraints();
		protected final GridBagConstraints mComboGbc = new GridBagConstraints();
		protected final GridBagConstraints mSpacerGbc = new GridBagConstraints();
		protected final Insets mLabelInsets = new Insets(4, 3, 0, 3);
		/**
		 * A single listener instance, so that fillPanel can detach and reattach it around its own
		 * changes to the combo box.
		 */
		protected final CbActionListener mCbActionListener = new CbActionListener();

		/**
		 * Index to go back to when the camera rejects a selection.
		 */
		protected int mLastSelIdx;


		public ArrayList<String> getAvailableValues() {
			return mAvailableValues;
		}

		public ListEventData(int idx, String type, String listName, String parName, Integer prioIdx) {
			super(idx, type, prioIdx);
			mListName = listName;
			mParName = parName;
			// Built once; later updates change only the combo box items and the label text.
			createPanel();
		}

		private void createPanel() {
			mPanel.setLayout(mGbl);
			mLabelGbc.gridx = 1;
			mLabelGbc.gridy = 0;
			mLabelGbc.anchor = GridBagConstraints.EAST;
			mLabelGbc.insets = mLabelInsets;
			mPanel.add(mLabel, mLabelGbc);

			mComboGbc.gridx = 2;
			mComboGbc.gridy = 0;
			mComboGbc.gridheight = 2;
			mComboGbc.fill = GridBagConstraints.HORIZONTAL;
			mComboGbc.anchor = GridBagConstraints.NORTHEAST;
			mComboGbc.weightx = 1.0;
			mPanel.add(mComboBox, mComboGbc);
			// Disabled until an event brings more than one choice.
			mComboBox.setEnabled(false);

			// this should ensure that the label width do not differ
			mSpacerGbc.gridx = 0;
			mSpacerGbc.gridy = 0;
			mSpacerGbc.gridwidth = 2;
			mSpacerGbc.insets = new Insets(0, 0, 0, 3);
			mPanel.add(mSpacerLabel, mSpacerGbc);
			// Exposure-compensation labels use spaces for alignment, so this combo box gets a
			// monospaced font one point smaller than the default.
			if (mType.equals("exposureCompensation")) {
				mComboBox.setFont(new Font(Font.MONOSPACED, Font.PLAIN, mComboBox.getFont().getSize() - 1));
			}
		}

		@Override
		public void setLabel(boolean showIndex) {
			String s;
			String sMod;
			String type;
			Character c;
			// The bundle is looked up on every call, for the default locale.
			ResourceBundle bundle = ResourceBundle.getBundle("ralvivan/RalviVan");

			c = Character.toUpperCase(mType.charAt(0));
			type = c + mType.substring(1);
			// Example: the type 'beepMode' gives the key 'STATUS-DLG_BeepMode'. If the bundle
			// lacks that key, the label falls back to 'BeepMode', or 'BeepMode (11):' when
			// showIndex is set.
			sMod = "STATUS-DLG_" + type;
			try {
				s = bundle.getString(sMod);
			} catch (MissingResourceException ee) {
				s = type;
			}
			s = showIndex ? s + " (" + mIdx + "):" : s + ":";
			mLabel.setText(s);
		}


		/////////////////////////////////////
		//
		// parseAndFillPanel( NodeValue nv )
		//
		/////////////////////////////////////
		@Override
		public void parseAndFillPanel(NodeValue nv) {
			Log.logMsg(TRC, "Parsing mType '" + mType + "' ...");

			// Unlike map entries, list entries run no hooks here; the combo box is rebuilt only
			// when parse saw a change.
			parse(nv);
			if (mHasChanged) {
				fillPanel();
			}
		}


		/////////////////////////////
		//
		// parse( NodeValue nv )
		//
		/////////////////////////////
		@Override
		public void parse(NodeValue nv) {
			NodeObj no;
			NodeArray na;
			NodeValue nv1;

			// Precondition: the event is an object with an array under mListName, plus a member
			// named mParName when that name is not null.
			no = (NodeObj) nv;
			na = (NodeArray) no.getValue(mListName);
			// Resets the cursor so that the choices are read from the first one.
			na.setIdx(0);
			nv1 = na.getNext();
			String nvStr = nv.getAsString();
			if (mParName != null) {
				mCurrentValue = no.getValue(mParName).getAsStrippedString();
			}
			// The shutter speed is passed to the proxy on every event, changed or not, after all
			// backslashes are removed; a raw 1\/250 becomes 1/250.
			if (mIdx == 32) {
				mCurrentValue = mCurrentValue.replace("\\", "");
				SonyCameraProxy proxy = mAppl.getCameraProxy();
				proxy.setCurrentShutterSpeed(mCurrentValue);
			}
			mAvailableValues.clear();

			while (nv1 != null) {
				String itemCandidate = nv1.getAsStrippedString();
				// mIdx 32: shutter speed values may contain back slashes, remove them.
				if (mIdx == 32) {
					itemCandidate = itemCandidate.replace("\\","");
				}
				mAvailableValues.add(itemCandidate);
				nv1 = na.getNext();
			}
			// A change in either the raw event text or the current value rebuilds the combo box.
			// Both values are stored only when a change is seen.
			if (nvStr.equals(mLastNvAsStr) && mCurrentValue.equals(mLastValue)) {
				mHasChanged = false;
			} else {
				mHasChanged = true;
				Log.logMsg(TRC, "Type '" + mType + "' has changed.");
				Log.logMsg(DBG, "mLastNvAsStr: '" + mLastNvAsStr + "'");
				Log.logMsg(DBG, "      nv1Str: '" + nvStr + "'");
				mLastNvAsStr = nvStr;
				mLastValue = mCurrentValue;
			}
			log();

		}


		////////////////////////////
		//
		// fillPanel()
		//
		/////////////////////////////
		@Override
		public void fillPanel() {
			int n;
			int idx;
			boolean enable;
			String s;

			idx = 0;

			Log.logMsg(EVT, "Filling panel with '" + mType + "' ...");

			mComboBox.removeAllItems();
			// The listener is detached before the items change and attached again at the end, so
			// filling and selecting here never sends a set call to the camera.
			mComboBox.removeActionListener(mCbActionListener);

			// Without any choices, the current value becomes the only item, so the box still shows
			// the setting but stays disabled.
			if (mAvailableValues.isEmpty()) {
				mComboBox.addItem(mCurrentValue);
			} else {
				n = 0;
				while (n < mAvailableValues.size()) {
					s = mAvailableValues.get(n);
					mComboBox.addItem(s);
					// If the current value is not among the choices, the first item stays
					// selected.
					if (s.equals(mCurrentValue)) {
						idx = n;            // index of the current value
					}
					n++;
				}
			}
			// With a single choice there is nothing to pick, so the box stays disabled.
			enable = mAvailableValues.size() > 1;
			mComboBox.setEnabled(enable);

			mComboBox.setSelectedIndex(idx);
			mLastSelIdx = idx;
			mComboBox.addActionListener(mCbActionListener);
		}

		/**
		 * Subclasses turn the selected text into the parameter text for the set call; only entries
		 * created as plain ListEventData use this version.
		 */
		protected String createTriggerParams(String selection) {
			Log.logMsg(ERR, "Not implemented yet.");
			return "Not implemented.";
		}

		////////////////////////////
		//
		// log()
		//
		/////////////////////////////
		@Override
		public void log() {
			Log.logMsg(DBG, "mIdx: " + mIdx + ", mType: " + mType);
			for (String s : mAvailableValues) {
				Log.logMsg(DBG, "\tentry: " + s);
			}
			Log.logMsg(DBG, "\tmParName: " + mParName + ", mCurrentValue: " + mCurrentValue);
		}

		//////////////////////////////////
		//
		// class CbActionListener
		//
		//////////////////////////////////
		private class CbActionListener implements ActionListener {

			////////////////////////////////
			//
			// actionPerformed()
			//
			///////////////////////////////
			@Override
			public void actionPerformed(ActionEvent ae) {
				int selIdx;
				boolean ok;
				String methodName;
				Character c;
				String selection;
				String params;

				selIdx = mComboBox.getSelectedIndex();
				selection = (String) mComboBox.getSelectedItem();
				c = Character.toUpperCase(mType.charAt(0));
				// The camera method is 'set' plus the type with its first letter in upper case;
				// for example, 'fNumber' gives 'setFNumber'.
				methodName = "set" + c + mType.substring(1);
				// An empty combo box has no selected item, and nothing is sent in that case.
				if (selection == null) {
					return;
				}

				Log.logMsg(DBG, "mIdx: " + mIdx + ", mType: " + mType + ", method: " + methodName + ", selection: " + selection);

				params = createTriggerParams(selection);
				if (mIdx != 0) {	// 0: don't do anything for "ApiAvailable" panel.
					ok = triggerMethod(methodName, params);
					if (ok) {
						mLastSelIdx = selIdx;
					} else {
						// On a rejection or failure, the box goes back to the last index the
						// camera accepted.
						mComboBox.setSelectedIndex(mLastSelIdx);
					}
				}
			}

			//////////////////////////////
			//
			// triggerMethod()
			//
			/////////////////////////////
			private boolean triggerMethod(String method, String params) {
				boolean result;
				SonyCameraProxy proxy = mAppl.getCameraProxy();

				result = false;
				// Any missing input counts as a failure, so the caller restores the previous
				// selection.
				if ((method == null) || (params == null) || (proxy == null) || (mAppl == null)) {
					Log.logMsg(ERR, "Something is null!");
					return false;
				}

				try {
					// The request goes to the 'camera' service. A connection failure is logged and
					// leaves result false.
					String resp = proxy.triggerMethod("camera", method, params);
					result = checkOnError(resp);
					Log.logMsg(TRC, resp);
				} catch (SonyCameraProxy.ConnectionException e) {
					Log.logMsg(ERR, "Triggering method '" + method + "' failed!");
				}

				return result;
			}

			//////////////////////////////
			//
			// checkOnError()
			//
			/////////////////////////////
			private boolean checkOnError(String resp) {
				boolean result;
				NodeValue nv;
				NodeArray na;
				JsonObj no;

				result = true;
				try {
					no = new JsonObj(resp);
					// A reply counts as an error only if it has an 'error' member. The second
					// element of that member is the message shown to the user.
					nv = no.getValue("error");
					if (nv != null) {
						na = (NodeArray) nv;
						String errorMsg = na.get(1).getAsStrippedString();
						result = false;
						Toolkit.getDefaultToolkit().beep();
						// showMessageDialog is modal, so the listener waits for the user to close
						// it before the selection is restored.
						JOptionPane.showMessageDialog(mAppl, errorMsg, RalviVan.mBundle.getString("MSG_CAMERA-RC-ERROR"), JOptionPane.ERROR_MESSAGE);
					}
				} catch (ParseErrorEx ex) {
					// A reply that cannot be parsed is logged and also counts as a failure.
					Logger.getLogger(SonyEventParser.class.getName()).log(Level.SEVERE, null, ex);
					result = false;
				}

				return result;
			}

		} // class CbActionListener


	}   // ListEventData


	//////////////////////////////////////////////////////////////////////////
	//
	// In the following, the data are simple flat (list), not hierarchical!
	//
	/////////////////////////////////////////////////////////////////////////

	///////////////////////////////////
	//
	// class ListEventDataStr
	//
	/////////////////////////////////////
	private class ListEventDataStr extends ListEventData {
		ListEventDataStr(int idx, String type, String listName, String parName, Integer prioIdx) {
			super(idx, type, listName, parName, prioIdx);
		}

		@Override
		protected String createTriggerParams(String selection) {
			String params;

			selection = selection.replace("\"", "\\\"");	// put a backslash before a quotation mark
			// Example: the selection Auto is sent as the quoted text "Auto", and an embedded quote
			// gets a backslash in front of it.
			params = "\"" + selection + "\"";
			return params;
  		}
	}		// ListEventDataStr


	///////////////////////////////////
	//
	// class ListEventDataWbl
	//
	/////////////////////////////////////
	private class ListEventDataWbl extends ListEventData {
		ListEventDataWbl(int idx, String type, String listName, String parName, Integer prioIdx) {
			super(idx, type, listName, parName, prioIdx);
		}

		@Override
		protected String createTriggerParams(String selection) {
			String str = "Color Temperature: ";
			int n = str.length();
			String params;

			// Colour-temperature choices are split into mode, a true flag and the number: 'Color
			// Temperature: 5500' gives '"Color Temperature", true, 5500'. Any other mode M gives
			// '"M", false, 0'.
			if (selection.startsWith(str)) {
				selection = selection.substring(n);
				params = "\"Color Temperature\", true, " + selection;
			} else {
				params = "\"" + selection + "\", false, 0";
			}

			return params;
		}
	}		// ListEventDataWbl


	///////////////////////////////////
	//
	// class ListEventDataExp
	//
	/////////////////////////////////////
	private class ListEventDataExp extends ListEventData {
		ListEventDataExp(int idx, String type, String listName, String parName, Integer prioIdx) {
			super(idx, type, listName, parName, prioIdx);
		}

		@Override
		protected String createTriggerParams(String selection) {
			int idx;
			int max;
			String params;

			// the selection itself is not used, only its index
			max = mComboBox.getItemCount();
			idx = mComboBox.getSelectedIndex();
			// Maps the combo position back to a step count around zero. Example: with 19 items and
			// index 12, 12 - (19 - 1) / 2 = 3 is sent.
			idx -= (max-1) / 2;
			params = Integer.toString(idx);

			return params;
		}
	}		// ListEventDataExp


	///////////////////////////////////
	//
	// class ListEventDataInt
	//
	/////////////////////////////////////
	private class ListEventDataInt extends ListEventData {
		ListEventDataInt(int idx, String type, String listName, String parName, Integer prioIdx) {
			super(idx, type, listName, parName, prioIdx);
		}

		@Override
		protected String createTriggerParams(String selection) {
			// The selection is sent without quotes, so it must already be number text.
			return selection;
		}
	}		// ListEventDataInt


	///////////////////////////////////
	//
	// class ListEventDataObj
	//
	/////////////////////////////////////
	private class ListEventDataObj extends ListEventData {
		ListEventDataObj(int idx, String type, String listName, String parName, Integer prioIdx) {
			super(idx, type, listName, parName, prioIdx);
		}

		@Override
		protected String createTriggerParams(String selection) {
			String params;

			// autoPowerOff and zoomSetting need their parameters in a different form.
			if (mType.equals("autoPowerOff")) {	// no quotation marks
				params = "{ \"" + mType + "\": " + selection + " }";
			} else if (mType.equals("zoomSetting")) {	// the key is "zoom"
				params = "{ \"zoom\": \"" + selection + "\" }";
			} else {							// the rest follows the same pattern.
				// Example: colorSetting with the selection X gives { "colorSetting": "X" }, and
				// autoPowerOff with 60 gives { "autoPowerOff": 60 }.
				params = "{ \"" + mType + "\": \"" + selection + "\" }";
			}

			return params;
		}
	}		// ListEventDataObj



	//////////////////////////////////////
	//
	// class AvailableApiList
	//
	/////////////////////////////////
	private class AvailableApiList extends ListEventData {
		public AvailableApiList(int idx, Integer prioIdx) {
			// The type availableApiList and the list member 'names' are fixed here. With no
			// parameter name, the current value stays empty.
			super(idx, "availableApiList", "names", null, prioIdx);
		}

		@Override
		public void parse(NodeValue nv) {
			// Hands the event unchanged to the list parser.
			super.parse(nv);
		}
	}		// AvailableApiList



	//////////////////////////////////
	//
	// class PrioComparator
	//
	/////////////////////////////////
	private class PrioComparator implements Comparator<EventData> {
		public PrioComparator() {
		}
		@Override
		public int compare(EventData o1, EventData o2) {
			// Integer.compareTo orders the priorities without subtraction. Equal priorities
			// compare as 0, and the stable sort keeps their order.
			return o1.mPrioIdx.compareTo(o2.mPrioIdx);
		}
	}


	//////////////////////////////////
	//
	// class AlphaComparator
	//
	/////////////////////////////////
	private class AlphaComparator implements Comparator<EventData> {
		public AlphaComparator() {
		}
		@Override
		public int compare(EventData o1, EventData o2) {
			// Case-sensitive String order; all type names used here start with a lower-case
			// letter.
			return o1.mType.compareTo(o2.mType);
		}
	}

	//////////////////////////////////
	//
	// class IndexComparator
	//
	/////////////////////////////////
	private class IndexComparator implements Comparator<EventData> {
		public IndexComparator() {
		}
		@Override
		public int compare(EventData o1, EventData o2) {
			// Boxes mIdx so that Integer.compareTo can be used; every idx is distinct, so no two
			// entries tie.
			return ((Integer)o1.mIdx).compareTo(o2.mIdx);
		}
	}

}   // SonyEventParser class
