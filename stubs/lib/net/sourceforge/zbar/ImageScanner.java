/*
 * Stand-in for ZBar's Java API (no registry serves one that runs on a JVM): scans a frame for QR codes, handing the
 * decoding on to ZXing. The luminance plane (Y800, or the first plane of an NV21 preview frame) is what is read.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.util.ArrayList;
import java.util.List;

public class ImageScanner {
    private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

    /**
     * Every argument is ignored in this stub, unlike ZBar, which applies the setting to the
     * scanner.
     */
    public void setConfig(int symbology, int config, int value) {
    }

    /** the number of codes found */
    public int scanImage(Image image) {
        List<Symbol> found = new ArrayList<Symbol>();
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height, 0, 0, image.width, image.height, false);
            for (Result result : new QRCodeMultiReader().decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)))) {
                found.add(new Symbol(result.getText()));
            }
        } catch (NotFoundException e) {
            // no code in this frame
        }
        results = new SymbolSet(found);
        return found.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
