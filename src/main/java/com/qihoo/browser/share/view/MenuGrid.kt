/*
 * Lays out the visible children in a grid of equal-width cells. onMeasure measures each child that
 * is not GONE and stores their number in visibleCount. onLayout then reads visibleCount, so it
 * depends on a measure pass having run first. When row is positive and smaller than the natural
 * row count, both passes raise the columns per row so that every child fits into row rows. All row
 * heights come from the height of the last visible child.
 */
package com.qihoo.browser.share.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.qh.mse.share.R
import kotlin.math.ceil

open class MenuGrid @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ViewGroup(context, attrs, defStyleAttr) {

    protected var column: Int
    protected var row: Int
    protected var space: Int
    private var midSpace: Int
    private var bottomSpace: Int
    private var paddingLeft: Int
    private var paddingRight: Int

    private var visibleCount = 0

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.MenuGrid)
        column = array.getInteger(R.styleable.MenuGrid_column, 4)
        // With the default of -1, the check `rows in 1..(rowCount - 1)` never matches, so the row
        // count is not limited.
        row = array.getInteger(R.styleable.MenuGrid_row, -1)
        space = array.getDimensionPixelSize(R.styleable.MenuGrid_space, resources.getDimensionPixelSize(R.dimen.menu_gird_space))
        // These five reads all use the same space attribute. If it is set in XML, all five take
        // its value; otherwise each falls back to its own dimen.
        midSpace = array.getDimensionPixelSize(R.styleable.MenuGrid_space, resources.getDimensionPixelSize(R.dimen.menu_gird_space_mid))
        bottomSpace = array.getDimensionPixelSize(R.styleable.MenuGrid_space, resources.getDimensionPixelSize(R.dimen.menu_gird_space_bottom))
        paddingLeft = array.getDimensionPixelSize(R.styleable.MenuGrid_space, resources.getDimensionPixelSize(R.dimen.menu_gird_paddingLeft))
        paddingRight = array.getDimensionPixelSize(R.styleable.MenuGrid_space, resources.getDimensionPixelSize(R.dimen.menu_gird_paddingRight))

        array.recycle()
    }


    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val childCount = this.childCount
        var childTop = space
        // Example: 10 visible children and column 4 give rowCount 3. With row set to 2, columns
        // becomes 5.
        val rowCount = ceil((visibleCount.toFloat() / column).toDouble()).toInt()
        var columns = column
        val rows = this.row
        // 行数受限时，重新计算每行的列数
        if (rows in 1..(rowCount - 1)) {
            columns = ceil((visibleCount.toFloat() / rows).toDouble()).toInt()
        }
        var childLeft = paddingLeft
        var visibleIndex = 0
        var child: View
        for (i in 0..(childCount - 1)) {
            child = this.getChildAt(i)
            if (child.visibility == View.GONE) {
                continue
            }
            val childWidth = child.measuredWidth
            val childHeight = child.measuredHeight
            visibleIndex++
            val endPointX = childWidth + childLeft
            child.layout(childLeft, childTop, endPointX, childTop + childHeight)
            // Wraps after every `columns` visible children. The next row starts at paddingLeft,
            // lowered by this child's height plus midSpace. The first row starts at space.
            if (visibleIndex % columns == 0) {
                childLeft = paddingLeft
                childTop += childHeight + midSpace
            } else {
                childLeft = endPointX
            }
        }
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val childAvailableWidth = widthSize - paddingLeft - paddingRight
        // Example: width 1080 with paddings of 40 and 40 leaves 1000, so each of 4 cells is 250
        // px. Integer division drops any remainder.
        val childWidth = childAvailableWidth / column
        val cellWidthSpec = View.MeasureSpec.makeMeasureSpec(childWidth, View.MeasureSpec.EXACTLY)

        // An UNSPECIFIED height lets each child pick its own height.
        val heightSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE shr 1, View.MeasureSpec.UNSPECIFIED)
        val childCount = this.childCount
        var childHeight = 0
        visibleCount = 0
        for (i in 0..(childCount - 1)) {
            if (this.getChildAt(i).visibility == View.GONE) {
                continue
            }
            this.getChildAt(i).measure(cellWidthSpec, heightSpec)
            visibleCount++
            childHeight = this.getChildAt(i).measuredHeight
        }

        var rowCount = ceil((visibleCount.toFloat() / column.toFloat()).toDouble()).toInt()
        var columns = column
        val rows = row
        if (rows in 1..(rowCount - 1)) {
            columns = ceil((visibleCount.toFloat() / rows.toFloat()).toDouble()).toInt()
            rowCount = rows
        }
        // Example: with cells of 250, paddings of 80 in total, 10 children, column 4 and row 2,
        // columns is 5, so the width is 5*250+80 = 1330. The height is
        // rowCount*(childHeight+space)+midSpace+bottomSpace.
        this.setMeasuredDimension(columns * childWidth + paddingLeft + paddingRight, rowCount * childHeight + rowCount * space + midSpace + bottomSpace)
    }
}
