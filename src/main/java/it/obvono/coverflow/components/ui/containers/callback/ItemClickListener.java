/*
 * Callback for a tap on a container item, passing its layout and position.
 */
package it.obvono.coverflow.components.ui.containers.callback;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View parentLayout, int position);
}
