package com.abhi.barcode.frag.libv2;

/**
 * Plain stand-in for the barcode fragment library's result callback.
 */
public interface IScanResultHandler {
    void scanResult(ScanResult rawResult);
}
