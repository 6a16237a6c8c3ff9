/*
 * Wraps a barcode ReaderManager so callers can connect to a scanner, configure it, wait for scans
 * and disconnect; each public step returns 0 or a negative error code and puts the details in
 * errorMessage. connect must run first. It registers scanReceiver, waits briefly for the
 * service-connected broadcast and saves the reader's active state and output configuration. It
 * then turns on the code type with a ':' delimiter, which the receiver later splits on; disconnect
 * restores the saved state. waitForScan and scanReceiver share scanPending, scanLock, scanDone,
 * scanData and scanSymbology: the waiting thread sets them up and blocks, and the receiver fills
 * them and notifies. symbologyCodeFor, applySymbologyList and readEnabledSymbologies use one set
 * of integer symbology codes, while configureSymbology reads per-group settings from a token
 * stream.
 */
package com.milerel.kclientlibv40;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.mellerix.barcode.ReaderManager;
import com.mellerix.barcode.decoder.AddonsType;
import com.mellerix.barcode.decoder.BcReaderType;
import com.mellerix.barcode.decoder.ClResult;
import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.InterCharacterGapSize;
import com.mellerix.barcode.decoder.KeyboardEmulationType;
import com.mellerix.barcode.decoder.Preamble;
import com.mellerix.barcode.decoder.RedundancyLevel;
import com.mellerix.barcode.decoder.ScanAngleType;
import com.mellerix.barcode.decoder.SecurityLevel;
import com.mellerix.barcode.decoder.TriggerType;
import com.mellerix.barcode.decoder.UpcMode;
import com.mellerix.barcode.decoderparams.AustralianPostal;
import com.mellerix.barcode.decoderparams.Aztec;
import com.mellerix.barcode.decoderparams.Chinese2Of5;
import com.mellerix.barcode.decoderparams.Codabar;
import com.mellerix.barcode.decoderparams.Code11;
import com.mellerix.barcode.decoderparams.Code128;
import com.mellerix.barcode.decoderparams.Code39;
import com.mellerix.barcode.decoderparams.Code93;
import com.mellerix.barcode.decoderparams.Composite;
import com.mellerix.barcode.decoderparams.DataMatrix;
import com.mellerix.barcode.decoderparams.DutchPostal;
import com.mellerix.barcode.decoderparams.Ean13;
import com.mellerix.barcode.decoderparams.Ean8;
import com.mellerix.barcode.decoderparams.GS1128;
import com.mellerix.barcode.decoderparams.GS1DataBar14;
import com.mellerix.barcode.decoderparams.GS1DataBarExpanded;
import com.mellerix.barcode.decoderparams.GS1DataBarLimited;
import com.mellerix.barcode.decoderparams.ISBT128;
import com.mellerix.barcode.decoderparams.Industrial2Of5;
import com.mellerix.barcode.decoderparams.Interleaved2Of5;
import com.mellerix.barcode.decoderparams.JapanPostal;
import com.mellerix.barcode.decoderparams.Korean3Of5;
import com.mellerix.barcode.decoderparams.Matrix2Of5;
import com.mellerix.barcode.decoderparams.MaxiCode;
import com.mellerix.barcode.decoderparams.MicroPDF417;
import com.mellerix.barcode.decoderparams.MicroQR;
import com.mellerix.barcode.decoderparams.Msi;
import com.mellerix.barcode.decoderparams.PDF417;
import com.mellerix.barcode.decoderparams.QRCode;
import com.mellerix.barcode.decoderparams.ReaderOutputConfiguration;
import com.mellerix.barcode.decoderparams.SymbologyInterface;
import com.mellerix.barcode.decoderparams.TriopticCode39;
import com.mellerix.barcode.decoderparams.UKPostal;
import com.mellerix.barcode.decoderparams.USPSPostal;
import com.mellerix.barcode.decoderparams.USPostal;
import com.mellerix.barcode.decoderparams.UccCoupon;
import com.mellerix.barcode.decoderparams.UpcA;
import com.mellerix.barcode.decoderparams.UpcE;
import com.mellerix.barcode.decoderparams.UpcE1;
import com.mellerix.barcode.decoderparams.UserPreference;

import java.util.concurrent.atomic.AtomicBoolean;

/*
 * Manages a scanner.
 */
public class ScannerManager
{
	// Service state
	public static volatile int serviceState;

	// Reader manager
	private ReaderManager readerManager = null;

	// Error message
	public String errorMessage = "";

	// Saved output configuration and device state
	private ReaderOutputConfiguration savedOutputConfig = new ReaderOutputConfiguration();
	/**
	 * connect sets this from GetActive before it disables the reader, and disconnect passes it
	 * back to SetActive. The initial true only matters if disconnect runs while readerManager is
	 * non-null, which happens only after connect has assigned it.
	 */
	boolean wasActive = true;

	// Source and target names
	public String sourceName = "";
	/**
	 * sourceName and targetName are not used by the scan-wait path. They are passed unchanged to
	 * onBarcodeScanned with every PASS_DATA_2_APP broadcast that arrives while no waitForScan call
	 * is pending.
	 */
	public String targetName = "";

	// The context
	private Context context = null;

	// Scan data
	volatile boolean scanPending = false;
	/**
	 * waitForScan replaces this on every call, and the receiver synchronizes on it only while
	 * scanPending is true. waitForScan assigns scanLock and scanDone before it writes the volatile
	 * scanPending, so the receiver never sees them null during a pending scan.
	 */
	private Object scanLock = null;
	/**
	 * The receiver sets this to true before it notifies. waitForScan tests it both before and
	 * after waiting, so a scan delivered before the wait begins still counts, and a wake-up with
	 * the flag still false is treated as a timeout.
	 */
	private AtomicBoolean scanDone = null;
	/**
	 * Holds the decoded text from the last pending scan, after the leading symbology name and ':'
	 * are removed, or the whole broadcast string when it has no ':'.
	 */
	private String scanData = "";
	/**
	 * Holds the symbology name taken from before the first ':'. It stays empty when the broadcast
	 * has no ':', and symbologyCodeFor then returns 0 for it.
	 */
	private String scanSymbology = "";

	/* Connect to the scanner.
	 * Returns 0 if successful, or error code.
	 */
	public int connect(Context context)
	{
		// Close any existing connection
		disconnect();

		// Save context
		this.context = context;

		// Initialize variables
		serviceState = 0;

		// Create Reader Manager object
		try
		{
			// If InitInstance returns null or throws, the method returns -908. An exception is
			// handled by the catch below, which undoes the receiver registration and releases the
			// reader.
			readerManager = ReaderManager.InitInstance(context);
			if (readerManager == null)
			{
				errorMessage = "Error creating ReaderManager object!";
				// The receiver is registered only after this check, so this early return has
				// nothing to unregister.
				return -908;
			}

			// Register events
			IntentFilter filter = new IntentFilter();
			// The three actions registered here are the three branches scanReceiver.onReceive
			// tests: two carry scan data and one only sets serviceState.
			filter.addAction("com.mellerix.barcodebaseapi.SOFTTRIGGER_DATA");
			filter.addAction("com.mellerix.barcodebaseapi.PASS_DATA_2_APP");
			filter.addAction("com.mellerix.barcodebaseapi.SERVICE_CONNECTED");
			// The receiver is registered before the wait loop below, because that loop ends early
			// only when the SERVICE_CONNECTED branch sets serviceState to 1.
			context.registerReceiver(scanReceiver, filter);

			// Wait for service connection
			int pause = 0;
			// Polls at most 4 times, 250 ms apart, so it waits about 1 second in all. If the
			// broadcast never arrives, the method continues anyway and can still return 0.
			// serviceState is static, so a broadcast received by any instance's receiver ends this
			// loop.
			while ((pause < 4) && (serviceState == 0))
			{
				CUtil.sleepMillis(250);
				++pause;
			}

			// Get the scanner's active state and disable if enabled
			wasActive = readerManager.GetActive();
			// wasActive is read before SetActive(false), so it records the state the reader had
			// before this connection and not the disabled state set here.
			if (wasActive)
				readerManager.SetActive(false);

			// Configure the device
			ReaderOutputConfiguration config = new ReaderOutputConfiguration();
			// The output configuration is read twice: config gets the changes below, and
			// savedOutputConfig stays as read so disconnect can write the earlier settings back.
			readerManager.Get_ReaderOutputConfiguration(config);
			readerManager.Get_ReaderOutputConfiguration(savedOutputConfig);
			config.enableKeyboardEmulation = KeyboardEmulationType.None;
			config.showCodeType = Enable_State.TRUE;
			config.showCodeLen = Enable_State.FALSE;
			config.szPrefixCode = "";
			config.szSuffixCode = "";
			// With the code type shown, the code length hidden, no prefix or suffix, and ':' as
			// the delimiter, each decoded broadcast is split by scanReceiver at its first ':',
			// which yields the symbology name and then the data.
			config.useDelim = ':';
			// The reader stays inactive after connect even if wasActive was true. waitForScan or
			// setScannerActive turn it on when needed.
			readerManager.Set_ReaderOutputConfiguration(config);

			// A return of 0 means the reader object exists and was configured. It does not show
			// that the SERVICE_CONNECTED broadcast arrived within the polling window.
			return 0;
		}
		catch(Exception er)
		{
			// Make sure resources are released
			if (readerManager != null)
			{
				// Cleanup runs only if InitInstance produced an object, because the receiver is
				// registered after that point. unregisterReceiver throws IllegalArgumentException
				// for a receiver that was never registered, so the exception is swallowed here.
				try
				{
					context.unregisterReceiver(scanReceiver);
				}
				catch (Exception e) {}
				try
				{
					// Release failures are also swallowed so that readerManager is still cleared.
					// With readerManager null, later calls report -912 or -909 instead of using a
					// half-built reader.
					readerManager.Release();
				}
				catch (Exception e) {}
				readerManager = null;
			}

			// Set error message
			errorMessage = "Error creating ReaderManager object!\r\n" +
				CUtil.exceptionText(er);

			// The exception path returns the same code as a null InitInstance result. The two
			// cases differ only in errorMessage, which here includes the exception text.
			return -908;
		}
	}

	/*
	 * Disconnect from the scanner.
	 */
	public int disconnect()
	{
		// If connected...
		if (readerManager != null)
		{
			// Restore device state and configuration
			try
			{
				// The reader is restored to the active state and output configuration from before
				// connect ran. Failures are ignored so that unregistering and releasing below
				// still happen.
				readerManager.SetActive(wasActive);
				readerManager.Set_ReaderOutputConfiguration(savedOutputConfig);
			}
			catch (Exception er) {}

			// Disconnect
			try
			{
				// context is null only if connect never ran, and readerManager is also null in
				// that case, so this test guards against that combination.
				if (context != null)
					context.unregisterReceiver(scanReceiver);
				readerManager.Release();
				// readerManager is cleared on success and on failure, so a second disconnect after
				// a -911 does nothing and returns 0.
				readerManager = null;
			}
			catch (Exception er)
			{
				errorMessage = "Error releasing ReaderManager resources!\r\n" +
					CUtil.exceptionText(er);
				readerManager = null;

				// -911 means releasing failed. The device state restore above may still have
				// worked.
				return -911;
			}
		}

		// Also returned when nothing was connected, which makes connect's opening call to
		// disconnect harmless on the first connection.
		return 0;
	}

	/*
	 * Set scanner's active state.
	 */
	public int setScannerActive(boolean active)
	{
		// If not connected...
		if (readerManager == null)
		{
			errorMessage = "Not connected to scanner!";
			// -912 is the not-connected code used by setScannerActive, waitForScan and
			// applySymbologyList. configurePreferences and configureSymbology use -909 for the
			// same case.
			return -912;
		}

		// If state is changing...
		if (readerManager.GetActive() != active)
		{
			// Set active state
			ClResult result = readerManager.SetActive(active);
			// SetActive is called only when the requested state differs from GetActive, so asking
			// for the current state returns 0 without writing to the reader.
			if (result != ClResult.S_OK)
			{
				errorMessage = "Error setting enabled state!\r\n" +
					result.name();
				// errorMessage gets the ClResult name so the caller sees which failure the reader
				// reported.
				return -915;
			}
		}

		return 0;
	}

	/*
	 * Wait for a scan.
	 */
	int waitForScan(int waitMillis, boolean softTriggerNeeded, StringHolder scanData,
		IntHolder scanCode, Handler progressBarHandler)
	{
		// If not connected...
		if (readerManager == null)
		{
			errorMessage = "Not connected to scanner!";
			// The method returns before touching scan state, so scanPending stays false and
			// incoming scans keep going to onBarcodeScanned.
			return -912;
		}

		// Enable the reader if necessary
		boolean savedActive = readerManager.GetActive();
		// The reader's state at entry is kept in savedActive and restored on both the timeout path
		// and the success path.
		if (!savedActive)
			readerManager.SetActive(true);

		// Setup scan object
		scanLock = (Object)(new Object());
		scanDone = new AtomicBoolean(false);
		scanPending = true;

		// Generate scan trigger if necessary
		if (softTriggerNeeded)
			readerManager.SoftScanTrigger();

		// Wait for data
		synchronized(scanLock)
		{
			// The flag is checked inside the synchronized block before waiting. A scan that the
			// receiver handled between the trigger and this point is therefore seen at once
			// instead of waiting for the full timeout.
			if (!scanDone.get())
			{
				try
				{
					// A waitMillis of 0 waits until the receiver notifies. A negative value makes
					// Object.wait throw IllegalArgumentException, which is swallowed here, so the
					// check below reports a timeout at once.
					scanLock.wait((long)waitMillis);
				}
				catch(Exception er) {}
			}
			// After the one wait, a false flag means a timeout (or a wake-up that brought no
			// scan). The reader is switched off and then switched back on only if it was active on
			// entry.
			if (!scanDone.get())
			{
				// Disable the reader and restore enabled state
				readerManager.SetActive(false);
				// Example: the reader was already active on entry, so savedActive is true. It is
				// set inactive and then active again, and the caller's active state is kept.
				if (savedActive)
					readerManager.SetActive(true);
				// Clearing scanPending before returning means a scan arriving later goes to
				// onBarcodeScanned instead of into scanData.
				scanPending = false;

				// Timeout
				errorMessage = "Timeout waiting for scan!";
				// -903 is returned only for a timeout. On success scanData and scanCode are filled
				// from the receiver's fields, and scanCode comes from symbologyCodeFor.
				return -903;
			}
		}

		// If we get here, we have a code...

		// Return data
		scanData.value = this.scanData;

		// Return symbology code
		scanCode.value = symbologyCodeFor(this.scanSymbology);

		// Scan is complete
		scanPending = false;

		// Restore enabled state
		if (!savedActive)
			readerManager.SetActive(false);

		// All done!
		return 0;
	}

	/*
	 * Get reader type code.
	 */
	public int getReaderTypeCode()
	{
		// Returns 0 when not connected. Connected callers get a positive code for the four reader
		// types matched below, or a negative one for any other type.
		if (readerManager == null)
			return 0;

		// Each type matched here maps to a fixed small positive number chosen by this method. The
		// numbers do not follow readerType.value().
		BcReaderType readerType = readerManager.GetReaderType();
		if (readerType == BcReaderType.CL_1D_SM1)
			return 8;
		if (readerType == BcReaderType.Moto_1D_SE955)
			return 3;
		if (readerType == BcReaderType.Moto_1D_SE965)
			return 7;
		if (readerType == BcReaderType.Moto_2D_4500)
			return 2;

		// For a type not listed above, the result is the negation of its library value. Example: a
		// type whose value() is 5 returns -5, which keeps it apart from the positive mapped codes.
		return readerType.value() * -1;
	}

	/*
	 * Return the symbology code for the given symbology name.
	 */
	private int symbologyCodeFor(String symbology)
	{
		// The name is compared case-insensitively and the first match wins. Each name comes from
		// the text before ':' in a scan broadcast. Example: "code 128" matches "Code 128" and
		// returns 23, and an empty or unlisted name falls through to 0.
		if (symbology.equalsIgnoreCase("Composite CC A"))
			return 43;
		if (symbology.equalsIgnoreCase("Composite CC B"))
			return 51;
		if (symbology.equalsIgnoreCase("Korean 3 of 5"))
			return 69;
		if (symbology.equalsIgnoreCase("ISSN"))
			return 73;
		if (symbology.equalsIgnoreCase("ISBT 128 Concatenation"))
			return 35;
		// "ISBT 128 Concatenation" and "ISBT 128" both return 35. In the same way, "Code 39" and
		// "Code 39 Full ASCII" both return 13, so a caller cannot tell these pairs apart by code.
		if (symbology.equalsIgnoreCase("ISBT 128"))
			return 35;
		if (symbology.equalsIgnoreCase("Code 39"))
			return 13;
		// -1 marks a name that is recognized but has no code: Italian and French Pharmacode,
		// Industrial 2 of 5 and UPU FICS Postal. 0 marks a name that is not in the list at all.
		if (symbology.equalsIgnoreCase("Italian Pharmacode"))
			return -1;
		if (symbology.equalsIgnoreCase("French Pharmacode"))
			return -1;
		if (symbology.equalsIgnoreCase("Interleaved 2 of 5"))
			return 15;
		if (symbology.equalsIgnoreCase("Matrix 2 of 5"))
			return 17;
		if (symbology.equalsIgnoreCase("Codabar"))
			return 19;
		if (symbology.equalsIgnoreCase("Code 93"))
			return 25;
		if (symbology.equalsIgnoreCase("Code 128"))
			return 23;
		if (symbology.equalsIgnoreCase("UPC E0"))
			return 4;
		// The addon codes come in triples that applySymbologyList and readEnabledSymbologies rely
		// on: EAN13 1/5/9, EAN8 2/6/10, UPC A 3/7/11, UPC E0 4/8/12 and UPC E1 108/109/110. In
		// each triple the first is the base, the second is with Addon 2 and the third is with
		// Addon 5.
		if (symbology.equalsIgnoreCase("UPC E0 with Addon 2"))
			return 8;
		if (symbology.equalsIgnoreCase("UPC E0 with Addon 5"))
			return 12;
		if (symbology.equalsIgnoreCase("EAN8"))
			return 2;
		if (symbology.equalsIgnoreCase("EAN8 with Addon 2"))
			return 6;
		if (symbology.equalsIgnoreCase("EAN8 with Addon 5"))
			return 10;
		if (symbology.equalsIgnoreCase("EAN13"))
			return 1;
		if (symbology.equalsIgnoreCase("EAN13 with Addon 2"))
			return 5;
		if (symbology.equalsIgnoreCase("EAN13 with Addon 5"))
			return 9;
		if (symbology.equalsIgnoreCase("MSI"))
			return 21;
		if (symbology.equalsIgnoreCase("Plessey"))
			return 22;
		if (symbology.equalsIgnoreCase("EAN 128"))
			return 34;
		if (symbology.equalsIgnoreCase("Telepen"))
			return 27;
		if (symbology.equalsIgnoreCase("GS1 DataBar14"))
			return 37;
		if (symbology.equalsIgnoreCase("GS1 DataBarLimited"))
			return 38;
		if (symbology.equalsIgnoreCase("GS1 DataBarExpanded"))
			return 39;
		if (symbology.equalsIgnoreCase("UPC A"))
			return 3;
		if (symbology.equalsIgnoreCase("UPC A with Addon 2"))
			return 7;
		if (symbology.equalsIgnoreCase("UPC A with Addon 5"))
			return 11;
		// UPC E1 uses 108 to 110 and not the small range of the other UPC codes, and
		// applySymbologyList expects the same numbers when it enables UpcE1.
		if (symbology.equalsIgnoreCase("UPC E1"))
			return 108;
		if (symbology.equalsIgnoreCase("UPC E1 with Addon 2"))
			return 109;
		if (symbology.equalsIgnoreCase("UPC E1 with Addon 5"))
			return 110;
		if (symbology.equalsIgnoreCase("TLC 39"))
			return 70;
		if (symbology.equalsIgnoreCase("Trioptic Code 39"))
			return 71;
		if (symbology.equalsIgnoreCase("Bookland"))
			return 60;
		if (symbology.equalsIgnoreCase("Code 11"))
			return 26;
		// Code 39 Full ASCII needs no separate code: applySymbologyList turns fullASCII on
		// whenever it enables Code 39 through code 13.
		if (symbology.equalsIgnoreCase("Code 39 Full ASCII"))
			return 13;
		if (symbology.equalsIgnoreCase("IATA25"))
			return 101;
		if (symbology.equalsIgnoreCase("Industrial 2 of 5"))
			return -1;
		if (symbology.equalsIgnoreCase("PDF417"))
			return 33;
		// "Micro PDF" returns 36 and "Macro Micro PDF417" returns 105. applySymbologyList enables
		// MicroPDF417 for either code, but readEnabledSymbologies reports it only as 105.
		if (symbology.equalsIgnoreCase("Micro PDF"))
			return 36;
		if (symbology.equalsIgnoreCase("Data Matrix"))
			return 40;
		if (symbology.equalsIgnoreCase("Maxicode"))
			return 42;
		if (symbology.equalsIgnoreCase("QR Code"))
			return 41;
		if (symbology.equalsIgnoreCase("US Postnet"))
			return 61;
		if (symbology.equalsIgnoreCase("US Planet"))
			return 62;
		if (symbology.equalsIgnoreCase("UK Postal"))
			return 106;
		if (symbology.equalsIgnoreCase("Japan Postal"))
			return 66;
		if (symbology.equalsIgnoreCase("Australian Postal"))
			return 65;
		if (symbology.equalsIgnoreCase("Dutch Postal"))
			return 67;
		if (symbology.equalsIgnoreCase("Composite CC C"))
			return 59;
		if (symbology.equalsIgnoreCase("Macro PDF"))
			return 104;
		if (symbology.equalsIgnoreCase("Coupon Code"))
			return 102;
		if (symbology.equalsIgnoreCase("Chinese 2 of 5"))
			return 68;
		if (symbology.equalsIgnoreCase("Aztec"))
			return 74;
		if (symbology.equalsIgnoreCase("Micro QR Code"))
			return 107;
		if (symbology.equalsIgnoreCase("USPS 4CB One Code Intelligent Mail"))
			return 79;
		if (symbology.equalsIgnoreCase("UPU FICS Postal"))
			return -1;
		// Some codes returned here, such as 73, 60, 101, 104, 22 and 27, have no block in
		// applySymbologyList, so passing them there changes nothing.
		if (symbology.equalsIgnoreCase("Macro Micro PDF417"))
			return 105;

		// 0 is also the result for the empty symbology name that scanReceiver keeps when a
		// broadcast has no ':'.
		return 0;
	}

	/*
	 * Reset reader to default configuration.
	 */
	public void resetReader()
	{
		// When not connected this does nothing and gives no error code or errorMessage.
		if (readerManager != null)
			readerManager.ResetReaderToDefault();
	}

	/*
	 * Configure preferences.
	 */
	public int configurePreferences(
		int laserOnTime,                     // >= 0 if changed
		int scanAngle,                       // >= 0 if changed
		int timeoutBetweenSameSymbol,        // >= 0 if changed
		int redundancyLevel,                 // >= 0 if changed
		int triggerMode,                     // >= 0 if changed
		int securityLevel,                   // >= 0 if changed
		int interCharacterGapSize)           // >= 0 if changed
	{
		// If not connected...
		if (this.readerManager == null)
		{
			this.errorMessage = "Reader Manager not initialized!";
			// -909 is this method's not-connected code, which differs from the -912 used by the
			// scan and active-state methods.
			return -909;
		}

		// Get current user preferences
		UserPreference prefs = new UserPreference();
		// Preferences are read first so that parameters passed as negative keep the reader's
		// current values when the whole object is written back.
		readerManager.Get_UserPreferences(prefs);

		// Update preferences
		if (laserOnTime >= 0)
			prefs.laserOnTime = laserOnTime;
		// Any non-negative value other than 1 selects Wide. For example 0 and 2 both give
		// ScanAngleType.Wide.
		if (scanAngle >= 0)
		{
			if (scanAngle == 1)
				prefs.scanAngle = ScanAngleType.Narrow;
			else
				prefs.scanAngle = ScanAngleType.Wide;
		}
		if (timeoutBetweenSameSymbol >= 0)
			prefs.timeoutBetweenSameSymbol = timeoutBetweenSameSymbol;
		if (redundancyLevel >= 0)
		{
			// Only 1 to 4 change the level. A value of 0 or above 4 passes the >= 0 test but
			// matches no branch, so the current redundancy level is kept.
			if (redundancyLevel == 1)
				prefs.redundancyLevel = RedundancyLevel.One;
			else if (redundancyLevel == 2)
				prefs.redundancyLevel = RedundancyLevel.Two;
			else if (redundancyLevel == 3)
				prefs.redundancyLevel = RedundancyLevel.Three;
			else if (redundancyLevel == 4)
				prefs.redundancyLevel = RedundancyLevel.Four;
		}
		// Only 4 selects ContinuousMode, and every other non-negative value selects LevelMode.
		// Example: configurePreferences(-1, 1, -1, 5, 4, -1, 0) sets Narrow angle and
		// ContinuousMode, keeps the redundancy level and selects a Normal gap.
		if (triggerMode >= 0)
		{
			if (triggerMode == 4)
				prefs.triggerMode = TriggerType.ContinuousMode;
			else
				prefs.triggerMode = TriggerType.LevelMode;
		}
		if (securityLevel >= 0)
		{
			// Values 0 to 3 map to the matching SecurityLevel, and larger values leave it
			// unchanged, as with the redundancy level.
			if (securityLevel == 0)
				prefs.securityLevel = SecurityLevel.Zero;
			else if (securityLevel == 1)
				prefs.securityLevel = SecurityLevel.One;
			else if (securityLevel == 2)
				prefs.securityLevel = SecurityLevel.Two;
			else if (securityLevel == 3)
				prefs.securityLevel = SecurityLevel.Three;
		}
		// Only 2 selects Large, and every other non-negative value, including 0 and 1, selects
		// Normal.
		if (interCharacterGapSize >= 0)
		{
			if (interCharacterGapSize == 2)
				prefs.interCharGapSize = InterCharacterGapSize.Large;
			else
				prefs.interCharGapSize = InterCharacterGapSize.Normal;
		}

		// Set user preferences
		ClResult result = readerManager.Set_UserPreferences(prefs);
		// The preferences are written in one Set_UserPreferences call, so a failure here means no
		// earlier step has written anything. The error is reported as -905 with the ClResult name.
		if (result != ClResult.S_OK)
		{
			this.errorMessage = "Error configuring scanner!\r\n" +
				result.name();
			return -905;
		}

		// Returning 0 means the reader accepted the full preference object, including fields this
		// call left unchanged.
		return 0;
	}

	/*
	 * Configure symbology.
	 */
	public int configureSymbology(
		int code,
		CMyToken parser,
		TempVars names,
		CMyFormDlg form)
	{
		// If not connected...
		if (this.readerManager == null)
		{
			this.errorMessage = "Reader Manager not initialized!";
			// No tokens are consumed on this path, so the caller's parser position is unchanged
			// when not connected.
			return -909;
		}

		// UPC A, UPC E, UPC E1
		if (code == 1)
		{
			// Get current symbology settings
			UpcA upca = new UpcA();
			// Each group first reads every settings object it will write. A read failure returns
			// -905 before any token is consumed or any object is written back.
			ClResult result = readerManager.Get_Symbology(upca);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error reading scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			UpcE upce = new UpcE();
			result = readerManager.Get_Symbology(upce);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error reading scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			UpcE1 upce1 = new UpcE1();
			result = readerManager.Get_Symbology(upce1);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error reading scanner configuration!\r\n" +
					result.name();
				return -905;
			}

			// Active
			String text = parser.GetNextToken();
			// An empty token leaves the field as read from the reader. Otherwise the token goes
			// through form.CalculaExpressaoNum and CUtil.StringToInt, and only a result of 1 gives
			// TRUE; any other number, such as 0 or 2, gives FALSE.
			if (text.length() > 0)
				upca.enable =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// Active - E0
			text = parser.GetNextToken();
			if (text.length() > 0)
				upce.enable =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// Active - E1
			text = parser.GetNextToken();
			if (text.length() > 0)
				upce1.enable =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// Add-Ons (1 ignores them)
			text = parser.GetNextToken();
			// One token controls both addon lengths of all three UPC variants: 1 sets
			// IgnoresAddons and any other value sets AutoDiscriminate.
			if (text.length() > 0)
			{
				if (CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1)
				{
					upca.addon2 = AddonsType.IgnoresAddons;
					upce.addon2 = AddonsType.IgnoresAddons;
					upce1.addon2 = AddonsType.IgnoresAddons;
					upca.addon5 = AddonsType.IgnoresAddons;
					upce.addon5 = AddonsType.IgnoresAddons;
					upce1.addon5 = AddonsType.IgnoresAddons;
				}
				else
				{
					upca.addon2 = AddonsType.AutoDiscriminate;
					upce.addon2 = AddonsType.AutoDiscriminate;
					upce1.addon2 = AddonsType.AutoDiscriminate;
					upca.addon5 = AddonsType.AutoDiscriminate;
					upce.addon5 = AddonsType.AutoDiscriminate;
					upce1.addon5 = AddonsType.AutoDiscriminate;
				}
			}

			// Ignored token
			text = parser.GetNextToken();

			// Transmit Check Digit
			text = parser.GetNextToken();
			// The three check-digit tokens are read in the order UPC A, UPC E, UPC E1, the same
			// order as the three enable tokens above.
			if (text.length() > 0)
				upca.transmitCheckDigit =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;
			text = parser.GetNextToken();
			if (text.length() > 0)
				upce.transmitCheckDigit =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;
			text = parser.GetNextToken();
			if (text.length() > 0)
				upce1.transmitCheckDigit =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// Transmit System Number
			text = parser.GetNextToken();
			if (text.length() > 0)
			{
				int n = CUtil.StringToInt(form.CalculaExpressaoNum(text, names));
				// System number tokens map 0 to None and 2 to SysNumAndCtyCode, and every other
				// value, such as 1 or 7, maps to SysNumOnly. The same mapping is repeated for UPC
				// E and UPC E1.
				if (n == 0)
					upca.transmitSystemNumber = Preamble.None;
				else if (n == 2)
					upca.transmitSystemNumber = Preamble.SysNumAndCtyCode;
				else
					upca.transmitSystemNumber = Preamble.SysNumOnly;
			}
			text = parser.GetNextToken();
			if (text.length() > 0)
			{
				int n = CUtil.StringToInt(form.CalculaExpressaoNum(text, names));
				if (n == 0)
					upce.transmitSystemNumber = Preamble.None;
				else if (n == 2)
					upce.transmitSystemNumber = Preamble.SysNumAndCtyCode;
				else
					upce.transmitSystemNumber = Preamble.SysNumOnly;
			}
			text = parser.GetNextToken();
			if (text.length() > 0)
			{
				int n = CUtil.StringToInt(form.CalculaExpressaoNum(text, names));
				if (n == 0)
					upce1.transmitSystemNumber = Preamble.None;
				else if (n == 2)
					upce1.transmitSystemNumber = Preamble.SysNumAndCtyCode;
				else
					upce1.transmitSystemNumber = Preamble.SysNumOnly;
			}

			// UPC-E -> UPC-A conversion
			text = parser.GetNextToken();
			// The two conversion tokens apply to UPC E and then UPC E1. UPC A has no such field.
			if (text.length() > 0)
				upce.convertToUpcA =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;
			text = parser.GetNextToken();
			if (text.length() > 0)
				upce1.convertToUpcA =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// Ignored tokens
			text = parser.GetNextToken();
			// Group 1 always consumes 15 tokens, whether filled or empty: 3 enables, 1 addon, 1
			// skipped, 3 check digits, 3 system numbers, 2 conversions and 2 skipped. Skipped
			// tokens are still read so that later groups stay aligned.
			text = parser.GetNextToken();

			// Write settings to scanner
			result = readerManager.Set_Symbology(upca);
			// Objects are written in read order. If UPC E fails, UPC A has already been written
			// and is not rolled back, so the reader can hold a partly applied group when -905 is
			// returned.
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error setting scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			result = readerManager.Set_Symbology(upce);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error setting scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			result = readerManager.Set_Symbology(upce1);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error setting scanner configuration!\r\n" +
					result.name();
				return -905;
			}
		}

		// EAN8, EAN13
		else if (code == 2)
		{
			// Get current symbology settings
			Ean13 ean13 = new Ean13();
			// EAN13 is read first, but the first token below belongs to EAN8. Tokens follow a
			// fixed field order, not the order of the reads.
			ClResult result = readerManager.Get_Symbology(ean13);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error reading scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			Ean8 ean8 = new Ean8();
			result = readerManager.Get_Symbology(ean8);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error reading scanner configuration!\r\n" +
					result.name();
				return -905;
			}

			// Active8
			String text = parser.GetNextToken();
			// Token order for group 2: EAN8 enable, EAN13 enable, one skipped token, addons, four
			// skipped tokens, then the check digit, which makes 9 tokens.
			if (text.length() > 0)
			{
				ean8.enable =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;
			}

			// Active13
			text = parser.GetNextToken();
			if (text.length() > 0)
			{
				ean13.enable =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;
			}

			// Ignored token
			text = parser.GetNextToken();

			// Add-Ons (1 ignores them)
			text = parser.GetNextToken();
			// As in group 1, a value of 1 makes both addon lengths of both EAN types
			// IgnoresAddons, and any other value sets AutoDiscriminate.
			if (text.length() > 0)
			{
				if (CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1)
				{
					ean13.addon2 = AddonsType.IgnoresAddons;
					ean8.addon2 = AddonsType.IgnoresAddons;
					ean13.addon5 = AddonsType.IgnoresAddons;
					ean8.addon5 = AddonsType.IgnoresAddons;
				}
				else
				{
					ean13.addon2 = AddonsType.AutoDiscriminate;
					ean8.addon2 = AddonsType.AutoDiscriminate;
					ean13.addon5 = AddonsType.AutoDiscriminate;
					ean8.addon5 = AddonsType.AutoDiscriminate;
				}
			}

			// Ignored tokens
			text = parser.GetNextToken();
			text = parser.GetNextToken();
			text = parser.GetNextToken();
			// These four reads only advance the parser, so the next token lines up with the
			// check-digit position.
			text = parser.GetNextToken();

			// Transmit Check Digit
			text = parser.GetNextToken();
			// One token sets the check digit for both EAN8 and EAN13 to the same value.
			if (text.length() > 0)
			{
				if (CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1)
				{
					ean8.transmitCheckDigit = Enable_State.TRUE;
					ean13.transmitCheckDigit = Enable_State.TRUE;
				}
				else
				{
					ean8.transmitCheckDigit = Enable_State.FALSE;
					ean13.transmitCheckDigit = Enable_State.FALSE;
				}
			}

			// Write settings to scanner
			result = readerManager.Set_Symbology(ean13);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error setting scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			result = readerManager.Set_Symbology(ean8);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error setting scanner configuration!\r\n" +
					result.name();
				return -905;
			}
		}

		// Code 39
		else if (code == 3)
		{
			// Get current symbology settings
			Code39 code39 = new Code39();
			// Code 39 takes a single enable token.
			ClResult result = readerManager.Get_Symbology(code39);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error reading scanner configuration!\r\n" +
					result.name();
				return -905;
			}

			// Active
			String text = parser.GetNextToken();
			// Whatever the token says, fullASCII is then forced to TRUE before the write, so
			// configuring this group always leaves Full ASCII on.
			if (text.length() > 0)
				code39.enable =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// Full ASCII
			code39.fullASCII = Enable_State.TRUE;

			// Write settings to scanner
			result = readerManager.Set_Symbology(code39);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error setting scanner configuration!\r\n" +
					result.name();
				return -905;
			}
		}

		// Code 93
		else if (code == 4)
		{
			// Get current symbology settings
			Code93 code93 = new Code93();
			// Codes 4 to 9 and 12 each take one enable token for one object, using the same
			// 1-means-TRUE rule and the same read-then-write steps.
			ClResult result = readerManager.Get_Symbology(code93);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error reading scanner configuration!\r\n" +
					result.name();
				return -905;
			}

			// Active
			String text = parser.GetNextToken();
			if (text.length() > 0)
				code93.enable =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// Write settings to scanner
			result = readerManager.Set_Symbology(code93);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error setting scanner configuration!\r\n" +
					result.name();
				return -905;
			}
		}

		// Interleaved 2 of 5
		else if (code == 5)
		{
			// Get current symbology settings
			Interleaved2Of5 int2of5 = new Interleaved2Of5();
			ClResult result = readerManager.Get_Symbology(int2of5);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error reading scanner configuration!\r\n" +
					result.name();
				return -905;
			}

			// Active
			String text = parser.GetNextToken();
			if (text.length() > 0)
				int2of5.enable =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// Write settings to scanner
			result = readerManager.Set_Symbology(int2of5);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error setting scanner configuration!\r\n" +
					result.name();
				return -905;
			}
		}

		// Industrial 2 of 5
		else if (code == 6)
		{
			// Get current symbology settings
			Industrial2Of5 ind2of5 = new Industrial2Of5();
			// Industrial 2 of 5 can be enabled here, but symbologyCodeFor returns -1 for its name
			// and applySymbologyList has no block for it.
			ClResult result = readerManager.Get_Symbology(ind2of5);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error reading scanner configuration!\r\n" +
					result.name();
				return -905;
			}

			// Active
			String text = parser.GetNextToken();
			if (text.length() > 0)
				ind2of5.enable =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// Write settings to scanner
			result = readerManager.Set_Symbology(ind2of5);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error setting scanner configuration!\r\n" +
					result.name();
				return -905;
			}
		}

		// Chinese 2 of 5
		else if (code == 7)
		{
			// Get current symbology settings
			Chinese2Of5 chn2of5 = new Chinese2Of5();
			ClResult result = readerManager.Get_Symbology(chn2of5);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error reading scanner configuration!\r\n" +
					result.name();
				return -905;
			}

			// Active
			String text = parser.GetNextToken();
			if (text.length() > 0)
				chn2of5.enable =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// Write settings to scanner
			result = readerManager.Set_Symbology(chn2of5);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error setting scanner configuration!\r\n" +
					result.name();
				return -905;
			}
		}

		// Codabar
		else if (code == 8)
		{
			// Get current symbology settings
			Codabar codabar = new Codabar();
			// Codabar follows the same single-token pattern as the groups before it.
			ClResult result = readerManager.Get_Symbology(codabar);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error reading scanner configuration!\r\n" +
					result.name();
				return -905;
			}

			// Active
			String text = parser.GetNextToken();
			if (text.length() > 0)
				codabar.enable =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// Write settings to scanner
			result = readerManager.Set_Symbology(codabar);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error setting scanner configuration!\r\n" +
					result.name();
				return -905;
			}
		}

		// MSI
		else if (code == 9)
		{
			// Get current symbology settings
			Msi msi = new Msi();
			// MSI follows the same single-token pattern.
			ClResult result = readerManager.Get_Symbology(msi);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error reading scanner configuration!\r\n" +
					result.name();
				return -905;
			}

			// Active
			String text = parser.GetNextToken();
			if (text.length() > 0)
				msi.enable =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// Write settings to scanner
			result = readerManager.Set_Symbology(msi);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error setting scanner configuration!\r\n" +
					result.name();
				return -905;
			}
		}

		// GS1 Databar
		else if (code == 10)
		{
			// Get current symbology settings
			GS1DataBar14 gs1db14 = new GS1DataBar14();
			// The three DataBar objects are all read before any token is used, so a failure on
			// Limited or Expanded returns before the parser moves.
			ClResult result = readerManager.Get_Symbology(gs1db14);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error reading scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			GS1DataBarLimited gs1dbl = new GS1DataBarLimited();
			result = readerManager.Get_Symbology(gs1dbl);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error reading scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			GS1DataBarExpanded gs1dbe = new GS1DataBarExpanded();
			result = readerManager.Get_Symbology(gs1dbe);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error reading scanner configuration!\r\n" +
					result.name();
				return -905;
			}

			// GS1 DataBar 14 Active
			String text = parser.GetNextToken();
			// Token order for group 10 is DataBar 14, Limited and then Expanded, one enable token
			// each.
			if (text.length() > 0)
				gs1db14.enable =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// GS1 DataBar Limited Active
			text = parser.GetNextToken();
			if (text.length() > 0)
				gs1dbl.enable =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// GS1 DataBar Expanded Active
			text = parser.GetNextToken();
			if (text.length() > 0)
				gs1dbe.enable =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// Write settings to scanner
			result = readerManager.Set_Symbology(gs1db14);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error setting scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			result = readerManager.Set_Symbology(gs1dbl);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error setting scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			result = readerManager.Set_Symbology(gs1dbe);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error setting scanner configuration!\r\n" +
					result.name();
				return -905;
			}
		}

		// Code 128, GS1 128, ISBT 128
		else if (code == 11)
		{
			// Get current symbology settings
			Code128 code128 = new Code128();
			// Group 11 reads three separate objects, and Code 128, GS1 128 and ISBT 128 each take
			// one enable token in that order.
			ClResult result = readerManager.Get_Symbology(code128);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error reading scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			GS1128 gs1128 = new GS1128();
			result = readerManager.Get_Symbology(gs1128);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error reading scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			ISBT128 isbt128 = new ISBT128();
			result = readerManager.Get_Symbology(isbt128);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error reading scanner configuration!\r\n" +
					result.name();
				return -905;
			}

			// Code 128 Active
			String text = parser.GetNextToken();
			// A failure while writing GS1 128 or ISBT 128 below leaves Code 128 already written.
			if (text.length() > 0)
				code128.enable =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// GS1 128 Active
			text = parser.GetNextToken();
			if (text.length() > 0)
				gs1128.enable =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// ISBT 128 Active
			text = parser.GetNextToken();
			if (text.length() > 0)
				isbt128.enable =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// Write settings to scanner
			result = readerManager.Set_Symbology(code128);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error setting scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			result = readerManager.Set_Symbology(gs1128);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error setting scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			result = readerManager.Set_Symbology(isbt128);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error setting scanner configuration!\r\n" +
					result.name();
				return -905;
			}
		}

		// Code 11
		else if (code == 12)
		{
			// Get current symbology settings
			Code11 code11 = new Code11();
			ClResult result = readerManager.Get_Symbology(code11);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error reading scanner configuration!\r\n" +
					result.name();
				return -905;
			}

			// Active
			String text = parser.GetNextToken();
			if (text.length() > 0)
				code11.enable =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// Write settings to scanner
			result = readerManager.Set_Symbology(code11);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error setting scanner configuration!\r\n" +
					result.name();
				return -905;
			}
		}

		// Postal
		else if (code == 13)
		{
			// Get current symbology settings
			USPostal uspost = new USPostal();
			// The postal group reads five objects, and its 8 tokens do not follow that object
			// order.
			ClResult result = readerManager.Get_Symbology(uspost);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error reading scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			UKPostal ukpost = new UKPostal();
			result = readerManager.Get_Symbology(ukpost);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error reading scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			JapanPostal japost = new JapanPostal();
			result = readerManager.Get_Symbology(japost);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error reading scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			AustralianPostal auspost = new AustralianPostal();
			result = readerManager.Get_Symbology(auspost);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error reading scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			DutchPostal dtchpost = new DutchPostal();
			result = readerManager.Get_Symbology(dtchpost);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error reading scanner configuration!\r\n" +
					result.name();
				return -905;
			}

			// POSTNET Active
			String text = parser.GetNextToken();
			// Token order: POSTNET, PLANET, UK enable, UK check digit, Japan, Australian, Dutch,
			// and last the US check digit. The two US fields are separated by the other postal
			// tokens.
			if (text.length() > 0)
				uspost.enablePostnet =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// PLANET Active
			text = parser.GetNextToken();
			if (text.length() > 0)
				uspost.enablePlanet =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// UK Postal Active
			text = parser.GetNextToken();
			if (text.length() > 0)
				ukpost.enable =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// UK Postal Transmit Check Digit
			text = parser.GetNextToken();
			if (text.length() > 0)
				ukpost.transmitCheckDigit =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// Japan Postal
			text = parser.GetNextToken();
			if (text.length() > 0)
				japost.enable =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// Australian Postal
			text = parser.GetNextToken();
			if (text.length() > 0)
				auspost.enable =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// Dutch Postal
			text = parser.GetNextToken();
			if (text.length() > 0)
				dtchpost.enable =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// US Postal Transmit Check Digit
			text = parser.GetNextToken();
			if (text.length() > 0)
				uspost.transmitCheckDigit =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// Write settings to scanner
			result = readerManager.Set_Symbology(uspost);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error setting scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			result = readerManager.Set_Symbology(ukpost);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error setting scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			result = readerManager.Set_Symbology(japost);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error setting scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			result = readerManager.Set_Symbology(auspost);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error setting scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			result = readerManager.Set_Symbology(dtchpost);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error setting scanner configuration!\r\n" +
					result.name();
				return -905;
			}
		}

		// Composite
		else if (code == 14)
		{
			// Get current symbology settings
			Composite composite = new Composite();
			// Group 14 takes 6 tokens: CC-C, CC-A/B, TLC-39, UPC mode, one skipped token, then
			// emulation.
			ClResult result = readerManager.Get_Symbology(composite);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error reading scanner configuration!\r\n" +
					result.name();
				return -905;
			}

			// Composite CC-C
			String text = parser.GetNextToken();
			if (text.length() > 0)
				composite.enableCc_C =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// Composite CC-A, CC-B
			text = parser.GetNextToken();
			if (text.length() > 0)
				composite.enableCc_AB =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// TLC-39
			text = parser.GetNextToken();
			if (text.length() > 0)
				composite.enableTlc39 =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// UPC
			text = parser.GetNextToken();
			if (text.length() > 0)
			{
				// UPC mode maps 0 to NeverLinksUPC and 2 to Auto, and every other value maps to
				// AlwaysLinksUPC, just as the system-number mapping treats 0 and 2 as special.
				int n = CUtil.StringToInt(form.CalculaExpressaoNum(text, names));
				if (n == 0)
					composite.enableUpcMode = UpcMode.NeverLinksUPC;
				else if (n == 2)
					composite.enableUpcMode = UpcMode.Auto;
				else
					composite.enableUpcMode = UpcMode.AlwaysLinksUPC;
			}

			// Ignored token
			text = parser.GetNextToken();

			// Emulation
			text = parser.GetNextToken();
			// The emulation token sets only Composite's own emulation flag. It is unrelated to the
			// MicroPDF417 Code 128 emulation token in group 15.
			if (text.length() > 0)
				composite.enableEmulationMode =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// Write settings to scanner
			result = readerManager.Set_Symbology(composite);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error setting scanner configuration!\r\n" +
					result.name();
				return -905;
			}
		}

		// 2D Barcodes
		else if (code == 15)
		{
			// Get current symbology settings
			PDF417 pdf417 = new PDF417();
			// Group 15 reads seven objects up front. Any read failure returns -905 before the 13
			// tokens for this group are read.
			ClResult result = readerManager.Get_Symbology(pdf417);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error reading scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			MicroPDF417 micropdf = new MicroPDF417();
			result = readerManager.Get_Symbology(micropdf);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error reading scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			DataMatrix dm = new DataMatrix();
			result = readerManager.Get_Symbology(dm);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error reading scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			MaxiCode maxicode = new MaxiCode();
			result = readerManager.Get_Symbology(maxicode);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error reading scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			QRCode qr = new QRCode();
			result = readerManager.Get_Symbology(qr);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error reading scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			MicroQR microqr = new MicroQR();
			result = readerManager.Get_Symbology(microqr);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error reading scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			Aztec aztec = new Aztec();
			result = readerManager.Get_Symbology(aztec);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error reading scanner configuration!\r\n" +
					result.name();
				return -905;
			}

			// PDF417
			String text = parser.GetNextToken();
			// Token order for group 15 is PDF417, Micro PDF, Micro PDF Code 128 emulation, Data
			// Matrix, three skipped, MaxiCode, QR, one skipped, Micro QR, Aztec and a final
			// skipped token.
			if (text.length() > 0)
				pdf417.enable =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// Micro PDF
			text = parser.GetNextToken();
			if (text.length() > 0)
				micropdf.enable =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// Enable Code 128 Emulation
			text = parser.GetNextToken();
			if (text.length() > 0)
				micropdf.code128Emulation =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// Data Matrix
			text = parser.GetNextToken();
			if (text.length() > 0)
				dm.enable =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// Ignored tokens
			text = parser.GetNextToken();
			// These skipped tokens keep MaxiCode at the eighth token position of the group.
			text = parser.GetNextToken();
			text = parser.GetNextToken();

			// Maxicode
			text = parser.GetNextToken();
			if (text.length() > 0)
				maxicode.enable =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// QR Code
			text = parser.GetNextToken();
			if (text.length() > 0)
				qr.enable =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// Ignored token
			text = parser.GetNextToken();

			// QR Micro Code
			text = parser.GetNextToken();
			if (text.length() > 0)
				microqr.enable =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// Aztec
			text = parser.GetNextToken();
			if (text.length() > 0)
				aztec.enable =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// Ignored token
			text = parser.GetNextToken();

			// Write settings to scanner
			result = readerManager.Set_Symbology(pdf417);
			// The seven objects are written in read order, and a failure stops the remaining
			// writes.
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error setting scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			result = readerManager.Set_Symbology(micropdf);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error setting scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			result = readerManager.Set_Symbology(dm);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error setting scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			result = readerManager.Set_Symbology(maxicode);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error setting scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			result = readerManager.Set_Symbology(qr);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error setting scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			result = readerManager.Set_Symbology(microqr);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error setting scanner configuration!\r\n" +
					result.name();
				return -905;
			}
			result = readerManager.Set_Symbology(aztec);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error setting scanner configuration!\r\n" +
					result.name();
				return -905;
			}
		}

		// Matrix 2 of 5
		else if (code == 17)
		{
			// Get current symbology settings
			Matrix2Of5 mat2on5 = new Matrix2Of5();
			// Group code 16 has no branch. It returns 0 without reading any token, as does any
			// other unlisted code.
			ClResult result = readerManager.Get_Symbology(mat2on5);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error reading scanner configuration!\r\n" +
					result.name();
				return -905;
			}

			// Active
			String text = parser.GetNextToken();
			if (text.length() > 0)
				mat2on5.enable =
					(CUtil.StringToInt(form.CalculaExpressaoNum(text, names)) == 1) ?
					Enable_State.TRUE : Enable_State.FALSE;

			// Write settings to scanner
			result = readerManager.Set_Symbology(mat2on5);
			if (result != ClResult.S_OK)
			{
				this.errorMessage = "Error setting scanner configuration!\r\n" +
					result.name();
				return -905;
			}
		}

		// A 0 result also covers unknown group codes, where nothing was read or written.
		return 0;
	}

	/*
	 * Return true if the given list contains the given code.
	 */
	boolean containsCode(int[] list, int size, int code)
	{
		// Only the first size entries are searched, so size must not exceed list.length or the
		// array access throws. A size of 0 or less returns false.
		for (int i=0; i<size; ++i)
		{
			if (list[i] == code)
				return true;
		}
		// Example: list {3, 7, 9} with size 2 finds 7 but not 9, so containsCode(list, 2, 9)
		// returns false.
		return false;
	}

	/*
	 * Enable a single symbology.
	 */
	String enableSymbology(SymbologyInterface symb, Enable_State activeState)
	{
		// Writes the object and turns the result into a message line. An empty string means
		// success, so applySymbologyList can append every result to errorMessage and test only
		// whether the total is empty.
		ClResult result = readerManager.Set_Symbology(symb);
		if (result == ClResult.S_ERR)
		{
			return "Error enabling symbology (" +
				symb.GetSymbologyType().toString() + ")!\r\n";
		}
		if (result == ClResult.Err_InvalidParameter)
		{
			return "Error enabling symbology (" +
				symb.GetSymbologyType().toString() +
				")! Invalid parameter.\r\n";
		}
		if (result == ClResult.Err_NotSupport)
		{
			// activeState matters only here. A symbology the reader does not support gives no
			// message when it is being disabled, but gives a "Not supported" line when it is being
			// enabled.
			if (activeState == Enable_State.FALSE)
				return "";
			else
			{
				return "Error enabling symbology (" +
					symb.GetSymbologyType().toString() +
					")! Not supported.\r\n";
			}
		}
		// Any other non-OK result gets the same generic text as S_ERR.
		if (result != ClResult.S_OK)
		{
			return "Error enabling symbology (" +
				symb.GetSymbologyType().toString() + ")!\r\n";
		}

		// The result is empty only for S_OK, or for Err_NotSupport when disabling.
		return "";
	}

	/*
	 * Apply a list of enabled symbologies to the scanner.
	 */
	int applySymbologyList(
		int[] symbologies,
		int count)
	{
		// If not connected...
		if (readerManager == null)
		{
			// Returning here leaves errorMessage set to the not-connected text. On the connected
			// path it is cleared first and then built up from each block.
			errorMessage = "Not connected to scanner!";
			return -912;
		}

		// Setup
		errorMessage = "";
		// One variable is reused by every block below, and each block sets it from the list before
		// reading it.
		Enable_State active;

		{
			Codabar obj = new Codabar();
			// Each block first loads the reader's current settings, so that writing the object
			// back changes only the enable fields set here.
			readerManager.Get_Symbology(obj);
			if (containsCode(symbologies, count, 19))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			// The object is written when the symbology is wanted, or when it is currently enabled
			// and must be turned off. One that is already disabled and not wanted is not written,
			// so it cannot produce a Not supported message.
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
				errorMessage += enableSymbology(obj,
					obj.enable);
			}
			else
			{
				// Example: Codabar is currently enabled and 19 is not in the list, so enable
				// becomes FALSE and is written. If it were already disabled, nothing would be
				// written.
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
					errorMessage += enableSymbology(obj,
						obj.enable);
				}
			}
		}{
			Code11 obj = new Code11();
			readerManager.Get_Symbology(obj);
			if (containsCode(symbologies, count, 26))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
				errorMessage += enableSymbology(obj,
					obj.enable);
			}
			else
			{
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
					errorMessage += enableSymbology(obj,
						obj.enable);
				}
			}
		}{
			Code39 obj = new Code39();
			readerManager.Get_Symbology(obj);
			if (containsCode(symbologies, count, 13))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
				// Enabling Code 39 through code 13 also turns on Full ASCII. Disabling it leaves
				// fullASCII as it was.
				obj.fullASCII = obj.enable;
				errorMessage += enableSymbology(obj,
					obj.enable);
			}
			else
			{
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
					errorMessage += enableSymbology(obj,
						obj.enable);
				}
			}
		}{
			TriopticCode39 obj = new TriopticCode39();
			readerManager.Get_Symbology(obj);
			if (containsCode(symbologies, count, 71))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
				errorMessage += enableSymbology(obj,
					obj.enable);
			}
			else
			{
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
					errorMessage += enableSymbology(obj,
						obj.enable);
				}
			}
		}{
			Korean3Of5 obj = new Korean3Of5();
			readerManager.Get_Symbology(obj);
			if (containsCode(symbologies, count, 69))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
				errorMessage += enableSymbology(obj,
					obj.enable);
			}
			else
			{
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
					errorMessage += enableSymbology(obj,
						obj.enable);
				}
			}
		}{
			Code93 obj = new Code93();
			readerManager.Get_Symbology(obj);
			if (containsCode(symbologies, count, 25))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
				errorMessage += enableSymbology(obj,
					obj.enable);
			}
			else
			{
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
					errorMessage += enableSymbology(obj,
						obj.enable);
				}
			}
		}{
			Code128 obj = new Code128();
			readerManager.Get_Symbology(obj);
			if (containsCode(symbologies, count, 23))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
				errorMessage += enableSymbology(obj,
					obj.enable);
			}
			else
			{
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
					errorMessage += enableSymbology(obj,
						obj.enable);
				}
			}
		}{
			GS1128 obj = new GS1128();
			readerManager.Get_Symbology(obj);
			if (containsCode(symbologies, count, 34))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
				errorMessage += enableSymbology(obj,
					obj.enable);
			}
			else
			{
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
					errorMessage += enableSymbology(obj,
						obj.enable);
				}
			}
		}{
			ISBT128 obj = new ISBT128();
			readerManager.Get_Symbology(obj);
			if (containsCode(symbologies, count, 35))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
				errorMessage += enableSymbology(obj,
					obj.enable);
			}
			else
			{
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
					errorMessage += enableSymbology(obj,
						obj.enable);
				}
			}
		}{
			Chinese2Of5 obj = new Chinese2Of5();
			readerManager.Get_Symbology(obj);
			if (containsCode(symbologies, count, 68))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
				errorMessage += enableSymbology(obj,
					obj.enable);
			}
			else
			{
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
					errorMessage += enableSymbology(obj,
						obj.enable);
				}
			}
		}{
			Interleaved2Of5 obj = new Interleaved2Of5();
			readerManager.Get_Symbology(obj);
			if (containsCode(symbologies, count, 15))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
				errorMessage += enableSymbology(obj,
					obj.enable);
			}
			else
			{
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
					errorMessage += enableSymbology(obj,
						obj.enable);
				}
			}
		}{
			Matrix2Of5 obj = new Matrix2Of5();
			readerManager.Get_Symbology(obj);
			if (containsCode(symbologies, count, 17))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
				errorMessage += enableSymbology(obj,
					obj.enable);
			}
			else
			{
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
					errorMessage += enableSymbology(obj,
						obj.enable);
				}
			}
		}{
			UccCoupon obj = new UccCoupon();
			readerManager.Get_Symbology(obj);
			if (containsCode(symbologies, count, 102))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
				errorMessage += enableSymbology(obj,
					obj.enable);
			}
			else
			{
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
					errorMessage += enableSymbology(obj,
						obj.enable);
				}
			}
		}{
			GS1DataBar14 obj = new GS1DataBar14();
			readerManager.Get_Symbology(obj);
			if (containsCode(symbologies, count, 37))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
				errorMessage += enableSymbology(obj,
					obj.enable);
			}
			else
			{
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
					errorMessage += enableSymbology(obj,
						obj.enable);
				}
			}
		}{
			GS1DataBarLimited obj = new GS1DataBarLimited();
			readerManager.Get_Symbology(obj);
			if (containsCode(symbologies, count, 38))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
				errorMessage += enableSymbology(obj,
					obj.enable);
			}
			else
			{
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
					errorMessage += enableSymbology(obj,
						obj.enable);
				}
			}
		}{
			GS1DataBarExpanded obj = new GS1DataBarExpanded();
			readerManager.Get_Symbology(obj);
			if (containsCode(symbologies, count, 39))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
				errorMessage += enableSymbology(obj,
					obj.enable);
			}
			else
			{
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
					errorMessage += enableSymbology(obj,
						obj.enable);
				}
			}
		}{
			Msi obj = new Msi();
			readerManager.Get_Symbology(obj);
			if (containsCode(symbologies, count, 21))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
				errorMessage += enableSymbology(obj,
					obj.enable);
			}
			else
			{
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
					errorMessage += enableSymbology(obj,
						obj.enable);
				}
			}
		}{
			Ean8 obj = new Ean8();
			readerManager.Get_Symbology(obj);
			// The base code or either addon code enables EAN8. Example: a list holding only 6
			// still enables EAN8, with addon2 AutoDiscriminate and addon5 IgnoresAddons.
			if (containsCode(symbologies, count, 2) ||
				containsCode(symbologies, count, 6) ||
				containsCode(symbologies, count, 10))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
			}
			else
			{
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
				}
			}
			// Each addon flag depends only on its own code being in the list, so an omitted addon
			// code resets that flag to IgnoresAddons on every call.
			if (containsCode(symbologies, count, 6))
				obj.addon2 = AddonsType.AutoDiscriminate;
			else
				obj.addon2 = AddonsType.IgnoresAddons;
			if (containsCode(symbologies, count, 10))
				obj.addon5 = AddonsType.AutoDiscriminate;
			else
				obj.addon5 = AddonsType.IgnoresAddons;
			// Because the addon fields are always set, the EAN and UPC blocks write
			// unconditionally, with the final enable state passed for the Not supported check.
			errorMessage += enableSymbology(obj, obj.enable);
		}{
			Ean13 obj = new Ean13();
			readerManager.Get_Symbology(obj);
			if (containsCode(symbologies, count, 1) ||
				containsCode(symbologies, count, 5) ||
				containsCode(symbologies, count, 9))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
			}
			else
			{
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
				}
			}
			if (containsCode(symbologies, count, 5))
				obj.addon2 = AddonsType.AutoDiscriminate;
			else
				obj.addon2 = AddonsType.IgnoresAddons;
			if (containsCode(symbologies, count, 9))
				obj.addon5 = AddonsType.AutoDiscriminate;
			else
				obj.addon5 = AddonsType.IgnoresAddons;
			errorMessage += enableSymbology(obj, obj.enable);
		}{
			UpcA obj = new UpcA();
			readerManager.Get_Symbology(obj);
			if (containsCode(symbologies, count, 3) ||
				containsCode(symbologies, count, 7) ||
				containsCode(symbologies, count, 11))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
			}
			else
			{
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
				}
			}
			if (containsCode(symbologies, count, 7))
				obj.addon2 = AddonsType.AutoDiscriminate;
			else
				obj.addon2 = AddonsType.IgnoresAddons;
			if (containsCode(symbologies, count, 11))
				obj.addon5 = AddonsType.AutoDiscriminate;
			else
				obj.addon5 = AddonsType.IgnoresAddons;
			errorMessage += enableSymbology(obj, obj.enable);
		}{
			UpcE obj = new UpcE();
			readerManager.Get_Symbology(obj);
			if (containsCode(symbologies, count, 4) ||
				containsCode(symbologies, count, 8) ||
				containsCode(symbologies, count, 12))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
			}
			else
			{
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
				}
			}
			if (containsCode(symbologies, count, 8))
				obj.addon2 = AddonsType.AutoDiscriminate;
			else
				obj.addon2 = AddonsType.IgnoresAddons;
			if (containsCode(symbologies, count, 12))
				obj.addon5 = AddonsType.AutoDiscriminate;
			else
				obj.addon5 = AddonsType.IgnoresAddons;
			errorMessage += enableSymbology(obj, obj.enable);
		}{
			UpcE1 obj = new UpcE1();
			readerManager.Get_Symbology(obj);
			if (containsCode(symbologies, count, 108) ||
				containsCode(symbologies, count, 109) ||
				containsCode(symbologies, count, 110))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
			}
			else
			{
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
				}
			}
			if (containsCode(symbologies, count, 109))
				obj.addon2 = AddonsType.AutoDiscriminate;
			else
				obj.addon2 = AddonsType.IgnoresAddons;
			if (containsCode(symbologies, count, 110))
				obj.addon5 = AddonsType.AutoDiscriminate;
			else
				obj.addon5 = AddonsType.IgnoresAddons;
			errorMessage += enableSymbology(obj, obj.enable);
		}{
			Composite obj = new Composite();
			readerManager.Get_Symbology(obj);
			// 43 and 51 both control the single enableCc_AB field, so either code alone enables
			// CC-A and CC-B together.
			if (containsCode(symbologies, count, 43) ||
				containsCode(symbologies, count, 51))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enableCc_AB = active;
			}
			else
			{
				if (obj.enableCc_AB == Enable_State.TRUE)
				{
					obj.enableCc_AB = active;
				}
			}

			// CC-C and TLC-39 use 59 and 70 on the same Composite object, with the same rule:
			// enable when listed, clear only if currently set.
			if (containsCode(symbologies, count, 59))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enableCc_C = active;
			}
			else
			{
				if (obj.enableCc_C == Enable_State.TRUE)
				{
					obj.enableCc_C = active;
				}
			}

			if (containsCode(symbologies, count, 70))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enableTlc39 = active;
			}
			else
			{
				if (obj.enableTlc39 == Enable_State.TRUE)
				{
					obj.enableTlc39 = active;
				}
			}

			// Disable Composite CC-A/B when any
			// EAN or UPC symbology is in the list
			if ((containsCode(symbologies, count, 2) ||
				containsCode(symbologies, count, 6) ||
				containsCode(symbologies, count, 10)) &&
				(obj.enableCc_AB == Enable_State.TRUE))
			{
				// Example: a list of {43, 3} first sets enableCc_AB to TRUE, then clears it here
				// because 3 (UPC A) is present. CC-A/B stays enabled only when no EAN or UPC code
				// is listed.
				obj.enableCc_AB = Enable_State.FALSE;
			}
			if ((containsCode(symbologies, count, 1) ||
				containsCode(symbologies, count, 5) ||
				containsCode(symbologies, count, 9)) &&
				(obj.enableCc_AB == Enable_State.TRUE))
			{
				obj.enableCc_AB = Enable_State.FALSE;
			}
			if ((containsCode(symbologies, count, 3) ||
				containsCode(symbologies, count, 7) ||
				containsCode(symbologies, count, 11)) &&
				(obj.enableCc_AB == Enable_State.TRUE))
			{
				obj.enableCc_AB = Enable_State.FALSE;
			}
			if ((containsCode(symbologies, count, 4) ||
				containsCode(symbologies, count, 8) ||
				containsCode(symbologies, count, 12)) &&
				(obj.enableCc_AB == Enable_State.TRUE))
			{
				obj.enableCc_AB = Enable_State.FALSE;
			}
			if ((containsCode(symbologies, count, 108) ||
				containsCode(symbologies, count, 109) ||
				containsCode(symbologies, count, 110)) &&
				(obj.enableCc_AB == Enable_State.TRUE))
			{
				obj.enableCc_AB = Enable_State.FALSE;
			}

			// Composite is always written and passes TRUE as the state, so an Err_NotSupport
			// result is always reported as an error, even when every composite flag ends up FALSE.
			errorMessage += enableSymbology(obj, Enable_State.TRUE);
		}{
			USPostal obj = new USPostal();
			readerManager.Get_Symbology(obj);
			// POSTNET and PLANET share one object, so revised records whether either field needs
			// writing, and the object is written once.
			boolean revised = false;
			if (containsCode(symbologies, count, 61))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enablePostnet = active;
				revised = true;
			}
			else
			{
				if (obj.enablePostnet == Enable_State.TRUE)
				{
					obj.enablePostnet = active;
					revised = true;
				}
			}

			if (containsCode(symbologies, count, 62))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enablePlanet = active;
				revised = true;
			}
			else
			{
				if (obj.enablePlanet == Enable_State.TRUE)
				{
					obj.enablePlanet = active;
					revised = true;
				}
			}

			// Example: neither 61 nor 62 is listed and both fields are already FALSE, so revised
			// stays false and nothing is written. TRUE is passed either way, so Not supported is
			// reported as an error when a write happens.
			if (revised)
				errorMessage += enableSymbology(obj, Enable_State.TRUE);
		}{
			UKPostal obj = new UKPostal();
			readerManager.Get_Symbology(obj);
			if (containsCode(symbologies, count, 106))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
				errorMessage += enableSymbology(obj,
					obj.enable);
			}
			else
			{
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
					errorMessage += enableSymbology(obj,
						obj.enable);
				}
			}
		}{
			JapanPostal obj = new JapanPostal();
			readerManager.Get_Symbology(obj);
			if (containsCode(symbologies, count, 66))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
				errorMessage += enableSymbology(obj,
					obj.enable);
			}
			else
			{
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
					errorMessage += enableSymbology(obj,
						obj.enable);
				}
			}
		}{
			AustralianPostal obj = new AustralianPostal();
			readerManager.Get_Symbology(obj);
			if (containsCode(symbologies, count, 65))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
				errorMessage += enableSymbology(obj,
					obj.enable);
			}
			else
			{
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
					errorMessage += enableSymbology(obj,
						obj.enable);
				}
			}
		}{
			DutchPostal obj = new DutchPostal();
			readerManager.Get_Symbology(obj);
			if (containsCode(symbologies, count, 67))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
				errorMessage += enableSymbology(obj,
					obj.enable);
			}
			else
			{
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
					errorMessage += enableSymbology(obj,
						obj.enable);
				}
			}
		}{
			USPSPostal obj = new USPSPostal();
			readerManager.Get_Symbology(obj);
			if (containsCode(symbologies, count, 79))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
				errorMessage += enableSymbology(obj,
					obj.enable);
			}
			else
			{
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
					errorMessage += enableSymbology(obj,
						obj.enable);
				}
			}
		}{
			PDF417 obj = new PDF417();
			readerManager.Get_Symbology(obj);
			if (containsCode(symbologies, count, 33))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
				errorMessage += enableSymbology(obj,
					obj.enable);
			}
			else
			{
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
					errorMessage += enableSymbology(obj,
						obj.enable);
				}
			}
		}{
			MicroPDF417 obj = new MicroPDF417();
			readerManager.Get_Symbology(obj);
			// MicroPDF417 is enabled by 36 or 105, matching the two Micro PDF names that
			// symbologyCodeFor maps.
			if (containsCode(symbologies, count, 36) || containsCode(symbologies, count, 105))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
				errorMessage += enableSymbology(obj,
					obj.enable);
			}
			else
			{
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
					errorMessage += enableSymbology(obj,
						obj.enable);
				}
			}
		}{
			DataMatrix obj = new DataMatrix();
			readerManager.Get_Symbology(obj);
			if (containsCode(symbologies, count, 40))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
				errorMessage += enableSymbology(obj,
					obj.enable);
			}
			else
			{
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
					errorMessage += enableSymbology(obj,
						obj.enable);
				}
			}
		}{
			MaxiCode obj = new MaxiCode();
			readerManager.Get_Symbology(obj);
			if (containsCode(symbologies, count, 42))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
				errorMessage += enableSymbology(obj,
					obj.enable);
			}
			else
			{
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
					errorMessage += enableSymbology(obj,
						obj.enable);
				}
			}
		}{
			QRCode obj = new QRCode();
			readerManager.Get_Symbology(obj);
			if (containsCode(symbologies, count, 41))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
				errorMessage += enableSymbology(obj,
					obj.enable);
			}
			else
			{
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
					errorMessage += enableSymbology(obj,
						obj.enable);
				}
			}
		}{
			MicroQR obj = new MicroQR();
			readerManager.Get_Symbology(obj);
			if (containsCode(symbologies, count, 107))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
				errorMessage += enableSymbology(obj,
					obj.enable);
			}
			else
			{
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
					errorMessage += enableSymbology(obj,
						obj.enable);
				}
			}
		}{
			Aztec obj = new Aztec();
			readerManager.Get_Symbology(obj);
			if (containsCode(symbologies, count, 74))
				active = Enable_State.TRUE;
			else
				active = Enable_State.FALSE;
			if (active == Enable_State.TRUE)
			{
				obj.enable = active;
				errorMessage += enableSymbology(obj,
					obj.enable);
			}
			else
			{
				if (obj.enable == Enable_State.TRUE)
				{
					obj.enable = active;
					errorMessage += enableSymbology(obj,
						obj.enable);
				}
			}
		}

		// Every block runs even after earlier failures. The result is -905 if any block added
		// text, and the caller reads the combined lines from errorMessage.
		if (!errorMessage.equals(""))
			return -905;
		return 0;
	}

	/*
	 * Read enabled symbologies.
	 */
	int readEnabledSymbologies(
		IntArrayHolder symbologies,
		IntHolder count)
	{
		// If not connected...
		if (this.readerManager == null)
		{
			this.errorMessage = "Not connected to scanner!";
			return -912;
		}

		// Setup symbologies array
		int[] symList = new int[128];
		// total is the next free slot in symList. At most 50 codes can be added: 17 single-flag
		// symbologies, 15 from the five EAN/UPC triples, 4 from Composite, 2 from US postal, 5
		// other postal and 7 2D, so the 128-entry array cannot overflow.
		int total = 0;

		// 19 - Codabar
		{
		// Blocks appear in the same order as in applySymbologyList, so a list read here and
		// applied there goes through the symbologies in the same order. The read result is not
		// checked, so the object's default field values decide in that case.
		Codabar cs = new Codabar();
		readerManager.Get_Symbology(cs);
		if (cs.enable == Enable_State.TRUE)
		{
			symList[total] = 19;
			++total;
		}
		}

		// 26 - Code 11
		{
		Code11 cs = new Code11();
		readerManager.Get_Symbology(cs);
		if (cs.enable == Enable_State.TRUE)
		{
			symList[total] = 26;
			++total;
		}
		}

		// 13 - Code 39
		{
		Code39 cs = new Code39();
		readerManager.Get_Symbology(cs);
		if (cs.enable == Enable_State.TRUE)
		{
			symList[total] = 13;
			++total;
		}
		}

		// 71 - Trioptic Code 39
		{
		TriopticCode39 cs = new TriopticCode39();
		readerManager.Get_Symbology(cs);
		if (cs.enable == Enable_State.TRUE)
		{
			symList[total] = 71;
			++total;
		}
		}

		// 69 - Korean 3 of 5
		{
		Korean3Of5 cs = new Korean3Of5();
		readerManager.Get_Symbology(cs);
		if (cs.enable == Enable_State.TRUE)
		{
			symList[total] = 69;
			++total;
		}
		}

		// 25 - Code 93
		{
		Code93 cs = new Code93();
		readerManager.Get_Symbology(cs);
		if (cs.enable == Enable_State.TRUE)
		{
			symList[total] = 25;
			++total;
		}
		}

		// 23 - Code 128
		{
		Code128 cs = new Code128();
		readerManager.Get_Symbology(cs);
		if (cs.enable == Enable_State.TRUE)
		{
			symList[total] = 23;
			++total;
		}
		}

		// 34 - GS1 128
		{
		GS1128 cs = new GS1128();
		readerManager.Get_Symbology(cs);
		if (cs.enable == Enable_State.TRUE)
		{
			symList[total] = 34;
			++total;
		}
		}

		// 35 - ISBT 128
		{
		ISBT128 cs = new ISBT128();
		readerManager.Get_Symbology(cs);
		if (cs.enable == Enable_State.TRUE)
		{
			symList[total] = 35;
			++total;
		}
		}

		// 68 - Chinese 2 of 5
		{
		Chinese2Of5 cs = new Chinese2Of5();
		readerManager.Get_Symbology(cs);
		if (cs.enable == Enable_State.TRUE)
		{
			symList[total] = 68;
			++total;
		}
		}

		// 15 - Interleaved 2 of 5
		{
		Interleaved2Of5 cs = new Interleaved2Of5();
		readerManager.Get_Symbology(cs);
		if (cs.enable == Enable_State.TRUE)
		{
			symList[total] = 15;
			++total;
		}
		}

		// 17 - Matrix 2 of 5
		{
		Matrix2Of5 cs = new Matrix2Of5();
		readerManager.Get_Symbology(cs);
		if (cs.enable == Enable_State.TRUE)
		{
			symList[total] = 17;
			++total;
		}
		}

		// 102 - Coupon Code
		{
		UccCoupon cs = new UccCoupon();
		readerManager.Get_Symbology(cs);
		if (cs.enable == Enable_State.TRUE)
		{
			symList[total] = 102;
			++total;
		}
		}

		// 37 - GS1 DataBar 14
		{
		GS1DataBar14 cs = new GS1DataBar14();
		readerManager.Get_Symbology(cs);
		if (cs.enable == Enable_State.TRUE)
		{
			symList[total] = 37;
			++total;
		}
		}

		// 38 - GS1 DataBar Limited
		{
		GS1DataBarLimited cs = new GS1DataBarLimited();
		readerManager.Get_Symbology(cs);
		if (cs.enable == Enable_State.TRUE)
		{
			symList[total] = 38;
			++total;
		}
		}

		// 39 - GS1 DataBar Expanded
		{
		GS1DataBarExpanded cs = new GS1DataBarExpanded();
		readerManager.Get_Symbology(cs);
		if (cs.enable == Enable_State.TRUE)
		{
			symList[total] = 39;
			++total;
		}
		}

		// 21 - MSI
		{
		Msi cs = new Msi();
		readerManager.Get_Symbology(cs);
		if (cs.enable == Enable_State.TRUE)
		{
			symList[total] = 21;
			++total;
		}
		}

		// 2 - EAN8
		{
		Ean8 cs = new Ean8();
		readerManager.Get_Symbology(cs);
		// The base code is also reported when only an addon is auto-discriminated. Example: EAN8
		// disabled with addon2 AutoDiscriminate reports 2 and 6, and applying that list enables
		// EAN8.
		if ((cs.enable == Enable_State.TRUE) ||
			(cs.addon2 == AddonsType.AutoDiscriminate) ||
			(cs.addon5 == AddonsType.AutoDiscriminate))
		{
			symList[total] = 2;
			++total;
		}
		// Addon codes follow the triple used by applySymbologyList: 6 and 10 for EAN8, 5 and 9 for
		// EAN13, 7 and 11 for UPC A, 8 and 12 for UPC E, 109 and 110 for UPC E1.
		if (cs.addon2 == AddonsType.AutoDiscriminate)
		{
			symList[total] = 6;
			++total;
		}
		if (cs.addon5 == AddonsType.AutoDiscriminate)
		{
			symList[total] = 10;
			++total;
		}
		}

		// 1 - EAN13
		{
		Ean13 cs = new Ean13();
		readerManager.Get_Symbology(cs);
		if ((cs.enable == Enable_State.TRUE) ||
			(cs.addon2 == AddonsType.AutoDiscriminate) ||
			(cs.addon5 == AddonsType.AutoDiscriminate))
		{
			symList[total] = 1;
			++total;
		}
		if (cs.addon2 == AddonsType.AutoDiscriminate)
		{
			symList[total] = 5;
			++total;
		}
		if (cs.addon5 == AddonsType.AutoDiscriminate)
		{
			symList[total] = 9;
			++total;
		}
		}

		// 3 - UPC A
		{
		UpcA cs = new UpcA();
		readerManager.Get_Symbology(cs);
		if ((cs.enable == Enable_State.TRUE) ||
			(cs.addon2 == AddonsType.AutoDiscriminate) ||
			(cs.addon5 == AddonsType.AutoDiscriminate))
		{
			symList[total] = 3;
			++total;
		}
		if (cs.addon2 == AddonsType.AutoDiscriminate)
		{
			symList[total] = 7;
			++total;
		}
		if (cs.addon5 == AddonsType.AutoDiscriminate)
		{
			symList[total] = 11;
			++total;
		}
		}

		// 4 - UPC E
		{
		UpcE cs = new UpcE();
		readerManager.Get_Symbology(cs);
		if ((cs.enable == Enable_State.TRUE) ||
			(cs.addon2 == AddonsType.AutoDiscriminate) ||
			(cs.addon5 == AddonsType.AutoDiscriminate))
		{
			symList[total] = 4;
			++total;
		}
		if (cs.addon2 == AddonsType.AutoDiscriminate)
		{
			symList[total] = 8;
			++total;
		}
		if (cs.addon5 == AddonsType.AutoDiscriminate)
		{
			symList[total] = 12;
			++total;
		}
		}

		// 108 - UPC E1
		{
		UpcE1 cs = new UpcE1();
		readerManager.Get_Symbology(cs);
		if ((cs.enable == Enable_State.TRUE) ||
			(cs.addon2 == AddonsType.AutoDiscriminate) ||
			(cs.addon5 == AddonsType.AutoDiscriminate))
		{
			symList[total] = 108;
			++total;
		}
		if (cs.addon2 == AddonsType.AutoDiscriminate)
		{
			symList[total] = 109;
			++total;
		}
		if (cs.addon5 == AddonsType.AutoDiscriminate)
		{
			symList[total] = 110;
			++total;
		}
		}

		// 43 - Composite CC A
		// 51 - Composite CC B
		// 59 - Composite CC C
		// 70 - TLC 39
		{
		Composite cs = new Composite();
		readerManager.Get_Symbology(cs);
		// Both 43 and 51 come from the one enableCc_AB flag, so they are always reported together.
		if (cs.enableCc_AB == Enable_State.TRUE)
		{
			symList[total] = 43;
			++total;
		}
		if (cs.enableCc_AB == Enable_State.TRUE)
		{
			symList[total] = 51;
			++total;
		}
		if (cs.enableCc_C == Enable_State.TRUE)
		{
			symList[total] = 59;
			++total;
		}
		if (cs.enableTlc39 == Enable_State.TRUE)
		{
			symList[total] = 70;
			++total;
		}
		}

		// 61 - US Postnet
		// 62 - US Planet
		{
		USPostal cs = new USPostal();
		readerManager.Get_Symbology(cs);
		if (cs.enablePostnet == Enable_State.TRUE)
		{
			symList[total] = 61;
			++total;
		}
		if (cs.enablePlanet == Enable_State.TRUE)
		{
			symList[total] = 62;
			++total;
		}
		}

		// 106 - UK Postal
		{
		UKPostal cs = new UKPostal();
		readerManager.Get_Symbology(cs);
		if (cs.enable == Enable_State.TRUE)
		{
			symList[total] = 106;
			++total;
		}
		}

		// 66 - Japan Postal
		{
		JapanPostal cs = new JapanPostal();
		readerManager.Get_Symbology(cs);
		if (cs.enable == Enable_State.TRUE)
		{
			symList[total] = 66;
			++total;
		}
		}

		// 65 - Australian Postal
		{
		AustralianPostal cs = new AustralianPostal();
		readerManager.Get_Symbology(cs);
		if (cs.enable == Enable_State.TRUE)
		{
			symList[total] = 65;
			++total;
		}
		}

		// 67 - Dutch Postal
		{
		DutchPostal cs = new DutchPostal();
		readerManager.Get_Symbology(cs);
		if (cs.enable == Enable_State.TRUE)
		{
			symList[total] = 67;
			++total;
		}
		}

		// 79 - USPS 4CB One Code Intelligent Mail
		{
		USPSPostal cs = new USPSPostal();
		readerManager.Get_Symbology(cs);
		if (cs.enable == Enable_State.TRUE)
		{
			symList[total] = 79;
			++total;
		}
		}

		// 33 - PDF417
		{
		PDF417 cs = new PDF417();
		readerManager.Get_Symbology(cs);
		if (cs.enable == Enable_State.TRUE)
		{
			symList[total] = 33;
			++total;
		}
		}

		// 105 - Micro PDF417
		{
		MicroPDF417 cs = new MicroPDF417();
		readerManager.Get_Symbology(cs);
		// MicroPDF417 is reported only as 105, never as 36, though applySymbologyList accepts
		// either.
		if (cs.enable == Enable_State.TRUE)
		{
			symList[total] = 105;
			++total;
		}
		}

		// 40 - Data Matrix
		{
		DataMatrix cs = new DataMatrix();
		readerManager.Get_Symbology(cs);
		if (cs.enable == Enable_State.TRUE)
		{
			symList[total] = 40;
			++total;
		}
		}

		// 42 - MaxiCode
		{
		MaxiCode cs = new MaxiCode();
		readerManager.Get_Symbology(cs);
		if (cs.enable == Enable_State.TRUE)
		{
			symList[total] = 42;
			++total;
		}
		}

		// 41 - QR Code
		{
		QRCode cs = new QRCode();
		readerManager.Get_Symbology(cs);
		if (cs.enable == Enable_State.TRUE)
		{
			symList[total] = 41;
			++total;
		}
		}

		// 107 - Micro QR Code
		{
		MicroQR cs = new MicroQR();
		readerManager.Get_Symbology(cs);
		if (cs.enable == Enable_State.TRUE)
		{
			symList[total] = 107;
			++total;
		}
		}

		// 74 - Aztec
		{
		Aztec cs = new Aztec();
		readerManager.Get_Symbology(cs);
		if (cs.enable == Enable_State.TRUE)
		{
			symList[total] = 74;
			++total;
		}
		}

		// Return list
		symbologies.values = symList;
		// symbologies.values gets the whole 128-entry array. Only the first count.value entries
		// are meaningful, and the rest stay 0.
		count.value = total;

		// Returns 0 once connected, whatever the individual reads returned.
		return 0;
	}

	// Scan listener
	private final BroadcastReceiver scanReceiver = new BroadcastReceiver()
	{
		// Runs for each broadcast matching the three actions registered in connect. During a
		// pending waitForScan, either data action fills scanData and scanSymbology and wakes the
		// waiter. Otherwise only PASS_DATA_2_APP data is handled, and it goes to onBarcodeScanned,
		// while SOFTTRIGGER_DATA is dropped.
		@Override
		public void onReceive(
			Context context,
			Intent intent)
		{
			// If software triggered or passed to application...
			if ("com.mellerix.barcodebaseapi.SOFTTRIGGER_DATA".equals(intent.getAction()))
			{
				// If scan pending...
				if (scanPending)
				{
					// Save data
					String data = intent.getStringExtra("Decoder_Data");
					// A missing Decoder_Data extra returns before scanDone is set, so the waiting
					// thread is not woken and reports a timeout when its wait ends.
					if (data == null)
						return;
					scanData = data;
					scanSymbology = "";
					// The split uses the first ':' because connect set ':' as the delimiter after
					// the code type. With no ':' the whole string is the data and the symbology
					// stays empty, which maps to code 0.
					int pos = scanData.indexOf(':');
					if (pos >= 0)
					{
						scanSymbology = CUtil.leftSubstring(scanData, pos);
						scanData = CUtil.substringFrom(scanData, pos+1);
					}

					// Notify waiting thread that scan is done
					scanDone.set(true);
					// scanDone is set before taking the lock. If the waiter has not started
					// waiting yet, its check inside the same lock sees true and it returns without
					// blocking.
					synchronized (scanLock)
					{
						scanLock.notify();
					}
				}
			}
			else if ("com.mellerix.barcodebaseapi.PASS_DATA_2_APP".equals(intent.getAction()))
			{
				// If scan pending...
				if (scanPending)
				{
					// Save data
					String data = intent.getStringExtra("Decoder_Data");
					// This branch repeats the pending-scan handling of SOFTTRIGGER_DATA, so scans
					// started from the hardware trigger can also complete a waitForScan.
					if (data == null)
						return;
					scanData = data;
					scanSymbology = "";
					int pos = scanData.indexOf(':');
					if (pos >= 0)
					{
						scanSymbology = CUtil.leftSubstring(scanData, pos);
						scanData = CUtil.substringFrom(scanData, pos+1);
					}

					// Notify waiting thread that scan is done
					scanDone.set(true);
					synchronized (scanLock)
					{
						scanLock.notify();
					}
				}
				else
				{
					// Show scan message
					String data = intent.getStringExtra("Decoder_Data");
					// With no scan pending, the data is split the same way into local variables
					// and the shared scan fields are left alone.
					if (data == null)
						return;
					String symbology = "";
					int pos = data.indexOf(':');
					if (pos >= 0)
					{
						symbology = CUtil.leftSubstring(data, pos);
						data = CUtil.substringFrom(data, pos+1);
					}
					// The symbology code is passed as a string made by CUtil.intToString, and the
					// current sourceName and targetName fields go with each scan.
					CDadosCarregados.formDialog.onBarcodeScanned(
						sourceName, data,
						targetName, CUtil.intToString(symbologyCodeFor(symbology)));
				}
			}
			else if ("com.mellerix.barcodebaseapi.SERVICE_CONNECTED".equals(intent.getAction()))
			{
				// serviceState is static and volatile, so connect's polling loop sees this write
				// and stops waiting early.
				serviceState = 1;
			}
		}
	};
}
