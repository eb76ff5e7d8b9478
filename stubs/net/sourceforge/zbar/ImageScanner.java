// Stand-in for zbar's ImageScanner. The real one is a JNI wrapper over zbar's native decoder
// (libzbarjni/libiconv in the me.dm7.barcodescanner:zbar AAR), which can't load off a device. This
// one hands the frame's luminance (its Y800/GREY bytes, width and height) to ZXing
// (com.google.zxing:core), which decodes it, limited to the symbol types enabled through setConfig,
// and returns what ZXing finds as Symbols. A frame with no code, or a code with a wrong check digit,
// gives none.
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImageScanner {
    /** The symbol types the app enables, each with ZXing's format for it. */
    private static final Map<Integer, BarcodeFormat> FORMATS = Map.of(Symbol.EAN13, BarcodeFormat.EAN_13);

    private final Set<Integer> enabled = new HashSet<>(FORMATS.keySet());
    private final MultiFormatReader reader = new MultiFormatReader();
    private List<Symbol> results = new ArrayList<>();

    /**
     * Only ENABLE is kept; symbol type 0 stands for every type.
     */
    public void setConfig(int symbolType, int config, int value) {
        if (config != Config.ENABLE) {
            return;
        }
        if (symbolType == 0) {
            enabled.clear();
            if (value != 0) {
                enabled.addAll(FORMATS.keySet());
            }
        } else if (value == 0) {
            enabled.remove(symbolType);
        } else if (FORMATS.containsKey(symbolType)) {
            enabled.add(symbolType);
        }
    }

    /**
     * Returns the number of codes found.
     */
    public int scanImage(Image image) {
        results = new ArrayList<>();
        List<BarcodeFormat> formats = new ArrayList<>();
        for (int type : enabled) {
            formats.add(FORMATS.get(type));
        }
        // ZXing tries every format when it is given none.
        if (formats.isEmpty()) {
            return 0;
        }
        PlanarYUVLuminanceSource luminance = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                image.cropX, image.cropY, image.cropWidth, image.cropHeight, false);
        try {
            Result found = reader.decode(new BinaryBitmap(new HybridBinarizer(luminance)),
                    Map.of(DecodeHintType.POSSIBLE_FORMATS, formats));
            for (Map.Entry<Integer, BarcodeFormat> format : FORMATS.entrySet()) {
                if (format.getValue() == found.getBarcodeFormat()) {
                    results.add(new Symbol(format.getKey(), found.getText()));
                }
            }
        } catch (NotFoundException e) {
            // No code, or none that reads with a right check digit.
        }
        return results.size();
    }

    public SymbolSet getResults() {
        return new SymbolSet(results);
    }
}
