/*
 * Runs one update chosen by kind: 0 redraws a map scroll controller's path, any other kind
 * advances the trail animation; target must match, or ClassCastException.
 */
package com.welriria.apis;

public final class UpdateRunnable implements Runnable
{
    public final int kind;
    public final Object target;

    public UpdateRunnable(final Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        if (this.kind == 0) {
            ((MapScrollViewController)this.target).updatePath();
        }
        else {
            TrailAnimator.advance(((TrailAnimationStep)this.target).target);
        }
    }
}
