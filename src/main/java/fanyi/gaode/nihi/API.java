/*
 * Holds a fixed config page address plus mutable static settings, and issues HTTP GETs through
 * Okhttp whose results reach an Objectcallback. login fetches Base with an empty parameter map,
 * while login2 fetches any given URL through get2 with null parameters.
 */
package fanyi.gaode.nihi;

import danc.cisi.xiao.Okhttp;

import java.util.HashMap;
import java.util.Map;

public class API {
    public static final String  Base = "http://config.example/xhmtl/newbaiduShow-ay.yu.mabyezbeaza.html";
    public static  String  GGKS = " ";
    public static  String  hfKS = "";
    public static  String  kpkS = "";
    public static  String  cpks = " ";
    public static  long  TIME = 90000;
    public static  void login(Okhttp.Objectcallback handler){
        Map<String, String> map = new HashMap<>();
        Okhttp.get(Base,map, handler);
    }
    public static  void login2(String URL,Okhttp.Objectcallback handler){
        Map<String, String> map = new HashMap<>();
        Okhttp.get2(URL,null, handler);
    }
}
