/*
 * Exposes the cart API through a single accessor that ComponentImpl implements.
 */
package component;

import cartdata.CartApi;

public interface AppComponent {
  CartApi component();
}
