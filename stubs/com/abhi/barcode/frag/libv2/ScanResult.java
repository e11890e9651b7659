package com.abhi.barcode.frag.libv2;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

/**
 * Plain stand-in for the barcode fragment library's scan result: a ZXing result and its parsed
 * form.
 */
public class ScanResult {

    private final Result rawResult;

    public ScanResult(Result rawResult) {
        this.rawResult = rawResult;
    }

    public ParsedResult getParsedResult() {
        return ResultParser.parseResult(rawResult);
    }
}
