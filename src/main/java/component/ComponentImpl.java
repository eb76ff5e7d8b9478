/*
 * Assembles the cart API from an AppModule. The Builder needs that module: appModule passes it
 * through checkNotNull, and build checks that it was supplied before constructing. initialize
 * creates one provider per cart module and passes all seven to CartComponentFactory, whose result
 * is wrapped by Scoped.of. component returns whatever that provider gives, cast to CartApi.
 */
package component;

import cartdata.CartApi;
import cartapi.CartComponentFactory;
import inject.Provider;
import modules.AppModule;
import modules.CartCacheModule;
import modules.CartConfigModule;
import modules.CartDaoModule;
import modules.CartMapperModule;
import modules.CartRepositoryModule;
import modules.CartServiceModule;
import modules.CartStoreModule;
import scope.BuilderPreconditions;
import scope.Scoped;

public final class ComponentImpl implements AppComponent {
  private Provider cartRepository;
  private Provider cartDao;
  private Provider cartService;
  private Provider cartMapper;
  private Provider cartStore;
  private Provider cartCache;
  private Provider cartConfig;
  private Provider componentProvider;

  private ComponentImpl(AppModule appModule) {
    initialize(appModule);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(AppModule appModule) {
    // The seven module providers are created first because the component factory below takes them
    // as arguments.
    this.cartRepository = CartRepositoryModule.create(appModule);
    this.cartDao = CartDaoModule.create(appModule);
    this.cartService = CartServiceModule.create(appModule);
    this.cartMapper = CartMapperModule.create(appModule);
    this.cartStore = CartStoreModule.create(appModule);
    this.cartCache = CartCacheModule.create(appModule);
    this.cartConfig = CartConfigModule.create(appModule);
    this.componentProvider = Scoped.of(CartComponentFactory.create(cartRepository, cartDao, cartService, cartMapper, cartStore, cartCache, (CartConfigModule) cartConfig));
  }

  @Override
  public CartApi component() {
    return (CartApi) componentProvider.get();
  }

  public static final class Builder {
    private AppModule appModule;

    private Builder() {
    }

    /**
     * appModule must be called before build, whose first step checks that the module was set.
     */
    public AppComponent build() {
      BuilderPreconditions.checkBuilderRequirement(appModule, AppModule.class);
      return new ComponentImpl(appModule);
    }

    public Builder appModule(AppModule appModule) {
      this.appModule = (AppModule) BuilderPreconditions.checkNotNull(appModule);
      return this;
    }
  }
}
