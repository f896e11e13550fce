/*
 * Single-method listener notified with the BaseFragment that was selected.
 */
package com.galberex.hp.core.callback;

import com.galberex.hp.fragment.BaseFragment;

public interface FragmentCallback {
    void onFragmentSelected(BaseFragment fragment);
}
