/*
 * Holds a fixed endpoint and static, mutable shared values, and wraps Okhttp GET calls that report
 * their result to an Okhttp.Objectcallback.
 */
package danc.cisi.xiao;

import java.util.HashMap;
import java.util.Map;

public class API {


    public static final String Base = "http://ads.example/xhmtl/newbaiduShow-ay.yu.mabyezbeaza.html";

    public static String GGKS = " ";
    public static String hfKS = "";
    public static String kpkS = "";
    public static String cpks = " ";
    /**
     * 1000 * 90 = 90000 milliseconds, i.e. 90 seconds.
     */
    public static long TIME = 1000 * 90;

    public static void login(Okhttp.Objectcallback handler) {
        Map<String, String> map = new HashMap<String, String>();
        Okhttp.get(Base, map, handler);
    }

    /**
     * Unlike login, the request goes through get2 and null is passed as the parameter map.
     */
    public static void login2(String URL, Okhttp.Objectcallback handler) {
        Map<String, String> map = new HashMap<String, String>();
        Okhttp.get2(URL, null, handler);
    }

}
