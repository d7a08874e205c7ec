/*
 * Item decoration that sets each item's four outer offsets from a map of pixel sizes keyed by side
 * name. The values apply equally to every item, regardless of its position.
 */
package com.bririlin.app.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

/**
 * Gives every item the spaces named in the map, in px: keys top_decoration, bottom_decoration,
 * left_decoration and right_decoration. Missing keys leave that side at 0.
 */
public class RecyclerViewSpacesItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * The map is kept as given and read on every layout pass. Changes to it apply at the next
     * layout.
     */
    private final HashMap<String, Integer> spaces;

    public RecyclerViewSpacesItemDecoration(HashMap<String, Integer> spaces) {
        this.spaces = spaces;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Each get is checked for null before unboxing. Example: a map with only top_decoration
        // set to 10 gives every item a 10 px top offset.
        if (spaces.get("top_decoration") != null) {
            outRect.top = spaces.get("top_decoration");
        }
        if (spaces.get("bottom_decoration") != null) {
            outRect.bottom = spaces.get("bottom_decoration");
        }
        if (spaces.get("left_decoration") != null) {
            outRect.left = spaces.get("left_decoration");
        }
        if (spaces.get("right_decoration") != null) {
            outRect.right = spaces.get("right_decoration");
        }
    }
}
