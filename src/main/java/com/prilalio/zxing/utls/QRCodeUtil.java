/*
 * Renders text as a QR code bitmap with ZXing, can stamp a scaled logo in its center, and writes
 * the result as a JPEG file. It returns false on failure instead of throwing.
 */
package com.prilalio.zxing.utls;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 二维码图片生成
 */
public class QRCodeUtil {

    /**
     * 生成二维码并以 JPEG 保存到 filePath
     *
     * @param content  二维码内容
     * @param logo     放在中间的图标，可为 null
     * @param bgColor  背景色（非黑色模块的颜色）
     * @return 是否写入成功
     */
    public static boolean createQRImage(String content, int widthPix, int heightPix, Bitmap logo, String filePath, int bgColor) {
        if (content == null || content.length() == 0 || widthPix <= 0 || heightPix <= 0) {
            return false;
        }
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // 高容错，中间盖上图标后仍可识别
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        // A quiet zone one module wide surrounds the code; it is measured in modules, not pixels.
        hints.put(EncodeHintType.MARGIN, 1);
        FileOutputStream out = null;
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, widthPix, heightPix, hints);
            int[] pixels = new int[widthPix * heightPix];
            for (int y = 0; y < heightPix; y++) {
                for (int x = 0; x < widthPix; x++) {
                    // Filled row by row: a set module becomes opaque black, and any other pixel
                    // takes the caller's bgColor.
                    pixels[y * widthPix + x] = matrix.get(x, y) ? 0xff000000 : bgColor;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix);
            if (logo != null && logo.getWidth() > 0 && logo.getHeight() > 0) {
                // 图标缩放到二维码宽度的 1/5，居中绘制
                float scale = widthPix / 5f / logo.getWidth();
                Canvas canvas = new Canvas(bitmap);
                // Scaling about the bitmap's center, then drawing the logo centered in unscaled
                // coordinates, keeps it centered after scaling.
                canvas.scale(scale, scale, widthPix / 2f, heightPix / 2f);
                canvas.drawBitmap(logo, (widthPix - logo.getWidth()) / 2f, (heightPix - logo.getHeight()) / 2f, null);
            }
            out = new FileOutputStream(filePath);
            // Quality 100; the finally block closes the stream whether compress succeeds, fails or
            // throws.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (WriterException | IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an encoding or file error was caught.
        return false;
    }
}
