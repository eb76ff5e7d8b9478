/*
 * Declares a releasable callback type that provides a releasable handle and a combine method over
 * a target and a source.
 */
package premium.callbacks;

import app.common.Releasable;

public interface BillingCallbacks extends BaseCallbacks, Releasable
{
    CallbackHandle getHandle( );

    interface CallbackHandle extends CallbackBase, Releasable
    {
    }

    Object combine( Object target, Object source );
}
