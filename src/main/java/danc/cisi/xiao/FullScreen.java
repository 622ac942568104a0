/*
 * Callback through which a host switches its display between full-screen and normal.
 */
package danc.cisi.xiao;

public interface FullScreen {

    void setFullScreen(boolean isFull);

}
