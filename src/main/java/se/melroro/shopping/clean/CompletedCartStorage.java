/*
 * Persists one CartData in completed_cart.json under the given base path through the shared
 * FileStorage, whose StorageFileData envelope type is given to Gson as a TypeToken.
 */
package se.melroro.shopping.clean;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.concurrent.Executor;

import se.melroro.common.backend.FileStorage;
import se.melroro.common.backend.StorageFileData;

public class CompletedCartStorage extends FileStorage<CartData> {
	public CompletedCartStorage(String basePath, Executor executor) {
		super(basePath + "/completed_cart.json", 1, new TypeToken<StorageFileData<CartData>>() {}.getType(), executor);
	}

	/**
	 * Unwraps the stored envelope; an IOException propagates, and the manager's constructor turns
	 * it into an empty cart.
	 */
	public CartData readCart() throws IOException {
		return readData().data;
	}

}
