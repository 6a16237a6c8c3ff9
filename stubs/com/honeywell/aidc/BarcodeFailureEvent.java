// Stand-in for com.honeywell.aidc.BarcodeFailureEvent (Honeywell's scanner SDK): a decode that read nothing.
package com.honeywell.aidc;

public class BarcodeFailureEvent {
}
