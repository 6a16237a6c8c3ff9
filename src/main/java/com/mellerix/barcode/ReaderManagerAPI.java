/*
 * Wraps a bound barcode reader service behind a process-wide singleton, so app code can read and
 * write per-symbology decoder settings, user preferences, notification and output settings, and
 * control the reader. A caller gets the object from GetInstance and then calls bindBReaderService,
 * which looks for the service among the running services and binds to it. When the binding
 * completes, onServiceConnected stores the remote interface in mService and sends a broadcast;
 * after that the Set and Get methods can reach the service. Most of those methods pass a settings
 * object to a matching Write or Read call and map the returned integer to a ClResult by ordinal,
 * reporting a RemoteException as S_ERR. Several setters first check numeric ranges and return
 * Err_InvalidParameter without any remote call.
 */
package com.mellerix.barcode;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.mellerix.barcode.decoder.BcReaderType;
import com.mellerix.barcode.decoder.ClResult;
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
import com.mellerix.barcodebase.IBarcodeReaderServiceInterface;
import com.mellerix.barcodebase.ReaderDataStruct;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/** 
 *<p>
 * This is the Reader Manager to use the Reader Service
 * </p>
 *
 */
public class ReaderManagerAPI extends Application implements Serializable 
{
	
    /**
     * Shared singleton that GetInstance and GetExistInstance hand out; it stays null until the
     * first GetInstance call and returns to null after deinit.
     */
    private static ReaderManagerAPI _instance = null;
    /**
     * Static context that binding, unbinding and the connected broadcast all use; whichever caller
     * last passed a context to GetInstance decides which context these operations run through.
     */
    private static Context context = null;
    /**
     * Set true in onServiceConnected and false in unbindBReaderService; while it is true,
     * bindBReaderService skips its search, and while it is false, unbindBReaderService does
     * nothing.
     */
    private boolean bindServiceFlag = false;
    
    /**
     * Does no binding or setup of its own; GetInstance creates the singleton through this
     * constructor, and the service connection is made later by bindBReaderService.
     */
    public ReaderManagerAPI()
    {
    	
    }
    
    /**
     * This stores data information about a specific reader. See {@link com.mellerix.barcodebase.ReaderDataStruct}
     */
    protected  ReaderDataStruct[] m_rds;
    /**
     * Remote interface to the reader service, assigned only in onServiceConnected; each forwarding
     * method below dereferences it, so the binding must have completed before any of them is
     * called.
     */
    IBarcodeReaderServiceInterface mService = null;
    
    /**
     * @return The instance of  ReaderManager  ( singleton )
     */
    
    public static ReaderManagerAPI GetInstance( Context ctx ) {		
    	
		// The static context is replaced on every call, even when the instance already exists.
		// Binding and unbinding use the application context of the most recent caller, and the
		// connected broadcast uses that context itself.
		context = ctx;
		
		// The object is created lazily on the first call, and later calls reuse it; after deinit,
		// the next call creates a fresh object whose bindServiceFlag and mService start over.
		if ( _instance == null )
            _instance = new ReaderManagerAPI();
		
		// Logging the hash code lets callers in different components confirm from the log that
		// they received the same object.
		Log.i("ReaderManager", "_instance(ReaderManagerAPI) hashcode is " + _instance.hashCode() );
		
        return _instance ;
    }
    
    /**
     * This method is used to get a reference to the existing BarcodeReader
     * @return The instance of  ReaderManager  ( singleton ), or null if none was created
     */
    
    public static ReaderManagerAPI GetExistInstance(  ) {		
		// Unlike GetInstance, this neither creates an object nor replaces the static context, so
		// it returns null before the first GetInstance call or after deinit.
		return _instance ;
    }
    
    /**
     * This method is used to remove the reference to the Barcode reader instance
     */
    
    public void deinit(){
		// Only the static reference is cleared; any binding held through conn and the static
		// context are left as they are, so call unbindBReaderService first if the connection
		// should be released.
		_instance = null;
    }
    
    /**
     * Validates the two length fields and then writes the Code39 settings to the service; the
     * returned ClResult comes from the service unless validation or the remote call fails first.
     */
    public ClResult SetCode39(Code39 Decoder){
		
     	// Both lengths must lie in 0 to 55 inclusive; for example, length1 = 56 or length2 = -1
     	// returns Err_InvalidParameter, and no remote call is made, so the service never sees
     	// out-of-range lengths.
     	if ( (Decoder.length1 < 0) || ( Decoder.length1 > 55 )   ) 
			return  ClResult.Err_InvalidParameter ;
		if ( (Decoder.length2 < 0) || ( Decoder.length2 > 55 )   )
			return  ClResult.Err_InvalidParameter ;


		int result;
		try {

			// The whole settings object is sent in one remote call, and the service's integer
			// status comes back as the result.
			result = mService.WriteCode39(Decoder);
			// The integer is used as an index into ClResult.values(), so the service's status
			// codes must match the enum's declaration order and stay within 0 to values().length -
			// 1; for example, 0 maps to the first declared constant.
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			// A failed remote call is printed and collapsed into S_ERR, so the caller cannot tell
			// a transport failure apart from a service that itself reported S_ERR.
			return ClResult.S_ERR;

		}

	}
	
	/**
	 * Performs no local check; it hands the caller's object to ReadCode39 and maps the returned
	 * status the same way as the setter.
	 */
	public ClResult GetCode39(Code39 Decoder){
		
    	
    	int result;

		try {

			result = mService.ReadCode39(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}

	}

	/**
	 * Has no range check, unlike the Code39 setter; every field value is passed to the service as
	 * it is.
	 */
	public ClResult SetKorean3Of5(Korean3Of5 Decoder ) {
		
		int result;
     
		try {
			
			result = mService.WriteKorean3Of5(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
	}
	
	public ClResult GetKorean3Of5(Korean3Of5 Decoder) {
		
        int result;
     
		try {
			
			result = mService.ReadKorean3Of5(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
	}


	public ClResult SetTriopticCode39(TriopticCode39 Decoder ) {
		
		int result;
     
		try {
			result = mService.WriteTriopticCode39(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
	}
	
	public ClResult GetTriopticCode39(TriopticCode39 Decoder) {
		
        int result;
     
		try {
			
			result = mService.ReadTriopticCode39(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
	}

	/**
	 * Applies the same 0 to 55 inclusive bounds to length1 and length2 as SetCode39 before writing
	 * Code93 settings; for example, length2 = 60 returns Err_InvalidParameter.
	 */
	public ClResult SetCode93(Code93 Decoder) {
		
     	if ( (Decoder.length1 < 0) || ( Decoder.length1 > 55 )   ) 
			return  ClResult.Err_InvalidParameter ;
		if ( (Decoder.length2 < 0) || ( Decoder.length2 > 55 ) )
			return  ClResult.Err_InvalidParameter ;
		
		int result;
     
		try {
			
			result = mService.WriteCode93(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
		
	
	}
	
	public ClResult GetCode93(Code93 Decoder){
		int result;
     
		try {
			
			result = mService.ReadCode93(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
		
	}
	
	/**
	 * Code11 lengths go through the same 0 to 55 check; a length of 55 passes, while 56 is
	 * rejected locally.
	 */
	public ClResult SetCode11(Code11 Decoder ){
		
     	if ( (Decoder.length1 < 0) || ( Decoder.length1 > 55 )   ) 
			return  ClResult.Err_InvalidParameter ;
		if ( (Decoder.length2 < 0) || ( Decoder.length2 > 55 ) )
			return  ClResult.Err_InvalidParameter ;
		
        int result;
		
		try {
			
			result = mService.WriteCode11(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
		

	}
	
	public ClResult GetCode11(Code11 Decoder){
	

		int result;
    
		try {
			
			result = mService.ReadCode11(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
		

	}

	
	/**
	 * Codabar settings are validated with the same length bounds before the remote write, so a
	 * negative length never reaches WriteCodabar.
	 */
	public ClResult SetCodabar(Codabar Decoder ) {
		
     	if ( (Decoder.length1 < 0) || ( Decoder.length1 > 55 )   ) 
			return  ClResult.Err_InvalidParameter ;
		if ( (Decoder.length2 < 0) || ( Decoder.length2 > 55 ) )
			return  ClResult.Err_InvalidParameter ;
		
        int result;
		
		try {
			
			result = mService.WriteCodabar(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
		

		
	
	}
	
	public ClResult GetCodabar(Codabar Decoder){
		
        int result;
		
		try {
			
			result = mService.ReadCodabar(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
		

	}

	/**
	 * Has no local validation; Code128 fields go straight to the service, and any rejection can
	 * only come back as a ClResult from the service.
	 */
	public ClResult SetCode128(Code128 Decoder  ) {
		
        int result;
		
		try {
			
			result = mService.WriteCode128(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
		
	}
	
	public ClResult GetCode128(Code128 Decoder){
	
        int result;
		
		try {
			
			result = mService.ReadCode128(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}

	}

	public ClResult SetChinese2Of5(Chinese2Of5  Decoder ){
		int result;
		
		try {
			
			result = mService.WriteChinese2Of5(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
	}
	
	public ClResult GetChinese2Of5(Chinese2Of5  Decoder){
		
		int result;
		
		try {
			
			result = mService.ReadChinese2Of5(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
	}
	/**
	 * Matrix2Of5 lengths are checked against 0 to 55 inclusive before the remote write, matching
	 * the other length-limited symbologies.
	 */
	public ClResult SetMatrix2Of5( Matrix2Of5  Decoder ) {
		
     	if ( (Decoder.length1 < 0) || ( Decoder.length1 > 55 )   ) 
			return  ClResult.Err_InvalidParameter ;
		if ( (Decoder.length2 < 0) || ( Decoder.length2 > 55 ) )
			return  ClResult.Err_InvalidParameter ;
		
		int result;
		
		try {
			
			result = mService.WriteMatrix2Of5(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
		
     	
     	
	
	}
	
	public ClResult GetMatrix2Of5(Matrix2Of5  Decoder){
		
		int result;
		
		try {
			
			result = mService.ReadMatrix2Of5(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}

	}
	
	/**
	 * Declares the result variable before validating, but behaves the same as the other
	 * length-checked setters: either bound failing returns Err_InvalidParameter with no remote
	 * call.
	 */
	public ClResult SetIndustrial2Of5( Industrial2Of5  Decoder){
	
		int result;
		
		if ( (Decoder.length1 < 0) || ( Decoder.length1 > 55 )   ) 
			return  ClResult.Err_InvalidParameter ;
		if ( (Decoder.length2 < 0) || ( Decoder.length2 > 55 ) )
			return  ClResult.Err_InvalidParameter ;
		
		try {
			
			result = mService.WriteIndustrial2Of5(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
		

	}
	
	public ClResult GetIndustrial2Of5( Industrial2Of5  Decoder){
		
		
		int result;
		
		try {
			
			result = mService.ReadIndustrial2Of5(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}

	}

	/**
	 * Interleaved2Of5 lengths are limited to 0 to 55; for example, length1 = 4 and length2 = 20
	 * pass and are written to the service.
	 */
	public ClResult SetInterleaved2Of5(Interleaved2Of5  Decoder){

     	if ( (Decoder.length1 < 0) || ( Decoder.length1 > 55 )   ) 
			return  ClResult.Err_InvalidParameter ;
		if ( (Decoder.length2 < 0) || ( Decoder.length2 > 55 ) )
			return  ClResult.Err_InvalidParameter ;
		
		int result;
		
		try {
			
			result = mService.WriteInterleaved2Of5(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
		
	
	}
	
	public ClResult GetInterleaved2Of5(Interleaved2Of5  Decoder){	
		
		int result;
		
		try {
			
			result = mService.ReadInterleaved2Of5(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
				
	
	}	
	
	/**
	 * No range checks here; the GS1 DataBar setters and getters all follow the plain
	 * forward-and-map pattern.
	 */
	public ClResult SetGS1DataBar14(GS1DataBar14  Decoder){

		int result;
		
		try {
			
			result = mService.WriteGS1DataBar14(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
		

	}
	
	public ClResult GetGS1DataBar14(GS1DataBar14 Decoder){
		
		int result;
		
		try {
			
			result = mService.ReadGS1DataBar14(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
		
	
	}	
	
	public ClResult SetGS1DataBarExpanded( GS1DataBarExpanded  Decoder){
	
		int result;
		
		try {
			
			result = mService.WriteGS1DataBarExpanded(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
		
	
	}

	public ClResult GetGS1DataBarExpanded(GS1DataBarExpanded  Decoder){
		
		
		int result;
		
		try {
			
			result = mService.ReadGS1DataBarExpanded(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
		
		

	}

	public ClResult SetGS1DataBarLimited(GS1DataBarLimited  Decoder){
		
		
		int result;
		
		try {
			
			result = mService.WriteGS1DataBarLimited(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
	
	}

	public ClResult GetGS1DataBarLimited(GS1DataBarLimited Decoder ){
		
		
		int result;
		
		try {
			
			result = mService.ReadGS1DataBarLimited(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
	
	}
	
	/**
	 * Forwards GS1128 settings without local checks and maps the service status by ordinal.
	 */
	public ClResult SetGS1128(GS1128  Decoder){
	
		int result;
		
		try {
			
			result = mService.WriteGS1128(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
	
	}
	
	public ClResult GetGS1128(GS1128  Decoder){
		
		
		int result;
		
		try {
			
			result = mService.ReadGS1128(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
			   
	
	}
	
	public ClResult SetISBT128( ISBT128  Decoder){

		int result;
		
		try {
			
			result = mService.WriteISBT128(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
	
	}
	
	public ClResult GetISBT128( ISBT128  Decoder){
	
		
		int result;
		
		try {
			
			result = mService.ReadISBT128(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
		        
		
	
	}
	
	
	/**
	 * Msi lengths use the same 0 to 55 inclusive bounds as the other length-limited setters before
	 * WriteMsi is reached.
	 */
	public ClResult SetMsi( Msi  Decoder ){
		
		if ( (Decoder.length1 < 0) || ( Decoder.length1 > 55 )   ) 
			return  ClResult.Err_InvalidParameter ;
		if ( (Decoder.length2 < 0) || ( Decoder.length2 > 55 ) )
			return  ClResult.Err_InvalidParameter ;
		
		int result;
		
		try {
			
			result = mService.WriteMsi(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
         
		
		
	}
	
	public ClResult GetMsi( Msi  Decoder ){
		
		
		int result;
		
		try {
			
			result = mService.ReadMsi(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
		
		
	
	}
	
	/**
	 * The EAN and UPC setters and getters do no local checks; each forwards to its own Write or
	 * Read service call.
	 */
	public ClResult SetEan8( Ean8  Decoder){
		
		int result;
		
		try {
			
			result = mService.WriteEan8(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
	
	}
	
	public ClResult GetEan8( Ean8  Decoder ){
		
		int result;
		
		try {
			
			result = mService.ReadEan8(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
	
	
	}
	
	public ClResult SetEan13( Ean13  Decoder ){
	
		int result;
		
		try {
			
			result = mService.WriteEan13(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
	
	}
	
	public ClResult GetEan13( Ean13  Decoder ){
		
		
		int result;
		
		try {
			
			result = mService.ReadEan13(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
		
	
	}
		
	public ClResult SetUpcA( UpcA  Decoder ){
	
		int result;
		
		try {
			
			result = mService.WriteUpcA(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
	
	}
	
	public ClResult GetUpcA( UpcA  Decoder ){
		
		int result;
		
		try {
			
			result = mService.ReadUpcA(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}

	}
	
	public ClResult SetUpcE( UpcE  Decoder  ){
	
	   int result;
	
		try {
			
			result = mService.WriteUpcE(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
		
	
	}
	
	public ClResult GetUpcE( UpcE  Decoder  ){
	
		int result;
		
		try {
			
			result = mService.ReadUpcE(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
	
	}
	
	public ClResult SetUpcE1( UpcE1  Decoder  ){
		
		int result;
		
		try {
			
			result = mService.WriteUpcE1(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
	
		
	}
	
	public ClResult GetUpcE1( UpcE1  Decoder  ){
		
		int result;
		
		try {
			
			result = mService.ReadUpcE1(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
	
	
	}
	
	/**
	 * Sends the Decoders object through WriteDecodersSettings rather than a per-symbology call, so
	 * it carries settings that span several symbologies in one remote write.
	 */
	public ClResult SetSymbologySwitch(Decoders  Decoder  ){
		
		int result;
		
		try {
			
			result = mService.WriteDecodersSettings(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
		

	}

	/**
	 * Reads the cross-symbology Decoders settings through ReadDecodersSettings, with the same
	 * status mapping as the other getters.
	 */
	public ClResult  GetSymbologySwitch(Decoders  Decoder  ){
	
		int result;
		
		try {
			
			result = mService.ReadDecodersSettings(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
	}

	/**
	 * Checks three fields, in order, before the remote write; the first failing check returns
	 * Err_InvalidParameter, and the remaining checks are skipped.
	 */
	public ClResult SetUserPreferences( UserPreference Decoder ){

		// addonSecurityLevel must lie in 2 to 30 inclusive; for example, 1 or 31 is rejected,
		// while 2 passes.
		if ( (Decoder.addonSecurityLevel < 2) || ( Decoder.addonSecurityLevel > 30 )   ) 
			return  ClResult.Err_InvalidParameter ;
		
		// laserOnTime must lie in 500 to 9900 inclusive; for example, 400 is rejected, and 500
		// passes.
		if ( (Decoder.laserOnTime < 500) || ( Decoder.laserOnTime > 9900 )   ) 
			return  ClResult.Err_InvalidParameter ;
		
		// timeoutBetweenSameSymbol must lie in 0 to 9900 inclusive, so 0 is accepted and 9901 is
		// rejected.
		if ( (Decoder.timeoutBetweenSameSymbol < 0) || ( Decoder.timeoutBetweenSameSymbol > 9900 )   ) 
			return  ClResult.Err_InvalidParameter ;
		
		int result;
		
		try {
			
			result = mService.WriteUserPreferenceSettings(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}

	}
	
	/**
	 * Reads the user preferences with no local validation.
	 */
	public ClResult GetUserPreferences( UserPreference Decoder ){
		
		int result;
		
		try {
			
			result = mService.ReadUserPreferenceSettings(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
	
	}
	

	/**
	 * The UCC coupon getter and setter both forward directly, with no range checks.
	 */
	public ClResult GetUccCoupon( UccCoupon Decoder ){
		
		int result;
		
		try {
			
			result = mService.ReadUccCoupon(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}

	}
	
	public ClResult SetUccCoupon( UccCoupon Decoder ){
		
		int result;
		
		try {
			
			result = mService.WriteUccCoupon(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}

		
	
	}
	
	/**
	 * The Composite getter and setter forward to ReadComposite and WriteComposite with the usual
	 * ordinal mapping.
	 */
	public ClResult GetComposite( Composite Decoder ){
		
		int result;
		
		try {
			
			result = mService.ReadComposite(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
		
	
	}

	public ClResult SetComposite( Composite Decoder ){

		int result;
			
		try {
				
			result = mService.WriteComposite(Decoder);
			return ClResult.values()[result];
	
		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
			
	
	}


	/**
	 * The postal getters and setters from here through UPUFICSPostal forward without local checks,
	 * each to its own service call.
	 */
	public ClResult GetUSPostal( USPostal Decoder ){
		int result;
		
		try {
			
			result = mService.ReadUSPostal(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}		

	}

	public ClResult SetUSPostal( USPostal Decoder ){
		int result;
		
		try {
			
			result = mService.WriteUSPostal(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}		


		
	
	}

	public ClResult GetUKPostal( UKPostal Decoder ){
		int result;
		
		try {
			
			result = mService.ReadUKPostal(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}		
			

	}

	public ClResult SetUKPostal( UKPostal Decoder ){
		
		int result;
		
		try {
			
			result = mService.WriteUKPostal(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}		

	
	}

	public ClResult GetJapanPostal( JapanPostal Decoder ){
		int result;
		
		try {
			
			result = mService.ReadJapanPostal(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}		

	}
	
	public ClResult SetJapanPostal( JapanPostal Decoder ){
		int result;
		
		try {
			
			result = mService.WriteJapanPostal(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}		
		
	}
	
	public ClResult GetAustralianPostal( AustralianPostal Decoder ){
		int result;
		
		try {
			
			result = mService.ReadAustralianPostal(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}		
	
	}

	public ClResult SetAustralianPostal( AustralianPostal Decoder ){
		
		int result;
		
		try {
			
			result = mService.WriteAustralianPostal(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}		


	}

	public ClResult GetDutchPostal( DutchPostal Decoder ){
		
		int result;
		
		try {
			
			result = mService.ReadDutchPostal(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}		

	}
   
	public ClResult SetDutchPostal( DutchPostal Decoder ){
		
		int result;
		
		try {
			
			result = mService.WriteDutchPostal(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}		
	
	}

	public ClResult GetUSPSPostal( USPSPostal Decoder ){
		
		int result;
		
		try {
			
			result = mService.ReadUSPSPostal(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}		


	}
	
	public ClResult SetUSPSPostal( USPSPostal Decoder ){
		
		int result;
		
		try {
			
			result = mService.WriteUSPSPostal(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}		
		
		
	
	}


	public ClResult GetUPUFICSPostal( UPUFICSPostal Decoder ){
		
		int result;
		
		try {
			
			result = mService.ReadUPUFICSPostal(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}		


	
	}

	public ClResult SetUPUFICSPostal( UPUFICSPostal Decoder ){
		
		int result;
		
		try {
			
			result = mService.WriteUPUFICSPostal(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}

	}


	/**
	 * The two-dimensional symbology getters and setters from here through Aztec follow the same
	 * forward-and-map pattern, without validation.
	 */
	public ClResult GetPDF417( PDF417 Decoder ){
		
		int result;
		
		try {
			
			result = mService.ReadPDF417(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
		
	}

	public ClResult SetPDF417( PDF417 Decoder ){
		
		int result;
		
		try {
			
			result = mService.WritePDF417(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}		
		
	    
	}
	
	public ClResult GetMicroPDF417( MicroPDF417 Decoder ){
		
        int result;
		
		try {
			
			result = mService.ReadMicroPDF417(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
		
	}

	public ClResult SetMicroPDF417( MicroPDF417 Decoder ){

		int result;
		
		try {
			
			result = mService.WriteMicroPDF417(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}		
		
	}
	

	public ClResult GetDataMatrix( DataMatrix Decoder ){
		
		
		int result;
		
		try {
			
			result = mService.ReadDataMatrix(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
	
	}

	public ClResult SetDataMatrix( DataMatrix Decoder ){
		
		int result;
		
		try {
			
			result = mService.WriteDataMatrix(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}		
		
	
	}	

	public ClResult GetMaxiCode( MaxiCode Decoder ){
		
		int result;
		
		try {
			
			result = mService.ReadMaxiCode(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
		
	}

	public ClResult SetMaxiCode( MaxiCode Decoder ){
		
		int result;
		
		try {
			
			result = mService.WriteMaxiCode(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
	
	}

	public ClResult GetQRCode( QRCode Decoder ){
		
		int result;
		
		try {
			
			result = mService.ReadQRCode(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
	
	}

	public ClResult SetQRCode( QRCode Decoder ){
		
		int result;
		
		try {
			
			result = mService.WriteQRCode(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}		
		
	}
	
	public ClResult GetMicroQR( MicroQR Decoder ){
		
		int result;
		
		try {
			
			result = mService.ReadMicroQR(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}

	}

	public ClResult SetMicroQR( MicroQR Decoder ){
		
		int result;
		
		try {
			
			result = mService.WriteMicroQR(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
		
	
	}

	public ClResult GetAztec( Aztec Decoder ){
		
        int result;
		
		try {
			
			result = mService.ReadAztec(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
	
	}

	public ClResult SetAztec( Aztec Decoder ){
		int result;
		
		try {
			
			result = mService.WriteAztec(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}

	
	}


	/**
	 * Takes no argument and asks the service to restore its default settings; the status is mapped
	 * like every other ClResult call.
	 */
	public ClResult Reset_Reader_To_Default(){
		
		int result;
		
		try {
			
			result = mService.ResetToDefault();
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
		

	}
	

	/**
	 * Checks the LED duration first and the vibration count second; either one out of range
	 * returns Err_InvalidParameter before any remote call.
	 */
	public ClResult SetNotificationParams( NotificationParams Decoder  ){
	
		
		// ledDuration must lie in 0 to 5000 inclusive; for example, 5000 passes and 5001 is
		// rejected.
		if ( (Decoder.ledDuration < 0) || ( Decoder.ledDuration > 5000 )   ) 
			return  ClResult.Err_InvalidParameter ;
		
		// vibrationCounter must lie in 0 to 10 inclusive, so 0 is accepted and 11 is rejected.
		if ( (Decoder.vibrationCounter < 0) || ( Decoder.vibrationCounter > 10 ) )
			return  ClResult.Err_InvalidParameter ;
		
	    int result;
		
		try {
			
			result = mService.WriteNotificationSettings(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
		
	
	}
	
	public ClResult GetNotificationParams( NotificationParams Decoder  ){
		
	    int result;
		
		try {
			
			result = mService.ReadNotificationSettings(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
	}
	
	/**
	 * The return value is S_OK when the remote call succeeds. A RemoteException is printed and
	 * reported as S_ERR.
	 */
	public ClResult SetActive( boolean active ){
		Log.d("ReaderManager", "SetActive()");
		try {
			
			// SetReaderActive returns nothing here, so success is assumed once the call returns
			// without an exception.
			mService.SetReaderActive(active);
			

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
		return ClResult.S_OK;
	}
	
	/**
	 * Returns the service's active flag, or false after a RemoteException, so a false result can
	 * mean either inactive or unreachable.
	 */
	public boolean GetActive(){
		
		try {
		
			return mService.GetReaderActive();
		
		
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Only useDelim is range-checked: values from 0 to 127 inclusive are accepted, and 128 or -1
	 * returns Err_InvalidParameter.
	 */
	public ClResult SetDataOutputSettings( ReaderOutputConfiguration Decoder ){
	
		if ( (Decoder.useDelim > 127) || ( Decoder.useDelim  < 0 ) )
			return  ClResult.Err_InvalidParameter ;
	   
		int result;
		
		try {
			
			result = mService.WriteOutputSettings(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}	    
	    
	
	}


	/**
	 * Reads the output configuration into the caller's object reference with no local checks.
	 */
	public ClResult GetDataOutputSettings( ReaderOutputConfiguration Decoder ){
		
		int result;
		
		try {
			
			result = mService.ReadOutputSettings(Decoder);
			return ClResult.values()[result];

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}	    
		
	
	}
	

	/**
	 * Returns void, so a RemoteException is only printed and the caller gets no sign that the
	 * trigger state did not change.
	 */
	public void SetSoftwareTriggerBool( boolean onFlag ){
		
		try {
			
			mService.SetSoftwareTriggerBool(onFlag);

		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
	}
	    
	/**
	 * Converts the service's integer scanner type through BcReaderType.valueOf.
	 */
	public BcReaderType GetReaderTypeFromService(){
		 
		BcReaderType t_BcReaderType ;
		 
		// Starts at 0 so that, if GetScannerType throws, the value passed to BcReaderType.valueOf
		// is 0.
		int res = 0;
		    
		 try {
			
			res = mService.GetScannerType();
			
		 } catch (RemoteException e) {
			e.printStackTrace();
		 }
		 
		 t_BcReaderType = BcReaderType.valueOf(res); 
		 
		 return t_BcReaderType;
	 }

 
	 public String GetBarcodeServiceVer(){
		 
		// Starts as an empty string, which is what the caller receives if the remote call throws.
		String retStr = "";
		 
		try {
				
			retStr = mService.GetServiceVersion();
			
		} catch (RemoteException e) {
			e.printStackTrace();
		}
				 
		return retStr;

	 }
	   
	 
	/**
	 * Connection callback shared by bindService and unbindService; the same object must be passed
	 * to both for the unbind to match the bind.
	 */
	public ServiceConnection conn = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
			// Wraps the raw binder in the generated interface proxy; from this point, the
			// forwarding methods above can reach the service.
			mService = IBarcodeReaderServiceInterface.Stub.asInterface(service);
			// The flag is set here, when the connection is delivered, not when bindService is
			// called.
			bindServiceFlag = true;
    		// Broadcast after mService is assigned, so a receiver reacting to it can call the Set
    		// and Get methods straight away.
    		Intent intent = new Intent("com.mellerix.barcodebaseapi.SERVICE_CONNECTED");
			intent.setFlags(Intent.FLAG_FROM_BACKGROUND);
			// Sent through the static context, so it depends on GetInstance having supplied a
			// context before the binding completes.
			context.sendBroadcast(intent);
    		Log.d("ReaderManager", "onServiceConnected()");
        }

        // Leaves mService and bindServiceFlag as they are.
        public void onServiceDisconnected(ComponentName name)
        {
        	
        }
    };
    
    /**
     * Binds to the barcode service if it is found among the running services.
     */
    public void bindBReaderService()
    {
    	// Skips the lookup while a connection is held, so calling this repeatedly after a
    	// connection does not bind again.
    	if(!bindServiceFlag){
			// Uses the running-services list as the way to locate the service component, instead
			// of a fixed intent.
			ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			// Asks for at most 100 entries; if the target service is not among those returned, the
			// loop ends without binding.
			List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(100);
			Iterator<ActivityManager.RunningServiceInfo> iter = services.iterator();
	
			String APP_PACKAGE = "com.mellerix.clbarcodeservice";
			
			while(iter.hasNext()){            
				ActivityManager.RunningServiceInfo service = iter.next();            
				
				// Matches only on package name, so the first running service from that package is
				// the one bound.
				if (service.service.getPackageName().equals( APP_PACKAGE )) {
				
					Intent in = new Intent();
					// Targets the exact component found in the list, so the intent is explicit.
					in.setComponent(service.service);
					// Binds through the application context so the binding is not tied to the
					// lifetime of the calling component; BIND_AUTO_CREATE keeps the service
					// created while bound.
					context.getApplicationContext().bindService(in, conn, Context.BIND_AUTO_CREATE);
					// Stops after the first match, so only one bindService call is made per
					// invocation.
					break;
				}
			}
    	}

    }
    
	/**
	 * Releases the binding made by bindBReaderService, if onServiceConnected has run.
	 */
	public void unbindBReaderService()
	{
		// Guards the unbind with the flag, so calling this without a completed connection has no
		// effect.
		if(bindServiceFlag){
			// Unbinds through the application context of the current static context, the same way
			// the bind was made, using the same conn object.
			context.getApplicationContext().unbindService(conn);
			// Resetting the flag lets a later bindBReaderService call search and bind again.
			bindServiceFlag = false;
	    	Log.i("ReaderManager", "unbindBReaderService()");
		}
	    
	}

	
}
