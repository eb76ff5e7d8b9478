package se.melroro.common.backend;

public enum ServerModels$CheckoutStepProcessState {
    /**
     * Ordinals follow declaration order, from Connecting at 0 to Finishing at 5.
     */
    Connecting,
    Authenticating,
    Cleaning,
    SelectingStore,
    Adding,
    Finishing
}
