// Stand-in for zbar's ImageScanner. The real one is a JNI wrapper over zbar's native decoder
// (libzbarjni/libiconv in the me.dm7.barcodescanner:zbar AAR), which can't load off a device. This
// one decodes no images: a frame reads as an EAN-13 code only when its first 13 bytes are that
// code's digits as ASCII text (how tests hand it a code), and as no code otherwise.
package net.sourceforge.zbar;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImageScanner {
    private final Set<Integer> enabled = new HashSet<>();
    private List<Symbol> results = new ArrayList<>();

    public ImageScanner() {
        enabled.add(Symbol.EAN13);
    }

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
                enabled.add(Symbol.EAN13);
            }
        } else if (value != 0) {
            enabled.add(symbolType);
        } else {
            enabled.remove(symbolType);
        }
    }

    /**
     * Returns the number of codes found.
     */
    public int scanImage(Image image) {
        results = new ArrayList<>();
        byte[] data = image.getData();
        if (enabled.contains(Symbol.EAN13) && data != null && data.length >= 13) {
            String digits = new String(data, 0, 13, StandardCharsets.US_ASCII);
            if (digits.matches("[0-9]{13}")) {
                results.add(new Symbol(Symbol.EAN13, digits));
            }
        }
        return results.size();
    }

    public SymbolSet getResults() {
        return new SymbolSet(results);
    }
}
