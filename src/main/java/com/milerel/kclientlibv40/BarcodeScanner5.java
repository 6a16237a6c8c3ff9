/*
 * Wraps a ReaderManager barcode reader behind calls that return 0 on success, or a negative code
 * with text in errorMessage. connect must run first. It registers scanReceiver for the reader's
 * broadcasts and switches the reader's output to "<code type>:<data>" text; release later restores
 * the old output settings. waitForScan turns the broadcast-driven reader into a blocking call: it
 * arms awaitingScan, can fire the soft trigger, and sleeps on scanLock until the receiver stores
 * the parsed data and notifies, or the timeout passes. A PASS_DATA_2_APP broadcast that arrives
 * with no wait armed goes to CDadosCarregados.formDialog instead. enableSymbologies and
 * getEnabledSymbologies translate between per-symbology decoder settings and the integer codes
 * that toSymbologyCode also produces.
 */
package com.milerel.kclientlibv40;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.mellerix.barcode.ReaderManager;
import com.mellerix.barcode.decoder.AddonsType;
import com.mellerix.barcode.decoder.ClResult;
import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.KeyboardEmulationType;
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

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds one reader connection at a time. A null readerManager is the disconnected state, which
 * setEnabled, waitForScan, enableSymbologies and getEnabledSymbologies reject with -912.
 */
public class BarcodeScanner5 {

    /**
     * Set by connect and cleared by release, even when release fails, so a failed teardown still
     * leaves the object disconnected.
     */
    private ReaderManager readerManager = null;
    /**
     * Text of the most recent failure. Each negative return sets it, and enableSymbologies builds
     * it up with one line per failed symbology.
     */
    public String errorMessage = "";
    /**
     * The reader's output configuration as connect found it. release writes it back, so the reader
     * leaves this class with its earlier output settings.
     */
    private ReaderOutputConfiguration savedOutputConfig = new ReaderOutputConfiguration();

    /**
     * Returns 0 on success, or -908 when the reader object can't be created or any setup step
     * throws. It may be called again: the leading release tears down the previous connection
     * first.
     */
    public int connect(Context ctx) {
        // Runs before context is replaced, so the receiver is unregistered from the same context
        // it was registered on.
        release();
        context = ctx;
        // Cleared so the polling loop below counts only a SERVICE_CONNECTED broadcast that arrives
        // during this attempt.
        serviceConnected = 0;
        try {
            readerManager = ReaderManager.InitInstance(ctx);
            if (readerManager == null) {
                errorMessage = "Error creating ReaderManager object!";
                return -908;
            }
            IntentFilter filter = new IntentFilter();
            // These three actions are the only ones scanReceiver handles. Registering before the
            // polling loop lets SERVICE_CONNECTED be caught while connect waits.
            filter.addAction("com.mellerix.barcodebaseapi.SOFTTRIGGER_DATA");
            filter.addAction("com.mellerix.barcodebaseapi.PASS_DATA_2_APP");
            filter.addAction("com.mellerix.barcodebaseapi.SERVICE_CONNECTED");
            ctx.registerReceiver(scanReceiver, filter);
            // Waits at most four naps of 250 ms, about one second, for the receiver to set
            // serviceConnected. If the broadcast never comes, setup simply continues and still
            // returns 0.
            for (int i=0; (i<4) && (serviceConnected == 0); i++)
                CUtil.sleepMillis(250);
            // The reader is left inactive after connecting; setEnabled or waitForScan activate it
            // when needed.
            if (readerManager.GetActive())
                readerManager.SetActive(false);
            ReaderOutputConfiguration configuration = new ReaderOutputConfiguration();
            // Read twice: one copy is edited and applied now, and the other stays untouched in
            // savedOutputConfig for release.
            readerManager.Get_ReaderOutputConfiguration(configuration);
            readerManager.Get_ReaderOutputConfiguration(savedOutputConfig);
            // No keyboard emulation, code type shown, length hidden, empty prefix and suffix, and
            // ':' as delimiter together produce the "<code type>:<data>" text that scanReceiver
            // splits at its first colon.
            configuration.enableKeyboardEmulation = KeyboardEmulationType.None;
            configuration.showCodeType = Enable_State.TRUE;
            configuration.showCodeLen = Enable_State.FALSE;
            configuration.szPrefixCode = "";
            configuration.szSuffixCode = "";
            configuration.useDelim = ':';
            readerManager.Set_ReaderOutputConfiguration(configuration);
        } catch (Exception ex) {
            // Any exception thrown during registration or configuration ends in the same -908,
            // with the exception text appended after a CR LF.
            errorMessage = "Error creating ReaderManager object!\r\n" + CUtil.exceptionText(ex);
            return -908;
        }
        return 0;
    }

    /**
     * Returns 0 when nothing was connected or teardown worked, and -911 when unregistering or
     * releasing throws.
     */
    public int release() {
        if (readerManager != null) {
            try {
                // Restored first, while the reader is still usable. A failure here is swallowed so
                // the receiver and the reader are still released.
                readerManager.Set_ReaderOutputConfiguration(savedOutputConfig);
            } catch (Exception ignored) {
            }
            try {
                // Only connect sets context, so this guard skips unregistering when no context was
                // ever stored.
                if (context != null) context.unregisterReceiver(scanReceiver);
                readerManager.Release();
                readerManager = null;
            } catch (Exception e) {
                errorMessage = "Error releasing ReaderManager resources!\r\n" + CUtil.exceptionText(e);
                // Dropped even on failure, so later calls report "not connected" instead of
                // reusing a half-released reader.
                readerManager = null;
                return -911;
            }
        }
        return 0;
    }

    /**
     * Activates or deactivates the reader. Any result other than S_OK gives -912, with the
     * result's enum name in errorMessage.
     */
    public int setEnabled(boolean enabled) {
        if (readerManager == null) {
            errorMessage = "Not connected to scanner!";
            return -912;
        }
        // SetActive is called only when the state would change, so asking for the current state
        // always returns 0 without touching the reader.
        if (readerManager.GetActive() != enabled) {
            ClResult result = readerManager.SetActive(enabled);
            if (result != ClResult.S_OK) {
                errorMessage = "Error setting enabled state!\r\n" + result.name();
                return -912;
            }
        }
        return 0;
    }

    /**
     * Passed along with each unsolicited PASS_DATA_2_APP scan to formDialog.onBarcodeScanned;
     * waitForScan does not use these two fields.
     */
    public String scanLabel = "";
    public String scanTarget = "";

    /**
     * The context the receiver was registered on, kept so release can unregister it.
     */
    private Context context = null;
    /**
     * True only while waitForScan is waiting. It decides whether the receiver hands data to the
     * waiter or forwards or drops it. It is volatile so a write from the waiting thread is seen
     * where onReceive runs.
     */
    volatile boolean awaitingScan = false;
    /**
     * A fresh lock object is created for each waitForScan call; the receiver notifies on it after
     * storing a result.
     */
    private Object scanLock = null;
    /**
     * Set by the receiver before it notifies. waitForScan reads it under scanLock to tell a
     * delivered scan from a timeout or an interruption.
     */
    private AtomicBoolean scanReceived = null;
    /**
     * The hand-off from the receiver to waitForScan. If Decoder_Data has no ':', all of it stays
     * in scanData and codeType stays empty. Otherwise CUtil splits the text at the index of the
     * first colon.
     */
    private String scanData = "";
    private String codeType = "";

    // Decoder data arrives as "<code type>:<data>"
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        // Dispatches on the action. SOFTTRIGGER_DATA is used only while a wait is armed.
        // PASS_DATA_2_APP either completes the wait or goes to the form dialog. SERVICE_CONNECTED
        // ends connect's polling loop.
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            if(intent.getAction().equals("com.mellerix.barcodebaseapi.SOFTTRIGGER_DATA")) {
                // With no wait armed, this result is dropped. scanLock and scanReceived are still
                // null until the first waitForScan call creates them.
                if (awaitingScan) {
                    int i;
                    String data = intent.getStringExtra("Decoder_Data");
                    // A missing extra leaves scanReceived false, so the waiter keeps sleeping
                    // until its timeout.
                    if (data == null)
                        return;
                    scanData = data;
                    codeType = "";
                    // Only the first ':' counts, so colons inside the barcode data stay in
                    // scanData. For "Code 128:A:B", indexOf gives 8, so leftSubstring gets 8 and
                    // substringFrom gets 9.
                    if ((i = scanData.indexOf(':')) >= 0) {
                        codeType = CUtil.leftSubstring(scanData, i);
                        scanData = CUtil.substringFrom(scanData, i + 1);
                    }
                    // The flag is set before notify, so a waiter that has not yet reached wait
                    // sees it on its own check and never blocks.
                    scanReceived.set(true);
                    synchronized(scanLock) {
                        scanLock.notify();
                    }
                }
            }
            else if(intent.getAction().equals("com.mellerix.barcodebaseapi.PASS_DATA_2_APP")) {
                // Same hand-off as the soft-trigger branch. A scan delivered this way also
                // completes a waitForScan call, including one that did not fire the soft trigger.
                if (awaitingScan) {
                    int i;
                    String data = intent.getStringExtra("Decoder_Data");
                    if (data == null)
                        return;
                    scanData = data;
                    codeType = "";
                    if ((i = scanData.indexOf(':')) >= 0) {
                        codeType = CUtil.leftSubstring(scanData, i);
                        scanData = CUtil.substringFrom(scanData, i + 1);
                    }
                    scanReceived.set(true);
                    synchronized (scanLock) {
                        scanLock.notify();
                    }
                } else {
                    // With no wait armed, the data is parsed into locals, leaving scanData and
                    // codeType from the last wait untouched, and then pushed to the form dialog.
                    int i;
                    String ScanData, szCodeType = "";
                    ScanData = intent.getStringExtra("Decoder_Data");
                    if (ScanData == null)
                        return;
                    if ((i = ScanData.indexOf(':')) >= 0) {
                        szCodeType = CUtil.leftSubstring(ScanData, i);
                        ScanData = CUtil.substringFrom(ScanData, i + 1);
                    }
                    // The code type goes through toSymbologyCode and is sent as text. A type name
                    // missing from the table arrives as code 0, and a pharmacode arrives as -1.
                    CDadosCarregados.formDialog.onBarcodeScanned(scanLabel, ScanData, scanTarget, CUtil.intToString(toSymbologyCode(szCodeType)));
                }
            }
            else if(intent.getAction().equals("com.mellerix.barcodebaseapi.SERVICE_CONNECTED")) {
                // The only place this is set to 1; connect resets it to 0 before polling.
                serviceConnected = 1;
            }
        }
    };

    /**
     * Static, so one flag is shared by every instance. Volatile, so connect's polling loop sees
     * the receiver's write.
     */
    public static volatile int serviceConnected;

    // Maps the decoder's code type name to a symbology code; -1 for types without one, 0 if unknown
    private int toSymbologyCode(final String codeName) {
        // Matches the whole name without regard to case. "code 128" gives 23, while "Code 128 "
        // with a trailing space gives 0, as does the empty codeType left by a scan with no ':'.
        // Both ISBT 128 names give 35, and both Code 39 names give 13, which fits
        // enableSymbologies setting Full ASCII from the Code 39 switch.
        if (codeName.equalsIgnoreCase("Composite CC A"))
            return 43;
        else if (codeName.equalsIgnoreCase("Composite CC B"))
            return 51;
        else if (codeName.equalsIgnoreCase("Korean 3 of 5"))
            return 69;
        else if (codeName.equalsIgnoreCase("ISSN"))
            return 73;
        else if (codeName.equalsIgnoreCase("ISBT 128 Concatenation"))
            return 35;
        else if (codeName.equalsIgnoreCase("ISBT 128"))
            return 35;
        else if (codeName.equalsIgnoreCase("Code 39"))
            return 13;
        else if (codeName.equalsIgnoreCase("Italian Pharmacode"))
            return -1;
        else if (codeName.equalsIgnoreCase("French Pharmacode"))
            return -1;
        else if (codeName.equalsIgnoreCase("Interleaved 2 of 5"))
            return 15;
        else if (codeName.equalsIgnoreCase("Matrix 2 of 5"))
            return 17;
        else if (codeName.equalsIgnoreCase("Codabar"))
            return 19;
        else if (codeName.equalsIgnoreCase("Code 93"))
            return 25;
        else if (codeName.equalsIgnoreCase("Code 128"))
            return 23;
        else if (codeName.equalsIgnoreCase("UPC E0"))
            return 4;
        else if (codeName.equalsIgnoreCase("UPC E0 with Addon 2"))
            return 8;
        else if (codeName.equalsIgnoreCase("UPC E0 with Addon 5"))
            return 12;
        else if (codeName.equalsIgnoreCase("EAN8"))
            return 2;
        else if (codeName.equalsIgnoreCase("EAN8 with Addon 2"))
            return 6;
        else if (codeName.equalsIgnoreCase("EAN8 with Addon 5"))
            return 10;
        else if (codeName.equalsIgnoreCase("EAN13"))
            return 1;
        else if (codeName.equalsIgnoreCase("EAN13 with Addon 2"))
            return 5;
        else if (codeName.equalsIgnoreCase("EAN13 with Addon 5"))
            return 9;
        else if (codeName.equalsIgnoreCase("MSI"))
            return 21;
        else if (codeName.equalsIgnoreCase("Plessey"))
            return 22;
        else if (codeName.equalsIgnoreCase("EAN 128"))
            return 34;
        else if (codeName.equalsIgnoreCase("Telepen"))
            return 27;
        else if (codeName.equalsIgnoreCase("GS1 DataBar14"))
            return 37;
        else if (codeName.equalsIgnoreCase("GS1 DataBarLimited"))
            return 38;
        else if (codeName.equalsIgnoreCase("GS1 DataBarExpanded"))
            return 39;
        else if (codeName.equalsIgnoreCase("UPC A"))
            return 3;
        else if (codeName.equalsIgnoreCase("UPC A with Addon 2"))
            return 7;
        else if (codeName.equalsIgnoreCase("UPC A with Addon 5"))
            return 11;
        else if (codeName.equalsIgnoreCase("UPC E1"))
            return 108;
        else if (codeName.equalsIgnoreCase("UPC E1 with Addon 2"))
            return 109;
        else if (codeName.equalsIgnoreCase("UPC E1 with Addon 5"))
            return 110;
        else if (codeName.equalsIgnoreCase("TLC 39"))
            return 70;
        else if (codeName.equalsIgnoreCase("Trioptic Code 39"))
            return 71;
        else if (codeName.equalsIgnoreCase("Bookland"))
            return 60;
        else if (codeName.equalsIgnoreCase("Code 11"))
            return 26;
        else if (codeName.equalsIgnoreCase("Code 39 Full ASCII"))
            return 13;
        else if (codeName.equalsIgnoreCase("IATA25"))
            return 101;
        else if (codeName.equalsIgnoreCase("Industrial 2 of 5"))
            return -1;
        else if (codeName.equalsIgnoreCase("PDF417"))
            return 33;
        else if (codeName.equalsIgnoreCase("Micro PDF"))
            return 36;
        else if (codeName.equalsIgnoreCase("Data Matrix"))
            return 40;
        else if (codeName.equalsIgnoreCase("Maxicode"))
            return 42;
        else if (codeName.equalsIgnoreCase("QR Code"))
            return 41;
        else if (codeName.equalsIgnoreCase("US Postnet"))
            return 61;
        else if (codeName.equalsIgnoreCase("US Planet"))
            return 62;
        else if (codeName.equalsIgnoreCase("UK Postal"))
            return 106;
        else if (codeName.equalsIgnoreCase("Japan Postal"))
            return 66;
        else if (codeName.equalsIgnoreCase("Australian Postal"))
            return 65;
        else if (codeName.equalsIgnoreCase("Dutch Postal"))
            return 67;
        else if (codeName.equalsIgnoreCase("Composite CC C"))
            return 59;
        else if (codeName.equalsIgnoreCase("Macro PDF"))
            return 104;
        else if (codeName.equalsIgnoreCase("Coupon Code"))
            return 102;
        else if (codeName.equalsIgnoreCase("Chinese 2 of 5"))
            return 68;
        else if (codeName.equalsIgnoreCase("Aztec"))
            return 74;
        else if (codeName.equalsIgnoreCase("Micro QR Code"))
            return 107;
        else if (codeName.equalsIgnoreCase("USPS 4CB One Code Intelligent Mail"))
            return 79;
        else if (codeName.equalsIgnoreCase("UPU FICS Postal"))
            return -1;
        else if (codeName.equalsIgnoreCase("Macro Micro PDF417"))
            return 105;
        else
            return 0;
    }

    /**
     * Blocks the caller until the receiver delivers a scan or timeout milliseconds pass. It
     * returns 0 with the data in outData and the symbology code in outCodeType, -903 on timeout,
     * or -912 when not connected.
     */
    int waitForScan(int timeout, boolean fromDesign, StringHolder outData,
                           IntHolder outCodeType, Handler updateHandler) {
        if (readerManager == null) {
            errorMessage = "Not connected to scanner!";
            return -912;
        }
        // Remembered so the reader is switched back off, on both exit paths, only if this call
        // switched it on.
        boolean wasEnabled = readerManager.GetActive();
        if (wasEnabled == false)
            readerManager.SetActive(true);
        // The lock and flag are created before awaitingScan is raised, so the receiver never sees
        // an armed wait with a null lock or flag.
        scanLock = new Object();
        scanReceived = new AtomicBoolean(false);
        awaitingScan = true;
        // The soft trigger fires only after the wait is armed, so the receiver cannot drop a
        // decode that is broadcast quickly.
        if (fromDesign == true)
            readerManager.SoftScanTrigger();
        synchronized(scanLock) {
            // Checking the flag under the lock before waiting covers a result that arrived between
            // the trigger and this point. Its notify has already happened and would otherwise be
            // missed.
            if (scanReceived.get() == false) {
                try {
                    // Object.wait treats 0 as no time limit. A negative timeout throws
                    // IllegalArgumentException, which lands in the ignored catch and is reported
                    // as a timeout, as is an interruption.
                    scanLock.wait(timeout);
                } catch (Exception ignored) {}
            }
            // Rechecked because wait also returns on timeout or interruption without any notify.
            if (scanReceived.get() == false) {
                if (wasEnabled == false)
                    readerManager.SetActive(false);
                // Lowered so a scan arriving after the timeout is dropped or forwarded instead of
                // overwriting scanData.
                awaitingScan = false;
                errorMessage = "Timeout waiting for scan!";
                return -903;
            }
        }
        // The receiver wrote scanData and codeType before setting the atomic flag, so once the
        // flag reads true, these values belong to this scan.
        outData.value = scanData;
        // For example, a decoded "EAN13 with Addon 5:..." gives 9, and a scan without a code type
        // gives 0.
        outCodeType.value = toSymbologyCode(codeType);
        awaitingScan = false;
        if (wasEnabled == false)
            readerManager.SetActive(false);
        return 0;
    }

    /**
     * Linear search of the first num_codes entries. num_codes 0 gives false for every code, and a
     * num_codes larger than the array throws ArrayIndexOutOfBoundsException.
     */
    boolean contains(int[] codes, int num_codes, int code) {
        for (int i=0; i < num_codes; i++) {
            if (codes[i] == code) return true;
        }
        return false;
    }

    /**
     * Writes one symbology's settings. It returns "" on S_OK, or one error line ending in CR LF
     * that names the symbology type, so callers can join the results and test the total for
     * emptiness.
     */
    String applySymbology(SymbologyInterface symbology) {
        ClResult result = readerManager.Set_Symbology(symbology);
        // S_ERR and any unlisted failure give the same generic line. Only invalid parameter and
        // not supported get their own wording.
        if (result == ClResult.S_ERR)
            return "Error enabling symbology (" + symbology.GetSymbologyType().toString() + ")!\r\n";
        else if (result == ClResult.Err_InvalidParameter)
            return "Error enabling symbology (" + symbology.GetSymbologyType().toString() + ")! Invalid parameter.\r\n";
        else if (result == ClResult.Err_NotSupport)
            return "Error enabling symbology (" + symbology.GetSymbologyType().toString() + ")! Not supported.\r\n";
        else if (result != ClResult.S_OK)
            return "Error enabling symbology (" + symbology.GetSymbologyType().toString() + ")!\r\n";
        return "";
    }

    /**
     * Makes the given codes the reader's complete set: each symbology below is read, its enable
     * flags set from membership in codes, and written back, so anything not listed is switched
     * off. With codes {13, 5}, Code 39 gets Full ASCII, EAN-13 gets addon2 auto-discriminated and
     * addon5 ignored, and every other symbology here is disabled. Codes without a block, such as
     * 22, 27, 60, 73, 101 and 104, have no effect.
     */
    int enableSymbologies(int codes[], int num_codes) {
        if (readerManager == null) {
            errorMessage = "Not connected to scanner!";
            return -912;
        }
        // Cleared so the -905 test at the end reflects only this call. One failed symbology does
        // not stop the rest from being written.
        errorMessage = "";

        {
            Codabar codabar = new Codabar();
            // Each block reads the current settings first, so only the enable-related fields
            // change and the symbology's other parameters go back as they were read.
            readerManager.Get_Symbology(codabar);
            codabar.enable = (contains(codes, num_codes, 19)) ? Enable_State.TRUE : Enable_State.FALSE;
            errorMessage += applySymbology(codabar);
        }

        {
            Code11 code11 = new Code11();
            readerManager.Get_Symbology(code11);
            code11.enable = (contains(codes, num_codes, 26)) ? Enable_State.TRUE : Enable_State.FALSE;
            errorMessage += applySymbology(code11);
        }

        {
            Code39 code39 = new Code39();
            readerManager.Get_Symbology(code39);
            code39.enable = (contains(codes, num_codes, 13)) ? Enable_State.TRUE : Enable_State.FALSE;
            // Full ASCII follows the Code 39 switch, since code 13 stands for both Code 39 names
            // in toSymbologyCode.
            code39.fullASCII = code39.enable;
            errorMessage += applySymbology(code39);
        }

        {
            TriopticCode39 triopticCode39 = new TriopticCode39();
            readerManager.Get_Symbology(triopticCode39);
            triopticCode39.enable = (contains(codes, num_codes, 71)) ? Enable_State.TRUE : Enable_State.FALSE;
            errorMessage += applySymbology(triopticCode39);
        }

        {
            Korean3Of5 korean3Of5 = new Korean3Of5();
            readerManager.Get_Symbology(korean3Of5);
            korean3Of5.enable = (contains(codes, num_codes, 69)) ? Enable_State.TRUE : Enable_State.FALSE;
            errorMessage += applySymbology(korean3Of5);
        }

        {
            Code93 code93 = new Code93();
            readerManager.Get_Symbology(code93);
            code93.enable = (contains(codes, num_codes, 25)) ? Enable_State.TRUE : Enable_State.FALSE;
            errorMessage += applySymbology(code93);
        }

        {
            Code128 code128 = new Code128();
            readerManager.Get_Symbology(code128);
            code128.enable = (contains(codes, num_codes, 23)) ? Enable_State.TRUE : Enable_State.FALSE;
            errorMessage += applySymbology(code128);
        }

        {
            GS1128 gs1128 = new GS1128();
            readerManager.Get_Symbology(gs1128);
            gs1128.enable = (contains(codes, num_codes, 34)) ? Enable_State.TRUE : Enable_State.FALSE;
            errorMessage += applySymbology(gs1128);
        }

        {
            ISBT128 isbt128 = new ISBT128();
            readerManager.Get_Symbology(isbt128);
            isbt128.enable = (contains(codes, num_codes, 35)) ? Enable_State.TRUE : Enable_State.FALSE;
            errorMessage += applySymbology(isbt128);
        }

        {
            Chinese2Of5 chinese2Of5 = new Chinese2Of5();
            readerManager.Get_Symbology(chinese2Of5);
            chinese2Of5.enable = (contains(codes, num_codes, 68)) ? Enable_State.TRUE : Enable_State.FALSE;
            errorMessage += applySymbology(chinese2Of5);
        }

        {
            Interleaved2Of5 interleaved2Of5 = new Interleaved2Of5();
            readerManager.Get_Symbology(interleaved2Of5);
            interleaved2Of5.enable = (contains(codes, num_codes, 15)) ? Enable_State.TRUE : Enable_State.FALSE;
            errorMessage += applySymbology(interleaved2Of5);
        }

        {
            Matrix2Of5 matrix2Of5 = new Matrix2Of5();
            readerManager.Get_Symbology(matrix2Of5);
            matrix2Of5.enable = (contains(codes, num_codes, 17)) ? Enable_State.TRUE : Enable_State.FALSE;
            errorMessage += applySymbology(matrix2Of5);
        }

        {
            UccCoupon uccCoupon = new UccCoupon();
            readerManager.Get_Symbology(uccCoupon);
            uccCoupon.enable = (contains(codes, num_codes, 102)) ? Enable_State.TRUE : Enable_State.FALSE;
            errorMessage += applySymbology(uccCoupon);
        }

        {
            GS1DataBar14 gs1DataBar14 = new GS1DataBar14();
            readerManager.Get_Symbology(gs1DataBar14);
            gs1DataBar14.enable = (contains(codes, num_codes, 37)) ? Enable_State.TRUE : Enable_State.FALSE;
            errorMessage += applySymbology(gs1DataBar14);
        }

        {
            GS1DataBarLimited gs1DataBarLimited = new GS1DataBarLimited();
            readerManager.Get_Symbology(gs1DataBarLimited);
            gs1DataBarLimited.enable = (contains(codes, num_codes, 38)) ? Enable_State.TRUE : Enable_State.FALSE;
            errorMessage += applySymbology(gs1DataBarLimited);
        }

        {
            GS1DataBarExpanded gs1DataBarExpanded = new GS1DataBarExpanded();
            readerManager.Get_Symbology(gs1DataBarExpanded);
            gs1DataBarExpanded.enable = (contains(codes, num_codes, 39)) ? Enable_State.TRUE : Enable_State.FALSE;
            errorMessage += applySymbology(gs1DataBarExpanded);
        }

        {
            Msi msi = new Msi();
            readerManager.Get_Symbology(msi);
            msi.enable = (contains(codes, num_codes, 21)) ? Enable_State.TRUE : Enable_State.FALSE;
            errorMessage += applySymbology(msi);
        }

        {
            Ean8 ean8 = new Ean8();
            readerManager.Get_Symbology(ean8);
            // Either addon code also enables the base symbology. Codes {6} alone enable EAN-8 with
            // addon2 auto-discriminated and addon5 ignored.
            ean8.enable = (contains(codes, num_codes, 2) || contains(codes, num_codes, 6) || contains(codes, num_codes, 10)) ? Enable_State.TRUE : Enable_State.FALSE;
            ean8.addon2 = (contains(codes, num_codes, 6)) ? AddonsType.AutoDiscriminate : AddonsType.IgnoresAddons;
            ean8.addon5 = (contains(codes, num_codes, 10)) ? AddonsType.AutoDiscriminate : AddonsType.IgnoresAddons;
            errorMessage += applySymbology(ean8);
        }

        {
            Ean13 ean13 = new Ean13();
            readerManager.Get_Symbology(ean13);
            ean13.enable = (contains(codes, num_codes, 1) || contains(codes, num_codes, 5) || contains(codes, num_codes, 9)) ? Enable_State.TRUE : Enable_State.FALSE;
            ean13.addon2 = (contains(codes, num_codes, 5)) ? AddonsType.AutoDiscriminate : AddonsType.IgnoresAddons;
            ean13.addon5 = (contains(codes, num_codes, 9)) ? AddonsType.AutoDiscriminate : AddonsType.IgnoresAddons;
            errorMessage += applySymbology(ean13);
        }

        {
            UpcA upcA = new UpcA();
            readerManager.Get_Symbology(upcA);
            upcA.enable = (contains(codes, num_codes, 3) || contains(codes, num_codes, 7) || contains(codes, num_codes, 11)) ? Enable_State.TRUE : Enable_State.FALSE;
            upcA.addon2 = (contains(codes, num_codes, 7)) ? AddonsType.AutoDiscriminate : AddonsType.IgnoresAddons;
            upcA.addon5 = (contains(codes, num_codes, 11)) ? AddonsType.AutoDiscriminate : AddonsType.IgnoresAddons;
            errorMessage += applySymbology(upcA);
        }

        {
            UpcE upcE = new UpcE();
            readerManager.Get_Symbology(upcE);
            upcE.enable = (contains(codes, num_codes, 4) || contains(codes, num_codes, 8) || contains(codes, num_codes, 12)) ? Enable_State.TRUE : Enable_State.FALSE;
            upcE.addon2 = (contains(codes, num_codes, 8)) ? AddonsType.AutoDiscriminate : AddonsType.IgnoresAddons;
            upcE.addon5 = (contains(codes, num_codes, 12)) ? AddonsType.AutoDiscriminate : AddonsType.IgnoresAddons;
            errorMessage += applySymbology(upcE);
        }

        {
            UpcE1 upcE1 = new UpcE1();
            readerManager.Get_Symbology(upcE1);
            upcE1.enable = (contains(codes, num_codes, 108) || contains(codes, num_codes, 109) || contains(codes, num_codes, 110)) ? Enable_State.TRUE : Enable_State.FALSE;
            upcE1.addon2 = (contains(codes, num_codes, 109)) ? AddonsType.AutoDiscriminate : AddonsType.IgnoresAddons;
            upcE1.addon5 = (contains(codes, num_codes, 110)) ? AddonsType.AutoDiscriminate : AddonsType.IgnoresAddons;
            errorMessage += applySymbology(upcE1);
        }

        {
            Composite composite = new Composite();
            readerManager.Get_Symbology(composite);
            // CC-A (43) and CC-B (51) share one reader flag, so either code enables both.
            composite.enableCc_AB = (contains(codes, num_codes, 43) || contains(codes, num_codes, 51)) ? Enable_State.TRUE : Enable_State.FALSE;
            composite.enableCc_C = (contains(codes, num_codes, 59)) ? Enable_State.TRUE : Enable_State.FALSE;
            composite.enableTlc39 = (contains(codes, num_codes, 70)) ? Enable_State.TRUE : Enable_State.FALSE;
            errorMessage += applySymbology(composite);
        }

        {
            USPostal usPostal = new USPostal();
            readerManager.Get_Symbology(usPostal);
            // Postnet (61) and Planet (62) are separate flags on one settings object, set
            // independently.
            usPostal.enablePostnet = (contains(codes, num_codes, 61)) ? Enable_State.TRUE : Enable_State.FALSE;
            usPostal.enablePlanet = (contains(codes, num_codes, 62)) ? Enable_State.TRUE : Enable_State.FALSE;
            errorMessage += applySymbology(usPostal);
        }

        {
            UKPostal ukPostal = new UKPostal();
            readerManager.Get_Symbology(ukPostal);
            ukPostal.enable = (contains(codes, num_codes, 106)) ? Enable_State.TRUE : Enable_State.FALSE;
            errorMessage += applySymbology(ukPostal);
        }

        {
            JapanPostal japanPostal = new JapanPostal();
            readerManager.Get_Symbology(japanPostal);
            japanPostal.enable = (contains(codes, num_codes, 66)) ? Enable_State.TRUE : Enable_State.FALSE;
            errorMessage += applySymbology(japanPostal);
        }

        {
            AustralianPostal australianPostal = new AustralianPostal();
            readerManager.Get_Symbology(australianPostal);
            australianPostal.enable = (contains(codes, num_codes, 65)) ? Enable_State.TRUE : Enable_State.FALSE;
            errorMessage += applySymbology(australianPostal);
        }

        {
            DutchPostal dutchPostal = new DutchPostal();
            readerManager.Get_Symbology(dutchPostal);
            dutchPostal.enable = (contains(codes, num_codes, 67)) ? Enable_State.TRUE : Enable_State.FALSE;
            errorMessage += applySymbology(dutchPostal);
        }

        {
            USPSPostal uspsPostal = new USPSPostal();
            readerManager.Get_Symbology(uspsPostal);
            uspsPostal.enable = (contains(codes, num_codes, 79)) ? Enable_State.TRUE : Enable_State.FALSE;
            errorMessage += applySymbology(uspsPostal);
        }

        {
            PDF417 pdf417 = new PDF417();
            readerManager.Get_Symbology(pdf417);
            pdf417.enable = (contains(codes, num_codes, 33)) ? Enable_State.TRUE : Enable_State.FALSE;
            errorMessage += applySymbology(pdf417);
        }

        {
            MicroPDF417 microPdf417 = new MicroPDF417();
            readerManager.Get_Symbology(microPdf417);
            // Codes 36 and 105 both enable MicroPDF417; getEnabledSymbologies reports it back as
            // 105.
            microPdf417.enable = (contains(codes, num_codes, 36) || contains(codes, num_codes, 105)) ? Enable_State.TRUE : Enable_State.FALSE;
            errorMessage += applySymbology(microPdf417);
        }

        {
            DataMatrix dataMatrix = new DataMatrix();
            readerManager.Get_Symbology(dataMatrix);
            dataMatrix.enable = (contains(codes, num_codes, 40)) ? Enable_State.TRUE : Enable_State.FALSE;
            errorMessage += applySymbology(dataMatrix);
        }

        {
            MaxiCode maxiCode = new MaxiCode();
            readerManager.Get_Symbology(maxiCode);
            maxiCode.enable = (contains(codes, num_codes, 42)) ? Enable_State.TRUE : Enable_State.FALSE;
            errorMessage += applySymbology(maxiCode);
        }

        {
            QRCode qrCode = new QRCode();
            readerManager.Get_Symbology(qrCode);
            qrCode.enable = (contains(codes, num_codes, 41)) ? Enable_State.TRUE : Enable_State.FALSE;
            errorMessage += applySymbology(qrCode);
        }

        {
            MicroQR microQr = new MicroQR();
            readerManager.Get_Symbology(microQr);
            microQr.enable = (contains(codes, num_codes, 107)) ? Enable_State.TRUE : Enable_State.FALSE;
            errorMessage += applySymbology(microQr);
        }

        {
            Aztec aztec = new Aztec();
            readerManager.Get_Symbology(aztec);
            aztec.enable = (contains(codes, num_codes, 74)) ? Enable_State.TRUE : Enable_State.FALSE;
            errorMessage += applySymbology(aztec);
        }

        // Returns -905 if any symbology failed, with errorMessage holding one line per failure.
        // The settings that succeeded stay applied.
        if (!errorMessage.equals(""))
            return -905;
        return 0;
    }

    /**
     * Reads every symbology that enableSymbologies handles and collects the codes of those
     * switched on, in the fixed order of the blocks below. outCodes gets the whole array, and
     * outNumCodes says how many leading entries are valid.
     */
    int getEnabledSymbologies(IntArrayHolder outCodes, IntHolder outNumCodes) {
        if (readerManager == null) {
            errorMessage = "Not connected to scanner!";
            return -912;
        }
        // 128 slots leave room to spare: the blocks below add at most 50 codes.
        int codes[] = new int[128];
        int num_codes = 0;

        {
            Codabar codabar = new Codabar();
            readerManager.Get_Symbology(codabar);
            if (codabar.enable == Enable_State.TRUE) {
                codes[num_codes++] = 19;
            }
        }

        {
            Code11 code11 = new Code11();
            readerManager.Get_Symbology(code11);
            if (code11.enable == Enable_State.TRUE) {
                codes[num_codes++] = 26;
            }
        }

        {
            Code39 code39 = new Code39();
            readerManager.Get_Symbology(code39);
            if (code39.enable == Enable_State.TRUE) {
                codes[num_codes++] = 13;
            }
        }

        {
            TriopticCode39 triopticCode39 = new TriopticCode39();
            readerManager.Get_Symbology(triopticCode39);
            if (triopticCode39.enable == Enable_State.TRUE) {
                codes[num_codes++] = 71;
            }
        }

        {
            Korean3Of5 korean3Of5 = new Korean3Of5();
            readerManager.Get_Symbology(korean3Of5);
            if (korean3Of5.enable == Enable_State.TRUE) {
                codes[num_codes++] = 69;
            }
        }

        {
            Code93 code93 = new Code93();
            readerManager.Get_Symbology(code93);
            if (code93.enable == Enable_State.TRUE) {
                codes[num_codes++] = 25;
            }
        }

        {
            Code128 code128 = new Code128();
            readerManager.Get_Symbology(code128);
            if (code128.enable == Enable_State.TRUE) {
                codes[num_codes++] = 23;
            }
        }

        {
            GS1128 gs1128 = new GS1128();
            readerManager.Get_Symbology(gs1128);
            if (gs1128.enable == Enable_State.TRUE) {
                codes[num_codes++] = 34;
            }
        }

        {
            ISBT128 isbt128 = new ISBT128();
            readerManager.Get_Symbology(isbt128);
            if (isbt128.enable == Enable_State.TRUE) {
                codes[num_codes++] = 35;
            }
        }

        {
            Chinese2Of5 chinese2Of5 = new Chinese2Of5();
            readerManager.Get_Symbology(chinese2Of5);
            if (chinese2Of5.enable == Enable_State.TRUE) {
                codes[num_codes++] = 68;
            }
        }

        {
            Interleaved2Of5 interleaved2Of5 = new Interleaved2Of5();
            readerManager.Get_Symbology(interleaved2Of5);
            if (interleaved2Of5.enable == Enable_State.TRUE) {
                codes[num_codes++] = 15;
            }
        }

        {
            Matrix2Of5 matrix2Of5 = new Matrix2Of5();
            readerManager.Get_Symbology(matrix2Of5);
            if (matrix2Of5.enable == Enable_State.TRUE) {
                codes[num_codes++] = 17;
            }
        }

        {
            UccCoupon uccCoupon = new UccCoupon();
            readerManager.Get_Symbology(uccCoupon);
            if (uccCoupon.enable == Enable_State.TRUE) {
                codes[num_codes++] = 102;
            }
        }

        {
            GS1DataBar14 gs1DataBar14 = new GS1DataBar14();
            readerManager.Get_Symbology(gs1DataBar14);
            if (gs1DataBar14.enable == Enable_State.TRUE) {
                codes[num_codes++] = 37;
            }
        }

        {
            GS1DataBarLimited gs1DataBarLimited = new GS1DataBarLimited();
            readerManager.Get_Symbology(gs1DataBarLimited);
            if (gs1DataBarLimited.enable == Enable_State.TRUE) {
                codes[num_codes++] = 38;
            }
        }

        {
            GS1DataBarExpanded gs1DataBarExpanded = new GS1DataBarExpanded();
            readerManager.Get_Symbology(gs1DataBarExpanded);
            if (gs1DataBarExpanded.enable == Enable_State.TRUE) {
                codes[num_codes++] = 39;
            }
        }

        {
            Msi msi = new Msi();
            readerManager.Get_Symbology(msi);
            if (msi.enable == Enable_State.TRUE) {
                codes[num_codes++] = 21;
            }
        }

        {
            Ean8 ean8 = new Ean8();
            readerManager.Get_Symbology(ean8);
            // The base code is reported when the symbology or either addon is on. So after
            // enableSymbologies with {6}, this returns 2 followed by 6.
            if (ean8.enable == Enable_State.TRUE || ean8.addon2 == AddonsType.AutoDiscriminate || ean8.addon5 == AddonsType.AutoDiscriminate) {
                codes[num_codes++] = 2;
            }
            if (ean8.addon2 == AddonsType.AutoDiscriminate) {
                codes[num_codes++] = 6;
            }
            if (ean8.addon5 == AddonsType.AutoDiscriminate) {
                codes[num_codes++] = 10;
            }
        }

        {
            Ean13 ean13 = new Ean13();
            readerManager.Get_Symbology(ean13);
            if (ean13.enable == Enable_State.TRUE || ean13.addon2 == AddonsType.AutoDiscriminate || ean13.addon5 == AddonsType.AutoDiscriminate) {
                codes[num_codes++] = 1;
            }
            if (ean13.addon2 == AddonsType.AutoDiscriminate) {
                codes[num_codes++] = 5;
            }
            if (ean13.addon5 == AddonsType.AutoDiscriminate) {
                codes[num_codes++] = 9;
            }
        }

        {
            UpcA upcA = new UpcA();
            readerManager.Get_Symbology(upcA);
            if (upcA.enable == Enable_State.TRUE || upcA.addon2 == AddonsType.AutoDiscriminate || upcA.addon5 == AddonsType.AutoDiscriminate) {
                codes[num_codes++] = 3;
            }
            if (upcA.addon2 == AddonsType.AutoDiscriminate) {
                codes[num_codes++] = 7;
            }
            if (upcA.addon5 == AddonsType.AutoDiscriminate) {
                codes[num_codes++] = 11;
            }
        }

        {
            UpcE upcE = new UpcE();
            readerManager.Get_Symbology(upcE);
            if (upcE.enable == Enable_State.TRUE || upcE.addon2 == AddonsType.AutoDiscriminate || upcE.addon5 == AddonsType.AutoDiscriminate) {
                codes[num_codes++] = 4;
            }
            if (upcE.addon2 == AddonsType.AutoDiscriminate) {
                codes[num_codes++] = 8;
            }
            if (upcE.addon5 == AddonsType.AutoDiscriminate) {
                codes[num_codes++] = 12;
            }
        }

        {
            UpcE1 upcE1 = new UpcE1();
            readerManager.Get_Symbology(upcE1);
            if (upcE1.enable == Enable_State.TRUE || upcE1.addon2 == AddonsType.AutoDiscriminate || upcE1.addon5 == AddonsType.AutoDiscriminate) {
                codes[num_codes++] = 108;
            }
            if (upcE1.addon2 == AddonsType.AutoDiscriminate) {
                codes[num_codes++] = 109;
            }
            if (upcE1.addon5 == AddonsType.AutoDiscriminate) {
                codes[num_codes++] = 110;
            }
        }

        {
            Composite composite = new Composite();
            readerManager.Get_Symbology(composite);
            // One CC-A/B flag yields both 43 and 51, so enabling either code comes back as the
            // pair.
            if (composite.enableCc_AB == Enable_State.TRUE) {
                codes[num_codes++] = 43;
            }
            if (composite.enableCc_AB == Enable_State.TRUE) {
                codes[num_codes++] = 51;
            }
            if (composite.enableCc_C == Enable_State.TRUE) {
                codes[num_codes++] = 59;
            }
            if (composite.enableTlc39 == Enable_State.TRUE) {
                codes[num_codes++] = 70;
            }
        }

        {
            USPostal usPostal = new USPostal();
            readerManager.Get_Symbology(usPostal);
            if (usPostal.enablePostnet == Enable_State.TRUE) {
                codes[num_codes++] = 61;
            }
            if (usPostal.enablePlanet == Enable_State.TRUE) {
                codes[num_codes++] = 62;
            }
        }

        {
            UKPostal ukPostal = new UKPostal();
            readerManager.Get_Symbology(ukPostal);
            if (ukPostal.enable == Enable_State.TRUE) {
                codes[num_codes++] = 106;
            }
        }

        {
            JapanPostal japanPostal = new JapanPostal();
            readerManager.Get_Symbology(japanPostal);
            if (japanPostal.enable == Enable_State.TRUE) {
                codes[num_codes++] = 66;
            }
        }

        {
            AustralianPostal australianPostal = new AustralianPostal();
            readerManager.Get_Symbology(australianPostal);
            if (australianPostal.enable == Enable_State.TRUE) {
                codes[num_codes++] = 65;
            }
        }

        {
            DutchPostal dutchPostal = new DutchPostal();
            readerManager.Get_Symbology(dutchPostal);
            if (dutchPostal.enable == Enable_State.TRUE) {
                codes[num_codes++] = 67;
            }
        }

        {
            USPSPostal uspsPostal = new USPSPostal();
            readerManager.Get_Symbology(uspsPostal);
            if (uspsPostal.enable == Enable_State.TRUE) {
                codes[num_codes++] = 79;
            }
        }

        {
            PDF417 pdf417 = new PDF417();
            readerManager.Get_Symbology(pdf417);
            if (pdf417.enable == Enable_State.TRUE) {
                codes[num_codes++] = 33;
            }
        }

        {
            MicroPDF417 microPdf417 = new MicroPDF417();
            readerManager.Get_Symbology(microPdf417);
            if (microPdf417.enable == Enable_State.TRUE) {
                codes[num_codes++] = 105;
            }
        }

        {
            DataMatrix dataMatrix = new DataMatrix();
            readerManager.Get_Symbology(dataMatrix);
            if (dataMatrix.enable == Enable_State.TRUE) {
                codes[num_codes++] = 40;
            }
        }

        {
            MaxiCode maxiCode = new MaxiCode();
            readerManager.Get_Symbology(maxiCode);
            if (maxiCode.enable == Enable_State.TRUE) {
                codes[num_codes++] = 42;
            }
        }

        {
            QRCode qrCode = new QRCode();
            readerManager.Get_Symbology(qrCode);
            if (qrCode.enable == Enable_State.TRUE) {
                codes[num_codes++] = 41;
            }
        }

        {
            MicroQR microQr = new MicroQR();
            readerManager.Get_Symbology(microQr);
            if (microQr.enable == Enable_State.TRUE) {
                codes[num_codes++] = 107;
            }
        }

        {
            Aztec aztec = new Aztec();
            readerManager.Get_Symbology(aztec);
            if (aztec.enable == Enable_State.TRUE) {
                codes[num_codes++] = 74;
            }
        }

        // The caller receives this method's own 128-slot array; only the first num_codes entries
        // hold codes, and the rest stay 0.
        outCodes.values = codes;
        outNumCodes.value = num_codes;
        return 0;
    }


}
