package com.qualevan.ikatancintaoffline.donate;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A simple subclass of {@link android.support.v7.widget.GridLayoutManager} which computes the number of columns in a
 * RecyclerView from column width and available width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager 
{

	public ColumnGridLayoutManager(Context context, int spanCount) 
	{
		super(context, spanCount);
		this.baseSpanCount = spanCount;
		// The weak reference keeps this manager from holding a detached RecyclerView alive.
		this.recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	protected WeakReference<RecyclerView> recyclerViewRef;

	/**
	 * Mirrors the last span count set.
	 */
	protected int spanCount;

	/**
	 * The span count given at construction. computeSpanCount starts from it and divides the
	 * reference width by it, so each recomputation gives the same count for the same width.
	 */
	protected final int baseSpanCount;

	protected final int computeSpanCount(int spanCount) 
	{
		RecyclerView rv = this.recyclerViewRef.get();
		if(rv == null)
			return spanCount;
		// A width of 0 means the view has not been laid out yet. Computation is deferred to the
		// next global layout.
		if(rv.getWidth() == 0) 
		{
			rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(rv));
			return spanCount;
		}
		Context context = rv.getContext();
		if (ScreenUtils.isWideScreen(context)) 
		{
			int width = rv.getWidth();
			int bestSpan = spanCount;
			int columnWidth = ScreenUtils.getReferenceWidth(context)
			                / spanCount;
			int bestDistance = Integer.MAX_VALUE;
			// Distance of the previous candidate; stop once distances start growing again
			int previousDistance = Integer.MAX_VALUE;
			// Tries spans base to base+8 and keeps the one whose column width is closest to the
			// reference, stopping once distances grow. Example: reference 1200 and base 3 give
			// 400. At width 2000, spans 3 to 6 give 666, 500, 400 and 333, so the result is 5.
			for (int i = 0; i < 9; i++) 
			{
				int span = spanCount + i;
				int distance = Math.abs((width / span) - columnWidth);
				if (distance < bestDistance) 
				{
					bestDistance = distance;
					bestSpan = span;
				}
				else if(distance > previousDistance)
					return bestSpan;
				previousDistance = distance;
			}
			return bestSpan;
		}
		return spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) 
	{
		super.onAttachedToWindow(view);
		this.recyclerViewRef = new WeakReference<RecyclerView>(view);
		setSpanCount(computeSpanCount(this.baseSpanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) 
	{
		super.onDetachedFromWindow(view, recycler);
		this.recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) 
	{
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener 
	{
		private RecyclerView recyclerView;
		public SpanUpdateListener(RecyclerView recyclerView) 
		{
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() 
		{
			// The listener removes itself first, so each registration recomputes the span only
			// once.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			else
				this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.baseSpanCount));
		}

	}
}
