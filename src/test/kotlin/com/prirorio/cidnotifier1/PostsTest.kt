/*
 * Drives the signed-in post list and the post screen against the running API, with each test
 * starting from a HomeActivity whose first page of eight posts has loaded. ids reads the adapter's
 * post ids in order, and row scrolls a position into view so that its bound views can be checked.
 * Counts from TestApi.requests, keyed by method, path and status, show how many list pages were
 * fetched. TestApi.await waits for the app's asynchronous loads before each assert. The filter
 * tests open the search dialog from the toolbar menu and set dates through the DatePickerDialogs
 * it opens.
 */
package com.prirorio.cidnotifier1

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.prirorio.cidnotifier1.activities.HomeActivity
import com.prirorio.cidnotifier1.activities.ShowPostActivity
import com.prirorio.cidnotifier1.models.Post
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class PostsTest {
    /**
     * This is the key under which list-page requests are counted.
     */
    private val list = "GET /api/mobile/post 200"
    private lateinit var home: HomeActivity

    @Before
    fun openHome() {
        TestApi.signIn()
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Eight is the size of a full first page.
        TestApi.await { home.adapter.itemCount == 8 }
    }

    private fun ids() = (0 until home.adapter.itemCount).map { home.adapter.getItem(it).id }

    /**
     * A holder exists only for a laid-out row, so the list is scrolled and idled first. The !!
     * fails if the row still was not bound.
     */
    private fun row(position: Int): View {
        home.recyclerView.scrollToPosition(position)
        TestApi.idle()
        return home.recyclerView.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun listPagesEightAtATimeUntilAnEmptyPageAndOpensATappedPost() {
        // The list runs newest first: posts 10 down to 3 make the first page.
        assertEquals((10 downTo 3).map { "$it" }, ids())
        val first = row(0)
        assertEquals("Post 10", first.findViewById<TextView>(R.id.title).text)
        assertEquals("Body of post 10", first.findViewById<TextView>(R.id.summary).text)
        assertEquals(Constants.DATETIME_FORMATTER.format(home.adapter.getItem(0).sendingTime.local),
            first.findViewById<TextView>(R.id.time).text)
        // The overlay stays hidden for an unread post; the show-post test sees it appear once the
        // post is read.
        assertEquals(View.GONE, first.findViewById<View>(R.id.overlay).visibility)

        val requests = TestApi.requests(list)
        // Trace: the first scroll loads page two, which holds only posts 2 and 1 (10 items in
        // all). The second scroll asks for a third page, which comes back empty, for a total of
        // two more requests. After that, a further scroll makes no request; the sleep and idle
        // give any such request time to show.
        TestApi.scrollToEnd(home.recyclerView)
        TestApi.await { home.adapter.itemCount == 10 }
        TestApi.scrollToEnd(home.recyclerView)
        TestApi.await { TestApi.requests(list) == requests + 2 }
        TestApi.scrollToEnd(home.recyclerView)
        Thread.sleep(300)
        TestApi.idle()
        assertEquals(requests + 2, TestApi.requests(list))
        assertEquals((10 downTo 1).map { "$it" }, ids())

        // Tapping the last row starts ShowPostActivity with that post's id, "1", as the POST_ID
        // extra.
        row(9).findViewById<View>(R.id.item).performClick()
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(ShowPostActivity::class.java.name, opened.component!!.className)
        assertEquals("1", opened.getStringExtra(ShowPostActivity.POST_ID))
    }

    /**
     * Opens the filter through the search menu item. The dialog it shows is the most recent one.
     */
    private fun openFilter(): AlertDialog {
        shadowOf(home).clickMenuItem(R.id.search)
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Taps a date field, takes the picker it opened, sets the date and confirms. The picker is
     * returned so that callers can read its min and max dates.
     */
    private fun pick(dialog: AlertDialog, text: Int, year: Int, month: Int, day: Int): DatePickerDialog {
        dialog.findViewById<View>(text)!!.performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(year, month, day)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestApi.idle()
        return picker
    }

    @Test
    fun filterReloadsWithKeywordAndDatesCancelKeepsItResetClearsIt() {
        val toolbar = home.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar)
        assertNotNull(toolbar.menu.findItem(R.id.search))
        assertNotNull(toolbar.menu.findItem(R.id.reset_search))

        var dialog = openFilter()
        // The keyword has spaces and upper case, and only post 4 matches it. The reopened dialog
        // shows it stored trimmed and lower-cased.
        dialog.findViewById<EditText>(R.id.title)!!.setText(" HOLIDAY ")
        dialog.findViewById<Button>(R.id.ok_button)!!.performClick()
        TestApi.await { ids() == listOf("4") }
        assertTrue(!dialog.isShowing)

        dialog = openFilter()
        assertEquals("holiday", dialog.findViewById<EditText>(R.id.title)!!.text.toString())
        val requests = TestApi.requests(list)
        // Cancel sends no list request and keeps the filtered list as it was.
        dialog.findViewById<Button>(R.id.cancel_button)!!.performClick()
        TestApi.idle()
        assertEquals(requests, TestApi.requests(list))
        assertEquals(listOf("4"), ids())

        // Reset clears the filter and reloads the full first page of eight.
        shadowOf(home).clickMenuItem(R.id.reset_search)
        TestApi.await { home.adapter.itemCount == 8 }

        // November 15 to 17 in this zone: the posts sent at 10:00 UTC on the 15th and 16th.
        dialog = openFilter()
        pick(dialog, R.id.from_text, 2026, Calendar.NOVEMBER, 15)
        pick(dialog, R.id.to_text, 2026, Calendar.NOVEMBER, 17)
        // The chosen date is shown as year-month-day in the field.
        assertEquals("2026-11-17", dialog.findViewById<TextView>(R.id.to_text)!!.text)
        dialog.findViewById<Button>(R.id.ok_button)!!.performClick()
        TestApi.await { ids() == listOf("6", "5") }

        // The pickers keep the dates a day apart; the clear buttons drop them.
        dialog = openFilter()
        // Milliseconds divided by 86400000 give day numbers, so the checks compare days, not exact
        // times. The dialog still holds From 15 and To 17 from the last filter.
        val day = Calendar.getInstance().apply { set(2026, Calendar.NOVEMBER, 16, 0, 0, 0) }.timeInMillis / 86400000
        val toPicker = pick(dialog, R.id.to_text, 2026, Calendar.NOVEMBER, 17)
        // With From on the 15th, the To picker's earliest day is the 16th. With To on the 17th,
        // the From picker's latest day is the 16th.
        assertEquals(day, toPicker.datePicker.minDate / 86400000)
        val fromPicker = pick(dialog, R.id.from_text, 2026, Calendar.NOVEMBER, 15)
        assertEquals(day, fromPicker.datePicker.maxDate / 86400000)
        dialog.findViewById<Button>(R.id.from_clear_button)!!.performClick()
        dialog.findViewById<Button>(R.id.to_clear_button)!!.performClick()
        // Once cleared, the fields show their placeholders again.
        assertEquals("From", dialog.findViewById<TextView>(R.id.from_text)!!.text)
        assertEquals("To", dialog.findViewById<TextView>(R.id.to_text)!!.text)
        dialog.findViewById<Button>(R.id.ok_button)!!.performClick()
        TestApi.await { home.adapter.itemCount == 8 }
    }

    @Test
    fun filterChangedDuringALoadDiscardsThatPageAndReloads() {
        // The screen is only created, so the filter is applied while the first unfiltered page is
        // still loading.
        val fresh = Robolectric.buildActivity(HomeActivity::class.java).create().get()
        home = fresh
        val dialog = openFilter()
        dialog.findViewById<EditText>(R.id.title)!!.setText("holiday")
        dialog.findViewById<Button>(R.id.ok_button)!!.performClick()
        TestApi.await { ids() == listOf("4") }
        // The sleep and idle let the outdated page's reply arrive. The list still holds only post
        // 4, which shows that page was discarded.
        Thread.sleep(300)
        TestApi.idle()
        assertEquals(listOf("4"), ids())
    }

    @Test
    fun showPostLoadsItsImagesMarksItReadAndTheListShowsIt() {
        // Opens post 10 straight from an intent that carries its id.
        val intent = Intent(home, ShowPostActivity::class.java).putExtra(ShowPostActivity.POST_ID, "10")
        val controller = Robolectric.buildActivity(ShowPostActivity::class.java, intent).setup()
        val show = controller.get()
        TestApi.await { show.findViewById<TextView>(R.id.title).text == "Post 10" }
        assertEquals("Body of post 10", show.findViewById<TextView>(R.id.body).text)
        // The time is formatted as in the list row.
        assertEquals(Constants.DATETIME_FORMATTER.format(home.adapter.getItem(0).sendingTime.local),
            show.findViewById<TextView>(R.id.time).text)
        val pager = show.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(View.VISIBLE, pager.visibility)
        // Post 10 has one image, so the pager holds one page with an image view.
        assertEquals(1, pager.adapter!!.count)
        assertNotNull(pager.findViewById(R.id.image))

        // Opening the post marks it read, and the home list picks this up: the overlay shows on
        // post 10's row only.
        TestApi.await { home.adapter.getItem(0).isRead }
        assertEquals(View.VISIBLE, row(0).findViewById<View>(R.id.overlay).visibility)
        assertEquals(View.GONE, row(1).findViewById<View>(R.id.overlay).visibility)

        // The up arrow is enabled, and pressing it finishes the screen.
        assertTrue(show.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        shadowOf(show).clickMenuItem(android.R.id.home)
        assertTrue(show.isFinishing)

        // Without a POST_ID extra, the screen finishes during create.
        val noId = Robolectric.buildActivity(ShowPostActivity::class.java).create().get()
        assertTrue(noId.isFinishing)
    }

    @Test
    fun postParsesSendingTimeAsUtcWithoutFractionAndFallsBackToNow() {
        // Builds a Post from a map, shaped like parsed JSON, that includes sendingTime only when
        // one is given.
        fun post(time: Any?) = Post(mapOf("id" to "1", "title" to "t", "body" to "b", "images" to listOf(mapOf("id" to "i")), "isRead" to true)
            + if (time == null) emptyMap() else mapOf("sendingTime" to time))
        // The seven fractional digits are dropped, and the time is read as UTC.
        val parsed = post("2026-11-11T10:00:00.1234567")
        assertEquals("2026-11-11T10:00:00Z", Constants.DATETIME_PARSER.format(parsed.sendingTime.utc))
        assertEquals("i", parsed.images[0].id)
        // A non-string time and a missing time both fall back to the current time, within five
        // seconds.
        for (bad in listOf(5, null)) {
            assertTrue(Math.abs(post(bad).sendingTime.local.time - com.prirorio.base.datatypes.MNMDate().local.time) < 5000)
        }
        // post("x") has title "t" and a fallback time, yet it equals a retitled copy of parsed, so
        // equality depends on neither title nor sendingTime.
        assertEquals(post("x"), parsed.copyWith(title = "other"))
    }
}
