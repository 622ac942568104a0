package fanyi.gaode.nihi;

public class FullScreenUtil {

    private static FullScreen sFullScreen;

    public static void setFullScreenUtilUtil(FullScreen fullScreen) {
        sFullScreen = fullScreen;
    }

    public static void doFullScreenUtilUtil(boolean isFull) {
        sFullScreen.setFullScreen(isFull);
    }
}
