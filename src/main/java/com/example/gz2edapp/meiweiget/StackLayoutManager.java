package com.example.gz2edapp.meiweiget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Shows the cards stacked: the front card whole in the middle, the next ones smaller behind it.
 * Scrolling left by the width of the list brings the next card to the front.
 */
public class StackLayoutManager extends RecyclerView.LayoutManager {
    private static final int VISIBLE_BEHIND = 3;
    /** How far each card behind shows past the one before it, in px. */
    private final int gap;
    /** Scrolled distance in px; card i is in front when it is i times the list's width. */
    private int offset;
    private ValueAnimator animator;

    public StackLayoutManager(Context context) {
        gap = (int) (24 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        offset = Math.min(offset, maxOffset());
        layoutCards(recycler);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int target = Math.max(0, Math.min(offset + dx, maxOffset()));
        int consumed = target - offset;
        offset = target;
        layoutCards(recycler);
        return consumed;
    }

    /** The position of the card in front. */
    public int findShouldSelectPosition() {
        return getWidth() == 0 ? 0 : Math.round(offset / (float) getWidth());
    }

    /** Brings the card at position to the front, then runs callback once. */
    public void smoothScrollToPosition(int position, Runnable callback) {
        ValueAnimator previous = animator;
        animator = ValueAnimator.ofInt(offset, position * getWidth());
        if (previous != null) {
            previous.cancel();
        }
        animator.addUpdateListener(animation -> {
            offset = (int) animation.getAnimatedValue();
            requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animation == animator) {
                    callback.run();
                }
            }
        });
        animator.start();
    }

    private int maxOffset() {
        return Math.max(0, getItemCount() - 1) * getWidth();
    }

    private void layoutCards(RecyclerView.Recycler recycler) {
        detachAndScrapAttachedViews(recycler);
        if (getItemCount() == 0 || getWidth() == 0) {
            return;
        }
        float scrolled = offset / (float) getWidth();
        int front = (int) scrolled;
        // From the back to the front, so that the front card is drawn on top.
        for (int i = Math.min(getItemCount() - 1, front + VISIBLE_BEHIND); i >= front; i--) {
            View card = recycler.getViewForPosition(i);
            addView(card);
            measureChildWithMargins(card, 0, 0);
            int width = getDecoratedMeasuredWidth(card);
            int height = getDecoratedMeasuredHeight(card);
            float depth = i - scrolled;
            // A card leaving the front slides out to the left; the ones behind sit gap px apart.
            int shift = depth < 0 ? (int) (depth * getWidth()) : (int) (depth * gap);
            float scale = depth < 0 ? 1 : 1 - 0.1f * depth;
            int left = (getWidth() - width) / 2 + shift;
            int top = (getHeight() - height) / 2;
            layoutDecoratedWithMargins(card, left, top, left + width, top + height);
            card.setScaleX(scale);
            card.setScaleY(scale);
        }
    }
}
