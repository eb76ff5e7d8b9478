package se.melroro.common.backend;

/**
 * Action kinds a ServerModels$CheckoutStep can carry.
 */
public enum ServerModels$CheckoutStepAction {
    GotoUrl,
    ExecuteJavascript,
    ExecuteLoginJavascript,
    WaitForUrl,
    SetVariableFromJavascript
}
