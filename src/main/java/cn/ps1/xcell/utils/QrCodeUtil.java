/*
 * Renders text as a 200 by 200 pixel QR code in PNG bytes, encoding the text as UTF-8 so
 * characters outside ASCII are kept.
 */
package cn.ps1.xcell.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

public class QrCodeUtil {
	private static final int SIZE = 200;

	/** A QR code of text as PNG bytes. */
	public static byte[] encode(String text) throws WriterException, IOException {
		Map<EncodeHintType, Object> hints = new HashMap<>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		// A quiet margin of one module, narrower than ZXing's default, leaves more of the 200
		// pixels to the code itself.
		hints.put(EncodeHintType.MARGIN, 1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE, hints),
				"PNG", out);
		return out.toByteArray();
	}
}
