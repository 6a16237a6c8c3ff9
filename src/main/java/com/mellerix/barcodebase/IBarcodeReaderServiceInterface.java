/*
 * Declares the calls a barcode reader service answers: the reader's on or off state, its engine
 * type and service version, a Read and a Write for each settings object, a reset and a software
 * trigger. Every call is declared to throw RemoteException, so it can fail in the binder transport
 * as well as through the code it returns. An implementation is obtained through Stub.asInterface,
 * which returns null when it has none, so callers must check for null before the first call.
 */
package com.mellerix.barcodebase;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.mellerix.barcode.decoder.Decoders;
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

/**
 * The reader service's interface (its AIDL side is not in the tree): the methods ReaderManagerAPI calls.
 * Each Write/Read call returns a ClResult ordinal.
 */
public interface IBarcodeReaderServiceInterface {
    /**
     * Reads back the state that SetReaderActive sets.
     */
    boolean GetReaderActive() throws RemoteException;
    /**
     * The engine as an integer code for BcReaderType.valueOf: 2 gives Moto_1D_SE955, and a code
     * the enum lacks, such as 7, gives None.
     */
    int GetScannerType() throws RemoteException;
    /**
     * The version text exactly as the service reports it.
     */
    String GetServiceVersion() throws RemoteException;
    /**
     * The Read calls run in alphabetical order, one for each settings class, and each takes the
     * object of that class. The int they return is an ordinal of ClResult: 0 is S_OK, 1 S_ERR, 2
     * Err_InvalidParameter, 3 Err_NotSupport.
     */
    int ReadAustralianPostal(AustralianPostal settings) throws RemoteException;
    int ReadAztec(Aztec settings) throws RemoteException;
    int ReadChinese2Of5(Chinese2Of5 settings) throws RemoteException;
    int ReadCodabar(Codabar settings) throws RemoteException;
    int ReadCode11(Code11 settings) throws RemoteException;
    int ReadCode128(Code128 settings) throws RemoteException;
    int ReadCode39(Code39 settings) throws RemoteException;
    int ReadCode93(Code93 settings) throws RemoteException;
    int ReadComposite(Composite settings) throws RemoteException;
    int ReadDataMatrix(DataMatrix settings) throws RemoteException;
    /**
     * Takes the Decoders object instead of the settings of a single symbology.
     */
    int ReadDecodersSettings(Decoders settings) throws RemoteException;
    int ReadDutchPostal(DutchPostal settings) throws RemoteException;
    int ReadEan13(Ean13 settings) throws RemoteException;
    int ReadEan8(Ean8 settings) throws RemoteException;
    int ReadGS1128(GS1128 settings) throws RemoteException;
    int ReadGS1DataBar14(GS1DataBar14 settings) throws RemoteException;
    int ReadGS1DataBarExpanded(GS1DataBarExpanded settings) throws RemoteException;
    int ReadGS1DataBarLimited(GS1DataBarLimited settings) throws RemoteException;
    int ReadISBT128(ISBT128 settings) throws RemoteException;
    int ReadIndustrial2Of5(Industrial2Of5 settings) throws RemoteException;
    int ReadInterleaved2Of5(Interleaved2Of5 settings) throws RemoteException;
    int ReadJapanPostal(JapanPostal settings) throws RemoteException;
    int ReadKorean3Of5(Korean3Of5 settings) throws RemoteException;
    int ReadMatrix2Of5(Matrix2Of5 settings) throws RemoteException;
    int ReadMaxiCode(MaxiCode settings) throws RemoteException;
    int ReadMicroPDF417(MicroPDF417 settings) throws RemoteException;
    int ReadMicroQR(MicroQR settings) throws RemoteException;
    int ReadMsi(Msi settings) throws RemoteException;
    /**
     * This call and the next take the notification and output configuration objects, not a
     * symbology's settings.
     */
    int ReadNotificationSettings(NotificationParams settings) throws RemoteException;
    int ReadOutputSettings(ReaderOutputConfiguration settings) throws RemoteException;
    int ReadPDF417(PDF417 settings) throws RemoteException;
    int ReadQRCode(QRCode settings) throws RemoteException;
    int ReadTriopticCode39(TriopticCode39 settings) throws RemoteException;
    int ReadUKPostal(UKPostal settings) throws RemoteException;
    int ReadUPUFICSPostal(UPUFICSPostal settings) throws RemoteException;
    int ReadUSPSPostal(USPSPostal settings) throws RemoteException;
    int ReadUSPostal(USPostal settings) throws RemoteException;
    int ReadUccCoupon(UccCoupon settings) throws RemoteException;
    int ReadUpcA(UpcA settings) throws RemoteException;
    int ReadUpcE(UpcE settings) throws RemoteException;
    int ReadUpcE1(UpcE1 settings) throws RemoteException;
    /**
     * The last Read call, for the user preference object.
     */
    int ReadUserPreferenceSettings(UserPreference settings) throws RemoteException;
    /**
     * Returns the same ClResult ordinal as the Read and Write calls, so 0 means the reset
     * succeeded.
     */
    int ResetToDefault() throws RemoteException;
    /**
     * Switches the reader on or off; it returns nothing, so GetReaderActive is the only way to
     * confirm the change.
     */
    void SetReaderActive(boolean value) throws RemoteException;
    /**
     * Returns no result code, so a failure can show only as a RemoteException.
     */
    void SetSoftwareTriggerBool(boolean value) throws RemoteException;
    /**
     * Each Write call has a Read call that takes the same settings type, and the two lists run in
     * the same order. A return of 3 (Err_NotSupport) means the reader does not support the
     * setting.
     */
    int WriteAustralianPostal(AustralianPostal settings) throws RemoteException;
    int WriteAztec(Aztec settings) throws RemoteException;
    int WriteChinese2Of5(Chinese2Of5 settings) throws RemoteException;
    int WriteCodabar(Codabar settings) throws RemoteException;
    int WriteCode11(Code11 settings) throws RemoteException;
    int WriteCode128(Code128 settings) throws RemoteException;
    int WriteCode39(Code39 settings) throws RemoteException;
    int WriteCode93(Code93 settings) throws RemoteException;
    int WriteComposite(Composite settings) throws RemoteException;
    int WriteDataMatrix(DataMatrix settings) throws RemoteException;
    /**
     * Writes the Decoders object, the counterpart of ReadDecodersSettings.
     */
    int WriteDecodersSettings(Decoders settings) throws RemoteException;
    int WriteDutchPostal(DutchPostal settings) throws RemoteException;
    int WriteEan13(Ean13 settings) throws RemoteException;
    int WriteEan8(Ean8 settings) throws RemoteException;
    int WriteGS1128(GS1128 settings) throws RemoteException;
    int WriteGS1DataBar14(GS1DataBar14 settings) throws RemoteException;
    int WriteGS1DataBarExpanded(GS1DataBarExpanded settings) throws RemoteException;
    int WriteGS1DataBarLimited(GS1DataBarLimited settings) throws RemoteException;
    int WriteISBT128(ISBT128 settings) throws RemoteException;
    int WriteIndustrial2Of5(Industrial2Of5 settings) throws RemoteException;
    int WriteInterleaved2Of5(Interleaved2Of5 settings) throws RemoteException;
    int WriteJapanPostal(JapanPostal settings) throws RemoteException;
    int WriteKorean3Of5(Korean3Of5 settings) throws RemoteException;
    int WriteMatrix2Of5(Matrix2Of5 settings) throws RemoteException;
    int WriteMaxiCode(MaxiCode settings) throws RemoteException;
    int WriteMicroPDF417(MicroPDF417 settings) throws RemoteException;
    int WriteMicroQR(MicroQR settings) throws RemoteException;
    int WriteMsi(Msi settings) throws RemoteException;
    /**
     * Writes notification settings, paired with ReadNotificationSettings.
     */
    int WriteNotificationSettings(NotificationParams settings) throws RemoteException;
    /**
     * Writes the output configuration, paired with ReadOutputSettings.
     */
    int WriteOutputSettings(ReaderOutputConfiguration settings) throws RemoteException;
    int WritePDF417(PDF417 settings) throws RemoteException;
    int WriteQRCode(QRCode settings) throws RemoteException;
    int WriteTriopticCode39(TriopticCode39 settings) throws RemoteException;
    int WriteUKPostal(UKPostal settings) throws RemoteException;
    int WriteUPUFICSPostal(UPUFICSPostal settings) throws RemoteException;
    int WriteUSPSPostal(USPSPostal settings) throws RemoteException;
    int WriteUSPostal(USPostal settings) throws RemoteException;
    int WriteUccCoupon(UccCoupon settings) throws RemoteException;
    int WriteUpcA(UpcA settings) throws RemoteException;
    int WriteUpcE(UpcE settings) throws RemoteException;
    int WriteUpcE1(UpcE1 settings) throws RemoteException;
    /**
     * The last Write call, for the user preference object.
     */
    int WriteUserPreferenceSettings(UserPreference settings) throws RemoteException;

    /**
     * Gives the service's interface when the binder is one served in this process; with no reader service
     * there is no such binder and the caller gets null.
     */
    public static abstract class Stub {
        /**
         * The key under which the binder's local interface must be registered; with any other
         * string, asInterface returns null.
         */
        public static final String DESCRIPTOR = "com.mellerix.barcodebase.IBarcodeReaderServiceInterface";

        /**
         * Returns the in-process implementation, or null when there is none; nothing wraps a
         * binder that lives in another process.
         */
        public static IBarcodeReaderServiceInterface asInterface(IBinder obj) {
            // A null binder returns null at once, before queryLocalInterface could be called on
            // it.
            if (obj == null)
                return null;
            // Asks the binder for its local interface registered under DESCRIPTOR; a binder from
            // another process has none and returns null here.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // An object registered under the descriptor but of another type fails this check and
            // leads to null, so the cast below cannot throw.
            if (local instanceof IBarcodeReaderServiceInterface)
                return (IBarcodeReaderServiceInterface) local;
            // Reached when no local interface of this type exists; callers must treat null as
            // having no service.
            return null;
        }
    }
}
