package app.contract;

import app.model.Observable;

/**
 * Implemented by anything that hands out its Observable model.
 */
public interface ModelHolder {

    Observable getModel();

}
