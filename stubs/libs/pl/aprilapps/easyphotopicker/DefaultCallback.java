// Stand-in for pl.aprilapps.easyphotopicker.DefaultCallback (not served by any registry):
// a base for EasyImage.Callbacks whose error method does nothing unless overridden.
package pl.aprilapps.easyphotopicker;

public abstract class DefaultCallback implements EasyImage.Callbacks {
    @Override
    public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
    }
}
