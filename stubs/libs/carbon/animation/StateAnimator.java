// Stand-in for carbon.animation.StateAnimator (not served by any registry): only named as a type
// by the app's carbon.widget.StateAnimatorView interface; nothing uses it.
package carbon.animation;

public interface StateAnimator {
}
