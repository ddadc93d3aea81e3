// Stand-in for carbon.drawable.RippleDrawable (not served by any registry): only named as a type
// by the app's carbon.drawable.RippleView interface; nothing uses it.
package carbon.drawable;

public interface RippleDrawable {
}
