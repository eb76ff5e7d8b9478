/*
 * Shows a dialog with a retailer's details about one product. show() stores the ProductInfoInput
 * as JSON in the fragment arguments. onCreateDialog reads it back, builds the dialog with a
 * loading message and starts a server request whose results arrive on the main thread. showInfo or
 * showError then rewrite the same dialog's message in place. onDestroy disposes the request so a
 * late answer does not touch the dialog.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import app.ui.CurrencyFormat;
import app.ui.ServerRequests;

import productinfo.ProductInfoInput;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.misc.JsonSerializer;
import se.melroro.common.misc.Logging;

/**
 * Shows what the retailer tells about one product. The dialog opens at once with a loading text,
 * which the server's answer then replaces.
 */
public class InfoDialogFragment extends DialogFragment {
    private static final Logging.Logger LOG = new Logging.Logger("Melroro.InfoDialogFragment");

    private ProductInfoInput input;
    private Disposable request;

    public static void show(FragmentManager manager, ProductInfoInput data) {
        InfoDialogFragment fragment = new InfoDialogFragment();
        Bundle args = new Bundle();
        // The input goes into the arguments Bundle because a recreated fragment, for example after
        // rotation, keeps its arguments but not its fields.
        args.putString(".input", JsonSerializer.getInstance().getGson().toJson(data));
        fragment.setArguments(args);
        fragment.show(manager, "InfoDialogFragment");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Parsed here rather than passed in, since a recreated fragment has only its arguments;
        // showInfo reads input again later for the currency.
        input = JsonSerializer.getInstance().getGson().fromJson(requireArguments().getString(".input"), ProductInfoInput.class);

        // The store key is the title until showInfo replaces it with the product name; on failure
        // it stays.
        AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setTitle(input.storeKey)
                .setMessage(getString(R.string.product_info_loading))
                .setPositiveButton(android.R.string.ok, null)
                .create();

        Server server = ((MelroroApp) requireActivity().getApplication()).getServer();
        // The casts show that the lambda's argument, the result and the error arrive untyped;
        // observeOn moves both callbacks to the main thread, where the dialog may be changed.
        request = ServerRequests.fetchAsync(server, s -> ((Server) s).getProductInfo(input.accountId, input.productId,
                        input.sourceName, input.sourceId, input.variantId))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> showInfo(dialog, (ServerModels.ProductInfo) info), error -> showError(dialog, (Throwable) error));
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing stops a pending answer from updating a dialog that no longer exists.
        if (request != null) {
            request.dispose();
        }
    }

    private void showInfo(AlertDialog dialog, ServerModels.ProductInfo info) {
        dialog.setTitle(info.name);
        // One paragraph per value the retailer gave; the price uses the cart's currency.
        List<String> lines = new ArrayList<>();
        if (info.brand != null || info.containerSize != null) {
            // Joins whichever of the two is present: brand "Fresh" and size "1 l" give "Fresh, 1
            // l", and with only one of them, that one alone.
            lines.add(info.brand == null ? info.containerSize : info.containerSize == null ? info.brand : info.brand + ", " + info.containerSize);
        }
        if (info.price != null && info.price.containerPrice != null) {
            String price = CurrencyFormat.formatCurrencyWithSymbol(info.price.containerPrice, input.currency);
            if (info.price.unitPrice != null && info.price.unit != null) {
                // The unit price is appended only when its unit is also known, as " (unit
                // price/unit)" after the container price.
                price += " (" + CurrencyFormat.formatCurrency(info.price.unitPrice) + "/" + info.price.unit + ")";
            }
            lines.add(price);
        }
        // The free-text fields follow in this fixed order; null and empty ones are skipped so no
        // blank paragraphs appear.
        for (String text : new String[] {info.description, info.content, info.nutrition, info.storage, info.origin}) {
            if (text != null && !text.isEmpty()) {
                lines.add(text);
            }
        }
        // Paragraphs are separated by a blank line; if the retailer gave nothing, the message
        // becomes empty and the loading text still disappears.
        dialog.setMessage(String.join("\n\n", lines));
    }

    private void showError(AlertDialog dialog, Throwable error) {
        // The error is only logged and shown as a failure text; the dialog stays open.
        LOG.warning(error, "Product info failed");
        dialog.setMessage(getString(R.string.product_info_failed));
    }
}
