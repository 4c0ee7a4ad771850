// Stand-in for ZBar's Java binding (no JVM build is served): it scans a "Y800" frame for a QR code by handing
// the luminance plane to ZXing's QR reader.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.util.Collections;

public class ImageScanner {
    private boolean qrEnabled = true;
    private SymbolSet results = new SymbolSet();

    /**
     * Only ENABLE for NONE or QRCODE takes effect here, unlike ZBar, which also applies density
     * and other symbologies; this scanner reports at most one QR code per frame.
     */
    public void setConfig(int symbology, int config, int value) {
        if (config == Config.ENABLE && (symbology == Symbol.NONE || symbology == Symbol.QRCODE)) {
            qrEnabled = value != 0;
        }
    }

    /** Returns the number of symbols found (0 if none). */
    public int scanImage(Image image) {
        results = new SymbolSet();
        if (!qrEnabled || !"Y800".equals(image.format) || image.data == null
                || image.data.length < image.width * image.height) {
            return 0;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                0, 0, image.width, image.height, false);
        try {
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
            results.symbols.add(new Symbol(text));
        } catch (ReaderException e) {
            return 0;
        }
        return results.symbols.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
