package com.weldaza.fma.views.interfaces;

import android.view.View;

/**
 * A host with a slot in its action bar that fragments fill with their own view.
 */
public interface FMAActionBarCustomViewInterface {

    /**
     * The view now in the slot. After the slot is cleared there is none, so expect null.
     */
    View getActionBarCustomView();

    /**
     * A null view clears the slot.
     */
    void setActionBarCustomView(View customView);

    /**
     * Resource id 0 clears the slot.
     */
    void setActionBarCustomView(int customViewResource);

    void showActionBarCustomView();

    void hideActionBarCustomView();
}
