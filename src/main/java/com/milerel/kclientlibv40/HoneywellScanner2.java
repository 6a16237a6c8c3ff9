/*
 * Drives a Honeywell barcode reader through the AIDC library and turns its reads into either a
 * blocking result or a dialog callback. init creates the manager asynchronously and waits up to
 * 1500 ms on lock for the callback to build the reader. It then claims the reader and loads a
 * profile, and release undoes this. While scan runs, scanPending routes onBarcodeEvent into a
 * scanLock/scanReceived handoff that wakes the waiting caller; otherwise each read goes to
 * CDadosCarregados.formDialog with the stored prefix and suffix. Trigger presses start decoding
 * only while scanEnabled is set, and failures return negative codes with text left in
 * errorMessage.
 */
package com.milerel.kclientlibv40;

import android.content.Context;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.InvalidScannerNameException;
import com.honeywell.aidc.ScannerNotClaimedException;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;
import com.honeywell.aidc.UnsupportedPropertyException;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class HoneywellScanner2 implements BarcodeReader.BarcodeListener, BarcodeReader.TriggerListener
{
    private AidcManager aidcManager;
    private BarcodeReader barcodeReader;
    /**
     * Written by each failing method just before it returns a negative code; only init clears it,
     * so a later success leaves an old message in place.
     */
    private String errorMessage = "";

    /**
     * Gates onTriggerEvent; scan forces it to true for the length of one read and then restores
     * the caller's value.
     */
    private AtomicBoolean scanEnabled = new AtomicBoolean(false);

    private final Object lock = new Object();
    /**
     * initialized is set by the creation callback on success, and initCancelled by init after its
     * wait fails, so a callback that arrives late can tell that init has already reported failure.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private final AtomicBoolean initCancelled = new AtomicBoolean(false);

    /**
     * Setting scanPending switches onBarcodeEvent from the dialog path to the handoff path;
     * scanLock and scanReceived stay null until the first scan call creates them.
     */
    private volatile boolean scanPending = false;
    private Object scanLock = null;
    private AtomicBoolean scanReceived = null;

    private String prefix = "";
    private String suffix = "";

    /**
     * Written by onBarcodeEvent during a pending scan and read by scan once scanReceived is true.
     */
    private String barcodeData = "";
    private String codeId = "";

    public String getErrorMessage()
    {
        return errorMessage;
    }

    /**
     * Returns 0 once the reader is claimed, even if no profile or property could be applied
     * afterwards, and returns -908 if the manager, reader or claim fails.
     */
    public int init(Context context)
    {
        // Drops any reader and manager from an earlier init before creating new ones; its return
        // code is ignored here.
        release();
        try
        {
            errorMessage = "";
            initialized.set(false);
            initCancelled.set(false);
            scanEnabled.set(false);

            AidcManager.create(context, new AidcManager.CreatedCallback()
            {
                @Override
                public void onCreated(AidcManager aidcManager)
                {
                    // Ignores a repeated callback once a reader has been stored.
                    if (!initialized.get())
                    {
                        // Runs under the same lock that init waits on, so setting initialized,
                        // storing the reader and calling notify cannot interleave with init's
                        // check after its wait.
                        synchronized (lock)
                        {
                            // init already gave up after its wait. The late manager is closed and
                            // not stored, so it cannot be used after the failure was reported.
                            if (initCancelled.get())
                            {
                                aidcManager.close();
                                return;
                            }

                            initialized.set(true);
                            HoneywellScanner2.this.aidcManager = aidcManager;
                            try
                            {
                                barcodeReader = HoneywellScanner2.this.aidcManager.createBarcodeReader();
                            }
                            catch (InvalidScannerNameException ex)
                            {
                                barcodeReader = null;
                                HoneywellScanner2.this.aidcManager.close();
                                HoneywellScanner2.this.aidcManager = null;

                                initialized.set(false);
                                // Wakes init with initialized false, so init takes its failure
                                // path at once instead of waiting the full 1500 ms.
                                lock.notify();
                                return;
                            }

                            try
                            {
                                barcodeReader.setProperty("TRIG_CONTROL_MODE", "clientControl");
                            }
                            catch (UnsupportedPropertyException ex)
                            {
                            }

                            // Listeners are registered before init is woken, so reads and trigger
                            // presses reach this object as soon as the reader is claimed.
                            barcodeReader.addBarcodeListener(HoneywellScanner2.this);
                            barcodeReader.addTriggerListener(HoneywellScanner2.this);

                            lock.notify();
                        }
                    }
                }
            });

            synchronized (lock)
            {
                try
                {
                    // If the callback notified before this wait began, the notify is lost and the
                    // wait runs the full 1500 ms, but initialized is still true afterwards, so
                    // init still succeeds.
                    lock.wait(1500);
                }
                catch (Exception ex)
                {
                }

                if (!initialized.get())
                {
                    // Set while lock is held, so a callback that arrives later sees it and closes
                    // its manager instead of storing it.
                    initCancelled.set(true);
                    release();
                    aidcManager = null;
                    barcodeReader = null;

                    errorMessage = "Error initializing sanner!";
                    return -908;
                }
            }

            // The claim must come before the profile and property calls below; if it throws, the
            // catch reports -908.
            barcodeReader.claim();
        }
        catch (Exception ex)
        {
            errorMessage = "Error creating decodeManager object!\r\n" + CUtil.exceptionText(ex);
            return -908;
        }

        try
        {
            List<String> profileNames = barcodeReader.getProfileNames();

            boolean profileLoaded = false;

            for (String profileName : profileNames)
            {
                // Profile choice order: a case-insensitive match for CDadosCarregados.serverPort,
                // then a name equal to "default", then any name containing "default", then the
                // first profile listed. For example, with profiles Standard and MyDefault and no
                // serverPort match, the third pass loads MyDefault. An empty list loads nothing.
                if (profileName.equalsIgnoreCase(CDadosCarregados.serverPort))
                {
                    profileLoaded = true;
                    barcodeReader.loadProfile(profileName);
                    break;
                }
            }

            if (!profileLoaded)
            {
                for (String profileName : profileNames)
                {
                    if (profileName.equalsIgnoreCase("default"))
                    {
                        profileLoaded = true;
                        barcodeReader.loadProfile(profileName);
                        break;
                    }
                }
            }

            if (!profileLoaded)
            {
                for (String profileName : profileNames)
                {
                    if (profileName.toLowerCase().indexOf("default") >= 0)
                    {
                        profileLoaded = true;
                        barcodeReader.loadProfile(profileName);
                        break;
                    }
                }
            }

            if (!profileLoaded)
            {
                for (String profileName : profileNames)
                {
                    barcodeReader.loadProfile(profileName);
                    break;
                }
            }

            // Applied after loadProfile, so the loaded profile does not leave these two properties
            // at its own values; a failure here is swallowed and init still returns 0.
            barcodeReader.setProperty("TRIG_CONTROL_MODE", "clientControl");
            barcodeReader.setProperty("DPR_WEDGE", false);
        }
        catch (Exception ex)
        {
        }

        return 0;
    }

    /**
     * Unclaims, removes the barcode listener, then closes the reader before closing the manager. A
     * field is nulled only after its own steps succeed, and the first failure returns -911 with
     * the rest of the teardown skipped.
     */
    public int release()
    {
        if (barcodeReader != null)
        {
            try
            {
                barcodeReader.release();
                barcodeReader.removeBarcodeListener(this);
                barcodeReader.close();
                barcodeReader = null;
            }
            catch (Exception ex)
            {
                errorMessage = "Error releasing decodeManager resources!\r\n" + CUtil.exceptionText(ex);
                return -911;
            }
        }

        if (aidcManager != null)
        {
            try
            {
                aidcManager.close();
                aidcManager = null;
            }
            catch (Exception ex)
            {
                errorMessage = "Error releasing decodeManager resources!\r\n" + CUtil.exceptionText(ex);
                return -911;
            }
        }

        return 0;
    }

    /**
     * Stores prefix and suffix even when disabling, because the dialog path in onBarcodeEvent uses
     * them. Decoding is stopped only on a change from enabled to disabled.
     */
    public int enableScan(boolean enable, String prefix, String suffix)
    {
        if (aidcManager == null)
        {
            errorMessage = "Not connected to scanner!";
            return -912;
        }

        // Armazena valores usados nas leituras fora de scan()
        this.prefix = prefix;
        this.suffix = suffix;

        if (scanEnabled.get() && !enable)
        {
            stopScan();
        }

        scanEnabled.set(enable);
        return 0;
    }

    int setSymbologiesEnabled(int[] values, int count)
    {
        if (aidcManager == null)
        {
            errorMessage = "Not connected to scanner!";
            return -912;
        }

        // binarySearch needs a sorted array, so the caller's array is sorted in place. For
        // example, values {13, 1} become {1, 13}; ids 1 and 13 are then enabled, with both
        // properties for 13, and every other mapped id is disabled.
        Arrays.sort(values);
        for (int symbology = 1; symbology <= 128; symbology++)
        {
            String[] propNames = getPropertyNames(symbology);
            if (propNames == null)
                continue;

            boolean symbologyEnabled = Arrays.binarySearch(values, symbology) >= 0;

            for (String propName : propNames)
            {
                try
                {
                    // A property the reader rejects is skipped, and the loop goes on with the
                    // rest.
                    barcodeReader.setProperty(propName, symbologyEnabled);
                }
                catch (Exception ex)
                {
                }
            }
        }

        return 0;
    }

    int readSymbologiesEnabled(IntArrayHolder value, IntHolder count)
    {
        if (aidcManager == null)
        {
            errorMessage = "Not connected to scanner!";
            return -912;
        }

        boolean symbologyEnabled;
        int cnt = 0;
        int[] retValue = new int[128];

        // Only ids that getPropertyNames maps are checked, and all of them lie within 1 to 128.
        for (int symbology = 1; symbology <= 128; symbology++)
        {
            String[] propNames = getPropertyNames(symbology);
            if (propNames == null)
                continue;

            symbologyEnabled = false;
            try
            {
                // For ids with more than one property, only the first decides the result; a read
                // failure counts as disabled.
                symbologyEnabled = barcodeReader.getBooleanProperty(propNames[0]);
            }
            catch (Exception ex)
            {
            }

            if (symbologyEnabled)
                retValue[cnt++] = symbology;
        }

        // values always has 128 slots, and only the first count entries are meaningful; for
        // example, if only ids 1 and 23 are on, values starts {1, 23, 0, ...} and count is 2.
        value.values = retValue;
        count.value = cnt;

        return 0;
    }

    /**
     * Blocks for one read. With trigger set, decoding is started in software; otherwise forcing
     * scanEnabled on lets a hardware trigger press start it. Returns 0 with the barcode and
     * symbology, or -903 on a trigger error or timeout. A timeoutMS of 0 waits with no limit.
     */
    int scan(int timeoutMS, boolean trigger, StringHolder barcode, IntHolder symbology)
    {
        if (aidcManager == null)
        {
            errorMessage = "Not connected to scanner!";
            return -912;
        }

        boolean oldScanEnabled = scanEnabled.get();

        scanEnabled.set(true);
        // The handoff objects are created before scanPending is set, so onBarcodeEvent never sees
        // them null while a scan is pending.
        scanLock = new Object();
        scanReceived = new AtomicBoolean(false);
        scanPending = true;

        if (trigger)
        {
            // Stops any decode already running, then pauses 100 ms before starting a fresh one.
            stopScan();
            CUtil.sleepMillis(100);

            try
            {
                startScan();
            }
            catch (Exception ex)
            {
                scanEnabled.set(oldScanEnabled);
                scanPending = false;
                errorMessage = "Error triggering scan!";
                return -903;
            }
        }

        synchronized (scanLock)
        {
            try
            {
                // A barcode event can arrive before this wait starts, and its notify is then lost.
                // scanReceived is then already set, so the wait is skipped.
                if (!scanReceived.get())
                    scanLock.wait(timeoutMS);
            }
            catch (Exception ex)
            {
            }

            // Also reached if wait throws, for example on a negative timeoutMS, which is reported
            // as a timeout.
            if (!scanReceived.get())
            {
                if (trigger)
                {
                    try
                    {
                        stopScan();
                    }
                    catch (Exception ex)
                    {
                    }
                }

                scanEnabled.set(oldScanEnabled);
                scanPending = false;
                errorMessage = "Timeout waiting for scan!";
                return -903;
            }
        }

        if (trigger)
        {
            try
            {
                stopScan();
            }
            catch (Exception ex)
            {
            }
        }

        // Obtém resultado
        barcode.value = barcodeData;
        // A codeId that is not exactly one character gives symbology 0.
        symbology.value = parseCharCode(codeId);
        scanEnabled.set(oldScanEnabled);
        scanPending = false;

        return 0;
    }

    /**
     * Maps the numeric symbology ids used by the two symbology methods to reader property names.
     * Ids in the gaps return null and are skipped by both callers.
     */
    private String[] getPropertyNames(int symbology)
    {
        switch (symbology)
        {
            case 1:
                return new String[] { "DEC_EAN13_ENABLED" };

            case 2:
                return new String[] { "DEC_EAN8_ENABLED" };

            case 3:
                return new String[] { "DEC_UPCA_ENABLE" };

            case 4:
                return new String[] { "DEC_UPCE0_ENABLED" };

            case 5:
                return new String[] { "DEC_EAN13_2CHAR_ADDENDA_ENABLED" };

            case 6:
                return new String[] { "DEC_EAN8_2CHAR_ADDENDA_ENABLED" };

            case 7:
                return new String[] { "DEC_UPCA_2CHAR_ADDENDA_ENABLED" };

            case 8:
                return new String[] { "DEC_UPCE_2CHAR_ADDENDA_ENABLED" };

            case 9:
                return new String[] { "DEC_EAN13_5CHAR_ADDENDA_ENABLED" };

            case 10:
                return new String[] { "DEC_EAN8_5CHAR_ADDENDA_ENABLED" };

            case 11:
                return new String[] { "DEC_UPCA_5CHAR_ADDENDA_ENABLED" };

            case 12:
                return new String[] { "DEC_UPCE_5CHAR_ADDENDA_ENABLED" };

            case 13:
                return new String[] { "DEC_CODE39_ENABLED",
                        "DEC_CODE39_FULL_ASCII_ENABLED" };

            case 15:
                return new String[] { "DEC_I25_ENABLED" };

            case 17:
                return new String[] { "DEC_M25_ENABLED" };

            case 19:
                return new String[] { "DEC_CODABAR_ENABLED" };

            case 21:
                return new String[] { "DEC_MSI_ENABLED" };

            case 23:
                return new String[] { "DEC_CODE128_ENABLED" };

            case 25:
                return new String[] { "DEC_CODE93_ENABLED" };

            case 26:
                return new String[] { "DEC_CODE11_ENABLED" };

            case 27:
                return new String[] { "DEC_TELEPEN_ENABLED" };

            case 30:
                return new String[] { "DEC_CODABLOCK_A_ENABLED" };

            case 31:
                return new String[] { "DEC_CODABLOCK_F_ENABLED" };

            case 33:
                return new String[] { "DEC_PDF417_ENABLED" };

            case 34:
                return new String[] { "DEC_GS1_128_ENABLED" };

            case 35:
                return new String[] { "DEC_C128_ISBT_ENABLED" };

            case 36:
                return new String[] { "DEC_MICROPDF_ENABLED" };

            case 37:
                return new String[] { "DEC_RSS_14_ENABLED" };

            case 38:
                return new String[] { "DEC_RSS_LIMITED_ENABLED" };

            case 39:
                return new String[] { "DEC_RSS_EXPANDED_ENABLED" };

            case 40:
                return new String[] { "DEC_DATAMATRIX_ENABLED" };

            case 41:
                return new String[] { "DEC_QR_ENABLED" };

            case 42:
                return new String[] { "DEC_MAXICODE_ENABLED" };

            case 61:
                return new String[] { "postnet" };

            case 62:
                return new String[] { "planet" };

            case 63:
                return new String[] { "bpo" };

            case 64:
                return new String[] { "canada" };

            case 65:
                return new String[] { "australia" };

            case 66:
                return new String[] { "japan" };

            case 67:
                return new String[] { "dutch" };

            case 68:
                return new String[] { "DEC_HK25_ENABLED" };

            case 69:
                return new String[] { "DEC_KOREA_POST_ENABLED" };

            case 70:
                return new String[] { "DEC_TLC39_ENABLED" };

            case 71:
                return new String[] { "DEC_TRIOPTIC_ENABLED" };

            case 74:
                return new String[] { "DEC_AZTEC_ENABLED" };

            case 76:
                return new String[] { "infomail" };

            case 101:
                return new String[] { "DEC_IATA25_ENABLED" };

            case 102:
                return new String[] { "DEC_COUPON_CODE_MODE" };

            case 103:
                return new String[] { "DEC_CODE39_BASE32_ENABLED" };

            case 108:
                return new String[] { "DEC_UPCE1_ENABLED" };

            case 111:
                return new String[] { "DEC_DOTCODE_ENABLED" };

            default:
                return null;
        }
    }

    private int parseCharCode(String codeId)
    {
        if (codeId.length() != 1)
            return 0;

        return CharCodes.symbologyFromCodeId(codeId.charAt(0));
    }

    /**
     * Only the two claim-related exceptions are swallowed, so scan then just waits until its
     * timeout. Any other exception reaches scan's catch and gives -903.
     */
    private void startScan()
    {
        if (barcodeReader != null)
        {
            try
            {
                barcodeReader.aim(true);
                barcodeReader.light(true);
                barcodeReader.decode(true);
            }
            catch (ScannerNotClaimedException ex)
            {
            }
            catch (ScannerUnavailableException ex)
            {
            }
        }
    }

    private void stopScan()
    {
        if (barcodeReader != null)
        {
            try
            {
                barcodeReader.aim(false);
                barcodeReader.light(false);
                barcodeReader.decode(false);
            }
            catch (ScannerNotClaimedException ex)
            {
            }
            catch (ScannerUnavailableException ex)
            {
            }
        }
    }

    @Override
    public void onBarcodeEvent(BarcodeReadEvent barcodeReadEvent)
    {
        // The data fields are written before scanReceived is set, and notify happens under
        // scanLock, so scan reads a complete result whether it is woken or skips its wait.
        if (scanPending)
        {
            barcodeData = barcodeReadEvent.getBarcodeData();
            codeId = barcodeReadEvent.getCodeId();

            scanReceived.set(true);
            synchronized (scanLock)
            {
                scanLock.notify();
            }
        }
        else
        {
            // Reads that arrive outside scan go to the dialog, with the symbology id passed as
            // text.
            CDadosCarregados.formDialog.onBarcodeScanned(prefix,
                    barcodeReadEvent.getBarcodeData(), suffix,
                    CUtil.intToString(parseCharCode(barcodeReadEvent.getCodeId())));
        }
    }

    /**
     * Failed decodes are not reported, so a pending scan keeps waiting until its timeout.
     */
    @Override
    public void onFailureEvent(BarcodeFailureEvent barcodeFailureEvent)
    {
    }

    @Override
    public void onTriggerEvent(TriggerStateChangeEvent triggerStateChangeEvent)
    {
        // A press starts decoding only while scanning is enabled; a release, or any trigger event
        // while disabled, stops it.
        if (scanEnabled.get() && triggerStateChangeEvent.getState())
            startScan();
        else
            stopScan();
    }
}
