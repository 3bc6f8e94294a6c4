// Stand-in for the zxing/zbar DecodeUtils helper (zbar is JNI, not served by any registry): a plain stand-in handing both decodes on to zxing core.
package com.google.zxing.client.android.decode;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

/** Decodes any barcode format zxing reads; the data mode (only 10003, all formats, is used) is not consulted. */
public class DecodeUtils {

    public DecodeUtils(int dataMode) {
    }

    public String decodeWithZbar(Bitmap bitmap) {
        return decode(bitmap);
    }

    public String decodeWithZxing(Bitmap bitmap) {
        return decode(bitmap);
    }

    /** The text of the code in the picture, or null when none is found. */
    private static String decode(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new MultiFormatReader().decode(binary, hints).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }
}
