/*
 * Exercises three widgets under Robolectric: a header-aware string adapter, a reference-counted
 * progress dialog helper, and a paging news ticker. texts() flattens a view tree into the text of
 * its visible TextViews in depth-first order, so one assertion can check everything a view shows.
 * Tests drain or advance the main looper between steps, because layout, binding and the ticker's
 * page changes are posted rather than run synchronously.
 */
package com.jallevel.foundation.widget

import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.jallevel.foundation.R
import com.jallevel.foundation.adapter.SimpleStringAdapter
import com.jallevel.foundation.model.NewsModel
import com.jallevel.foundation.widget.loading.CustomProgressDialogHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /**
     * Hidden TextViews add nothing, and views that are neither TextViews nor groups are skipped.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> if (view.visibility == View.VISIBLE) listOf(view.text.toString()) else emptyList()
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun simpleStringAdapterShowsHeadersThenRowsAndSelectsAndMovesModels() {
        val selected = mutableListOf<String>()
        val adapter = object : SimpleStringAdapter<String>(R.layout.view_news_layout, R.id.tv_news_text1,
            { _, model -> selected.add(model) }) {
            override fun getTitle(model: String) = model
        }
        val recycler = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        activity.setContentView(recycler)
        adapter.addHeaderView(TextView(activity).apply { text = "header" })
        adapter.setModels(listOf("a", "b", "c"))
        recycler.adapter = adapter
        shadowOf(Looper.getMainLooper()).idle()
        // Each row adds its title and then an empty visible TextView from the row layout, so three
        // rows give six entries after the header.
        assertEquals(listOf("header", "a", "", "b", "", "c", ""), texts(recycler))

        // Adapter position 2 is "b" because the header takes position 0; clicking the header at
        // position 0 afterwards must not report a model.
        recycler.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        recycler.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Positions 1 and 3 are models 0 and 2, so [a, b, c] becomes [b, c, a]: "a" is moved to
        // the end and the rest shift up, not swapped.
        adapter.switchItem(recycler.findViewHolderForAdapterPosition(1)!!, recycler.findViewHolderForAdapterPosition(3)!!)

        assertEquals(listOf("b"), selected)
        assertEquals(listOf("b", "c", "a"), adapter.models)
        // getItem takes the header offset into account, so position 3 is the last model, "a".
        assertEquals("a", adapter.getItem(3))
    }

    @Test
    fun theProgressDialogClosesWhenEveryOpenIsClosed() {
        val helper = CustomProgressDialogHelper(activity)
        // An empty message hides textView1, and each create call raises a count of opens.
        helper.createCustomProgressDialog("", false)
        helper.createCustomProgressDialog("", false)
        val dialog = helper.progressDialog
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.textView1)!!.visibility)
        helper.closeCustomProgressDialog()
        assertTrue(dialog.isShowing)
        // Only the close that balances the second open dismisses the dialog.
        helper.closeCustomProgressDialog()
        assertFalse(dialog.isShowing)

        helper.createCustomProgressDialog("wait", true)
        helper.createCustomProgressDialog("wait", true)
        val message = helper.progressDialog.findViewById<TextView>(R.id.textView1)!!
        assertEquals("${View.VISIBLE} wait", "${message.visibility} ${message.text}")
        // A forced close ignores the outstanding count and drops the dialog reference, so
        // progressDialog becomes null.
        helper.forceCloseCustomProgressDialog()
        assertNull(helper.progressDialog)
    }

    @Test
    fun newsNotifyViewShowsTwoTitlesAPageScrollsOnAndReportsClicks() {
        val clicked = mutableListOf<String?>()
        val view = NewsNotifyView(activity)
        activity.setContentView(view)
        view.setOnNewsClickListener { _, model -> clicked.add(model.title) }
        view.setTextSize(14)
        view.setTextMaxLine(2)
        view.updateNews((1..3).map { NewsModel("$it", "t$it") })
        shadowOf(Looper.getMainLooper()).idle()
        // By default the first page holds two titles; the third title waits for the next page.
        assertEquals(listOf("t1", "t2"), texts(view.getChildAt(0)))

        // Six seconds must bring at least one page change, leaving "t3" in the second child.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(listOf("t3"), texts(view.getChildAt(1)))
        view.requestLayout()
        shadowOf(Looper.getMainLooper()).idle()
        // After a fresh layout pass the page now showing sits at the top of the view.
        assertEquals(0, view.getChildAt(1).top)
        view.getChildAt(1).findViewById<TextView>(R.id.tv_news_text1)!!.performClick()
        view.cancelAnimation()

        assertEquals(listOf("t3"), clicked)
    }

    @Test
    fun oneTitleAPageShowsEachTitleAlone() {
        val view = NewsNotifyView(activity)
        activity.setContentView(view)
        // With one title per page, "t2" is pushed to the next page and the first page shows only
        // "t1".
        view.setSingleViewNewsCount(1)
        view.updateNews((1..2).map { NewsModel("$it", "t$it") })
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("t1"), texts(view.getChildAt(0)))
    }
}
