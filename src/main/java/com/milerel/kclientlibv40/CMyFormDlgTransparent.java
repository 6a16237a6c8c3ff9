package com.milerel.kclientlibv40;

/**
 * A page that is not full screen (MFPAG.PAGFSC not 1): the same form, shown at the page's own
 * place and size over a translucent window (see the manifest's theme for it).
 */
public class CMyFormDlgTransparent extends CMyFormDlg {
}
