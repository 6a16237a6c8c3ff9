/*
 * Holds one Enable_State per barcode symbology, 42 public fields in all, so that a whole decoder
 * enable/disable configuration can travel between Android components as one object. Every field
 * starts as TRUE except the last nine declared, which start as FALSE, and SetIneffective
 * overwrites all 42 with NotSupport. Serialization follows the Parcelable contract: writeToParcel
 * writes each field in declaration order, readFromParcel reads them back in that same order, and
 * CREATOR rebuilds an instance through the Parcel constructor. A Parcel is read by position, so
 * the write list and the read list must keep the same order and length, and any new field must be
 * added to both.
 */
package com.mellerix.barcode.decoder;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * バーコードのデコーダーの有効化設定を管理する
 */

public class Decoders implements Parcelable {
    /** 2-D起動のオーストラリアポストオンの有効/無効状態 */
    public Enable_State enableAustrailianPostal = Enable_State.TRUE;
    /** 2-D起動のアステカの有効/無効状態 */
    public Enable_State enableAztec = Enable_State.TRUE;
    /** 2-D起動のコンポジットCC-Cの有効/無効状態 */
    public Enable_State enableCompositeCC_C = Enable_State.TRUE;
    /** 2-D起動のデータマトリックスの有効/無効状態 */
    public Enable_State enableDataMatrix = Enable_State.TRUE;
    /** 2-D起動のダッチポストオンの有効/無効状態 */
    public Enable_State enableDutchPostal = Enable_State.TRUE;
    /** 2-D起動のGS1 DataBar-14の有効/無効状態 */
    public Enable_State enableGs1DataBar14 = Enable_State.TRUE;
    /** 2-D起動のGS1 DataBar-Expandedの有効/無効状態 */
    public Enable_State enableGs1DataBarExpanded = Enable_State.TRUE;
    /** 2-D起動のGS1 DataBar-Limitedの有効/無効状態 */
    public Enable_State enableGs1DataBarLimited = Enable_State.TRUE;
    /** 2-D起動の日本ポストオンの有効/無効状態 */
    public Enable_State enableJapanPostal = Enable_State.TRUE;
    /** 2-D起動のマトリックス2 of 5の有効/無効状態 */
    public Enable_State enableMatrix2Of5 = Enable_State.TRUE;
    /** 2-D起動のマキシコードの有効/無効状態 */
    public Enable_State enableMaxiCode = Enable_State.TRUE;
    /** 2-D起動のマイクロQRコードの有効/無効状態 */
    public Enable_State enableMicroQR = Enable_State.TRUE;
    /** 2-D起動のPDF417の有効/無効状態 */
    public Enable_State enablePDF417 = Enable_State.TRUE;
    /** 2-D起動のQRコードの有効/無効状態 */
    public Enable_State enableQRcode = Enable_State.TRUE;
    /** 2-D起動のUKポストオンの有効/無効状態 */
    public Enable_State enableUKPostal = Enable_State.TRUE;
    /** 2-D起動のUSポストネットの有効/無効状態 */
    public Enable_State enableUSPostnet = Enable_State.TRUE;
    /** 2-D起動のUSプラネットの有効/無効状態 */
    public Enable_State enableUSPlanet = Enable_State.TRUE;

    /** 1-D起動のコード11の有効/無効状態 */
    public Enable_State enableCode11 = Enable_State.TRUE;
    /** 1-D起動のコード39の有効/無効状態 */
    public Enable_State enableCode39 = Enable_State.TRUE;
    /** 1-D起動のコード93の有効/無効状態 */
    public Enable_State enableCode93 = Enable_State.TRUE;
    /** 1-D起動のコード128の有効/無効状態 */
    public Enable_State enableCode128 = Enable_State.TRUE;
    /** 1-D起動のコーダバーの有効/無効状態 */
    public Enable_State enableCodabar = Enable_State.TRUE;
    /** 1-D起動の中国2 of5の有効/無効状態 */
    public Enable_State enableChinese2Of5 = Enable_State.TRUE;
    /** 1-D起動のEAN/JAN8の有効/無効状態 */
    public Enable_State enableEanJan8 = Enable_State.TRUE;
    /** 1-D起動のEAN/JAN13の有効/無効状態 */
    public Enable_State enableEanJan13 = Enable_State.TRUE;
    /** 1-D起動のGS1 128の有効/無効状態 */
    public Enable_State enableGs1128 = Enable_State.TRUE;
    /** 1-D起動のGS1 DataBar To UPC/EANの有効/無効状態 */
    public Enable_State enableGs1DatabarToUpcEan = Enable_State.TRUE;
    /** 1-D起動のISBT128の有効/無効状態 */
    public Enable_State enableIsbt128 = Enable_State.TRUE;
    /** 1-D起動のインダストリアル2 of 5の有効/無効状態 */
    public Enable_State enableIndustrial2Of5 = Enable_State.TRUE;
    /** 1-D起動のインターリーブ2 of 5の有効/無効状態 */
    public Enable_State enableInterleaved2Of5 = Enable_State.TRUE;
    /** 1-D起動のMSIの有効/無効状態 */
    public Enable_State enableMsi = Enable_State.TRUE;
    /** 1-D起動のUPC-Aの有効/無効状態 */
    public Enable_State enableUpcA = Enable_State.TRUE;
    /** 1-D起動のUPC-Eの有効/無効状態 */
    public Enable_State enableUpcE = Enable_State.TRUE;


    /** 2-D起動のTrioptic Code-39の有効/無効状態 */
    public Enable_State enableTriopticCode39 = Enable_State.FALSE;
    /** 2-D起動のComposite TLC 39の有効/無効状態 */
    public Enable_State enableCompositeTlc39 = Enable_State.FALSE;
    /** 2-D起動のコンポジットCC-A/Bの有効/無効状態 */
    public Enable_State enableCompositeCC_AB = Enable_State.FALSE;
    /** 2-D起動の韓国3 of5の有効/無効状態 */
    public Enable_State enableKorean3Of5 = Enable_State.FALSE;
    /** 2-D起動のマイクロPDF417の有効/無効状態 */
    public Enable_State enableMicroPDF417 = Enable_State.FALSE;
    /** 1-D起動のUPC-E1の有効/無効状態 */
    public Enable_State enableUpcE1 = Enable_State.FALSE;
    /** 1-D起動のUCC Couponの有効/無効状態 */
    public Enable_State enableUccCoupon = Enable_State.FALSE;
    /** 2-D起動のUPUFICSPostalの有効/無効状態 */
    public Enable_State enableUPUFICSPostal = Enable_State.FALSE;
    /** 2-D起動のUSPSPostalの有効/無効状態 */
    public Enable_State enableUSPSPostal = Enable_State.FALSE;


    /** 無効値を設定する*/
    public void SetIneffective() {
        /** 2-D起動のオーストラリアポストオン無効値 */
        enableAustrailianPostal = Enable_State.NotSupport;
        /** 2-D起動のアステカ無効値 */
        enableAztec = Enable_State.NotSupport;
        /** 2-D起動のコンポジットCC-AB無効値 */
        enableCompositeCC_AB = Enable_State.NotSupport;
        /** 2-D起動のコンポジットCC-C無効値 */
        enableCompositeCC_C = Enable_State.NotSupport;
        /** 2-D起動のComposite TLC 39無効値 */
        enableCompositeTlc39 = Enable_State.NotSupport;
        /** 2-D起動のデータマトリックス無効値 */
        enableDataMatrix = Enable_State.NotSupport;
        /** 2-D起動のダッチポストオン無効値 */
        enableDutchPostal = Enable_State.NotSupport;
        /** 2-D起動のGS1 DataBar14無効値 */
        enableGs1DataBar14 = Enable_State.NotSupport;
        /** 2-D起動のGS1 DataBar-Expanded無効値 */
        enableGs1DataBarExpanded = Enable_State.NotSupport;
        /** 2-D起動のGS1 DataBar-Limited無効値 */
        enableGs1DataBarLimited = Enable_State.NotSupport;
        /** 2-D起動の日本ポストオン無効値 */
        enableJapanPostal = Enable_State.NotSupport;
        /** 2-D起動のMatrix2 of 5無効値 */
        enableMatrix2Of5 = Enable_State.NotSupport;
        /** 2-D起動のマキシコード無効値 */
        enableMaxiCode = Enable_State.NotSupport;
        /** 2-D起動のマイクロPDF417無効値 */
        enableMicroPDF417 = Enable_State.NotSupport;
        /** 2-D起動のマイクロQRコード無効値 */
        enableMicroQR = Enable_State.NotSupport;
        /** 2-D起動のPDF417無効値 */
        enablePDF417 = Enable_State.NotSupport;
        /** 2-D起動のQRコード無効値 */
        enableQRcode = Enable_State.NotSupport;
        /** 2-D起動のTrioptic Code-39無効値 */
        enableTriopticCode39 = Enable_State.NotSupport;
        /** 1-D起動のUCC Coupon無効値 */
        enableUccCoupon = Enable_State.NotSupport;
        /** 2-D起動のUKポストオン無効値 */
        enableUKPostal = Enable_State.NotSupport;
        /** 2-D起動のUPUFICSPostal無効値 */
        enableUPUFICSPostal = Enable_State.NotSupport;
        /** 2-D起動のUSポストネット無効値 */
        enableUSPostnet = Enable_State.NotSupport;
        /** 2-D起動のUSプラネット無効値 */
        enableUSPlanet = Enable_State.NotSupport;
        /** 2-D起動のUSPSPostal無効値 */
        enableUSPSPostal = Enable_State.NotSupport;
        /** 2-D起動の韓国3 of5無効値 */
        enableKorean3Of5 = Enable_State.NotSupport;

        /** 1-D起動のコード11無効値 */
        enableCode11 = Enable_State.NotSupport;
        /** 1-D起動のコード39無効値 */
        enableCode39 = Enable_State.NotSupport;
        /** 1-D起動のコード93無効値 */
        enableCode93 = Enable_State.NotSupport;
        /** 1-D起動のコード128無効値 */
        enableCode128 = Enable_State.NotSupport;
        /** 1-D起動のコーダバー無効値 */
        enableCodabar = Enable_State.NotSupport;
        /** 1-D起動のChinese2 of5無効値 */
        enableChinese2Of5 = Enable_State.NotSupport;
        /** 1-D起動のEAN/JAN8無効値 */
        enableEanJan8 = Enable_State.NotSupport;
        /** 1-D起動のEAN/JAN13無効値 */
        enableEanJan13 = Enable_State.NotSupport;
        /** 1-D起動のGS1 128無効値 */
        enableGs1128 = Enable_State.NotSupport;
        /** 1-D起動のGS1 DatabarToUpcEan無効値 */
        enableGs1DatabarToUpcEan = Enable_State.NotSupport;
        /** 1-D起動のISBT128無効値 */
        enableIsbt128 = Enable_State.NotSupport;
        /** 1-D起動のIndustrial2 of 5無効値 */
        enableIndustrial2Of5 = Enable_State.NotSupport;
        /** 1-D起動のInterleaved2 of 5無効値 */
        enableInterleaved2Of5 = Enable_State.NotSupport;
        /** 1-D起動のMSI無効値 */
        enableMsi = Enable_State.NotSupport;
        /** 1-D起動のUPC-A無効値 */
        enableUpcA = Enable_State.NotSupport;
        /** 1-D起動のUPC-E無効値 */
        enableUpcE = Enable_State.NotSupport;
        /** 1-D起動のUPC-E1無効値 */
        enableUpcE1 = Enable_State.NotSupport;
    }

    /**
     * Leaves every field at its declared default, 33 TRUE and 9 FALSE; SetIneffective can be
     * called afterwards to mark all of them NotSupport instead.
     */
    public Decoders() {
    }

    /**
     * Used by CREATOR. The field initializers run first, then readFromParcel overwrites all 42
     * fields, so no default survives a completed read.
     */
    public Decoders(Parcel inParcel) {
        readFromParcel(inParcel);
    }


    /**
     * writeToParcel writes only Serializable values and no file descriptors, so the content flags
     * are 0.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * flags is not consulted, so the output is the same in every calling context. Each value goes
     * through writeSerializable, and the parameter type of that call requires Enable_State to be
     * Serializable at compile time.
     */
    public void writeToParcel(Parcel out, int flags) {

        // This order is the record layout: 17 two-dimensional entries, then 16 one-dimensional
        // ones, then the 9 entries whose default is FALSE. The value at position k must be read
        // into the same field at position k in readFromParcel, because swapping two lines in only
        // one method would silently exchange those two settings.
        out.writeSerializable(enableAustrailianPostal);
        out.writeSerializable(enableAztec);
        out.writeSerializable(enableCompositeCC_C);
        out.writeSerializable(enableDataMatrix);
        out.writeSerializable(enableDutchPostal);
        out.writeSerializable(enableGs1DataBar14);
        out.writeSerializable(enableGs1DataBarExpanded);
        out.writeSerializable(enableGs1DataBarLimited);
        out.writeSerializable(enableJapanPostal);
        out.writeSerializable(enableMatrix2Of5);
        out.writeSerializable(enableMaxiCode);
        out.writeSerializable(enableMicroQR);
        out.writeSerializable(enablePDF417);
        out.writeSerializable(enableQRcode);
        out.writeSerializable(enableUKPostal);
        out.writeSerializable(enableUSPostnet);
        out.writeSerializable(enableUSPlanet);
        out.writeSerializable(enableCode11);
        out.writeSerializable(enableCode39);
        out.writeSerializable(enableCode93);
        out.writeSerializable(enableCode128);
        out.writeSerializable(enableCodabar);
        out.writeSerializable(enableChinese2Of5);
        out.writeSerializable(enableEanJan8);
        out.writeSerializable(enableEanJan13);
        out.writeSerializable(enableGs1128);
        out.writeSerializable(enableGs1DatabarToUpcEan);
        out.writeSerializable(enableIsbt128);
        out.writeSerializable(enableIndustrial2Of5);
        out.writeSerializable(enableInterleaved2Of5);
        out.writeSerializable(enableMsi);
        out.writeSerializable(enableUpcA);
        out.writeSerializable(enableUpcE);
        out.writeSerializable(enableTriopticCode39);
        out.writeSerializable(enableCompositeTlc39);
        out.writeSerializable(enableCompositeCC_AB);
        out.writeSerializable(enableKorean3Of5);
        out.writeSerializable(enableMicroPDF417);
        out.writeSerializable(enableUpcE1);
        out.writeSerializable(enableUccCoupon);
        out.writeSerializable(enableUPUFICSPostal);
        // This is the 42nd and last entry. readFromParcel must read exactly as many values, or any
        // later read from the same Parcel would start at the wrong position.
        out.writeSerializable(enableUSPSPostal);
    }

    /**
     * Replaces every field with values read in the order writeToParcel wrote them. The Parcel's
     * data position must be at the start of a Decoders record. Each value is cast back to
     * Enable_State, so a different Serializable at any position fails with ClassCastException.
     */
    public void readFromParcel(Parcel in) {

        // Matches the first write, so the two-dimensional group comes first.
        enableAustrailianPostal = (Enable_State) in.readSerializable();
        enableAztec = (Enable_State) in.readSerializable();
        enableCompositeCC_C = (Enable_State) in.readSerializable();
        enableDataMatrix = (Enable_State) in.readSerializable();
        enableDutchPostal = (Enable_State) in.readSerializable();
        enableGs1DataBar14 = (Enable_State) in.readSerializable();
        enableGs1DataBarExpanded = (Enable_State) in.readSerializable();
        enableGs1DataBarLimited = (Enable_State) in.readSerializable();
        enableJapanPostal = (Enable_State) in.readSerializable();
        enableMatrix2Of5 = (Enable_State) in.readSerializable();
        enableMaxiCode = (Enable_State) in.readSerializable();
        enableMicroQR = (Enable_State) in.readSerializable();
        enablePDF417 = (Enable_State) in.readSerializable();
        enableQRcode = (Enable_State) in.readSerializable();
        enableUKPostal = (Enable_State) in.readSerializable();
        enableUSPostnet = (Enable_State) in.readSerializable();
        enableUSPlanet = (Enable_State) in.readSerializable();
        // The 16 one-dimensional entries start here, matching the 18th write.
        enableCode11 = (Enable_State) in.readSerializable();
        enableCode39 = (Enable_State) in.readSerializable();
        enableCode93 = (Enable_State) in.readSerializable();
        enableCode128 = (Enable_State) in.readSerializable();
        enableCodabar = (Enable_State) in.readSerializable();
        enableChinese2Of5 = (Enable_State) in.readSerializable();
        enableEanJan8 = (Enable_State) in.readSerializable();
        enableEanJan13 = (Enable_State) in.readSerializable();
        enableGs1128 = (Enable_State) in.readSerializable();
        enableGs1DatabarToUpcEan = (Enable_State) in.readSerializable();
        enableIsbt128 = (Enable_State) in.readSerializable();
        enableIndustrial2Of5 = (Enable_State) in.readSerializable();
        enableInterleaved2Of5 = (Enable_State) in.readSerializable();
        enableMsi = (Enable_State) in.readSerializable();
        enableUpcA = (Enable_State) in.readSerializable();
        enableUpcE = (Enable_State) in.readSerializable();
        // The nine entries whose declared default is FALSE start here, matching the 34th write.
        enableTriopticCode39 = (Enable_State) in.readSerializable();
        enableCompositeTlc39 = (Enable_State) in.readSerializable();
        enableCompositeCC_AB = (Enable_State) in.readSerializable();
        enableKorean3Of5 = (Enable_State) in.readSerializable();
        enableMicroPDF417 = (Enable_State) in.readSerializable();
        enableUpcE1 = (Enable_State) in.readSerializable();
        enableUccCoupon = (Enable_State) in.readSerializable();
        enableUPUFICSPostal = (Enable_State) in.readSerializable();
        enableUSPSPostal = (Enable_State) in.readSerializable();
    }


    /**
     * Android finds this field by name when unparcelling a Decoders, so it must stay public,
     * static and named CREATOR.
     */
    public static final Parcelable.Creator<Decoders> CREATOR = new Parcelable.Creator<Decoders>() {

        // Delegates to the Parcel constructor, so the read order is kept in readFromParcel alone.
        public Decoders createFromParcel(Parcel in) {
            return new Decoders(in);
        }

        // Returns an array of nulls of the requested length, as used when a Parcel holds an array
        // of Decoders.
        public Decoders[] newArray(int size) {
            return new Decoders[size];
        }
    };
}
