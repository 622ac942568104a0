/*
 * Keeps one static FullScreen listener and forwards full-screen requests to it. setFullScreen must
 * run before doFullScreen, or the forward throws a NullPointerException.
 */
package fanyi.gaode.nihi;

public class FullScreenUtil {

    private static FullScreen sFullScreen;

    public static void setFullScreen(FullScreen fullScreen) {
        sFullScreen = fullScreen;
    }

    public static void doFullScreen(boolean isFull) {
        sFullScreen.setFullScreen(isFull);
    }
}
