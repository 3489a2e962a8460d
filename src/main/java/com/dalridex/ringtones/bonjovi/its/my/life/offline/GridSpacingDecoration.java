package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Leaves a border of the given width in dp around each cell of a grid.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

	private final int spacing;

	public GridSpacingDecoration(Context context, float spacingDp) {
		spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingDp,
				context.getResources().getDisplayMetrics());
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(spacing / 2, spacing / 2, spacing / 2, spacing / 2);
	}
}
