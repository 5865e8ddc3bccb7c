/*
 * Builds a book-name button from a layout whose edge and content regions are sized by weights read
 * from XML attributes, then picks backgrounds from the book's numeric index. The constructor reads
 * the attributes into fields and passes the src drawable to initView. initView caches the child
 * views in a ViewHolder, then sets the title margin, the weights, the text size and the title
 * text, and applies the first background. The later status calls replace the content view's
 * background using the same index ranges: 1-10, 11-20, 21-28 (one drawable per number) and 29-37.
 * Clicks and tags are forwarded to the content view.
 */
package com.neusoft.neuchild.series.syhb.customerview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.neusoft.neuchild.series.syhb.R;
import com.neusoft.neuchild.series.syhb.utils.UiHelper;
import com.neusoft.neuchild.series.syhb.utils.Utils;

/**
 * 书名按钮，根据书的编号显示不同状态的背景。
 * 
 */
@SuppressLint("NewApi")
public class BookImageButton extends LinearLayout {

    Context mContext;

    // 组件的左边weight
    private int mLeftWeight;
    // 组件的右边weight
    private int mRightWeight;
    // 组件的上边weight
    private int mTopWeight;
    // 组件的下边weight
    private int mBottomWeight;
    // 组件的宽度weight
    private int mWidthWeight;
    // 组件的高度weight
    private int mHeightWeight;
    // 书的标号
    private String mIndex;
    // 书名
    private String mTitle;
    /**
     * Filled once by initView; every later method reaches the child views through it, so none of
     * them can run before the constructor has finished.
     */
    private ViewHolder mHolder;// viewHolder

    /**
     * Only the XML-inflation constructor exists, so this view is always built from a layout file.
     * The index and title attributes must be present, and index must parse as an integer, because
     * initView parses the one and takes the length of the other.
     */
    public BookImageButton(Context context, AttributeSet attrs) {
        // The layout is inflated into this view with attachToRoot true, so its views become
        // children here and initView can find them by id.
        super(context, attrs);
        // 加载按钮布局

        LayoutInflater.from(context).inflate(R.layout.book_image_button, this, true);

        // All attributes are read before recycle(), since a recycled TypedArray must not be read
        // again; the drawable is pulled out first and handed to initView.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.BookImageButton);

        // 按照设置得到的属性，显示布局
        mLeftWeight = typedArray.getInt(R.styleable.BookImageButton_left_weight, 1);
        // Like the left weight, each weight falls back to 1 when unset, so a button with no weight
        // attributes splits space evenly among siblings.
        mRightWeight = typedArray.getInt(R.styleable.BookImageButton_right_weight, 1);
        mTopWeight = typedArray.getInt(R.styleable.BookImageButton_top_weight, 1);
        mBottomWeight = typedArray.getInt(R.styleable.BookImageButton_bottom_weight, 1);
        mWidthWeight = typedArray.getInt(R.styleable.BookImageButton_width_weight, 1);
        mHeightWeight = typedArray.getInt(R.styleable.BookImageButton_height_weight, 1);
        Drawable drawable = typedArray
                .getDrawable(R.styleable.BookImageButton_src);
        // The index is kept as a string and parsed again on each use, so every status method
        // depends on it being numeric.
        mIndex = typedArray.getString(R.styleable.BookImageButton_index);
        mTitle = typedArray.getString(R.styleable.BookImageButton_title);
        mContext = context;

        // 释放资源
        typedArray.recycle();

        initView(drawable);

    }

    /**
     * 设置书名按钮的背景及信息
     * 
     * @param drawable 背景图片
     */
    private void initView(Drawable drawable) {
        mHolder = new ViewHolder();
        mHolder.leftView = findViewById(R.id.tv_left);
        mHolder.topView = findViewById(R.id.tv_top);
        mHolder.rightView = findViewById(R.id.tv_right);
        mHolder.bottomView = findViewById(R.id.tv_bottom);
        mHolder.contentHeightView = findViewById(R.id.ll_content_height);
        // These casts assume fl_content is a LinearLayout and that series_index and series_title
        // are TextViews.
        mHolder.contentView = (LinearLayout)findViewById(R.id.fl_content);
        mHolder.index = (TextView)findViewById(R.id.series_index);
        mHolder.title = (TextView)findViewById(R.id.series_title);
        // 书名的父布局是LinearLayout，所以取LinearLayout的布局参数
        LinearLayout.LayoutParams mlrLayoutParams = (LinearLayout.LayoutParams)mHolder.title
                .getLayoutParams();
        // Title top margin by index range: 11-20 use book_bottom, 29-37 use book_bottom1, and the
        // rest keep the layout's margin. For example, index "15" takes the second branch. The
        // params are changed in place before the first layout pass, so no setLayoutParams call is
        // needed.
        if (Integer.parseInt(mIndex) >= 1 && Integer.parseInt(mIndex) <= 10) {
            // 保持默认边距
        } else if (Integer.parseInt(mIndex) >= 11 && Integer.parseInt(mIndex) <= 20) {
            mlrLayoutParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.book_bottom);
        } else if (Integer.parseInt(mIndex) >= 21 && Integer.parseInt(mIndex) <= 28) {
            // 保持默认边距
        } else if (Integer.parseInt(mIndex) >= 29 && Integer.parseInt(mIndex) <= 37) {
            mlrLayoutParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.book_bottom1);
        }

        // Each cast requires that view's parent to be a LinearLayout. The weight sets the view's
        // share of the parent's leftover space: weights 1, 2, 1 on three siblings give a quarter,
        // a half and a quarter.
        LinearLayout.LayoutParams llLeftParams = (LinearLayout.LayoutParams)mHolder.leftView
                .getLayoutParams();
        // 设置左边各区域weight
        llLeftParams.weight = mLeftWeight;

        // 设置上边各区域weight
        LinearLayout.LayoutParams llTopParams = (LinearLayout.LayoutParams)mHolder.topView
                .getLayoutParams();
        llTopParams.weight = mTopWeight;

        // 设置右边各区域weight
        LinearLayout.LayoutParams llRightParams = (LinearLayout.LayoutParams)mHolder.rightView
                .getLayoutParams();
        llRightParams.weight = mRightWeight;

        // 设置下边各区域weight
        LinearLayout.LayoutParams llBottomParams = (LinearLayout.LayoutParams)mHolder.bottomView
                .getLayoutParams();
        llBottomParams.weight = mBottomWeight;

        // 重新设置content及控制区域宽度
        // 重新设置contentheight及控制区域高度

        LinearLayout.LayoutParams contentHeightParams = (LinearLayout.LayoutParams)mHolder.contentHeightView
                .getLayoutParams();
        // The height and width weights size the content height view and the content view against
        // their own siblings, just as the edge weights do.
        contentHeightParams.weight = mHeightWeight;

        LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams)mHolder.contentView.getLayoutParams();
        contentParams.weight = mWidthWeight;

        // The src drawable is only the starting background; any status call below replaces it.
        mHolder.contentView.setBackground(drawable);

        // 针对书名长度大于四的情况，进行文字大小的缩放
        if (mTitle.length() > 4) {
            // Only titles longer than four characters are resized, in sp. When getDeviceType() is
            // 0 the size is 12 on a tablet and 10 otherwise; any other type gets 14. For example,
            // a five-character title on a non-tablet with type 0 gets 10. Shorter titles keep the
            // layout's size.
            if (Utils.getDeviceType() == 0) {
                if (Utils.isTablet(getContext())) {
                    mHolder.title.setTextSize(12);
                } else {
                    mHolder.title.setTextSize(10);
                }
            }
            else {
                mHolder.title.setTextSize(14);
            }
        }

        // 设置书名，21到28号不显示
        if (Integer.parseInt(mIndex) < 21 || Integer.parseInt(mIndex) > 28) {
            // Title text is set only outside 21-28; those numbers instead get their own background
            // drawable in each status method.
            mHolder.title.setText(mTitle);
        }

        // Both text views get the same typeface from UiHelper after their text and size are set.
        UiHelper.setTypeFace(mHolder.index);
        UiHelper.setTypeFace(mHolder.title);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Forwarded to the content view, so only that region takes clicks, and the listener
        // receives contentView as the clicked view.
        mHolder.contentView.setOnClickListener(l);
    }

    @Override
    public void setTag(Object tag) {
        // Stored on the content view, so a click listener that reads the clicked view's tag gets
        // this value.
        mHolder.contentView.setTag(tag);
    }

    /**
     * 未出版时的背景
     */
    public void setUnpublishedStatus() {
        // Uses the same ranges as initView; an index outside 1-37 leaves the background unchanged.
        if (Integer.parseInt(mIndex) >= 1 && Integer.parseInt(mIndex) <= 10) {
            mHolder.contentView
            .setBackground(getResources().getDrawable(R.drawable.btn_bookname_gray_1));
        } else if (Integer.parseInt(mIndex) >= 11 && Integer.parseInt(mIndex) <= 20) {
            mHolder.contentView
            .setBackground(getResources().getDrawable(R.drawable.btn_bookname_gray_2));
        } else if (Integer.parseInt(mIndex) >= 21 && Integer.parseInt(mIndex) <= 28) {
            // Within 21-28 each number has its own drawable, and the name suffixes do not follow
            // index order: 21 maps to _3_23 and 22 to _3_20.
            switch (Integer.parseInt(mIndex)) {
            case 21:
                mHolder.contentView.setBackground(getResources().getDrawable(
                        R.drawable.btn_bookname_gray_3_23));
                break;
            case 22:
                mHolder.contentView.setBackground(getResources().getDrawable(
                        R.drawable.btn_bookname_gray_3_20));
                break;
            case 23:
                mHolder.contentView.setBackground(getResources().getDrawable(
                        R.drawable.btn_bookname_gray_3_24));
                break;
            case 24:
                mHolder.contentView.setBackground(getResources().getDrawable(
                        R.drawable.btn_bookname_gray_3_26));
                break;
            case 25:
                mHolder.contentView.setBackground(getResources().getDrawable(
                        R.drawable.btn_bookname_gray_3_21));
                break;
            case 26:
                mHolder.contentView.setBackground(getResources().getDrawable(
                        R.drawable.btn_bookname_gray_3_25));
                break;
            case 27:
                mHolder.contentView.setBackground(getResources().getDrawable(
                        R.drawable.btn_bookname_gray_3_22));
                break;
            case 28:
                mHolder.contentView.setBackground(getResources().getDrawable(
                        R.drawable.btn_bookname_gray_3_27));
                break;

            }

        } else if (Integer.parseInt(mIndex) >= 29 && Integer.parseInt(mIndex) <= 37) {
            mHolder.contentView
            .setBackground(getResources().getDrawable(R.drawable.btn_bookname_gray_4));
        }
    }

    /**
     * 锁定时的背景
     */
    public void setLockStatus() {
        // Mirrors setUnpublishedStatus with the lock drawables, including the same 21-28 mapping
        // and no change outside 1-37.
        if (Integer.parseInt(mIndex) >= 1 && Integer.parseInt(mIndex) <= 10) {
            mHolder.contentView
            .setBackground(getResources().getDrawable(R.drawable.btn_bookname_lock_1));
        } else if (Integer.parseInt(mIndex) >= 11 && Integer.parseInt(mIndex) <= 20) {
            mHolder.contentView
            .setBackground(getResources().getDrawable(R.drawable.btn_bookname_lock_2));
        } else if (Integer.parseInt(mIndex) >= 21 && Integer.parseInt(mIndex) <= 28) {
            switch (Integer.parseInt(mIndex)) {
            case 21:
                mHolder.contentView.setBackground(getResources().getDrawable(
                        R.drawable.btn_bookname_lock_3_23));
                break;
            case 22:
                mHolder.contentView.setBackground(getResources().getDrawable(
                        R.drawable.btn_bookname_lock_3_20));
                break;
            case 23:
                mHolder.contentView.setBackground(getResources().getDrawable(
                        R.drawable.btn_bookname_lock_3_24));
                break;
            case 24:
                mHolder.contentView.setBackground(getResources().getDrawable(
                        R.drawable.btn_bookname_lock_3_26));
                break;
            case 25:
                mHolder.contentView.setBackground(getResources().getDrawable(
                        R.drawable.btn_bookname_lock_3_21));
                break;
            case 26:
                mHolder.contentView.setBackground(getResources().getDrawable(
                        R.drawable.btn_bookname_lock_3_25));
                break;
            case 27:
                mHolder.contentView.setBackground(getResources().getDrawable(
                        R.drawable.btn_bookname_lock_3_22));
                break;
            case 28:
                mHolder.contentView.setBackground(getResources().getDrawable(
                        R.drawable.btn_bookname_lock_3_27));
                break;

            }

        } else if (Integer.parseInt(mIndex) >= 29 && Integer.parseInt(mIndex) <= 37) {
            mHolder.contentView
            .setBackground(getResources().getDrawable(R.drawable.btn_bookname_lock_4));
        }
    }

    /**
     * 解锁时的背景
     */
    public void setUnlockStatus() {
        // Mirrors the other status methods with the unlock drawables; the download-related states
        // below all reuse this one.
        if (Integer.parseInt(mIndex) >= 1 && Integer.parseInt(mIndex) <= 10) {
            mHolder.contentView
            .setBackground(getResources().getDrawable(R.drawable.btn_bookname_unlock_1));
        } else if (Integer.parseInt(mIndex) >= 11 && Integer.parseInt(mIndex) <= 20) {
            mHolder.contentView
            .setBackground(getResources().getDrawable(R.drawable.btn_bookname_unlock_2));
        } else if (Integer.parseInt(mIndex) >= 21 && Integer.parseInt(mIndex) <= 28) {
            switch (Integer.parseInt(mIndex)) {
            case 21:
                mHolder.contentView.setBackground(getResources().getDrawable(
                        R.drawable.btn_bookname_unlock_3_23));
                break;
            case 22:
                mHolder.contentView.setBackground(getResources().getDrawable(
                        R.drawable.btn_bookname_unlock_3_20));
                break;
            case 23:
                mHolder.contentView.setBackground(getResources().getDrawable(
                        R.drawable.btn_bookname_unlock_3_24));
                break;
            case 24:
                mHolder.contentView.setBackground(getResources().getDrawable(
                        R.drawable.btn_bookname_unlock_3_26));
                break;
            case 25:
                mHolder.contentView.setBackground(getResources().getDrawable(
                        R.drawable.btn_bookname_unlock_3_21));
                break;
            case 26:
                mHolder.contentView.setBackground(getResources().getDrawable(
                        R.drawable.btn_bookname_unlock_3_25));
                break;
            case 27:
                mHolder.contentView.setBackground(getResources().getDrawable(
                        R.drawable.btn_bookname_unlock_3_22));
                break;
            case 28:
                mHolder.contentView.setBackground(getResources().getDrawable(
                        R.drawable.btn_bookname_unlock_3_27));
                break;

            }

        } else if (Integer.parseInt(mIndex) >= 29 && Integer.parseInt(mIndex) <= 37) {
            mHolder.contentView
            .setBackground(getResources().getDrawable(R.drawable.btn_bookname_unlock_4));
        }
    }

    /**
     * 下载完成时的背景
     */
    public void setDownloadOverStatus() {
        // A finished download shows the unlocked background.
        setUnlockStatus();
    }

    /**
     * 正在下载时的背景
     */
    public void setDownloadingStatus() {
        // Downloading shows the same look as unlocked.
        setUnlockStatus();
    }

    /**
     * 等待下载时的背景
     */
    public void setWaitingStatus() {
        // Waiting shows the unlocked background as well.
        setUnlockStatus();
    }

    /**
     * 暂停下载时的背景
     */
    public void setPauseStatus() {
        // Paused shows the unlocked background too.
        setUnlockStatus();
    }

    /**
     * 错误时的背景
     */
    public void setErrorStatus() {
        // An error also falls back to the unlocked background.
        setUnlockStatus();
    }

    /**
     * 
     * 更改下载进度
     * 
     * @param curPercent
     */
    public void changeProgress(final int curPercent) {
        return;
    }

    /**
     * ViewHolder
     */
    private class ViewHolder {
        // 左侧区域
        private View leftView;
        // 上侧区域
        private View topView;
        // 右侧区域
        private View rightView;
        // 下侧区域
        private View bottomView;
        // 高度内容区域
        private View contentHeightView;
        // 背景区域
        private LinearLayout contentView;
        /**
         * Both text views receive the UiHelper typeface in initView; only title gets text and size
         * changes.
         */
        private TextView index;
        private TextView title;
    }
}
