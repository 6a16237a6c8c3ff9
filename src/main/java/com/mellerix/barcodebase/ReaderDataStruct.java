package com.mellerix.barcodebase;

/**
 * Data about one reader (ReaderManagerAPI keeps an array of them; no field is read)
 */
public class ReaderDataStruct {
}
