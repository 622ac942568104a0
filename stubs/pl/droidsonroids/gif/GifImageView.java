/*
 * Stand-in for android-gif-drawable's GifImageView: the real library decodes in a native library
 * built only for Android devices, which cannot load on the JVM where Robolectric runs the app.
 * An ImageView that inflates from XML.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
