/*
 * Contract for views that take state animators, letting callers attach and detach each one.
 */
package carbon.widget;

import carbon.animation.StateAnimator;

public interface StateAnimatorView {
    public void addStateAnimator(StateAnimator stateAnimator);

    public void removeStateAnimator(StateAnimator stateAnimator);
}
