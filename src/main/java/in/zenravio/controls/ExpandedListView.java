package in.zenravio.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * ListView that sets its own height to fit every item.
 */
public class ExpandedListView extends ListView
{
    private int old_count = 0;
    private ViewGroup.LayoutParams params;

    public ExpandedListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Grow the view to fit all items whenever the item count changes
        if (getCount() != old_count)
        {
            old_count = getCount();
            params = this.getLayoutParams();
            // Assumes every row is as tall as the first row. For example, 5 rows of 120 px give a
            // height of 600 px. An empty list wraps its content, so it is laid out and drawn again
            // when rows come back.
            params.height = old_count > 0 ? getChildAt(0).getHeight() * getCount() : ViewGroup.LayoutParams.WRAP_CONTENT;
            this.setLayoutParams(params);
        }
        super.onDraw(canvas);
    }
}
