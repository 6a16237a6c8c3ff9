/*
 * Wraps an EMDK barcode scanner for the rest of the client library. initialize obtains the EMDK
 * manager by waiting on the static emdkReady flag that onOpened sets, then picks a device from the
 * supported list and enables it; release tears that chain down again. Decodes arrive in onData,
 * which either hands one result to a blocked scanWithTimeout call through scanLock and
 * scanReceived, or forwards every result to CDadosCarregados.formDialog. enableSymbologies and
 * getEnabledSymbologies translate between integer symbology codes and the decoder flags of the
 * scanner config, and symbologyCode maps a decoded label type onto the same numbering. Most
 * methods report failure as a negative return code with the text in errorMessage.
 */
package com.milerel.kclientlibv40;

import android.content.Context;

import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerConfig;
import com.symbol.emdk.barcode.ScannerInfo;
import com.symbol.emdk.barcode.ScannerResults;
import com.symbol.emdk.barcode.StatusData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registered with the EMDK as the manager listener through getEMDKManager. Once a device is
 * enabled it is also the data and status listener of that Scanner, and disableScanner removes
 * those two registrations.
 */
public class BarcodeScanner implements EMDKManager.EMDKListener, Scanner.DataListener, Scanner.StatusListener {

    /**
     * Static, so it is shared by every instance, including the temporary one queryScannerNames
     * creates. 0 means onOpened has not run yet. initialize and initEmdk reset it and then poll it
     * every 250 ms. It is volatile so that the write from the EMDK callback is seen by the polling
     * thread.
     */
    public static volatile int emdkReady = 0;
    private EMDKManager emdkManager = null;
    private BarcodeManager barcodeManager = null;
    private Scanner scanner = null;
    private ScannerInfo scannerInfo = null;
    /**
     * True only while scanWithTimeout is waiting. onData reads it on the delivering thread to
     * decide whether a decode goes to the waiter or to the form, which is why it is volatile.
     */
    private volatile boolean awaitingScan = false;
    /**
     * Monitor for the wait/notify handshake between scanWithTimeout and onData. It is null until
     * the first scanWithTimeout call, and onData touches it only while awaitingScan is true, which
     * is set after the monitor is created.
     */
    private Object scanLock = null;
    /**
     * Set by onData before notify, so the waiter can tell a real delivery from a wait that ended
     * by timeout or interruption.
     */
    private AtomicBoolean scanReceived = null;

    /**
     * Holds the text of the most recent failure. Nothing clears it on success, so it is only
     * meaningful after a negative return code.
     */
    public String errorMessage = "";

    /**
     * Friendly name of the scanner to select. An empty string makes initialize prefer the device
     * marked as default.
     */
    String name = "";

    /**
     * While true, a hardware-trigger read is kept armed: config changes, resumeScanning, the end
     * of scanWithTimeout and IDLE status each restart one. pauseScanning does not.
     */
    boolean hardTrigger = false;

    /**
     * These two strings are passed unchanged as the first and third arguments of onBarcodeScanned
     * for decodes that scanWithTimeout does not claim.
     */
    public String dataSourceName = "";
    public String dataFormatName = "";

    /**
     * Result slots filled by onData and copied out by scanWithTimeout after the handshake.
     * scannerType uses the numbering of symbologyCode.
     */
    private String scannedData = "";
    private int scannerType = 0;

    private boolean connecting = false;
    private boolean closing = false;

    /**
     * Keeps the array reference last given to enableSymbologies (the same array, not a copy) and
     * the count that goes with it.
     */
    int[] symbols = null;
    int symbolCount = 0;

    /**
     * EMDK callback for a manager closed from its side. It releases the manager and drops the
     * reference, so a later release skips it through its null check.
     */
    @Override
    public void onClosed() {
        emdkManager.release();
        emdkManager = null;
    }

    /**
     * Receives the manager requested by getEMDKManager. The field is stored before emdkReady is
     * set because the polling loops test emdkManager right after they see the flag change.
     */
    @Override
    public void onOpened(EMDKManager emdk) {
        emdkManager = emdk;
        emdkReady = 1;
    }

    /**
     * Rebuilds the whole chain: it drops any earlier scanner and manager, requests and waits for a
     * new manager, obtains the barcode feature, chooses a device and enables it. Returns the
     * result of enableScanner on the normal path (0, -910 or -905) and -908 for EMDK failures, an
     * empty device list or any unexpected exception.
     */
    public int initialize( Context context, String theName ) {
        try {
            connecting = false;
            // Drops the scanner and manager from an earlier call, so a repeated initialize does
            // not leave the old device enabled with this object still registered as its listener.
            release();

            emdkReady = 0;
            name = theName;

            // This call only starts the request; the manager itself arrives later through
            // onOpened, hence the polling loop below.
            EMDKResults results = EMDKManager.getEMDKManager( context, this);
            if( results.statusCode != EMDKResults.STATUS_CODE.SUCCESS ) {
                errorMessage = "Error initializing EMDKManager!";
                return -908;
            }

            // onOpened() sets the flag once the EMDK manager is available
            while( emdkReady == 0 ) { CUtil.sleepMillis(250); }

            // emdkManager can be null here if onClosed ran after onOpened.
            if( emdkManager == null ) {
                errorMessage = "Error initializing EMDKManager!";
                return -908;
            }

            barcodeManager = (BarcodeManager) emdkManager.getInstance( EMDKManager.FEATURE_TYPE.BARCODE );

            scannerInfo = null;

            List<ScannerInfo> deviceList =  barcodeManager.getSupportedDevicesInfo();
            if( deviceList.size() != 0 ) {
                // Example: with name "" and a list [X, not default and with a non-empty name; Y,
                // default], X fails both tests and Y is chosen. With name "y2", a device named
                // "Y2" matches regardless of case. If nothing matches, the first entry is used.
                for( ScannerInfo scn: deviceList ) {
                    if( scn.isDefaultScanner() && name.equals("") ) {
                        scannerInfo = scn;
                        break;
                    }
                    if( scn.getFriendlyName().equalsIgnoreCase(name) ) {
                        scannerInfo = scn;
                        break;
                    }
                }

                if( scannerInfo == null ) {
                    scannerInfo =  deviceList.get(0);
                }

                // A fresh initialize starts in soft-trigger mode, so applyDecoderConfig does not
                // arm a hardware read.
                hardTrigger = false;
                return enableScanner();
            }
            else {
                // An empty device list is treated as a failure, and everything acquired so far is
                // released.
                release();
                errorMessage = "Failed to get the list of supported scanner devices! Please close and restart the application!";
                return -908;
            }
        } catch (Exception ex) {
            // Any exception, including one from getInstance or the device list, ends in -908 after
            // a best-effort release whose own errors are ignored.
            errorMessage = ("Failed to initialize scanner device!\r\n" + CUtil.exceptionText(ex));
            try {
                release();
            } catch (Exception ex2) {}

            return -908;
        }
    }

    /**
     * The order matters: the scanner is disabled and its listeners removed before the EMDK manager
     * is released. It always returns 0; a failure inside disableScanner is recorded only in
     * errorMessage, and the manager is released anyway.
     */
    public int release() {
        // Cleared first so that an IDLE status arriving during teardown does not re-arm a read in
        // onStatus.
        hardTrigger = false;
        disableScanner();
        barcodeManager = null;
        try {
            if (emdkManager != null) {
                emdkManager.release();
            }
        }
        catch( Exception ex) {}
        emdkManager = null;
        return 0;
    }

    /**
     * Creates and enables a Scanner only when none exists; if one is already present it just
     * reapplies the decoder config. Listeners are attached before enable so that events produced
     * while enabling reach this object. Returns -910 when there is no device or enable fails,
     * otherwise the result of applyDecoderConfig.
     */
    private int enableScanner() {
        if( scanner == null ) {
            if( scannerInfo == null ) {
                errorMessage = "Failed to get the scanner device! No scanner selected!";
                return -910;
            }

            scanner = barcodeManager.getDevice( scannerInfo );

            if( scanner == null ) {
                errorMessage = "Failed to get the scanner device! No scanner selected!";
                return -910;
            }

            scanner.addDataListener(this);
            scanner.addStatusListener(this);

            try {
                scanner.enable();
            }
            catch (Exception ex) {
                errorMessage = "Error enabling scanner!\r\n" + CUtil.exceptionText(ex);
                return -910;
            }
        }

        return applyDecoderConfig();
    }

    /**
     * Fixed decoder settings applied on every enable: both I2of5 length fields are set to 0, and
     * check digits are reported for UPC-E0 and UPC-E1. The pending read is cancelled before the
     * config is replaced, and a hardware read is re-armed afterwards only when hardTrigger is set.
     * An SDK exception gives -905 and a missing scanner gives -912.
     */
    private int applyDecoderConfig() {
        if( scanner == null ) {
            errorMessage = "Not connected to scanner!";
            return -912;
        }

        try {
            ScannerConfig config;

            scanner.cancelRead();

            config = scanner.getConfig();

            config.decoderParams.i2of5.length1 = 0;
            config.decoderParams.i2of5.length2 = 0;
            config.decoderParams.upce0.reportCheckDigit = true;
            config.decoderParams.upce1.reportCheckDigit = true;

            scanner.setConfig( config );

            if (hardTrigger) {
                scanner.triggerType = Scanner.TriggerType.HARD;
                scanner.read();
            }

            return 0;
        }
        catch (Exception ex) {
            errorMessage = "Error enabling symbologies!\r\n" + CUtil.exceptionText(ex);
            return -905;
        }
    }

    /**
     * Cancels the read, unregisters the listeners and disables the device, in that order. scanner
     * is set to null only when all three succeed, so after -911 the object is still held and a
     * later call tries again.
     */
    private int disableScanner() {
        if( scanner != null ) {
            try {
                scanner.cancelRead();

                scanner.removeDataListener(this);
                scanner.removeStatusListener(this);
                scanner.disable();
            }
            catch (Exception ex) {
                errorMessage = CUtil.exceptionText(ex);
                return -911;
            }
            scanner = null;
        }

        return 0;
    }

    /**
     * Unlike disableScanner, this keeps the Scanner object and its listeners, so resumeScanning
     * can re-enable the same device. Returns -1 if cancelRead fails and -2 if disable fails,
     * without setting errorMessage. Having no scanner counts as success.
     */
    public int pauseScanning() {
        if( scanner == null ) { return 0; }
        try { scanner.cancelRead(); } catch (Exception ex) { return -1; }
        try { scanner.disable(); } catch (Exception ex) { return -2; }
        return 0;
    }

    /**
     * Counterpart of pauseScanning: it enables the device and, in hardware mode, re-arms a read.
     * Returns -1 for a failed enable, -2 for a failed read, and 0 when there is no scanner.
     */
    public int resumeScanning() {
        if( scanner == null ) { return 0; }
        try { scanner.enable(); } catch (Exception ex) { return -1; }
        try {
            if( hardTrigger ) {
                scanner.triggerType = Scanner.TriggerType.HARD;
                scanner.read();
            }
            return 0;
        }
        catch (Exception ex) { return -2; }
    }

    /**
     * The mode is stored before the read call, so onStatus and later reconfigurations follow it
     * even if that call throws. Switching to soft mode only cancels the pending read; triggerType
     * is left as it was, and scanWithTimeout sets it again before its own read.
     */
    public int setTriggerMode( boolean hard ) {
        if( scanner == null ) {
            errorMessage = "Not connected to scanner!";
            return -912;
        }

        try {
            hardTrigger = hard;

            if( hardTrigger ) {
                scanner.triggerType = Scanner.TriggerType.HARD;
                scanner.read();
            } else {
                scanner.cancelRead();
            }

            return 0;
        }
        catch (Exception ex) {
            errorMessage = "Error enabling scanner!\r\n" + CUtil.exceptionText(ex);
            return -910;
        }
    }

    /**
     * Only IDLE has an effect. In hardware mode it waits 100 ms on the callback thread and starts
     * a new read, so the trigger stays live after each completed read. hardTrigger is checked
     * again after the sleep because release, setTriggerMode or scanWithTimeout may change it in
     * the meantime. Errors from read are ignored.
     */
    @Override
    public void onStatus(StatusData statusData) {
        StatusData.ScannerStates statusState = statusData.getState();
        switch( statusState ) {
            case IDLE:
                // re-arm the hardware trigger read once the scanner is idle again
                if( hardTrigger ) {
                    try { Thread.sleep(100); } catch (Exception ex) { }
                    try {
                        if (hardTrigger) {
                            scanner.read();
                        }
                    }
                    catch (Exception ex) { }
                }
                break;
            case WAITING:
                break;
            case SCANNING:
                break;
            case DISABLED:
                break;
            case ERROR:
                break;
        }
    }

    /**
     * Ignores null or unsuccessful collections. While a scanWithTimeout call waits, only the first
     * item is delivered and the method returns, so any further items in that collection are
     * dropped. Otherwise each item goes to the form with its symbologyCode converted through
     * CUtil.intToString; for example, an EAN13 label is passed with code 1.
     */
    @Override
    public void onData(ScanDataCollection scanData) {
        ScanDataCollection.ScanData data;

        if( (scanData != null) && (scanData.getResult() == ScannerResults.SUCCESS) ) {
            ArrayList<ScanDataCollection.ScanData> scanDataCollection = scanData.getScanData();

            for( int i = 0; i < scanDataCollection.size(); i++ ) {
                data = scanDataCollection.get(i);

                String dataString = data.getData();

                ScanDataCollection.LabelType labelType = data.getLabelType();

                if( awaitingScan ) {
                    scannedData = dataString;
                    scannerType = symbologyCode(labelType);

                    // The result fields are written before this flag, and the flag is set before
                    // taking the lock. If notify happens before scanWithTimeout reaches its wait,
                    // the waiter sees the flag under the lock and skips the wait.
                    scanReceived.set(true);
                    synchronized (scanLock) {
                        scanLock.notify();
                    }

                    return;
                }
                else {
                    CDadosCarregados.formDialog.onBarcodeScanned(
                            dataSourceName,
                            dataString,
                            dataFormatName,
                            CUtil.intToString(symbologyCode(labelType))
                    );
                }
            }
        }
    }

    /**
     * Performs one blocking scan. It cancels any pending read, starts a soft one-shot or hardware
     * read, then waits up to timeout ms for onData. On success and on timeout it restores
     * hardTrigger to its value on entry and re-arms a hardware read if that value was true.
     * Returns 0 with dataOut and typeOut filled, -903 on a failed start or timeout, and -912
     * without a scanner. Example: with hardTrigger false and softwareScan false, hardTrigger is
     * true during the wait, so IDLE re-arms reads, and it is false again at the end.
     */
    int scanWithTimeout(int timeout, boolean softwareScan, StringHolder dataOut, IntHolder typeOut) {
        if( scanner == null ) {
            errorMessage = "Not connected to scanner!";
            return -912;
        }

        // Saved so the caller's trigger mode survives the temporary change below on every exit
        // path.
        boolean repeatHard = hardTrigger;

        try { scanner.cancelRead(); } catch (Exception ex) { }

        try {
            if( softwareScan ) {
                scanner.triggerType = Scanner.TriggerType.SOFT_ONCE;
            } else {
                scanner.triggerType = Scanner.TriggerType.HARD;
                hardTrigger = true;
            }

            scanner.read();
        }
        catch (Exception ex) {
            // If the read could not start, the previous mode is restored and, when that mode was
            // hardware, its read is re-armed before -903 is returned.
            errorMessage = "Error starting softscan!\r\n" + CUtil.exceptionText(ex);
            try {
                hardTrigger = repeatHard;
                if( repeatHard ) {
                    scanner.triggerType = Scanner.TriggerType.HARD;
                    scanner.read();
                }
            } catch (Exception ex2) {  }
            return -903;
        }

        // awaitingScan must be set before the wait so that onData hands the next decode to this
        // call instead of the form. scanLock and scanReceived are created fresh for each call, so a
        // flag from an earlier call cannot satisfy this one.
        scanLock = new Object();
        scanReceived = new AtomicBoolean(false);
        awaitingScan = true;
        synchronized( scanLock ) {
            try {
                // Checked under the lock so that a delivery which already happened is not waited
                // for. The wait runs once, not in a loop: a timeout of 0 waits until notified, a
                // negative timeout makes wait throw (the catch swallows it), and any wakeup
                // without the flag is handled as a timeout.
                if( !scanReceived.get() ) {
                    scanLock.wait(timeout);
                }
            } catch (Exception ex) {}

            // The timeout path restores the trigger mode the same way as the success path below,
            // then stops claiming decodes for this call.
            if( !scanReceived.get() ) {
                hardTrigger = repeatHard;
                try {
                    scanner.cancelRead();
                } catch (Exception ex2) {
                }
                if( repeatHard ) {
                    try {
                        scanner.triggerType = Scanner.TriggerType.HARD;
                        scanner.read();
                    } catch (Exception ex2) {
                    }
                }
                awaitingScan = false;
                errorMessage = "Timeout waiting for scan!";
                return -903;
            }
        }
        // Copied out of the shared result fields that onData set before notifying.
        dataOut.value =  scannedData;
        typeOut.value = scannerType;

        hardTrigger = repeatHard;

        try {
            scanner.cancelRead();
        }
        catch (Exception ex2) { }

        if( repeatHard ) {
            try {
                scanner.triggerType = Scanner.TriggerType.HARD;
                scanner.read();
            }
            catch (Exception ex) { }
        }

        awaitingScan = false;

        return 0;
    }

    /**
     * Maps a decoded label type onto the integer codes used by enableSymbologies and
     * getEnabledSymbologies; for example, CODE128 gives 23, the same code that enables Code 128.
     * Some results have no counterpart in enableSymbologies (46, 59, 101, 103, 106). Five label
     * types map to negative codes, and any type not listed gives 0.
     */
    private int symbologyCode(ScanDataCollection.LabelType type) {
        switch( type ) {
            case AUSPOSTAL:         return 65;
            case AZTEC:             return 74;
            case BOOKLAND:          return 60;
            case CANPOSTAL:         return 64;
            case CHINESE_2OF5:      return 68;
            case CODABAR:           return 19;
            case CODE11:            return 26;
            case CODE128:           return 23;
            case CODE32:            return 103;
            case CODE39:            return 13;
            case CODE93:            return 25;
            case COMPOSITE_AB:      return 46;
            case COMPOSITE_C:       return 59;
            // COUPON and DATABAR_COUPON both report 102, so a code alone cannot tell this pair
            // apart.
            case COUPON:            return 102;
            case D2OF5:             return 16;
            case DATAMATRIX:        return 40;
            case DATABAR_COUPON:    return 102;
            case DUTCHPOSTAL:       return 67;
            case EAN128:            return 34;
            case EAN13:             return 1;
            case EAN8:              return 2;
            case GS1_DATABAR:       return 37;
            case GS1_DATABAR_EXP:   return 39;
            case GS1_DATABAR_LIM:   return 38;
            case I2OF5:             return 15;
            case IATA2OF5:          return 101;
            case ISBT128:           return 35;
            case JAPPOSTAL:         return 66;
            case KOREAN_3OF5:       return 69;
            case MATRIX_2OF5:       return 17;
            case MAXICODE:          return 42;
            case MICROPDF:          return 36;
            case MICROQR:           return 107;
            case MSI:               return 21;
            case OCR:               return -1;
            case PDF417:            return 33;
            case QRCODE:            return 41;
            case SIGNATURE:         return -2;
            case TLC39:             return 70;
            case TRIOPTIC39:        return 71;
            case UKPOSTAL:          return 106;
            case UPCA:              return 3;
            case UPCE0:             return 4;
            case UPCE1:             return 108;
            case US4STATE:          return -3;
            case US4STATE_FICS:     return -4;
            case USPLANET:          return 62;
            case USPOSTNET:         return 61;
            case WEBCODE:           return -5;
            default:                return 0;
        }
    }

    /**
     * Replaces the whole decoder selection: every decoder and UPC/EAN option handled here is first
     * turned off, then each of the first symbolCount codes in selected turns its flags back on.
     * Unknown codes are ignored, duplicates are harmless, and a count of 0 leaves everything off.
     * A null array with a positive count, or a count beyond the array length, throws inside the
     * try and returns -905.
     */
    int enableSymbologies(int[] selected, int symbolCount) {
        if( scanner == null ) {
            errorMessage = "Not connected to scanner!";
            return -912;
        }

        symbols = selected;
        this.symbolCount = symbolCount;

        try {
            ScannerConfig config;

            scanner.cancelRead();

            config = scanner.getConfig();

            config.decoderParams.ean13.enabled = false;
            config.decoderParams.ean8.enabled = false;
            config.decoderParams.upca.enabled = false;
            config.decoderParams.upce0.enabled = false;

            config.decoderParams.upcEanParams.supplemental2 = false;
            config.decoderParams.upcEanParams.supplemental5 = false;

            config.decoderParams.code39.enabled = false;
            config.decoderParams.code39.fullAscii = false;
            config.decoderParams.i2of5.enabled = false;
            config.decoderParams.d2of5.enabled = false;
            config.decoderParams.matrix2of5.enabled = false;

            config.decoderParams.codaBar.enabled = false;
            config.decoderParams.msi.enabled = false;

            config.decoderParams.code128.enabled = false;
            config.decoderParams.code93.enabled = false;
            config.decoderParams.code11.enabled = false;
            config.decoderParams.pdf417.enabled = false;

            config.decoderParams.code128.enableEan128 = false;
            config.decoderParams.code128.enableIsbt128 = false;

            config.decoderParams.microPDF.enabled = false;

            config.decoderParams.gs1Databar.enabled = false;
            config.decoderParams.gs1DatabarLim.enabled = false;
            config.decoderParams.gs1DatabarExp.enabled = false;

            config.decoderParams.dataMatrix.enabled = false;
            config.decoderParams.qrCode.enabled = false;
            config.decoderParams.maxiCode.enabled = false;

            config.decoderParams.upcEanParams.booklandCode = false;

            config.decoderParams.usPostNet.enabled = false;
            config.decoderParams.usPlanet.enabled = false;
            config.decoderParams.canadianPostal.enabled = false;
            config.decoderParams.australianPostal.enabled = false;
            config.decoderParams.japanesePostal.enabled = false;
            config.decoderParams.dutchPostal.enabled = false;

            config.decoderParams.chinese2of5.enabled = false;
            config.decoderParams.korean3of5.enabled = false;

            config.decoderParams.tlc39.enabled = false;
            config.decoderParams.triOptic39.enabled = false;

            config.decoderParams.aztec.enabled = false;
            config.decoderParams.upcEanParams.couponCode = false;

            config.decoderParams.microQR.enabled = false;

            config.decoderParams.upce1.enabled = false;

            // The supplemental2/5 flags are shared by all UPC/EAN types. Example: selecting {5, 2}
            // sets ean13, supplemental2 and ean8, and getEnabledSymbologies then returns 1, 5, 2,
            // 6.
            for(int i=0; i<symbolCount;i++) {
                switch( selected[i] ) {
                    case 1:
                        config.decoderParams.ean13.enabled = true;
                        break;
                    case 5:
                        config.decoderParams.ean13.enabled = true;
                        config.decoderParams.upcEanParams.supplemental2 = true;
                        break;
                    case 9:
                        config.decoderParams.ean13.enabled = true;
                        config.decoderParams.upcEanParams.supplemental5 = true;
                        break;
                    case 2:
                        config.decoderParams.ean8.enabled = true;
                        break;
                    case 6:
                        config.decoderParams.ean8.enabled = true;
                        config.decoderParams.upcEanParams.supplemental2 = true;
                        break;
                    case 10:
                        config.decoderParams.ean8.enabled = true;
                        config.decoderParams.upcEanParams.supplemental5 = true;
                        break;
                    case 3:
                        config.decoderParams.upca.enabled = true;
                        break;
                    case 7:
                        config.decoderParams.upca.enabled = true;
                        config.decoderParams.upcEanParams.supplemental2 = true;
                        break;
                    case 11:
                        config.decoderParams.upca.enabled = true;
                        config.decoderParams.upcEanParams.supplemental5 = true;
                        break;
                    case 4:
                        config.decoderParams.upce0.enabled = true;
                        break;
                    case 8:
                        config.decoderParams.upce0.enabled = true;
                        config.decoderParams.upcEanParams.supplemental2 = true;
                        break;
                    case 12:
                        config.decoderParams.upce0.enabled = true;
                        config.decoderParams.upcEanParams.supplemental5 = true;
                        break;
                    // 13 enables Code 39 with full ASCII, while 29 enables plain Code 39. The
                    // read-back in getEnabledSymbologies reports both as 13.
                    case 13:
                        config.decoderParams.code39.enabled = true;
                        config.decoderParams.code39.fullAscii = true;
                        break;
                    case 29:
                        config.decoderParams.code39.enabled = true;
                        break;
                    case 15:
                        config.decoderParams.i2of5.enabled = true;
                        break;
                    case 16:
                        config.decoderParams.d2of5.enabled = true;
                        break;
                    case 17:
                        config.decoderParams.matrix2of5.enabled = true;
                        break;
                    // Code 102 only switches the UPC/EAN coupon option; the UPC/EAN decoders
                    // themselves stay as the other codes set them.
                    case 102:
                        config.decoderParams.upcEanParams.couponCode = true;
                        break;

                    case 23:
                        config.decoderParams.code128.enabled = true;
                        break;
                    case 19:
                        config.decoderParams.codaBar.enabled = true;
                        break;
                    case 21:
                        config.decoderParams.msi.enabled = true;
                        break;
                    case 25:
                        config.decoderParams.code93.enabled = true;
                        break;
                    case 26:
                        config.decoderParams.code11.enabled = true;
                        break;
                    case 33:
                        config.decoderParams.pdf417.enabled = true;
                        break;
                    // Codes 34 and 35 set options under code128 without enabling Code 128 itself,
                    // which needs code 23.
                    case 34:
                        config.decoderParams.code128.enableEan128 = true;
                        break;
                    case 35:
                        config.decoderParams.code128.enableIsbt128 = true;
                        break;
                    case 36:
                        config.decoderParams.microPDF.enabled = true;
                        break;
                    case 37:
                        config.decoderParams.gs1Databar.enabled = true;
                        break;
                    case 38:
                        config.decoderParams.gs1DatabarLim.enabled = true;
                        break;
                    case 39:
                        config.decoderParams.gs1DatabarExp.enabled = true;
                        break;
                    case 40:
                        config.decoderParams.dataMatrix.enabled = true;
                        break;
                    case 42:
                        config.decoderParams.maxiCode.enabled = true;
                        break;
                    case 41:
                        config.decoderParams.qrCode.enabled = true;
                        break;
                    // Bookland also forces EAN-13 on, so reading back gives both 1 and 60.
                    case 60:
                        config.decoderParams.ean13.enabled = true;
                        config.decoderParams.upcEanParams.booklandCode = true;
                        break;
                    case 61:
                        config.decoderParams.usPostNet.enabled = true;
                        break;
                    case 62:
                        config.decoderParams.usPlanet.enabled = true;
                        break;
                    case 64:
                        config.decoderParams.canadianPostal.enabled = true;
                        break;
                    case 65:
                        config.decoderParams.australianPostal.enabled = true;
                        break;
                    case 66:
                        config.decoderParams.japanesePostal.enabled = true;
                        break;
                    case 67:
                        config.decoderParams.dutchPostal.enabled = true;
                        break;
                    case 68:
                        config.decoderParams.chinese2of5.enabled = true;
                        break;
                    case 69:
                        config.decoderParams.korean3of5.enabled = true;
                        break;
                    case 70:
                        config.decoderParams.tlc39.enabled = true;
                        break;
                    case 71:
                        config.decoderParams.triOptic39.enabled = true;
                        break;
                    case 74:
                        config.decoderParams.aztec.enabled = true;
                        break;
                    case 107:
                        config.decoderParams.microQR.enabled = true;
                        break;
                    case 108:
                        config.decoderParams.upce1.enabled = true;
                        break;
                    case 109:
                        config.decoderParams.upce1.enabled = true;
                        config.decoderParams.upcEanParams.supplemental2 = true;
                        break;
                    case 110:
                        config.decoderParams.upce1.enabled = true;
                        config.decoderParams.upcEanParams.supplemental5 = true;
                        break;
                }
            }

            // A hardware read is re-armed after setConfig only while hardTrigger is set, as in
            // applyDecoderConfig.
            scanner.setConfig( config );

            if (hardTrigger) {
                scanner.triggerType = Scanner.TriggerType.HARD;
                scanner.read();
            }

            return 0;
        }
        catch (Exception ex) {
            errorMessage = "Error enabling symbologies!\r\n" + CUtil.exceptionText(ex);
            return -905;
        }
    }

    /**
     * Reads the scanner's current config, not the symbols field, and returns codes in the fixed
     * order of the checks below, not the order in which they were set. For example, after
     * enableSymbologies({23, 1}, 2) it returns 1, 23 with count 2. At most 48 codes can be emitted
     * into the 128-slot array, so callers must use symbolCount rather than the array length.
     */
    int getEnabledSymbologies( IntArrayHolder symbologies, IntHolder symbolCount) {
        if( scanner == null ) {
            errorMessage = "Not connected to scanner!";
            return -912;
        }

        try {
            int count = 0;
            int[] selected = new int[128];

            ScannerConfig config = scanner.getConfig();


            if( config.decoderParams.ean13.enabled ) {
                selected[count++] = 1;
                if( config.decoderParams.upcEanParams.supplemental2 ) { selected[count++] = 5; }
                if( config.decoderParams.upcEanParams.supplemental5 ) { selected[count++] = 9; }
            }

            if( config.decoderParams.ean8.enabled ) {
                selected[count++] = 2;
                if( config.decoderParams.upcEanParams.supplemental2 ) { selected[count++] = 6; }
                if( config.decoderParams.upcEanParams.supplemental5 ) { selected[count++] = 10; }
            }

            if( config.decoderParams.upca.enabled ) {
                selected[count++] = 3;
                if( config.decoderParams.upcEanParams.supplemental2 ) { selected[count++] = 7; }
                if( config.decoderParams.upcEanParams.supplemental5 ) { selected[count++] = 11; }
            }

            if( config.decoderParams.upce0.enabled ) {
                selected[count++] = 4;
                if( config.decoderParams.upcEanParams.supplemental2 ) { selected[count++] = 8; }
                if( config.decoderParams.upcEanParams.supplemental5 ) { selected[count++] = 12; }
            }

            if( config.decoderParams.code39.enabled ) { selected[count++] = 13; }
            if( config.decoderParams.i2of5.enabled ) { selected[count++] = 15; }
            if( config.decoderParams.d2of5.enabled ) { selected[count++] = 16; }
            if( config.decoderParams.matrix2of5.enabled ) { selected[count++] = 17; }
            if( config.decoderParams.codaBar.enabled ) { selected[count++] = 19; }
            if( config.decoderParams.msi.enabled ) { selected[count++] = 21; }
            if( config.decoderParams.code128.enabled ) { selected[count++] = 23; }
            if( config.decoderParams.code93.enabled ) { selected[count++] = 25; }
            if( config.decoderParams.code11.enabled ) { selected[count++] = 26; }
            if( config.decoderParams.pdf417.enabled ) { selected[count++] = 33; }
            if( config.decoderParams.code128.enableEan128 ) { selected[count++] = 34;  }
            if( config.decoderParams.code128.enableIsbt128 ) { selected[count++] = 35;  }
            if( config.decoderParams.microPDF.enabled ) { selected[count++] = 36;  }
            if( config.decoderParams.gs1Databar.enabled ) { selected[count++] = 37;  }
            if( config.decoderParams.gs1DatabarLim.enabled ) { selected[count++] = 38;  }
            if( config.decoderParams.gs1DatabarExp.enabled ) { selected[count++] = 39;  }
            if( config.decoderParams.dataMatrix.enabled ) { selected[count++] = 40;  }
            if( config.decoderParams.qrCode.enabled ) { selected[count++] = 41;  }
            if( config.decoderParams.maxiCode.enabled ) { selected[count++] = 42;  }
            if( config.decoderParams.upcEanParams.booklandCode ) { selected[count++] = 60;  }
            if( config.decoderParams.usPostNet.enabled ) { selected[count++] = 61;  }
            if( config.decoderParams.usPlanet.enabled ) { selected[count++] = 62;  }
            if( config.decoderParams.canadianPostal.enabled ) { selected[count++] = 64;  }
            if( config.decoderParams.australianPostal.enabled ) { selected[count++] = 65;  }
            if( config.decoderParams.japanesePostal.enabled ) { selected[count++] = 66;  }
            if( config.decoderParams.dutchPostal.enabled ) { selected[count++] = 67;  }
            if( config.decoderParams.chinese2of5.enabled ) { selected[count++] = 68;  }
            if( config.decoderParams.korean3of5.enabled ) { selected[count++] = 69;  }
            if( config.decoderParams.tlc39.enabled ) { selected[count++] = 70;  }
            if( config.decoderParams.triOptic39.enabled ) { selected[count++] = 71;  }
            if( config.decoderParams.aztec.enabled ) { selected[count++] = 74;  }
            if( config.decoderParams.upcEanParams.couponCode ) { selected[count++] = 102;  }
            if( config.decoderParams.microQR.enabled ) { selected[count++] = 107;  }
            if( config.decoderParams.upce1.enabled ) {
                selected[count++] = 108;
                if( config.decoderParams.upcEanParams.supplemental2 ) { selected[count++] = 109; }
                if( config.decoderParams.upcEanParams.supplemental5 ) { selected[count++] = 110; }
            }

            symbologies.values = selected;
            symbolCount.value = count;
            return 0;
        }
        catch (Exception ex) {
            errorMessage = "Error enabling symbologies!\r\n" + CUtil.exceptionText(ex);
            return -905;
        }

    }

    /**
     * Same manager handshake as the start of initialize, but without choosing or enabling a
     * device. queryScannerNames uses it for a temporary instance that only needs barcodeManager.
     */
    private int initEmdk( Context context ) {
        emdkReady = 0;

        EMDKResults results = EMDKManager.getEMDKManager( context, this);
        if( results.statusCode != EMDKResults.STATUS_CODE.SUCCESS ) {
            errorMessage = "Error initializing EMDKManager!";
            return -908;
        }

        while( emdkReady == 0 ) { CUtil.sleepMillis(250); }

        if( emdkManager == null ) {
            errorMessage = "Error initializing EMDKManager!";
            return -908;
        }

        barcodeManager = (BarcodeManager) emdkManager.getInstance( EMDKManager.FEATURE_TYPE.BARCODE );

        return 0;
    }

    /**
     * Joins device names with separator; for example, two devices named A and B with separator ";"
     * give "A;B" and count 2. Both output strings are built from getFriendlyName, so they come out
     * equal. barcodeManager must already be set. errorMsg is not written, the result is always 0,
     * and an empty list leaves both strings empty with count 0.
     */
    private int fillScannerNames(StringHolder shortNames, StringHolder friendlyNames, IntHolder count, String separator, StringHolder errorMsg) {
        List<ScannerInfo> deviceList =  barcodeManager.getSupportedDevicesInfo();

        shortNames.value = "";
        friendlyNames.value = "";
        count.value = 0;

        if( deviceList.size() != 0 ) {
            for( ScannerInfo scn: deviceList ) {
                if( count.value > 0 ) {
                    shortNames.value = shortNames.value + separator;
                    friendlyNames.value = friendlyNames.value + separator;
                }
                shortNames.value = shortNames.value + scn.getFriendlyName();
                friendlyNames.value = friendlyNames.value + scn.getFriendlyName();
                count.value++;
            }
        }

        return 0;
    }

    /**
     * Lists devices without disturbing the shared scanner. If CDadosCarregados.barcodeScanner
     * exists, its manager is reused and left open; otherwise a temporary instance is initialised
     * and released at the end. errorMsg is written only on failure. Creating the temporary
     * instance resets the static emdkReady flag that every instance shares.
     */
    public static int queryScannerNames(Context context, StringHolder shortNames, StringHolder friendlyNames, IntHolder count, String separator, StringHolder errorMsg) {
        int result;
        BarcodeScanner bs;

        if( CDadosCarregados.barcodeScanner == null ) {
            bs = new BarcodeScanner();
            result = bs.initEmdk(  context  );
            if( result != 0 ) {
                errorMsg.value = bs.errorMessage;
                return result;
            }
        }
        else {
            bs = CDadosCarregados.barcodeScanner;
        }


        result = bs.fillScannerNames(shortNames, friendlyNames, count, separator, errorMsg);
        if( result != 0 ) {
            errorMsg.value = bs.errorMessage;
        }

        // a temporary instance created only for this query is released again
        if( CDadosCarregados.barcodeScanner == null ) {
            bs.release();
        }

        return result;
    }
}
