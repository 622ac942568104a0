/*
 * Stand-in for the FragmentBackHandler library, which the package registries here do not serve:
 * a fragment that can take a back press.
 */
package com.github.ikidou.fragmentBackHandler;

public interface FragmentBackHandler {

    /** @return true when the fragment took the press */
    boolean onBackPressed();
}
