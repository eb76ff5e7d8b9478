package se.melroro.common.backend;

public enum ServerModels$BarcodeType {
    /**
     * The only barcode type this enum can express.
     */
    EAN13
}
