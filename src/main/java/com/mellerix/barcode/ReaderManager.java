/*
 * Gives an app one shared handle to a separately running barcode reader service and forwards
 * configuration and trigger calls to it through a ReaderManagerAPI object. InitInstance first
 * checks through ActivityManager that the service is running, stores the application context, and
 * builds the single instance; the constructor then fetches the API object and binds to the
 * service. Set_Symbology and Get_Symbology read a parameter object's SymbologyType, cast it to its
 * concrete class and route it to a private helper, which returns the API's ClResult unchanged. The
 * other public methods forward decoder switches, preferences, notification and output settings,
 * reset, active state and software triggers in the same way. Release unbinds, deinitialises and
 * clears the instance, so InitInstance must be called again before further use.
 */
package com.mellerix.barcode;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.mellerix.barcode.decoder.BcReaderType;
import com.mellerix.barcode.decoder.ClResult;
import com.mellerix.barcode.decoder.Decoders;
import com.mellerix.barcode.decoder.SymbologyType;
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
import com.mellerix.barcode.decoderparams.NotificationParams;
import com.mellerix.barcode.decoderparams.PDF417;
import com.mellerix.barcode.decoderparams.QRCode;
import com.mellerix.barcode.decoderparams.ReaderOutputConfiguration;
import com.mellerix.barcode.decoderparams.SymbologyInterface;
import com.mellerix.barcode.decoderparams.TriopticCode39;
import com.mellerix.barcode.decoderparams.UKPostal;
import com.mellerix.barcode.decoderparams.UPUFICSPostal;
import com.mellerix.barcode.decoderparams.USPSPostal;
import com.mellerix.barcode.decoderparams.USPostal;
import com.mellerix.barcode.decoderparams.UccCoupon;
import com.mellerix.barcode.decoderparams.UpcA;
import com.mellerix.barcode.decoderparams.UpcE;
import com.mellerix.barcode.decoderparams.UpcE1;
import com.mellerix.barcode.decoderparams.UserPreference;

import java.io.IOException;
import java.security.InvalidParameterException;

/**
 * <p>
 * The ReaderManager is used to communicate between the application and the reader
 * service .
 * </p>
 * <p>
 * <p/>
 * As this a singleton class the user is required to call InitInstance method to
 * create an instance of the ReaderManager class.
 * There are many symbologies available from which the user can select, edit,
 * and get current values.
 * </p>
 */
public class ReaderManager {

    /**
     * API handle shared by every method. The constructor assigns it from
     * ReaderManagerAPI.GetInstance, and the forwarding methods call through it with no null check,
     * so they assume InitInstance has returned an instance first.
     */
    private static ReaderManagerAPI mReaderManagerAPI;
    /**
     * Application context set by InitInstance just before the constructor runs. Both the
     * constructor, through GetInstance, and isReaderServiceRunning read it, so it must be set
     * before either is reached.
     */
    private static Context mContext = null;
    /**
     * The singleton. It stays null until an InitInstance call finds the service running, and
     * Release sets it back to null.
     */
    private static ReaderManager _instance = null;

    /**
     * Per-instance lock taken only by the two software trigger methods, so their
     * SetSoftwareTriggerBool calls cannot overlap; no other forwarding method takes it.
     */
    Object mMyReaderManagerSemaphore = new Object();

    /**
     * Relies on mContext already holding the application context, which InitInstance sets before
     * calling it. When the service is not running, or GetInstance returns null, the instance is
     * still created but stays unbound.
     */
    protected ReaderManager() {
        /*
         * protected constructor will prevent from instantiating
         */

        mReaderManagerAPI = ReaderManagerAPI.GetInstance(mContext);

        /* start bind service if the reader service is runtime.  */
        if (isReaderServiceRunning() && mReaderManagerAPI != null) {
            // Binding happens once per constructed instance; a later InitInstance call on an
            // existing instance does not bind again.
            mReaderManagerAPI.bindBReaderService();
        }
    }

    /**
     * InitInstance:Gets the singleton instance of ReaderManager.
     * It should be used before using all other access methods.
     *
     * @param context(Context) : The context to work with.
     * @return ReaderManager : Returns an instance of ReaderManager (singleton object),
     * or null if the reader service is not running.
     */
    public static ReaderManager InitInstance(Context context) {

        // For check if reader service is running.
        boolean serviceRunning = false;
        // Uses the caller's context rather than mContext, because on the first call mContext is
        // still null.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so the match cannot be cut off by a
        // list limit. The loop keeps going after a match, but the flag only ever changes from
        // false to true.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches on the service's full class name; the same literal appears in
            // isReaderServiceRunning, so the two checks must be changed together.
            if ("com.mellerix.clbarcodeservice.MainService".equals(info.service.getClassName())) {
                serviceRunning = true;
            }
        }
        // Returning null here leaves both mContext and any existing _instance untouched, so a
        // manager built earlier survives a failed check.
        if (!serviceRunning) {
            return null;
        }

        // Each call replaces the stored context with the application context of the latest one,
        // even when the instance already exists.
        mContext = context.getApplicationContext();
        // Only the first successful call constructs and binds; later calls return the same object
        // after the context update above.
        if (_instance == null) {
            _instance = new ReaderManager();
        }

        // Logging the hash code lets callers confirm from the log whether repeated InitInstance
        // calls, or calls after Release, returned the same object.
        Log.i("ReaderManager", "_instance(ReaderManager) hashcode is " + _instance.hashCode());
        return _instance;
    }

    /*
     * The function get reader type which use by the barcode reader.
     */
    public BcReaderType GetReaderType() {
        // The None starting value is always replaced by whatever the service reports.
        BcReaderType readerType = BcReaderType.None;

        /* Read reader type. */
        readerType = mReaderManagerAPI.GetReaderTypeFromService();

        return readerType;
    }

    /**
     * Triggers a single scan
     */
    public void SoftScanTrigger() {
        // Holds the same lock as SoftwareTriggerAndGetDataFromKeyboardEmulation, so the two
        // trigger modes are sent one at a time.
        synchronized (mMyReaderManagerSemaphore) {
            // The flag picks the trigger mode: true here requests a single scan, while the
            // keyboard emulation method sends false through the same call.
            mReaderManagerAPI.SetSoftwareTriggerBool(true);
        }
    }

    /**
     * Releases the ReaderManager instance as well as the service binding it used.
     */
    public void Release() {

        /* Release bind service if the ReaderService is runtime. */
        if (isReaderServiceRunning() && mReaderManagerAPI != null) {

            /* Release bind service. */
            mReaderManagerAPI.unbindBReaderService();
            // Any InvalidParameterException, SecurityException or IOException from deinit is
            // printed and swallowed, so Release always goes on to clear the instance below.
            try {

                //throw Exception
                if (false) {
                    throw new IOException();
                }

                // Runs after the unbind, and only on the path where the service was found running
                // at release time; if the service has already stopped, both unbind and deinit are
                // skipped.
                mReaderManagerAPI.deinit();

            } catch (InvalidParameterException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


        }

        // The static API handle is not cleared here; the next InitInstance creates a new
        // ReaderManager whose constructor fetches the handle again from GetInstance.
        if (_instance != null) {

            try {
                // Any Throwable from finalize is printed and ignored, so the field is still
                // cleared on the next line.
                _instance.finalize();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // After this, calling the instance methods through an old reference still uses the
            // static API handle, but InitInstance will build and bind a fresh instance.
            _instance = null;
        }
    }


    /**
     * GetBarcodeApiVer:Gets the barcode service version
     *
     * @return String : version
     */
    public String Get_BarcodeServiceVer() {
        String retStr = null;

        // Version string as reported by the service, unlike GetBarcodeAPIVersion, which returns a
        // constant held in this class.
        retStr = mReaderManagerAPI.GetBarcodeServiceVer();

        return retStr;
    }

    /**
     * Sends one symbology's settings to the reader. base must not be null, since GetSymbologyType
     * is called on it, and its runtime class must match the type it reports, or the cast in the
     * chosen case throws ClassCastException. For example, a Code39 object reporting Code39 goes to
     * Set_Code39 and then to SetCode39 on the API, and that call's result is returned.
     */
    public ClResult Set_Symbology(SymbologyInterface base) {
        // Returned as is when the reported type has no case in the switch below.
        ClResult result = ClResult.Err_NotSupport;

        // Set symbology parameter each type.
        SymbologyType symbology = base.GetSymbologyType();
        // A null SymbologyType makes this switch throw NullPointerException instead of falling
        // through to Err_NotSupport.
        switch (symbology) {
            case Codabar:
                result = Set_Codabar((Codabar) base);
                break;

            case Code11:
                result = Set_Code11((Code11) base);
                break;

            case Code39:
                result = Set_Code39((Code39) base);
                break;

            case TriopticCode39:
                result = Set_TriopticCode39((TriopticCode39) base);
                break;

            case Code93:
                result = Set_Code93((Code93) base);
                break;

            case Code128:
                result = Set_Code128((Code128) base);
                break;

            case GS1128:
                result = Set_GS1128((GS1128) base);
                break;

            case ISBT128:
                result = Set_ISBT128((ISBT128) base);
                break;

            case Chinese2Of5:
                result = Set_Chinese2Of5((Chinese2Of5) base);
                break;

            case Industrial2Of5:
                result = Set_Industrial2Of5((Industrial2Of5) base);
                break;

            case Interleaved2Of5:
                result = Set_Interleaved2Of5((Interleaved2Of5) base);
                break;

            case Matrix2Of5:
                result = Set_Matrix2Of5((Matrix2Of5) base);
                break;

            case GS1DataBar14:
                result = Set_GS1DataBar14((GS1DataBar14) base);
                break;

            case GS1DataBarExpanded:
                result = Set_GS1DataBarExpanded((GS1DataBarExpanded) base);
                break;

            case GS1DataBarLimited:
                result = Set_GS1DataBarLimited((GS1DataBarLimited) base);
                break;

            case Msi:
                result = Set_Msi((Msi) base);
                break;

            case Ean8:
                result = Set_Ean8((Ean8) base);
                break;

            case Ean13:
                result = Set_Ean13((Ean13) base);
                break;

            case UccCoupon:
                result = Set_UccCoupon((UccCoupon) base);
                break;

            case UpcA:
                result = Set_UpcA((UpcA) base);
                break;

            case UpcE:
                result = Set_UpcE((UpcE) base);
                break;

            case UpcE1:
                result = Set_UpcE1((UpcE1) base);
                break;

            case Composite:
                result = Set_Composite((Composite) base);
                break;

            case USPostal:
                result = Set_USPostal((USPostal) base);
                break;

            case UKPostal:
                result = Set_UKPostal((UKPostal) base);
                break;

            case JapanPostal:
                result = Set_JapanPostal((JapanPostal) base);
                break;

            case AustralianPostal:
                result = Set_AustralianPostal((AustralianPostal) base);
                break;

            case DutchPostal:
                result = Set_DutchPostal((DutchPostal) base);
                break;

            case USPSPostal:
                result = Set_USPSPostal((USPSPostal) base);
                break;

            case UPUFICSPostal:
                result = Set_UPUFICSPostal((UPUFICSPostal) base);
                break;

            case PDF417:
                result = Set_PDF417((PDF417) base);
                break;

            case MicroPDF417:
                result = Set_MicroPDF417((MicroPDF417) base);
                break;

            case DataMatrix:
                result = Set_DataMatrix((DataMatrix) base);
                break;

            case MaxiCode:
                result = Set_MaxiCode((MaxiCode) base);
                break;

            case QRCode:
                result = Set_QRCode((QRCode) base);
                break;

            case MicroQR:
                result = Set_MicroQR((MicroQR) base);
                break;

            case Aztec:
                result = Set_Aztec((Aztec) base);
                break;

            case Korean3Of5:
                result = Set_Korean3Of5((Korean3Of5) base);
                break;
        }

        return result;
    }

    /**
     * Reads one symbology's settings from the reader into base, which the API fills in place; the
     * dispatch, cast rule and Err_NotSupport default are the same as in Set_Symbology.
     */
    public ClResult Get_Symbology(SymbologyInterface base) {
        // Returned as is when the reported type has no case in the switch below.
        ClResult result = ClResult.Err_NotSupport;

        // Get symbology parameter each type.
        SymbologyType symbology = base.GetSymbologyType();
        // Each case here calls the Get_ helper paired with the Set_ helper in the same case of
        // Set_Symbology, so a new symbology needs a case in both switches.
        switch (symbology) {
            case Codabar:
                result = Get_Codabar((Codabar) base);
                break;

            case Code11:
                result = Get_Code11((Code11) base);
                break;

            case Code39:
                result = Get_Code39((Code39) base);
                break;

            case TriopticCode39:
                result = Get_TriopticCode39((TriopticCode39) base);
                break;

            case Code93:
                result = Get_Code93((Code93) base);
                break;

            case Code128:
                result = Get_Code128((Code128) base);
                break;

            case GS1128:
                result = Get_GS1128((GS1128) base);
                break;

            case ISBT128:
                result = Get_ISBT128((ISBT128) base);
                break;

            case Chinese2Of5:
                result = Get_Chinese2Of5((Chinese2Of5) base);
                break;

            case Industrial2Of5:
                result = Get_Industrial2Of5((Industrial2Of5) base);
                break;

            case Interleaved2Of5:
                result = Get_Interleaved2Of5((Interleaved2Of5) base);
                break;

            case Matrix2Of5:
                result = Get_Matrix2Of5((Matrix2Of5) base);
                break;

            case GS1DataBar14:
                result = Get_GS1DataBar14((GS1DataBar14) base);
                break;

            case GS1DataBarExpanded:
                result = Get_GS1DataBarExpanded((GS1DataBarExpanded) base);
                break;

            case GS1DataBarLimited:
                result = Get_GS1DataBarLimited((GS1DataBarLimited) base);
                break;

            case Msi:
                result = Get_Msi((Msi) base);
                break;

            case Ean8:
                result = Get_Ean8((Ean8) base);
                break;

            case Ean13:
                result = Get_Ean13((Ean13) base);
                break;

            case UccCoupon:
                result = Get_UccCoupon((UccCoupon) base);
                break;

            case UpcA:
                result = Get_UpcA((UpcA) base);
                break;

            case UpcE:
                result = Get_UpcE((UpcE) base);
                break;

            case UpcE1:
                result = Get_UpcE1((UpcE1) base);
                break;

            case Composite:
                result = Get_Composite((Composite) base);
                break;

            case USPostal:
                result = Get_USPostal((USPostal) base);
                break;

            case UKPostal:
                result = Get_UKPostal((UKPostal) base);
                break;

            case JapanPostal:
                result = Get_JapanPostal((JapanPostal) base);
                break;

            case AustralianPostal:
                result = Get_AustralianPostal((AustralianPostal) base);
                break;

            case DutchPostal:
                result = Get_DutchPostal((DutchPostal) base);
                break;

            case USPSPostal:
                result = Get_USPSPostal((USPSPostal) base);
                break;

            case UPUFICSPostal:
                result = Get_UPUFICSPostal((UPUFICSPostal) base);
                break;

            case PDF417:
                result = Get_PDF417((PDF417) base);
                break;

            case MicroPDF417:
                result = Get_MicroPDF417((MicroPDF417) base);
                break;

            case DataMatrix:
                result = Get_DataMatrix((DataMatrix) base);
                break;

            case MaxiCode:
                result = Get_MaxiCode((MaxiCode) base);
                break;

            case QRCode:
                result = Get_QRCode((QRCode) base);
                break;

            case MicroQR:
                result = Get_MicroQR((MicroQR) base);
                break;

            case Aztec:
                result = Get_Aztec((Aztec) base);
                break;

            case Korean3Of5:
                result = Get_Korean3Of5((Korean3Of5) base);
                break;
        }

        return result;
    }

    /**
     * Each private helper follows this pattern: the Err_NotSupport starting value is always
     * overwritten by the API result, so the caller sees only what the API returns. Set_ helpers
     * send the object's fields, and Get_ helpers let the API fill the same object.
     */
    private ClResult Set_Code39(Code39 Code39Params) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetCode39(Code39Params);
        return rc;
    }

    /**
     * The caller's Code39 object is handed to the API, which fills it in place.
     */
    private ClResult Get_Code39(Code39 Code39Params) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetCode39(Code39Params);
        return rc;
    }

    /**
     * Trioptic Code 39 has its own SymbologyType case and its own API pair, separate from Code39.
     */
    private ClResult Set_TriopticCode39(TriopticCode39 code39params) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetTriopticCode39(code39params);
        return rc;
    }

    /**
     * Reached only from the TriopticCode39 case of Get_Symbology.
     */
    private ClResult Get_TriopticCode39(TriopticCode39 code39params) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetTriopticCode39(code39params);
        return rc;
    }

    /**
     * Korean3Of5 is the last case in both dispatch switches.
     */
    private ClResult Set_Korean3Of5(Korean3Of5 korean3Of5) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetKorean3Of5(korean3Of5);
        return rc;
    }

    private ClResult Get_Korean3Of5(Korean3Of5 korean3Of5) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetKorean3Of5(korean3Of5);
        return rc;
    }

    /**
     * Forwards the Code93 parameters unchanged to the API.
     */
    private ClResult Set_Code93(Code93 Code93Params) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetCode93(Code93Params);
        return rc;
    }

    private ClResult Get_Code93(Code93 Code93Params) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetCode93(Code93Params);
        return rc;
    }

    /**
     * The parameter is named after its type, so inside this method Code11 refers to the argument,
     * not the class.
     */
    private ClResult Set_Code11(Code11 Code11) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetCode11(Code11);
        return rc;
    }

    private ClResult Get_Code11(Code11 Code11) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetCode11(Code11);
        return rc;
    }

    /**
     * Forwards the Codabar parameters unchanged to the API.
     */
    private ClResult Set_Codabar(Codabar CodabarParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetCodabar(CodabarParams);
        return rc;
    }

    private ClResult Get_Codabar(Codabar CodabarParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetCodabar(CodabarParams);
        return rc;
    }

    /**
     * Code128, GS1128 and ISBT128 each have their own SymbologyType case and API pair, so changing
     * Code128 settings does not go through the GS1128 or ISBT128 calls.
     */
    private ClResult Set_Code128(Code128 Code128Params) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetCode128(Code128Params);
        return rc;
    }

    private ClResult Get_Code128(Code128 Code128Params) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetCode128(Code128Params);
        return rc;
    }

    private ClResult Set_GS1128(GS1128 GS1128Params) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetGS1128(GS1128Params);
        return rc;
    }

    private ClResult Get_GS1128(GS1128 GS1128Params) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetGS1128(GS1128Params);
        return rc;
    }

    private ClResult Set_ISBT128(ISBT128 ISBT128Params) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetISBT128(ISBT128Params);
        return rc;
    }

    private ClResult Get_ISBT128(ISBT128 ISBT128Params) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetISBT128(ISBT128Params);
        return rc;
    }

    /**
     * Chinese2Of5 settings go through this helper only; the other 2 of 5 variants each have their
     * own.
     */
    private ClResult Set_Chinese2Of5(Chinese2Of5 Chinese2Of5Params) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetChinese2Of5(Chinese2Of5Params);
        return rc;
    }

    private ClResult Get_Chinese2Of5(Chinese2Of5 Chinese2Of5Params) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetChinese2Of5(Chinese2Of5Params);
        return rc;
    }

    private ClResult Set_Industrial2Of5(Industrial2Of5 Industrial2Of5Params) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetIndustrial2Of5(Industrial2Of5Params);
        return rc;
    }

    private ClResult Get_Industrial2Of5(Industrial2Of5 Industrial2Of5Params) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetIndustrial2Of5(Industrial2Of5Params);
        return rc;
    }

    /**
     * Interleaved2Of5 has its own case, separate from Industrial2Of5 and Matrix2Of5.
     */
    private ClResult Set_Interleaved2Of5(Interleaved2Of5 Interleaved2Of5Params) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetInterleaved2Of5(Interleaved2Of5Params);
        return rc;
    }

    private ClResult Get_Interleaved2Of5(Interleaved2Of5 Interleaved2Of5Params) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetInterleaved2Of5(Interleaved2Of5Params);
        return rc;
    }

    /**
     * The three GS1 DataBar variants each have a separate helper pair and API call.
     */
    private ClResult Set_GS1DataBar14(GS1DataBar14 GS1DataBar14Params) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetGS1DataBar14(GS1DataBar14Params);
        return rc;
    }

    private ClResult Get_GS1DataBar14(GS1DataBar14 GS1DataBar14Params) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetGS1DataBar14(GS1DataBar14Params);
        return rc;
    }

    private ClResult Set_GS1DataBarExpanded(GS1DataBarExpanded GS1DataBarExpandedParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetGS1DataBarExpanded(GS1DataBarExpandedParams);
        return rc;
    }

    private ClResult Get_GS1DataBarExpanded(GS1DataBarExpanded GS1DataBarExpandedParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetGS1DataBarExpanded(GS1DataBarExpandedParams);
        return rc;
    }

    private ClResult Set_GS1DataBarLimited(GS1DataBarLimited GS1DataBarLimitedParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetGS1DataBarLimited(GS1DataBarLimitedParams);
        return rc;
    }

    private ClResult Get_GS1DataBarLimited(GS1DataBarLimited GS1DataBarLimitedParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetGS1DataBarLimited(GS1DataBarLimitedParams);
        return rc;
    }

    /**
     * Forwards the Msi parameters unchanged to the API.
     */
    private ClResult Set_Msi(Msi MsiParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetMsi(MsiParams);
        return rc;
    }

    private ClResult Get_Msi(Msi MsiParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetMsi(MsiParams);
        return rc;
    }

    /**
     * EAN-8 and EAN-13 are configured through separate helpers and API calls.
     */
    private ClResult Set_Ean8(Ean8 Ean8Params) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetEan8(Ean8Params);
        return rc;
    }

    private ClResult Get_Ean8(Ean8 Ean8Params) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetEan8(Ean8Params);
        return rc;
    }

    private ClResult Set_Ean13(Ean13 Ean13Params) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetEan13(Ean13Params);
        return rc;
    }

    private ClResult Get_Ean13(Ean13 Ean13Params) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetEan13(Ean13Params);
        return rc;
    }

    /**
     * UpcA, UpcE and UpcE1 are separate cases, each with its own API pair.
     */
    private ClResult Set_UpcA(UpcA UpcAParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetUpcA(UpcAParams);
        return rc;
    }

    private ClResult Get_UpcA(UpcA UpcAParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetUpcA(UpcAParams);
        return rc;
    }

    private ClResult Set_UpcE(UpcE UpcEParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetUpcE(UpcEParams);
        return rc;
    }

    private ClResult Get_UpcE(UpcE UpcEParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetUpcE(UpcEParams);
        return rc;
    }

    private ClResult Set_UpcE1(UpcE1 UpcE1Params) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetUpcE1(UpcE1Params);
        return rc;
    }

    private ClResult Get_UpcE1(UpcE1 UpcE1Params) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetUpcE1(UpcE1Params);
        return rc;
    }

    /**
     * Matrix2Of5 appears after the UPC helpers here but is dispatched from the 2 of 5 group in the
     * switches.
     */
    private ClResult Set_Matrix2Of5(Matrix2Of5 Matrix2Of5Params) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetMatrix2Of5(Matrix2Of5Params);
        return rc;
    }

    private ClResult Get_Matrix2Of5(Matrix2Of5 Matrix2Of5Params) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetMatrix2Of5(Matrix2Of5Params);
        return rc;
    }

    /**
     * SetDecodersStatus : Method used to define all the decoders which will be
     * enabled\disabled on the next scan
     *
     * @param decoders : object contains all decoders which will be enabled\disabled
     * @return Success / Error
     */
    public ClResult Set_Decoders_Status(Decoders decoders) {
        // Decoders carries the on and off switches for all decoders in one object, separate from
        // the per-symbology parameter objects passed to Set_Symbology; the API names this call
        // SetSymbologySwitch.
        ClResult rc = ClResult.Err_NotSupport;

        rc = mReaderManagerAPI.SetSymbologySwitch(decoders);

        return rc;
    }

    /**
     * GetDecodersStatus : Method used to read current status of all decoders
     *
     * @param decoders : object to be filled in with all decoders current
     *                 status.
     * @return Success / Error
     */
    public ClResult Get_Decoders_Status(Decoders decoders) {
        // The starting value is always overwritten by the result of GetSymbologySwitch, which
        // fills the caller's Decoders object in place.
        ClResult rc = ClResult.Err_NotSupport;

        rc = mReaderManagerAPI.GetSymbologySwitch(decoders);

        return rc;
    }


    /**
     * SetUserPreferences : Method used to write preferences to reader
     *
     * @param prefs : object of user preferences to be written to reader
     * @return Success / Error
     */
    public ClResult Set_UserPreferences(UserPreference prefs) {
        ClResult rc = ClResult.Err_NotSupport;

        // The whole UserPreference object is sent in one call, and the API result is returned
        // unchanged.
        rc = mReaderManagerAPI.SetUserPreferences(prefs);

        return rc;
    }

    /**
     * GetUserPreferences : Method used to get current user preferences from
     * reader
     *
     * @param prefs : object of user preferences to be read from reader
     * @return Success / Error
     */
    public ClResult Get_UserPreferences(UserPreference prefs) {
        ClResult rc = ClResult.Err_NotSupport;

        // The caller's object receives the values, so a fresh or reused UserPreference can be
        // passed in.
        rc = mReaderManagerAPI.GetUserPreferences(prefs);

        return rc;
    }

    /**
     * Sends notification settings through SetNotificationParams and returns its result unchanged;
     * the Err_NotSupport starting value is never returned.
     */
    public ClResult Set_NotificationParams(NotificationParams prefs) {
        ClResult rc = ClResult.Err_NotSupport;

        rc = mReaderManagerAPI.SetNotificationParams(prefs);

        return rc;
    }

    /**
     * outparams is filled in place by the API; only the status code is returned.
     */
    public ClResult Get_NotificationParams(NotificationParams outparams) {
        ClResult rc = ClResult.Err_NotSupport;

        rc = mReaderManagerAPI.GetNotificationParams(outparams);

        return rc;
    }

    /**
     * The API names this setting DataOutputSettings, so the matching API methods are
     * SetDataOutputSettings and GetDataOutputSettings rather than anything named after
     * ReaderOutputConfiguration.
     */
    public ClResult Set_ReaderOutputConfiguration(ReaderOutputConfiguration reader_output_conf) {
        ClResult retResult = ClResult.Err_NotSupport;

        retResult = mReaderManagerAPI.SetDataOutputSettings(reader_output_conf);

        return retResult;
    }

    /**
     * Fills reader_output_conf in place with the service's current output settings.
     */
    public ClResult Get_ReaderOutputConfiguration(ReaderOutputConfiguration reader_output_conf) {
        ClResult retResult = ClResult.Err_NotSupport;

        retResult = mReaderManagerAPI.GetDataOutputSettings(reader_output_conf);

        return retResult;
    }

    /**
     * Same service check as InitInstance, but through the stored mContext, so it only works after
     * InitInstance has set that field. It returns on the first match, and the constructor and
     * Release use it to decide whether to bind or unbind.
     */
    private boolean isReaderServiceRunning() {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.mellerix.clbarcodeservice.MainService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forwards a reset-to-defaults request to the service and returns its status code.
     */
    public ClResult ResetReaderToDefault() {

        ClResult rc = ClResult.Err_NotSupport;

        rc = mReaderManagerAPI.Reset_Reader_To_Default();

        return rc;
    }

    public ClResult SetActive(boolean bActive) {

        // Returns the API's ClResult directly, without the Err_NotSupport starting value used
        // elsewhere.
        return mReaderManagerAPI.SetActive(bActive);
    }

    /**
     * The false starting value is always replaced by the API's answer.
     */
    public boolean GetActive() {
        boolean rc = false;
        rc = mReaderManagerAPI.GetActive();
        return rc;
    }

    /**
     * Composite helpers appear here in Get, then Set order, the reverse of the order used above;
     * both are reached only through the two dispatch switches.
     */
    private ClResult Get_Composite(Composite CompositeParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetComposite(CompositeParams);
        return rc;
    }

    private ClResult Set_Composite(Composite CompositeParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetComposite(CompositeParams);
        return rc;
    }

    /**
     * The postal symbologies, USPostal, UKPostal, JapanPostal, AustralianPostal, DutchPostal,
     * USPSPostal and UPUFICSPostal, each have their own helper pair and API call.
     */
    private ClResult Get_USPostal(USPostal USPostalParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetUSPostal(USPostalParams);
        return rc;
    }

    private ClResult Set_USPostal(USPostal USPostalParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetUSPostal(USPostalParams);
        return rc;
    }

    private ClResult Get_UKPostal(UKPostal UKPostalParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetUKPostal(UKPostalParams);
        return rc;
    }

    private ClResult Set_UKPostal(UKPostal UKPostalParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetUKPostal(UKPostalParams);
        return rc;
    }

    private ClResult Get_JapanPostal(JapanPostal JapanPostalParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetJapanPostal(JapanPostalParams);
        return rc;
    }

    private ClResult Set_JapanPostal(JapanPostal JapanPostalParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetJapanPostal(JapanPostalParams);
        return rc;
    }

    private ClResult Get_AustralianPostal(AustralianPostal AustralianPostalParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetAustralianPostal(AustralianPostalParams);
        return rc;
    }

    private ClResult Set_AustralianPostal(AustralianPostal AustralianPostalParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetAustralianPostal(AustralianPostalParams);
        return rc;
    }

    private ClResult Get_DutchPostal(DutchPostal DutchPostalParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetDutchPostal(DutchPostalParams);
        return rc;
    }

    private ClResult Set_DutchPostal(DutchPostal DutchPostalParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetDutchPostal(DutchPostalParams);
        return rc;
    }

    private ClResult Get_USPSPostal(USPSPostal USPSPostalParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetUSPSPostal(USPSPostalParams);
        return rc;
    }

    private ClResult Set_USPSPostal(USPSPostal USPSPostalParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetUSPSPostal(USPSPostalParams);
        return rc;
    }

    private ClResult Get_UPUFICSPostal(UPUFICSPostal UPUFICSPostalParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetUPUFICSPostal(UPUFICSPostalParams);
        return rc;
    }

    private ClResult Set_UPUFICSPostal(UPUFICSPostal UPUFICSPostalParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetUPUFICSPostal(UPUFICSPostalParams);
        return rc;
    }

    /**
     * The 2D symbologies from here on, PDF417, MicroPDF417, DataMatrix, MaxiCode, QRCode, MicroQR
     * and Aztec, follow the same pattern: each forwards to its own API call.
     */
    private ClResult Get_PDF417(PDF417 PDF417Params) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetPDF417(PDF417Params);
        return rc;
    }

    private ClResult Set_PDF417(PDF417 PDF417Params) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetPDF417(PDF417Params);
        return rc;
    }

    private ClResult Get_MicroPDF417(MicroPDF417 MicroPDF417Params) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetMicroPDF417(MicroPDF417Params);
        return rc;
    }

    private ClResult Set_MicroPDF417(MicroPDF417 MicroPDF417Params) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetMicroPDF417(MicroPDF417Params);
        return rc;
    }

    private ClResult Get_DataMatrix(DataMatrix DataMatrixParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetDataMatrix(DataMatrixParams);
        return rc;
    }

    private ClResult Set_DataMatrix(DataMatrix DataMatrixParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetDataMatrix(DataMatrixParams);
        return rc;
    }

    private ClResult Get_MaxiCode(MaxiCode MaxiCodeParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetMaxiCode(MaxiCodeParams);
        return rc;
    }

    private ClResult Set_MaxiCode(MaxiCode MaxiCodeParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetMaxiCode(MaxiCodeParams);
        return rc;
    }

    private ClResult Get_QRCode(QRCode QRCodeParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetQRCode(QRCodeParams);
        return rc;
    }

    private ClResult Set_QRCode(QRCode QRCodeParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetQRCode(QRCodeParams);
        return rc;
    }

    private ClResult Get_MicroQR(MicroQR MicroQRParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetMicroQR(MicroQRParams);
        return rc;
    }

    private ClResult Set_MicroQR(MicroQR MicroQRParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetMicroQR(MicroQRParams);
        return rc;
    }

    private ClResult Get_Aztec(Aztec AztecParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetAztec(AztecParams);
        return rc;
    }

    private ClResult Set_Aztec(Aztec AztecParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetAztec(AztecParams);
        return rc;
    }

    /**
     * The coupon parameters are read into CouponParams by the API, and the status code is
     * returned.
     */
    private ClResult Get_UccCoupon(UccCoupon CouponParams) {
        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.GetUccCoupon(CouponParams);
        return rc;
    }

    /**
     * Reached only from the UccCoupon case of Set_Symbology.
     */
    private ClResult Set_UccCoupon(UccCoupon CouponParams) {

        ClResult rc = ClResult.Err_NotSupport;
        rc = mReaderManagerAPI.SetUccCoupon(CouponParams);
        return rc;
    }

    /**
     * Triggers a scan whose data is delivered through keyboard emulation.
     */
    public void SoftwareTriggerAndGetDataFromKeyboardEmulation() {
        // Holds the same lock as SoftScanTrigger; passing false selects the keyboard emulation
        // delivery instead of a single scan.
        synchronized (mMyReaderManagerSemaphore) {
            mReaderManagerAPI.SetSoftwareTriggerBool(false);
        }
    }


    /**
     * For ReaderManager API version
     */
    public String GetBarcodeAPIVersion() {
        // A fixed string held in this class and never fetched from the service, so it can differ
        // from the value returned by Get_BarcodeServiceVer.
        return "1.1.5-acme";
    }


}
