// Stand-in for com.zebra.rfid.api3.RfidReadEvents (Zebra RFID API3): tags were read (they wait in the reader).
package com.zebra.rfid.api3;

public class RfidReadEvents {
}
