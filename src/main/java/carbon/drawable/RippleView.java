/*
 * Contract for views that hold a ripple drawable: set it and read it back.
 */
package carbon.drawable;

public interface RippleView {
    public void setRippleDrawable(RippleDrawable drawable);
    public RippleDrawable getRippleDrawable();
}
