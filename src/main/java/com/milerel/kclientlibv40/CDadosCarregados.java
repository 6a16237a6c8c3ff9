/*
 * Holds the client library's process-wide state as static fields and the routines that set it up
 * and tear it down. The static block fills defaults, then initDisplay opens the terminal
 * configuration database (openTerminalDatabase, then loadConfiguration, which may call
 * upgradeConfiguration), clears the socket, port, file and session slots, fills the message tables
 * and measures the screen, navigation bar and status bar. attachDatabase and detachDatabase run on
 * remoteDb and record each attachment in attachedDatabases. getTableVars and setVariable reach the
 * shared variable arrays. releaseConnections stops the device helpers and closes mainDb and
 * remoteDb.
 */
package com.milerel.kclientlibv40;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import pt.soldenix.SmartScan.KClientDlg;

/**
 * Every member is static, so all callers share one copy of this state; the only instance behaviour
 * is the attachBaseContext override.
 */
public class CDadosCarregados extends android.support.c.b_2 {

	public static final String K_VERSION = "V4.0.0 2019-07-25";

	public static int queryCount;
	public static int scanMode;
	public static int menuState, runnableCounter, pendingFlagsA, pendingFlagsB;
	public static com.google.firebase.messaging.RemoteMessage pushClient;
	public static boolean syncRunning;
	public static boolean connected;
	public static String dataFolder;
	public static String remoteAddress;
	public static String remotePath;
	public static Activity currentActivity;
	public static String configVersion;
	public static String appVersion;
	public static ConnectionPool kConfigSettings;
	public static String cbdConfigValue;
	public static boolean printing;
	public static boolean sendingEnabled;
	public static boolean demoMode;
	public static boolean usesTls;
	public static boolean enabled = true;
	public static boolean dirty;
	public static int pendingCount;
	public static float scaleFactor;

	/**
	 * Each is a one-character string built from a control code (0x02, 0x04, 0x05); 0x02 is also
	 * the opening delimiter used inside attachedDatabases.
	 */
	public static final String startMarker = String.valueOf((char) 0x02),
			fieldSeparator = String.valueOf((char) 0x04),
			recordSeparator = String.valueOf((char) 0x05);
	public static boolean debugLog = false;

	public static String lastHost = "";
	public static String databaseKey = "";
	public static String deviceId = "";
	public static String lastAnswer = "";

	// Serial Port Profile UUID
	public static final UUID sppUuid = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * The array references are final but their 40 slots are not; initDisplay sets every slot to
	 * null.
	 */
	public static final BluetoothSocket[] bluetoothSockets = new BluetoothSocket[40];
	public static final SerialPort[] serialPorts = new SerialPort[40];

	/**
	 * Atomic counters, so threads can change them without extra locking.
	 */
	public static AtomicInteger activeConnections = new AtomicInteger(0);
	public static AtomicInteger activeTransfers = new AtomicInteger(0);
	/**
	 * Volatile so a value written on one thread is seen by the others.
	 */
	public static volatile Intent pendingIntent = null;
	public static volatile boolean closing = false;
	public static volatile boolean cancelRequested = false;
	public static volatile int lastCode = 0;

	public static volatile Uri pendingUri = null;
	public static volatile int lastErrorCode = 0;
	public static volatile KClientDlg kClientDialog = null;
	public static volatile CMyFormDlg formDialog = null, secondFormDialog = null;

	public static Activity m_androidMainActivity = null;
	public static long lastTimestamp = 0L;
	public static int connectionStep = 0;

	public static int maxRetries = 2;

	public static MotionEvent lastMotionEvent = null;
	public static String lastMessage = "";
	public static volatile int lastProgress = 0;
	public static volatile String pendingSql = "", pendingText = "";
	public static volatile JsEvaluator localConnection = null;
	public static int errorCount = 0;
	// list of table names separated by ';'
	public static String tableNames = "";
	public static boolean commandPending = false;
	public static boolean running = false;
	public static String lastError = "";

	/**
	 * atan2(0.0, -1.0) is the angle of the point (-1, 0), which is pi, so this matches Math.PI.
	 */
	public static final double PI = Math.atan2(0.0, -1.0);

	public static volatile IntHolder transferState = new IntHolder(0);
	public static int retryCount = 0;
	public static int timeoutSeconds = 0;
	public static String serverAddress = "", serverPort = "";
	public static String sentData = "";
	public static boolean fileTransferDone = false;
	public static String pendingMessage = "";

	// dialog related stuff
	public static int screenWidth = 0, screenHeight = 0;
	public static int selectedIndex = -1;
	/**
	 * Starting value only; initDisplay resets it to 25 and then replaces it with the system
	 * status_bar_height dimension when that resource exists.
	 */
	public static int statusBarHeight = 25;
	/**
	 * Filled by initDisplay for orientation codes 1 (portrait) and 2 (landscape); a value stays 0
	 * when no soft bar is found or the bar is on the other axis.
	 */
	public static int navHeightPortrait = 0, navHeightLandscape = 0;
	public static int navWidthPortrait = 0, navWidthLandscape = 0;
	public static int m_iMenuAtual = 0;
	public static int numScripts = 0;
	public static int m_timeRemaining = 0;
	public static int comPort = 0;
	public static int defaultIndex = 1;

	/**
	 * Two entries per axis, both set to 1.0 by the static block.
	 */
	public static double scaleX[] = new double[2];
	public static double scaleY[] = new double[2];

	public static int minLevel;
	public static int maxLevel;
	public static double zoom;
	public static int bufferOffset;
	public static Paint paint;
	public static int dialogTheme;

	public static boolean ready;
	public static long lastUpdate;
	public static String rootFolder, outputFolder;
	public static boolean useRemote;
	public static boolean usesBluetooth, sessionActive;
	public static boolean useUnicodeFiles;
	public static String integrityErrors = "";
	public static String nextFormId = "", nextSubProject = "";
	public static int clickedColumn;
	/**
	 * configDb is opened by openTerminalDatabase; attachments are made on remoteDb;
	 * releaseConnections closes mainDb and remoteDb but leaves configDb open.
	 */
	public static SqliteDatabase mainDb, remoteDb, configDb;
	public static String terminalNumber, terminalId;
	public static String terminalPassword = "";
	public static String tempPath;
	public static int syncMode;
	public static String deviceModel;
	public static String remoteHost, remoteUser, remotePassword;
	public static String syncLogPath;

	/**
	 * Read only once, in the static block, to size fieldNames and fieldValues, so changing it
	 * later does not resize those arrays.
	 */
	public static int slotCount;
	public static int currentSlot;
	public static String[] fieldNames;
	public static String[] fieldValues;
	// names of the attached databases, each one between the characters 0x02 and 0x03
	public static String attachedDatabases;
	// the default variables, that are not a part of any table
	public static String[] defaultVarStrings;
	/**
	 * Runs parallel to defaultVarStrings, 1000 entries each, which is why setVariable only accepts
	 * indexes 0 to 999 for these arrays.
	 */
	public static boolean[] defaultVarFlags;
	// the variables of each table listed in tableNames
	public static String[][] tableVarStrings;
	/**
	 * Row i belongs to the i-th non-empty name in tableNames, counting as getTableVars does. Both
	 * arrays are null after the static block and must be filled in that order before a table name
	 * can match.
	 */
	public static boolean[][] tableVarFlags;

	/**
	 * Ten slots each, set up in the static block. initDisplay clears the socket, file and
	 * port-name slots, and releaseConnections frees any nonzero entry of libraryHandles.
	 */
	public static Socket[] tcpSockets;
	public static DatagramSocket[] udpSockets;
	public static BluetoothSocket[] btSockets;
	public static int[] socketTypes;
	public static long[] libraryHandles;
	public static RandomAccessFile[] openFiles;
	public static int[] fileStates;
	public static String[] portNames;

	/**
	 * localMessages has 60 slots, of which fillLocalMessages sets 0 to 54. printerMessages has 50
	 * slots, and the accessors below read only entries 0 to 24.
	 */
	public static String[] localMessages;
	public static String[] printerMessages;

	public static String demoBuffAlocator;

	/**
	 * initDisplay fills all ten slots with fresh SessionInfo objects.
	 */
	public static SessionInfo[] sessions;
	public static int sessionCount;
	public static CommandContext lastResult;
	public static volatile IntHolder sessionState;

	public static boolean m_bIdle;
	public static int m_iTerminalCount;
	public static String m_sFicheiroRede;
	public static String m_sPalavraPasse;

	/**
	 * Some of these helpers are built in the static block, so they exist before initDisplay runs;
	 * the rest stay null until set elsewhere.
	 */
	public static ScanReceiver scanReceiver;
	public static com.StarMicronics.jasura.BarcodeReader2 jasuraBarcodeReader;
	public static SaveOnPauseListener jasuraScanListener;
	public static HoneywellScanner honeywellScanner;
	public static BarcodeScanner2 barcodeScanner2;
	public static DeviceAApi deviceAApi;
	public static ScanResultReceiver scanResultReceiver;
	public static NewlandScanner newlandScanner;
	public static BarcodeScanner4 barcodeScanner4;
	public static BarcodeScanner barcodeScanner;
	public static ScannerManager scannerManager;
	public static BarcodeScanner5 barcodeScanner5;
	public static DeviceHelper deviceHelper;
	public static int zxingMode;
	public static com.d.navclient.NavAppClient navAppClient;
	public static BarcodeScanner3 barcodeScanner3;
	public static M3ScannerManager m3Helper;
	public static BluetoothHelper bluetoothBondHelper;
	public static BluetoothHelper secondBluetoothHelper;
	public static RfidReaderHelper rfidReader;

	/**
	 * Fixed codes 1 to 5, assigned in the static block.
	 */
	public static int imageFormatBmp;
	public static int imageFormatJpeg;
	public static int imageFormatGif;
	public static int imageFormatPcx;
	public static int imageFormatPng;

	public static int printerType;
	public static int printerParity;
	public static int printerStopBits;
	public static int printerDataBits;
	public static int printerBaudRateCode;
	public static int printerPortNumber;

	public static String printerPortName;
	public static int printerPortType;
	public static String printerPort;
	public static String printerAddress;
	public static String lineEnding;
	public static int printerWaitMillis;
	public static int printerMaxImageBytes;
	public static String decimalSeparator;
	public static String thousandsSeparator;
	public static String currencySymbol;
	public static int currencyDecimalPlaces;

	/**
	 * Set by initDisplay from BluetoothAdapter.getDefaultAdapter, which returns null on a device
	 * without Bluetooth.
	 */
	public static BluetoothAdapter bluetoothAdapter;

	public static org.apache.commons.net.ftp.FTPClient ftpClient;
	public static SSHFTPClient sshClient;
	public static DeviceModule device;
	public static ServiceModule service;
	public static DeviceReader reader;
	public static String deviceModuleConfig = "";
	public static int sshState;
	public static org.apache.commons.net.smtp.SMTPClient mailSender;
	public static org.apache.commons.net.pop3.POP3Client mailReceiver;

	public static LocationManager locationManager;
	public static LocationTracker gpsTracker;
	public static LocationTracker networkTracker;
	public static int locationMode;
	public static GpsNmeaParser nmeaParser;
	public static boolean gpsActive;
	public static boolean gpsReady;
	public static double gpsDistance;
	public static String gpsStatus;

	public static SensorMonitor sensorMonitor;
	public static NfcTagManager nfcTagManager;
	/**
	 * Non-null only after connectLocationServices passed its ten-second check; that method leaves
	 * an existing client untouched.
	 */
	public static com.google.android.gms.common.api.f googleApiClient;
	public static SpeechSynthesizer speechSynthesizer;
	public static SpeechRecognition speechRecognition;

	/**
	 * English defaults set in the static block.
	 */
	public static String okLabel;
	public static String cancelLabel;
	public static String spaceLabel;
	public static String capsLockLabel;
	public static String shiftLabel;
	public static String clearLabel;
	public static String enterLabel;

	static {
		scaleX[0] = 1.0;
		scaleX[1] = 1.0;
		scaleY[0] = 1.0;
		scaleY[1] = 1.0;

		minLevel = -2;
		maxLevel = 2;

		zoom = 1.0;
		bufferOffset = 0;

		// One shared Paint with anti-aliasing, bitmap filtering and dithering turned on; any
		// caller that changes its settings changes them for every later user.
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);

		// alert dialog theme from API 28 on
		dialogTheme = 0;
		dialogTheme = Build.VERSION.SDK_INT >= 28 ? android.R.style.Theme_DeviceDefault_Dialog_Alert : 0;

		ready = true;
		lastUpdate = -1L;
		rootFolder = "";
		outputFolder = "";
		tempPath = "";
		useRemote = false;
		mainDb = null;
		remoteDb = null;
		configDb = null;
		// The same fallback that openTerminalDatabase applies when the stored terminal code
		// converts to 0.
		terminalNumber = "1";
		syncMode = 2;
		deviceModel = "KC40";
		remoteHost = "";
		remoteUser = "";
		remotePassword = "";
		syncLogPath = "";

		slotCount = 10;
		currentSlot = 0;

		// Both arrays get slotCount entries, which is 10 at this point.
		fieldNames = new String[slotCount];
		fieldValues = new String[slotCount];
		attachedDatabases = "";
		defaultVarStrings = new String[1000];
		defaultVarFlags = new boolean[1000];
		tableVarStrings = null;
		tableVarFlags = null;

		tcpSockets = new Socket[10];
		udpSockets = new DatagramSocket[10];
		btSockets = new BluetoothSocket[10];
		socketTypes = new int[10];
		libraryHandles = new long[10];
		openFiles = new RandomAccessFile[10];
		fileStates = new int[10];
		portNames = new String[10];
		localMessages = new String[60];
		printerMessages = new String[50];

		demoBuffAlocator = "HFGOFOHFGIFFFONM";

		sessions = new SessionInfo[10];
		sessionCount = 0;
		// A ready result object, so code that reports through it does not start from null;
		// clearResult and setResult below work on this type.
		lastResult = new CommandContext();
		sessionState = new IntHolder(0);
		m_bIdle = false;
		m_iTerminalCount = 0;
		m_sFicheiroRede = "";
		m_sPalavraPasse = "";

		scanReceiver = null;
		jasuraBarcodeReader = null;
		jasuraScanListener = null;
		honeywellScanner = new HoneywellScanner();
		barcodeScanner2 = new BarcodeScanner2();
		deviceAApi = new DeviceAApi();
		scanResultReceiver = new ScanResultReceiver();
		newlandScanner = new NewlandScanner();
		barcodeScanner4 = null;
		barcodeScanner = null;
		scannerManager = null;
		barcodeScanner5 = null;
		deviceHelper = new DeviceHelper();
		zxingMode = 1;

		navAppClient = null;
		barcodeScanner3 = null;
		bluetoothBondHelper = null;
		secondBluetoothHelper = null;
		rfidReader = null;

		imageFormatBmp = 1;
		imageFormatJpeg = 2;
		imageFormatGif = 3;
		imageFormatPcx = 4;
		imageFormatPng = 5;

		printerType = 0;
		printerParity = 0;
		printerStopBits = 0;
		printerDataBits = 0;
		printerBaudRateCode = 0;
		printerPortNumber = 0;

		printerPortName = "";
		printerPortType = 0;
		printerPort = "0";
		printerAddress = "";
		lineEnding = "\r\n";
		printerWaitMillis = 0;
		printerMaxImageBytes = 0;
		decimalSeparator = ".";
		thousandsSeparator = "";
		currencySymbol = "";
		currencyDecimalPlaces = -1;

		bluetoothAdapter = null;

		ftpClient = null;
		sshClient = null;
		sshState = 0;
		mailSender = null;
		mailReceiver = null;

		locationManager = null;
		gpsTracker = null;
		networkTracker = null;

		locationMode = 1;
		nmeaParser = null;
		gpsActive = false;
		gpsReady = false;
		gpsDistance = 1.0;
		gpsStatus = "";

		sensorMonitor = null;
		nfcTagManager = null;
		googleApiClient = null;
		speechSynthesizer = null;
		speechRecognition = null;

		okLabel = "OK";
		cancelLabel = "Cancel";
		spaceLabel = "Space";
		capsLockLabel = "Caps Lock";
		shiftLabel = "Shift";
		clearLabel = "Clear";
		enterLabel = "Enter";
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		android.support.c.a_2.a(this);
	}

	/**
	 * Sets up the shared state for an activity. dataFolder, configVersion and currentActivity must
	 * already be set, because openTerminalDatabase builds its paths and messages from them. If
	 * demo mode is on, kConfigSettings must also be non-null, since loadConfiguration writes its
	 * clientId.
	 */
	public static void initDisplay(Activity activity) {
		// Runs first, so the terminal number and configuration flags are loaded before the
		// resource slots are reset.
		openTerminalDatabase();

		// clears all connection resources
		for (int i = 0; i < 10; i++) {
			tcpSockets[i] = null;
			udpSockets[i] = null;
			btSockets[i] = null;
		}

		for (int i = 0; i < 10; i++) {
			openFiles[i] = null;
			portNames[i] = "";
		}

		// Any previous SessionInfo objects are dropped, not reused.
		for (int i = 0; i < 10; i++)
			sessions[i] = new SessionInfo();

		// Covers all 40 slots of the final Bluetooth socket and serial port arrays, unlike the
		// ten-slot loops above.
		for (int i = 0; i < 40; i++ ) {
			serialPorts[i] = null;
			bluetoothSockets[i] = null;
		}

		for (int i = 0; i < 10; i++)
			libraryHandles[i] = 0;

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// fills the strings used to report errors or status
		fillLocalMessages();
		fillPrinterMessages();

		localConnection = new JsEvaluator(activity);

		Point size = new Point();
		// Display.getSize reports the usable window area, which can be smaller than the physical
		// screen by the navigation bar.
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;

		// The codes 2 and 1 equal Configuration.ORIENTATION_LANDSCAPE and ORIENTATION_PORTRAIT,
		// which the helpers compare against.
		navHeightLandscape = getNavigationBarHeight(activity, 2);
		navHeightPortrait = getNavigationBarHeight(activity, 1);

		navWidthLandscape = getNavigationBarWidth(activity, 2);
		navWidthPortrait = getNavigationBarWidth(activity, 1);

		// Resetting to 25 before the lookup means a missing resource (identifier 0) leaves 25
		// pixels instead of a value from an earlier call.
		statusBarHeight = 25;
		int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
			statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
	}

	/**
	 * From API 17 on, the full screen size from getRealMetrics is compared with the app's display
	 * size, and any difference counts as soft keys. For example, a real height of 1920 against a
	 * usable height of 1794 gives true. Older APIs assume soft keys unless the device has a
	 * permanent menu key or a back key.
	 */
	public static boolean hasSoftNavigationBar(Activity activity) {
		boolean hasSoftwareKeys = true;

		if (Build.VERSION.SDK_INT >= 17) {
			// Using the real size
			Display d = activity.getWindowManager().getDefaultDisplay();

			DisplayMetrics realDisplayMetrics = new DisplayMetrics();
			d.getRealMetrics(realDisplayMetrics);

			int realHeight = realDisplayMetrics.heightPixels;
			int realWidth = realDisplayMetrics.widthPixels;

			DisplayMetrics displayMetrics = new DisplayMetrics();
			d.getMetrics(displayMetrics);

			int displayHeight = displayMetrics.heightPixels;
			int displayWidth = displayMetrics.widthPixels;

			// Determining if display has soft buttons
			hasSoftwareKeys = (realWidth > displayWidth) || (realHeight > displayHeight);
		} else {
			// Checking for physical buttons
			boolean hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();
			boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
			hasSoftwareKeys = !(hasMenuKey || hasBackKey);
		}

		return hasSoftwareKeys;
	}

	/**
	 * Returns 0 when there is no soft bar, when isTabletLayout says the bar sits at the side, or
	 * when the dimension is missing. Otherwise it reads navigation_bar_height for portrait (1) and
	 * navigation_bar_height_landscape for any other code. Example: code 2 on a screen whose
	 * smallest width is 360dp counts as side-bar layout, so this returns 0.
	 */
	public static int getNavigationBarHeight(Activity activity, int orientation) {
		if (hasSoftNavigationBar(activity)) {
			Resources resources = activity.getResources();
			if (isTabletLayout(activity, orientation)) {
				// the navigation bar is on the side
				return 0;
			} else {
				int id =
						resources.getIdentifier(
								orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape",
								"dimen", "android");
				if (id > 0) {
					return activity.getResources().getDimensionPixelSize(id);
				}
			}
		}

		return 0;
	}

	/**
	 * Only the side-bar case can return nonzero here, which is the case where
	 * getNavigationBarHeight returns 0. So for the same orientation and configuration, height and
	 * width are never both nonzero.
	 */
	public static int getNavigationBarWidth(Activity activity, int orientation) {
		if (hasSoftNavigationBar(activity)) {
			Resources resources = activity.getResources();
			if (isTabletLayout(activity, orientation)) {
				int id = resources.getIdentifier("navigation_bar_width", "dimen", "android");
				if (id > 0) {
					return activity.getResources().getDimensionPixelSize(id);
				}
			}
		}

		return 0;
	}

	// true in landscape when the smallest screen width is below 600dp
	public static boolean isTabletLayout(Context activity, int rotation) {
		// Any rotation other than 2 returns false at once. Only this argument reflects the
		// requested orientation; the width check below reads the current configuration.
		if (rotation != 2)
			return false;

		Configuration configuration = activity.getResources().getConfiguration();
		int minScreenWidth = configuration.smallestScreenWidthDp;
		// A smallestScreenWidthDp of 0 (undefined) gives false. Example: 360 gives true and 720
		// gives false.
		return minScreenWidth < 600 && minScreenWidth != 0;
	}

	/**
	 * Realiza todos os trabalhos de libertacao de recursos
	 */
		public static void releaseConnections() {
			// Each sensor stream is stopped before the monitor reference is dropped.
			if(sensorMonitor != null) {
				sensorMonitor.stopAccelerometer();
				sensorMonitor.stopGyroscope();
				sensorMonitor.stopMagnetometer();
				sensorMonitor.stopOrientation();
				sensorMonitor.stopProximity();
				sensorMonitor.stopAmbientTemperature();
				sensorMonitor.stopLight();
				sensorMonitor.stopAtmosphericPressure();
				sensorMonitor.stopRelativeHumidity();
				sensorMonitor.stopActivityRecognition();

				sensorMonitor = null;
			}

			if(navAppClient != null) {
				navAppClient.disconnect();
				navAppClient = null;
			}

			if(speechSynthesizer != null) {
				speechSynthesizer.release();
				speechSynthesizer = null;
			}

			if(speechRecognition != null) {
				speechRecognition.release();
				speechRecognition = null;
			}

			// disconnectCurrentScanner takes a command object, so an empty one is built with code
			// 0, a blank name and no variables.
			ScriptCommand aCommand = new ScriptCommand();
			aCommand.code = 0;
			aCommand.name = "";
			aCommand.vars = null;
			CMyFormDlg.disconnectCurrentScanner(aCommand);

			if(bluetoothBondHelper != null) {
				bluetoothBondHelper.cancelDiscovery();
				bluetoothBondHelper = null;
			}
			// The second helper is only dereferenced; no method is called on it.
			if(secondBluetoothHelper != null) {
				secondBluetoothHelper = null;
			}

			// Zeroing each freed handle means a second call to releaseConnections will not free
			// the same library again.
			for(int i = 0; i < 10; i++) {
				if(libraryHandles[i] != 0) {
					NativeDll.FreeLibrary(libraryHandles[i]);
					libraryHandles[i] = 0;
				}
			}

			if(sshClient != null) {
				// Free is called on the SSHFTPClient class, not on the held instance, before the
				// reference is cleared.
				SSHFTPClient.Free();
				sshClient = null;
			}

            if(rfidReader != null)
            {
                rfidReader.disconnect();
                rfidReader = null;
            }

			// Both mainDb and remoteDb must be open here, since they are closed without a null
			// check.
			mainDb.close();
			remoteDb.close();
			mainDb = null;
			remoteDb = null;
			// SQLite attachments belong to the connection that made them, so the record is emptied
			// once remoteDb is closed.
			attachedDatabases = "";
			// Restores the same value the static block sets.
			deviceModel = "KC40";

			formDialog = null;
			secondFormDialog = null;
		}

	/**
	 * Both pause and resume only act on barcodeScanner and do nothing while it is null.
	 */
	public static void pauseCommunication() {
		if(barcodeScanner != null)
			barcodeScanner.pauseScanning();
	}

	public static void resumeCommunication() {
		if(barcodeScanner != null)
			barcodeScanner.resumeScanning();
	}

	/**
	 * Returns at once while a client is held. If the ten-second check fails, the field goes back
	 * to null so a later call can try again.
	 */
	public static void connectLocationServices(Context context) {
		if(googleApiClient != null)
			return;

		googleApiClient =
				new com.google.android.gms.common.api.f.a_2(context).a(com.google.android.gms.location.a_2.a)
						.b();

		// waits up to 10 seconds for the connection
		if(!googleApiClient.a(10L, TimeUnit.SECONDS).b())
			googleApiClient = null;
	}

	/**
	 * Opens or creates the terminal configuration database and loads the terminal settings. On any
	 * failure it shows a message on currentActivity and returns false. On success it leaves
	 * configDb open and sets terminalNumber, the loadConfiguration flags and syncLogPath, then
	 * returns true.
	 */
	static boolean openTerminalDatabase() {
        // An earlier handle is closed first, so calling this again replaces the connection instead
        // of holding two.
        if(configDb != null) {
            configDb.close();
            configDb = null;
            System.gc();
        }

        // The path is joined with a backslash and passed through CUtil.toForwardSlashes, the same
        // pattern every path in this class uses.
        String dbPath = CUtil.toForwardSlashes(dataFolder+"\\Kalipso.KDB");
        boolean bAppendRows;
        // A missing file means the tables must be created after opening.
        bAppendRows = !CUtil.fileExists(dbPath);
        configDb = new SqliteDatabase();
        if(!configDb.openDatabase(dbPath, "", 1000, true, false)) {
            CUtil.showSimpleMessage("Error. Unable to connect to the terminal configuration Data Base.", currentActivity);
            return false;
        }

        SqliteResultSet dataSet = new SqliteResultSet(configDb);
        if(!bAppendRows) {
            // An existing file with no MFTER entry in sqlite_master is treated as new, and the
            // tables are created in it.
            if (!dataSet.executeSql("select * from sqlite_master where tbl_name='MFTER'")) {
                CUtil.showSimpleMessage("Error. Unable to read the terminal configuration Data Base.", currentActivity);
                dataSet.freeResults();
                return false;
            }
            if (dataSet.getRowCount() == 0) {
                bAppendRows = true;
            }
        }

        // creates the configuration tables in a new or empty database
        if(bAppendRows) {
            if(!dataSet.executeSql("CREATE TABLE MFSYN (SYNNUM INT, SYNDSC NTEXT, SYNTIP SMALLINT, SYNPRT INT, SYNBDR SMALLINT, SYNPAR SMALLINT, SYNDTB SMALLINT, SYNSTB SMALLINT, SYNFLX SMALLINT, SYNTMO INT, SYNTNT INT, SYNTMW INT, SYNREC NTEXT, SYNALT NTEXT, SYNNOM NTEXT, SYNSRV NTEXT, SYNTEL NTEXT, SYNUSR NTEXT, SYNPWD NTEXT, SYNMPW NTEXT, SYNCMG INT, SYNENC INT, SYNACL NTEXT, SYNSYN NTEXT, Primary Key(SYNNUM))")) {
                CUtil.showSimpleMessage("Error. Unable to create the terminal configuration Data Base.", currentActivity);
                dataSet.freeResults();
                return false;
            }

            if(!dataSet.executeSql("CREATE TABLE MFTER (TERPAR NTEXT, TERDSC NTEXT, TERVAL NTEXT, TERACL NTEXT, TERSYN NTEXT, Primary Key(TERPAR))")) {
                CUtil.showSimpleMessage("Error. Unable to create the terminal configuration Data Base.", currentActivity);
                dataSet.freeResults();
                return false;
            }

            // Seeds the terminal code row with '1', so a fresh database reads back as terminal 1.
            if (!dataSet.executeSql("Insert Into MFTER(TERPAR, TERVAL, TERDSC) Values('COD','1','Codigo do terminal')")) {
                CUtil.showSimpleMessage("Error. Unable to create the terminal configuration Data Base.", currentActivity);
                dataSet.freeResults();
                return false;
            }
        }

        // Read after any creation step, so it works for both new and existing databases.
        terminalNumber = CUtil.readMainTableValue(dataSet, "COD", null);
        if (CUtil.StringToInt(terminalNumber) == 0)
            terminalNumber = "1";

        int[] digitSequence = {8, 2, 4, 7, 5, 4, 3, 8, 5, 3, 2, 7, 6, 5, 0, 8, 3, 2, 7};

        // loadConfiguration makes its own result set on configDb, so it needs the connection
        // opened above.
        if (!loadConfiguration()) {
            dataSet.freeResults();
            return false;
        }

        // ToPDA and ToPC are created under dataFolder; the boolean results of mkdirs and mkdir are
        // ignored, so folders that already exist cause no error.
        File d = new File(CUtil.toForwardSlashes(dataFolder+"\\ToPDA"));
        d.mkdirs();
        d.mkdir();
        d = new File(CUtil.toForwardSlashes(dataFolder+"\\ToPC"));
        d.mkdirs();
        d.mkdir();

        syncLogPath = CUtil.toForwardSlashes(dataFolder+"\\LogSinc.txt");

        dataSet.freeResults();

        return true;
    }

	/**
	 * Gives back the shared arrays themselves, not copies, through the two holders, so writes
	 * through them change the global variables. An empty name, or a name not found in tableNames,
	 * gives the default arrays.
	 */
	public static void getTableVars(String tableName, StringArrayHolder values, FlagHolder flags) {
		int i;

		// if no table name was specified we use the default variables
		if(tableName.equals("")) {
			values.values = defaultVarStrings;
			flags.flags = defaultVarFlags;
			return;
		}

		// keeps only the part before the first dot
		tableName = CUtil.substringBefore(tableName, ".");

		// looks for the specified table name in the global list of tables
		CMyToken tokenizer = new CMyToken(tableNames, ";");

		// i counts only non-empty tokens. Example: with tableNames "A;;B", table "B" maps to row 1
		// of tableVarStrings and tableVarFlags.
		i = 0;
		while(tokenizer.HasTokens()) {
			String sTableName = tokenizer.GetNextToken();
			if(sTableName.length() > 0) {
				if(tableName.equals(sTableName)) {
					values.values = tableVarStrings[i];
					flags.flags = tableVarFlags[i];
					return;
				}
				i++;
			}
		}
		// if the table name was not found, we will use the default variables
		values.values = defaultVarStrings;
		flags.flags = defaultVarFlags;
	}

	/**
	 * The target is chosen by which reference is non-null. When m and ps are both null, the call
	 * writes to the global or table variables named by message, for indexes 0 to 999. Otherwise m
	 * takes precedence over ps, and the index must be 0 to 99. An index out of range is ignored
	 * without error. The flag is written only when fUpdateFlag is true; the value is always
	 * written.
	 */
	public static void setVariable(CMyFormDlg m, TempVars ps, int k, String sValue, boolean fUpdateFlag, boolean fFlagValue, String message) {
		if(m == null && ps == null) {
			if(k < 0 || k >= 1000)
				return;

			// The holders receive the shared array references from getTableVars, so the
			// assignments below change the global arrays directly.
			StringArrayHolder values = new StringArrayHolder(null);
			FlagHolder flags = new FlagHolder(null);

			getTableVars(message, values, flags);
			if(fUpdateFlag)
				flags.flags[k] = fFlagValue;
			// Example: (null, null, 5, "x", false, false, "") stores "x" in defaultVarStrings[5]
			// and leaves defaultVarFlags[5] unchanged.
			values.values[k] = sValue;
		} else if(m != null) {
			if(k < 0 || k >= 100)
				return;
			if(fUpdateFlag)
				m.enabledFlags[k] = fFlagValue;
			m.labels[k] = sValue;
		} else if(ps != null) {
			if(k < 0 || k >= 100)
				return;
			if(fUpdateFlag)
				ps.m_variaveisString[k] = fFlagValue;
			ps.m_variaveis[k] = sValue;
		}
	}

	/**
	 * A null context is ignored. Otherwise the result is reset to code 0, empty text and extra,
	 * and index 0.
	 */
	public static void clearResult(CommandContext ec) {
		if(ec == null)
			return;
		ec.code = 0;
		ec.text = "";
		ec.extra = "";
		ec.index = 0;
	}

	/**
	 * Like clearResult, it does nothing for a null context; otherwise it overwrites all four
	 * result fields.
	 */
	static void setResult(CommandContext ec, int iRes, String sMessage, String sExtraData, int iIndex) {
		if(ec == null)
			return;
		ec.code = iRes;
		ec.text = sMessage;
		ec.extra = sExtraData;
		ec.index = iIndex;
	}

	/**
	 * The 0x02 and 0x03 delimiters stop partial matches, so "DB" is not found inside an entry for
	 * "DB2". The match is case-sensitive.
	 */
	static boolean isDatabaseAttached(String sDataBaseName) {
		return attachedDatabases.indexOf(String.valueOf((char) 0x02)
				+ sDataBaseName + String.valueOf((char) 0x03)) >= 0;
	}

	/**
	 * Returns an empty string on success, otherwise the error text. The checks run in order: name,
	 * file, duplicate name, then the MSS key step, then the SQL ATTACH on remoteDb.
	 */
	static String attachDatabase(String sDBName, String sFileName, String sKey) {
		if(sDBName.equals(""))
			return "No database name specified!";

		if(sFileName.equals(""))
			return "No file name specified for database \"" + sDBName + "\"!";

		sFileName = CUtil.toForwardSlashes(sFileName);

		if(isDatabaseAttached(sDBName))
			return "A DataBase named \"" + sDBName + "\" is already connected!";

		// "MSS:" keys carry the administrator password of an MSS database
		if(CUtil.leftSubstring(sKey, 4).equals("MSS:")) {
			String sTempResult =
					verifyMssAdminPassword(sFileName,
							CUtil.substringFrom(sKey, 4));
			if(!sTempResult.equals(""))
				return sTempResult;
			sKey = databaseKey;
		}

		SqliteResultSet dataSet = new SqliteResultSet(remoteDb);
		String sSql;

		// An empty key leaves out the KEY clause.
		if(sKey.equals(""))
			sSql = "Attach Database " + quoteSqlLiteral(sFileName) + " As " + quoteSqlIdentifier(sDBName);
		else
			sSql =
					"Attach Database " + quoteSqlLiteral(sFileName) + " As " + quoteSqlIdentifier(sDBName)
							+ " KEY " + quoteSqlLiteral(sKey);

		if(!dataSet.executeSql(sSql)) {
			String sErrorInfo = "Error attaching database \"" + sDBName + "\"";
			sErrorInfo += " with file \"" + sFileName + "\"!\r\n";
			dataSet.freeResults();
			sErrorInfo += dataSet.lastError;
			return sErrorInfo;
		}

		// The name is recorded only after the ATTACH succeeded, so a failed attach leaves the list
		// unchanged.
		attachedDatabases =
				attachedDatabases + String.valueOf((char) 0x02) + sDBName
						+ String.valueOf((char) 0x03);

		dataSet.freeResults();
		return "";
	}

	/**
	 * message is the database name. As with attachDatabase, an empty return means success and any
	 * other string is the error.
	 */
	static String detachDatabase(String message) {
		// verifies if we have the minimum required parameters
		if(message.equals(""))
			return "No database name specified!";

		// verifies if the database is attached
		if(!isDatabaseAttached(message))
			return "A DataBase named \"" + message + "\" is not connected!";

		SqliteResultSet dataSet = new SqliteResultSet(remoteDb);

		String sSql = "Detach Database " + quoteSqlIdentifier(message);

		if(!dataSet.executeSql(sSql)) {
			String sErrorInfo =
					"Error detaching database \"" + message + "\"!\r\n";
			dataSet.freeResults();
			sErrorInfo += dataSet.lastError;
			return sErrorInfo;
		}

		// removes the database from the global list
		attachedDatabases =
				attachedDatabases.replace(String.valueOf((char) 0x02) + message
						+ String.valueOf((char) 0x03), "");

		dataSet.freeResults();
		return "";
	}

	/**
	 * Doubles embedded single quotes, so O'Brien becomes 'O''Brien'.
	 */
	private static String quoteSqlLiteral(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	/**
	 * Doubles embedded double quotes, so a"b becomes "a""b".
	 */
	private static String quoteSqlIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Opens the MSS file with databaseKey and reads parameter PWA, then compares it with the given
	 * password using exact, case-sensitive equality. A missing PWA row reads as an empty string,
	 * so only an empty password matches. Returns an empty string on success, otherwise the error
	 * text.
	 */
	static String verifyMssAdminPassword(String fileName, String password) {
		SqliteDatabase aMss = new SqliteDatabase();
		if(!aMss.openDatabase(fileName, databaseKey, 1000, false, false))
			return "Error connecting to MSS database with file \"" + fileName
					+ "\"!\r\n";

		StringHolder strParameter = new StringHolder("");
		SqliteResultSet dataSet = new SqliteResultSet(aMss);

		String paramValue = readMssParameter(dataSet, "PWA", strParameter);

		// readMssParameter returns a non-empty string only when its query failed.
		if(!paramValue.equals("")) {
			aMss.close();
			dataSet.freeResults();
			String sErrorInfo =
					"Error connecting to MSS database with file \"" + fileName
							+ "\"!\r\n";
			sErrorInfo += dataSet.lastError;
			return sErrorInfo;
		}

		dataSet.freeResults();
		aMss.close();

		if(!strParameter.value.equals(password))
			return "Error connecting to MSS database! Invalid administrator password!";

		return "";
	}

	/**
	 * Puts the parameter's value in strResult, or an empty string when no row exists. The returned
	 * string is empty on success and holds the error text when the query fails. A null holder
	 * returns an empty string without running any query.
	 */
	static String readMssParameter(SqliteResultSet pRes, String sParameterName,
								   StringHolder strResult) {
		if(strResult == null)
			return "";

		String sSql =
				"Select TERVAL From MSTER Where TERPAR='" + sParameterName
						+ "'";
		if(!pRes.executeSql(sSql))
			return "Error reading parameter from MSS Database!\r\n"
					+ pRes.lastError;

		pRes.moveFirst();
		if(!pRes.isAtEnd())
			strResult.value = pRes.getString(0);
		else
			strResult.value = "";

		return "";
	}

	/**
	 * Only codes 0 to 24 return a message; any other code returns an empty string.
	 */
	static String getPrinterMessage(int code) {
		if(code < 0 || code >= 25)
			return "";
		return printerMessages[code];
	}

	/**
	 * Builds a message from up to two table entries. Both codes negative, or either one 25 or
	 * more, gives an empty string. Example: (0, "x.txt", 1, "") gives Can't open file"x.txt". When
	 * code2 is negative, the result is message code1 followed by prefix and postfix.
	 */
	static String buildPrinterMessage(int code1, String prefix, int code2,
									  String postfix) {
		if(code1 < 0 && code2 < 0)
			return "";
		if(code1 >= 25)
			return "";
		if(code2 >= 25)
			return "";

		if(code1 < 0) {
			return prefix + printerMessages[code2] + postfix;
		} else if(code2 < 0) {
			return printerMessages[code1] + prefix + postfix;
		} else {
			return printerMessages[code1] + prefix + printerMessages[code2]
					+ postfix;
		}
	}

	static void fillPrinterMessages() {
		printerMessages[0] = "Can't open file\"";
		printerMessages[1] = "\"";
		printerMessages[2] = "Error reading the Document from Database!";
		printerMessages[3] = "Error selecting printer.";
		printerMessages[4] = "Error reading printer layout.";
		printerMessages[5] = "Wrong Number of arguments for the function:";
		printerMessages[6] = "Error executing printer instruction.";
		printerMessages[7] = "Invalid SQL Function!";
		printerMessages[8] = "Error executing N1 SQL function!";
		printerMessages[9] = "Error executing N2 SQL function!";
		printerMessages[10] =
				"Error reading printer layout or end of layout not found!";
		printerMessages[11] =
				"Error registering Printer CE or invalid license!";
		printerMessages[12] = "Error executing N3 SQL function!";
		printerMessages[13] = "Continue Printing?";
		printerMessages[14] = "Click ok to continue printing...";
		printerMessages[15] = "Can't open port.";
		printerMessages[16] = "Error initializing printer!";
		printerMessages[17] = "Can't configure Serial Port!";
		printerMessages[18] = "Error reading the tables from the Data Base!";
		printerMessages[19] = "Error reading synchronization configuration!";
		printerMessages[20] =
				"Error executing an SQL query in a remote database!";
		printerMessages[21] = "Error writing to printer port!";
		printerMessages[22] =
				"Error validating certified documents requirements!";
		printerMessages[23] = "Error generating barcode image!";
		printerMessages[24] =
				"Error starting/finishing page or document in printer";
		printerMessages[25] = "Error creating file!";
	}

	/**
	 * Indexes 55 to 59 stay null unless setLocalMessage fills them.
	 */
	static void fillLocalMessages() {
		// strings used by Bluetooth connections
		localMessages[47] = "Establishing Bluetooth connection...";

		// strings used by local connections
		localMessages[0] = "Establishing local connection...";
		localMessages[1] = "Opening COM port ";
		localMessages[2] = "Opened COM port ";
		localMessages[3] = "Unable to send identification!";
		localMessages[4] = "Didn't received confirmation!";
		localMessages[5] = "Invalid confirmation!";
		localMessages[6] = "Authorized!";
		localMessages[7] = "Not authorized!";
		localMessages[8] = "Failed to establish local connection...";
		localMessages[9] = "Unable to open COM port ";
		// strings used by GSM connections
		localMessages[10] = "Establishing GSM connection...";
		localMessages[11] = "Calling ";
		localMessages[12] = "Call Established!";
		localMessages[13] = "Failed to establish GSM connection...";
		localMessages[14] = "Invalid phone number!";
		localMessages[15] = "Phone busy!";
		localMessages[16] = "TimeOut calling ";
		localMessages[17] = "Error writing to port ";
		// strings used by TCP/IP connections
		localMessages[18] = "Establishing TCP/IP connection...";
		localMessages[19] = "Opening port ";
		localMessages[20] = "Opened port ";
		localMessages[21] = "Failed to establish TCP/IP connection...";
		localMessages[22] = "Unable to connect to ";

		// strings for sending and receiving files
		localMessages[23] = "Sending files!";
		localMessages[24] = "Sent all files!";
		localMessages[25] = "Error in communication!";
		localMessages[26] = "Error compressing file ";
		localMessages[27] = "Error sending file ";
		localMessages[28] = "Receiving files!";
		localMessages[29] = "Error receiving files!";
		localMessages[30] = "Received all files!";
		localMessages[31] = "Error receiving files!";
		localMessages[32] = "Unable to send end of communication!";
		localMessages[33] = "Didn't receive end of communication!";
		localMessages[34] = "End of communication!";

		// strings for online requests
		localMessages[35] = "Processing files!";
		localMessages[36] = "Online Request!";
		localMessages[37] = "Sending request!";
		localMessages[38] = "Error sending request!";
		localMessages[39] = "Waiting for answer!";
		localMessages[40] = "Error receiving answer!";
		localMessages[41] = "Received answer!";
		localMessages[42] = "Error! Invalid answer!";
		localMessages[43] = "Error copying file!";

		localMessages[44] = "Receiving answer...";
		localMessages[45] = "Processing files on server!";
		localMessages[46] = "Please wait...";

		// dialog button labels
		localMessages[48] = "Ok";
		localMessages[49] = "Abort";
		localMessages[50] = "Cancel";
		localMessages[51] = "Ignore";
		localMessages[52] = "No";
		localMessages[53] = "Retry";
		localMessages[54] = "Yes";
	}

	/**
	 * Accepts indexes 0 to 59, the full size of localMessages; other indexes are ignored.
	 */
	static void setLocalMessage(int iMessage, String sText) {
		if(iMessage >= 60 || iMessage < 0)
			return;
		localMessages[iMessage] = sText;
	}

	/**
	 * Reads the demo setting and runs the configuration upgrade on configDb. It always returns
	 * true, so openTerminalDatabase never fails at this step.
	 */
	static boolean loadConfiguration() {
		SqliteResultSet dataSet = new SqliteResultSet(configDb);

		String sBuffAlocator = "", sPathName = "";
		IniFile aIniFile = new IniFile();

		sPathName = dataFolder + "\\" + "KClient.ini";
		sPathName = CUtil.toForwardSlashes(sPathName);

		aIniFile.setFilePath(sPathName);
		// syncMode is reset to 2 on every load.
		syncMode = 2;

		// upgrades the configuration when the stored version differs
		if(!CUtil.readMainTableValue(dataSet, "MIS-SNT", null).equals(configVersion)) {
			upgradeConfiguration(dataSet);
		}
		// Read after any upgrade, so it sees the MIS-CBD value that step may have rewritten.
		cbdConfigValue = CUtil.readMainTableValue(dataSet, "MIS-CBD", null);

		// The KClient.ini DemoMode entry wins when present; the DEM row from the database is the
		// fallback.
		sBuffAlocator =
				aIniFile.getIniValue("KConfig", "DemoMode",
						CUtil.readMainTableValue(dataSet, "DEM", null));
		// Any letter case of "Y" or "YES" turns demo mode on; any other value turns it off.
		demoMode =
				sBuffAlocator.equalsIgnoreCase("Y")
						|| sBuffAlocator.equalsIgnoreCase("YES");

		if(demoMode)
			kConfigSettings.clientId = "3385";

		dataSet.freeResults();
		return true;
	}

	/**
	 * First makes sure an MIS-CBD row exists, using the current date and time. Then, if MIS-SNT is
	 * missing or differs from the encoded id, it writes the id and refreshes the MIS-CBD
	 * timestamp. Each failing statement shows a message and returns false, and writes made before
	 * it stay in place.
	 */
	public static boolean upgradeConfiguration(SqliteResultSet dataSet) {
		StringHolder sBuffInputA = new StringHolder(""), sBuffInputB =
				new StringHolder("");
		// The two holders receive the current date and time, which are joined to form the MIS-CBD
		// value.
		CUtil.setCurrentDateAndTime(sBuffInputA, sBuffInputB);

		// if the MIS-CBD entry doesn't exist, we insert it with the current
		// date and time
		String sSql;
		sSql = "Select TERVAL From MFTER Where TERPAR='MIS-CBD'";
		if(!dataSet.executeSql(sSql)) {
			CUtil.showSimpleMessage(
					"Error reading the configuration from the Data Base terminal!",
					currentActivity);
			return false;
		}

		dataSet.moveFirst();
		if(dataSet.isAtEnd()) {
			sSql =
					"Insert Into MFTER"
							+ "(TERPAR, TERVAL, TERSYN) Values('MIS-CBD','"
							+ sBuffInputA.value + sBuffInputB.value + "','N')";
			if(!dataSet.executeSql(sSql)) {
				CUtil.showSimpleMessage(
						"Error reading the configuration from the Data Base terminal!",
						currentActivity);
				return false;
			}
		}

		// if the MIS-SNT entry doesn't exist or holds another version, we store
		// the encoded version
		sSql = "Select TERVAL From MFTER Where TERPAR='MIS-SNT'";
		if(!dataSet.executeSql(sSql)) {
			CUtil.showSimpleMessage(
					"Error reading the configuration from the Data Base terminal!",
					currentActivity);
			return false;
		}

		dataSet.moveFirst();
		// On a new MIS-SNT row, MIS-CBD is also reset to the current date and time, even if it was
		// inserted just above.
		if(dataSet.isAtEnd()) {
			sSql =
					"Insert Into MFTER"
							+ "(TERPAR, TERVAL, TERSYN) Values('MIS-SNT','"
							+ CUtil.buildDeviceId("3.0.0") + "','N')";
			if(!dataSet.executeSql(sSql)) {
				CUtil.showSimpleMessage(
						"Error reading the configuration from the Data Base terminal!",
						currentActivity);
				return false;
			}

			sSql =
					"Update MFTER Set TERVAL='" + sBuffInputA.value
							+ sBuffInputB.value + "' Where TERPAR='MIS-CBD'";
			if(!dataSet.executeSql(sSql)) {
				CUtil.showSimpleMessage(
						"Error reading the configuration from the Data Base terminal!",
						currentActivity);
				return false;
			}
		} else if(!dataSet.getString(0).equals(CUtil.buildDeviceId("3.0.0"))) {
			sSql =
					"Update MFTER Set TERVAL='" + sBuffInputA.value + sBuffInputB.value
							+ "' Where TERPAR='MIS-CBD'";
			if(!dataSet.executeSql(sSql)) {
				CUtil.showSimpleMessage(
						"Error reading the configuration from the Data Base terminal!",
						currentActivity);
				return false;
			}

			sSql =
					"Update MFTER Set TERVAL='" + CUtil.buildDeviceId("3.0.0")
							+ "' Where TERPAR='MIS-SNT'";
			if(!dataSet.executeSql(sSql)) {
				CUtil.showSimpleMessage(
						"Error reading the configuration from the Data Base terminal!",
						currentActivity);
				return false;
			}
		}
		return true;
	}

	/**
	 * Deletes only plain files in the KSHAREK folder of the app's cache directory; subfolders and
	 * their contents are kept.
	 */
	public static void clearShareCache(Context context) {
		// deletes the files of the KSHAREK folder in the internal cache
		String ksharekPath =
				CUtil.toPathWithSeparator(context.getCacheDir()
						.getAbsolutePath(), false)
						+ "KSHAREK";
		File ksharekDirectory = new File(ksharekPath);
		File[] fileList = ksharekDirectory.listFiles();
		// listFiles returns null when the folder does not exist, so there is nothing to delete.
		if(fileList == null)
			return;
		for(int i = 0; i < fileList.length; i++) {
			if(fileList[i].isDirectory())
				continue;
			fileList[i].delete();
		}
	}

	/**
	 * Ordinals follow the listed order, from UNDEFINED as 0 to SQLITE as 3.
	 */
	public enum DatabaseType {
		UNDEFINED, ODBC, OLEDB, SQLITE
	}
}
