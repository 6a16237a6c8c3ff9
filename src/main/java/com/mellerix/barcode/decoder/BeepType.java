package com.mellerix.barcode.decoder;

/**
 * Reader beep pattern
 */
public enum BeepType {
    Default, Mute
}
