/*
 * Callback a host implements so a fragment can switch it into or out of full-screen mode.
 */
package fanyi.gaode.nihi;

public interface FullScreen {
    void setFullScreen(boolean isFull);
}
