/*
 * Scrolls news titles upward inside a frame that holds at most two inflated item views, each
 * showing one or two titles. An ObjectAnimator drives moveRatio from 0 to 1, and each value
 * requests a layout. With two children, onLayout moves the showing view up and the other view up
 * behind it, then swaps their roles once the ratio reaches 1. The inner adapter keeps the news
 * list and a read position, and it fills the incoming view when each scroll starts. Data arrives
 * through updateNews, and each next scroll is posted three seconds after the last one ends until
 * cancelAnimation clears the running flag.
 */
package com.jallevel.foundation.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jallevel.foundation.R;
import com.jallevel.foundation.model.NewsModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚动公告
 */
public class NewsNotifyView extends FrameLayout implements Animator.AnimatorListener {
    /**
     * Pause in milliseconds before the first scroll and between scrolls.
     */
    private static final int SHOW_DELAYED = 3000;
    private View mShowingView;
    private View mOtherView;
    //两个公告之间的空隙间隔
    private int interval = 40;
    /**
     * Scroll progress from 0 to 1, written by the animator through setMoveRatio; onLayout resets
     * it to 0 after each swap.
     */
    private float moveRatio;
    private ObjectAnimator moveAnimator;
    /**
     * True between startAnimation and cancelAnimation; every posted restart checks it before
     * starting the animator.
     */
    private boolean mRunningFlag;
    private NewsAdapter mNewsAdapter;
    private boolean mItemClickableFlag = true;
    /**
     * Passed to TextView.setTextSize(float), so it is read as sp.
     */
    private int textSize = 12;
    private int maxLine = 1;

    private OnNewsClickListener mOnNewsClickListener;

    public NewsNotifyView(Context context) {
        super(context);
        init();
    }

    public NewsNotifyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NewsNotifyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // ObjectAnimator finds getMoveRatio and setMoveRatio by reflection from this property
        // name, so renaming either one stops the scroll.
        moveAnimator = ObjectAnimator.ofFloat(this, "moveRatio", 0, 1);
        moveAnimator.setDuration(2000);
        moveAnimator.setInterpolator(new DecelerateInterpolator());
        moveAnimator.addListener(this);
        mNewsAdapter = new NewsAdapter();
    }

    /**
     * The second view is measured again at exactly the first view's size, so the two items stay
     * the same height when they swap places.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getChildCount() ==2 ) {
            View firstView = getChildAt(0);
            View secondView = getChildAt(1);
            //强制设定secondView的高度，与第一个相等
            secondView.measure(MeasureSpec.makeMeasureSpec(firstView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(firstView.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (getChildCount() == 1) {
            super.onLayout(changed, left, top, right, bottom);
        }
        if (getChildCount() != 2) {
            return;
        }
        if (mShowingView == null || mOtherView == null) {
            mShowingView = getChildAt(0);
            mOtherView = getChildAt(1);
        }

        // With height 100, interval 40 and ratio 0.5, dy is 70: the showing view spans -70 to 30
        // and the other view spans 70 to 170. At ratio 1, dy is 140, which puts the other view at
        // 0 to 100, where the showing view started.
        int dy = (int) (moveRatio * (getHeight() + interval));
        int childTop = 0, childLeft = 0, childRight = getWidth(), childBottom = childTop + getHeight();
        // Only the left edge takes padding; the top, right and bottom use the raw bounds.
        childLeft += getPaddingLeft();
        //上移第一个出栈的公告
        this.mShowingView.layout(childLeft, childTop - dy, childRight, childBottom - dy);
        //下移最后一个入栈的公告
        this.mOtherView.layout(childLeft, childBottom + interval - dy, childRight, childBottom + getHeight() + interval - dy);

        // The swap happens only at exactly 1. The animator ends there, and a cancel snaps to 1, so
        // the next cycle starting from 0 moves the other pair member. The ratio then goes back to
        // 0, so a later layout pass keeps the swapped views where they are.
        if (this.moveRatio == 1) {
            //完成一次交换后
            View temp = this.mShowingView;
            this.mShowingView = this.mOtherView;
            this.mOtherView = temp;
            this.moveRatio = 0;
        }
    }

    /**
     * Replaces the news list and rebuilds the children only when the number of item views needed
     * changes, then reads again from the first item. For example, going from 4 to 3 news at two
     * per view still needs 2 views, so the existing children are reused.
     */
    public void updateNews(List<NewsModel> newsModels) {
        boolean viewCountChangeFlag = false;
        if (newsModels == null || newsModels.isEmpty()) {
            viewCountChangeFlag = true;
        } else {
            // Read before the list is replaced, so this is the old count; newCount uses the
            // current titles-per-view setting.
            int oldCount = mNewsAdapter.getViewCount();
            int newCount = mNewsAdapter.getViewCount(newsModels.size());
            if (oldCount != newCount)
                viewCountChangeFlag = true;
        }
        mNewsAdapter.newsDataList.clear();
        if (newsModels != null)
            mNewsAdapter.newsDataList.addAll(newsModels);

        if (viewCountChangeFlag) {
            initView();
        }
        // The showing view is filled at once with the first titles, and the other view is filled
        // only when the next scroll starts.
        mNewsAdapter.resetPosition();
        if (mShowingView != null)
            mNewsAdapter.fillViewData(mShowingView);
        startAnimation();
    }

    /**
     * Inflates up to two item views through the adapter and records them as the showing and other
     * views. With no news, the frame stays empty and both references are null.
     */
    private void initView() {
        removeAllViews();
        mShowingView = null;
        mOtherView = null;
        int count = mNewsAdapter.getViewCount();
        // Two views are enough for any number of items, because each one is refilled before it
        // scrolls in.
        if (count > 2) {
            count = 2;
        }
        for (int i = 0; i < count; i++) {
            View view = mNewsAdapter.getShowingView();
            addView(view);
            if (i == 0) {
                mShowingView = getChildAt(0);
            } else if (i == 1) {
                mOtherView = getChildAt(1);
            }
        }
    }

    /**
     * The other view is still below the visible area at this point, so it comes into view already
     * showing the next titles.
     */
    @Override
    public void onAnimationStart(Animator animation) {
        if (mOtherView != null)
            mNewsAdapter.fillViewData(mOtherView);
    }

    /**
     * Android also calls this after a cancel, so a restart is posted then too, and the running
     * flag decides whether it starts.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mRunningFlag && !moveAnimator.isRunning())
                    moveAnimator.start();
            }
        }, SHOW_DELAYED);
    }

    public float getMoveRatio() {
        return moveRatio;
    }

    /**
     * Each animator frame arrives here, and the layout pass that follows moves the children and
     * may swap them.
     */
    public void setMoveRatio(float moveRatio) {
        this.moveRatio = moveRatio;
        requestLayout();
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        setMoveRatio(1);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    /**
     * Does nothing when the list is empty. Otherwise the first scroll waits the same three seconds
     * used between scrolls, so the first titles stay on screen that long.
     */
    public void startAnimation() {

        if (mNewsAdapter.getCount() <= 0)
            return;

        if (this.mRunningFlag) {
            // Restarting ends the current scroll first. The isRunning checks keep the two posted
            // restarts from starting the animator twice, and both check mRunningFlag, so
            // cancelAnimation stops them.
            moveAnimator.cancel();
        }
        this.mRunningFlag = true;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mRunningFlag && !moveAnimator.isRunning()) {
                    moveAnimator.start();
                }
            }
        }, SHOW_DELAYED);
    }

    /**
     * Cancelling runs onAnimationCancel and onAnimationEnd first. The restart posted by
     * onAnimationEnd runs later and finds the flag already cleared.
     */
    public void cancelAnimation() {
        moveAnimator.cancel();
        this.mRunningFlag = false;
    }

    /**
     * Holds the news list and a read position that wraps around. Each fill takes the next one or
     * two titles, so the two item views step through the list in order.
     */
    public class NewsAdapter {
        private List<NewsModel> newsDataList = new ArrayList<>();
        /**
         * Titles per item view; the outer setter keeps this at 1 or 2.
         */
        private int singleViewNewsCount = 2;
        /**
         * Index of the next news item to show; fillViewData advances it and wraps it to 0 at the
         * end of the list.
         */
        private int position;

        public int getCount() {
            return newsDataList.size();
        }

        public int getViewCount() {
            return getViewCount(getCount());
        }

        /**
         * Number of item views needed, rounded up: 5 news at two per view gives 5/2 + 5%2 = 3, and
         * at one per view gives 5.
         */
        public int getViewCount(int count) {
            return count / singleViewNewsCount + count % singleViewNewsCount;
        }

        /**
         * Creates a new item view without attaching it, and the caller adds it. In single-title
         * mode the first title is set to 16 sp and the second is hidden.
         */
        public View getShowingView() {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(R.layout.view_news_layout, NewsNotifyView.this, false);
            if (singleViewNewsCount == 1) {
                ((TextView) view.findViewById(R.id.tv_news_text1)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                view.findViewById(R.id.tv_news_text2).setVisibility(GONE);
            }
            resetTextMaxLine(view);
            return view;
        }

        void resetTextSize(View contentView) {
            TextView textView1 = (TextView) contentView.findViewById(R.id.tv_news_text1);
            TextView textView2 = (TextView) contentView.findViewById(R.id.tv_news_text2);
            textView1.setTextSize(textSize);
            textView2.setTextSize(textSize);
        }

        void resetTextMaxLine(View contentView) {
            TextView textView1 = (TextView) contentView.findViewById(R.id.tv_news_text1);
            TextView textView2 = (TextView) contentView.findViewById(R.id.tv_news_text2);
            textView1.setMaxLines(maxLine);
            textView2.setMaxLines(maxLine);
        }


        /**
         * Clears both titles first, so a slot with no news item shows nothing. With 3 news at two
         * per view, the first fill shows items 0 and 1. The next fill shows item 2, wraps the
         * position to 0 and hides the second title, and the fill after that shows 0 and 1 again.
         */
        public void fillViewData(View contentView) {
            TextView textView1 = (TextView) contentView.findViewById(R.id.tv_news_text1);
            TextView textView2 = (TextView) contentView.findViewById(R.id.tv_news_text2);
            textView1.setText("");
            textView2.setText("");

            textView1.setTextSize(textSize);
            textView2.setTextSize(textSize);

            // Shows the second title again if an earlier fill hid it after running out of items.
            if (singleViewNewsCount == 2) {
                textView2.setVisibility(VISIBLE);
            }

            for (int i = 0; i < singleViewNewsCount; i++) {
                // Handles a position that is already past the end, such as with an empty list,
                // before any read.
                if (position >= newsDataList.size()) {
                    position = 0;
                    break;
                }
                final NewsModel model = newsDataList.get(position);

                TextView textView = textView1;
                if (i == 1) {
                    textView = textView2;
                }
                if (model.getTitle() != null)
                    textView.setText(model.getTitle());
                // Each title gets a listener bound to its own model, so a click reports the item
                // that was there when the view was filled.
                if (mItemClickableFlag) {
                    textView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mOnNewsClickListener != null) {
                                mOnNewsClickListener.onNewsClick(v, model);
                            }
                        }
                    });
                    textView.setClickable(true);
                } else {
                    textView.setClickable(false);
                }
                position++;
                if (position >= newsDataList.size()) {
                    position = 0;
                    // When a two-title view gets only one remaining item, the unused second line
                    // is hidden rather than repeating the first item.
                    if (i == 0 && singleViewNewsCount == 2) {
                        textView2.setVisibility(GONE);
                    }
                    break;
                }
            }
        }

        public void resetPosition() {
            position = 0;
        }

        /**
         * Affects only later inflations and fills; views already on screen keep their layout.
         */
        public void setSingleViewNewsCount(int singleViewNewsCount) {
            this.singleViewNewsCount = singleViewNewsCount;
        }
    }

    public boolean ismItemClickableFlag() {
        return mItemClickableFlag;
    }

    public void setmItemClickableFlag(boolean mItemClickableFlag) {
        this.mItemClickableFlag = mItemClickableFlag;
    }

    public void setOnNewsClickListener(OnNewsClickListener onNewsClickListener) {
        this.mOnNewsClickListener = onNewsClickListener;
    }

    /**
     * Values are clamped to 1 or 2. The children are not re-inflated here, so the new count
     * applies at the next fill and the next inflation.
     */
    public void setSingleViewNewsCount(int count) {
        if (mNewsAdapter != null) {
            if (count < 1)
                count = 1;
            if (count > 2)
                count = 2;
            mNewsAdapter.setSingleViewNewsCount(count);
        }
    }

    /**
     * Updates both current item views at once; views inflated later get the size on their first
     * fill.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
        if (mOtherView != null)
            mNewsAdapter.resetTextSize(mOtherView);
        if(mShowingView != null){
            mNewsAdapter.resetTextSize(mShowingView);
        }
    }

    /**
     * Updates the current views at once; getShowingView applies the limit to views inflated later.
     */
    public void setTextMaxLine(int maxLine){
        this.maxLine = maxLine;
        if (mOtherView != null)
            mNewsAdapter.resetTextMaxLine(mOtherView);
        if(mShowingView != null){
            mNewsAdapter.resetTextMaxLine(mShowingView);
        }
    }

    public interface OnNewsClickListener {
        void onNewsClick(View view, NewsModel model);
    }


}
