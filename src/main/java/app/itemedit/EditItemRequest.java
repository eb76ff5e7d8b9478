package app.itemedit;

import se.melroro.common.backend.ServerModels;

/**
 * What EditItemActivity edits: the local item id, and for a scanned item its barcode and type.
 * It travels as Gson JSON under ARGS_EXTRA, so renaming a field changes the JSON keys.
 */
public class EditItemRequest {
    public static final String ARGS_EXTRA = ".input";

    public long itemId;
    public String barcode;
    public ServerModels.BarcodeType barcodeType;
}
