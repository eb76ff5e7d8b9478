/*
 * Exposes a model as an untyped RxJava Observable for subscribers.
 */
package app.contract;

import io.reactivex.rxjava3.core.Observable;

public interface ModelHolder {

    Observable getModel();

}
