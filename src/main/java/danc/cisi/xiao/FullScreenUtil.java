package danc.cisi.xiao;

public class FullScreenUtil {

    private static FullScreen sFullScreen;

    public static void setFullScreenUtilUtil(FullScreen pHistoryRecord) {

        sFullScreen = pHistoryRecord;

    }

    public static void doFullScreenUtilUtil(boolean pB) {

        sFullScreen.setFullScreen(pB);

    }


}
