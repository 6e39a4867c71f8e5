/*
 * Exercises the base library through the calls the app's screens make: the notifications service's
 * dialogs and snackbars, the settings store, the JSON readers, the UTC/local date helpers, the
 * injector's registry, the list adapter and the paged list screen. Services are fetched from
 * Injector.instance by their type string, such as "notifications" or "settings", so these tests
 * depend on those keys resolving. Dialog checks use a LoginActivity only as the host window, and
 * they call TestApi.idle after each click so that work queued on the main looper, such as
 * dismissals and callbacks, has run before the asserts. The paging test drives PagedScreen by
 * hand: loadItems only records the page, and deliver supplies its twenty items, so the test
 * decides when each load ends.
 */
package com.prirorio.cidnotifier1

import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prirorio.base.datatypes.MNMDate
import com.prirorio.base.di.Injector
import com.prirorio.base.di.Service
import com.prirorio.base.di.services.Notifications
import com.prirorio.base.di.services.Settings
import com.prirorio.base.utils.JSONUtils
import com.prirorio.base.utils.MiscUtils
import com.prirorio.cidnotifier1.abstraction.BaseAdapter
import com.prirorio.cidnotifier1.abstraction.ListActivity
import com.prirorio.cidnotifier1.activities.LoginActivity
import com.prirorio.cidnotifier1.misc.Functions
import com.prirorio.cidnotifier1.TestApi.find
import com.prirorio.cidnotifier1.TestApi.idle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.TimeZone

/** The base library as the app's screens call it. */
@RunWith(RobolectricTestRunner::class)
class BaseLibraryTest {
    @Test
    fun dialogsAndSnackbars() {
        // The screen is needed only as a live Activity for the dialogs and, later, for the view
        // the snackbar is anchored to (R.id.send).
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val notifications = Injector.instance.get<Notifications>("notifications")

        // Title, message and button all come from string resources, so the expected "Alert" and
        // "Code sent" are those resources' values.
        val alert = notifications.showAlertDialog(screen, R.string.alert, R.string.code_sent, R.string.ok)
        assertEquals("Alert", shadowOf(alert).title)
        assertEquals("Code sent", shadowOf(alert).message)
        // The click alone is not enough for the assert below; idle lets the dismissal finish
        // first.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(alert.isShowing)

        // Traces the message format: two items give "• a\n• b\n", with a bullet and newline per
        // item; a single item is shown bare as "a", and an empty list gives an empty message.
        fun listMessage(items: List<String>) = shadowOf(notifications.showListAlertDialog(screen, "t", ArrayList(items), "ok")).message
        assertEquals("• a\n• b\n", listMessage(listOf("a", "b")))
        assertEquals("a", listMessage(listOf("a")))
        assertEquals("", listMessage(listOf()))

        val answers = mutableListOf<String>()
        // Each call builds a fresh dialog, and each listener records which button reached it, so
        // the order of entries in answers shows the order of the events.
        fun yesNo() = notifications.showYesNoDialog(screen, "t", "m", "yes", "no",
            { _, which -> answers.add("yes $which") }, { _, which -> answers.add("no $which") })
        yesNo().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        yesNo().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        yesNo().cancel()
        idle()
        // The positive button reports -1 (BUTTON_POSITIVE) and the negative reports -2
        // (BUTTON_NEGATIVE). Cancelling goes to the "no" listener with -2 as well, which gives the
        // third entry.
        assertEquals(listOf("yes -1", "no -2", "no -2"), answers)

        val loading = notifications.showLoadingDialog(screen, "Please wait")
        // The loading dialog cannot be cancelled, and its text is found in one of the TextViews
        // under its decor view rather than through a message getter.
        assertFalse(shadowOf(loading).isCancelable)
        assertTrue(loading.window!!.decorView.find(TextView::class.java).any { it.text == "Please wait" })

        var picked = -1
        // The last argument is the index checked at open; clicking item 0 reports 0 to the
        // listener, and the dialog is still showing afterwards.
        val radio = notifications.showListWithRadioButton(screen, "Pick", arrayOf("x", "y"), 1) { _, which -> picked = which }
        assertEquals(1, radio.listView.checkedItemPosition)
        shadowOf(radio).clickOnItem(0)
        assertEquals(0, picked)
        assertTrue(radio.isShowing)
        // An empty title is accepted, and the items keep the order of the array.
        val list = notifications.showListDialog(screen, "", arrayOf("p", "q")) { _, which -> picked = which }
        assertEquals(listOf("p", "q"), shadowOf(list).items.map { it.toString() })
        shadowOf(list).clickOnItem(1)
        assertEquals(1, picked)

        // Prompt fields take text from the soft keyboard, over several lines.
        fun multiLineText(field: EditText) = field.inputType and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_TEXT && !field.isSingleLine
        var typed = ""
        // The callback receives the field's text only when the positive button is pressed.
        val prompt = notifications.showPrompt(screen, R.string.code, R.string.code, -1, R.string.ok) { typed = it }
        val field = prompt.window!!.decorView.find(EditText::class.java).single()
        assertTrue(multiLineText(field))
        field.setText("42")
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("42", typed)
        var texts = arrayOf<String>()
        // The third array supplies each field's starting text: the untouched first field returns
        // "d1", while the edited second field returns "e2". The first array becomes the hints.
        val multi = notifications.showPromptMulti(screen, "T", arrayOf("h1", "h2"), arrayOf("m1", ""), arrayOf("d1", "d2"), "go") { texts = it }
        val fields = multi.window!!.decorView.find(EditText::class.java)
        assertEquals(listOf("h1", "h2"), fields.map { it.hint.toString() })
        assertTrue(fields.all { multiLineText(it) })
        fields[1].setText("e2")
        multi.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("d1", "e2"), texts.toList())

        notifications.showSnackBar(screen, R.string.code_sent)
        idle()
        assertEquals("Code sent", TestApi.snackbar(screen))
        // The null-text call sits between two snackbars; the only requirement the test places on
        // it is that it does not throw. The next assert still sees the view-anchored message.
        notifications.showSnackBar(screen, null as String?)
        notifications.showSnackBar(screen.findViewById(R.id.send), "From a view")
        idle()
        assertEquals("From a view", TestApi.snackbar(screen))
    }

    @Test
    fun settingsKeepEachTypeAndReadMissingKeysAsEmpty() {
        // A missing key reads as null for strings, false for booleans and zero for numbers.
        // Nothing is stored yet in this test.
        val settings = Injector.instance.get<Settings>("settings")
        assertNull(settings.getString("s"))
        assertEquals(false, settings.getBoolean("b"))
        assertEquals(0, settings.getInt("i"))
        assertEquals(0f, settings.getFloat("f"), 0f)
        settings.put("s", "text")
        settings.put("b", true)
        settings.put("i", 7)
        settings.put("f", 1.5f)
        assertEquals("text", settings.getString("s"))
        assertEquals(true, settings.getBoolean("b"))
        assertEquals(7, settings.getInt("i"))
        assertEquals(1.5f, settings.getFloat("f"), 0f)
        // Reading a key stored as a String through getInt throws ClassCastException and does not
        // convert the value.
        assertTrue(runCatching { settings.getInt("s") }.exceptionOrNull() is ClassCastException)
    }

    @Test
    fun jsonReaders() {
        // The fixture holds the edge cases read below: a padded string, a JSON null, numbers
        // written as strings (one with a leading space), three spellings of true, and a nested
        // array and object.
        val json = JSONObject("""{"s":" x ","n":null,"i":" 7","f":"3.5","b1":"1","b2":"true","b3":"TRUE","a":[1,{"k":[2]}],"o":{"p":1}}""")
        // getString trims " x " to "x". An explicit JSON null reads as "", not as the default;
        // only a missing key yields the default "d".
        assertEquals("x", JSONUtils.getString(json, "s", "d"))
        assertEquals("", JSONUtils.getString(json, "n", "d"))
        assertEquals("d", JSONUtils.getString(json, "missing", "d"))
        assertEquals("x", JSONUtils.getUTF8String(json, "s", "d"))
        // " 7" parses to 7 despite its leading space, but "3.5" is not an integer, so getInt falls
        // back to -1. getFloat and getDouble accept it.
        assertEquals(7, JSONUtils.getInt(json, "i", -1))
        assertEquals(-1, JSONUtils.getInt(json, "f", -1))
        assertEquals(3.5f, JSONUtils.getFloat(json, "f", 0f), 0f)
        assertEquals(3.5, JSONUtils.getDouble(json, "f", 0.0), 0.0)
        assertEquals(-1.0, JSONUtils.getDouble(json, "s", -1.0), 0.0)
        // JSONUtils.getBoolean treats "1" and "true" as true. "TRUE" reads false, so the match is
        // case-sensitive, and a missing key gives the default true.
        assertEquals(listOf(true, true, false, true), listOf("b1", "b2", "b3", "missing").map { JSONUtils.getBoolean(json, it, true) })
        // Asking for the wrong kind returns null rather than throwing: "o" is an object and "a" is
        // an array. Element 0 of "a" is the number 1, so it is not an object either.
        assertNull(JSONUtils.getJSONArray(json, "o"))
        assertNull(JSONUtils.getJSONObject(json, "a"))
        assertEquals(1, JSONUtils.getJSONObject(json, "o")!!.getInt("p"))
        assertNull(JSONUtils.getJSONObject(json.getJSONArray("a"), 0))
        // toMap converts nested arrays and objects recursively into Lists and Maps.
        assertEquals(listOf(1, mapOf("k" to listOf(2))), JSONUtils.toMap(json)["a"])

        assertEquals("", MiscUtils.getString(json, "n", "d"))
        assertEquals("d", MiscUtils.getString(json, "missing", "d"))
        assertEquals(7, MiscUtils.getInt(json, "i", -1))
        assertEquals(-1, MiscUtils.getInt(json, "f", -1))
        // MiscUtils.getBoolean differs from JSONUtils: the string "true" reads false here, while
        // "1" reads true.
        assertEquals(listOf(true, false, true), listOf("b1", "b2", "missing").map { MiscUtils.getBoolean(json, it, true) })
    }

    @Test
    fun utcAndLocalShiftByTheDeviceZone() {
        // This is the zone's offset at epoch 0. The asserts below hold only where the zone's
        // offset at the test instant equals this one; with a zero offset they would not detect a
        // missing shift.
        val offset = TimeZone.getDefault().getOffset(0L).toLong()
        assertTrue("the tests run in a zone away from UTC", offset != 0L)
        val instant = Date(1_700_000_000_000)
        // utcToLocal adds the offset and localToUtc subtracts it. Functions and MNMDate must agree
        // on this.
        assertEquals(instant.time + offset, Functions.utcToLocal(instant)!!.time)
        assertEquals(instant.time - offset, Functions.localToUtc(instant)!!.time)
        assertEquals(instant.time + offset, MNMDate.utcToLocal(instant)!!.time)
        assertEquals(instant.time - offset, MNMDate.localToUtc(instant)!!.time)
        // fromUtc keeps the given instant as utc and stores local as utc plus offset. Passing that
        // local back into fromLocal recovers the original utc, which is a round trip.
        val fromUtc = MNMDate.fromUtc(instant)
        assertEquals(instant.time + offset, fromUtc.local.time)
        val fromLocal = MNMDate.fromLocal(fromUtc.local)
        assertEquals(instant, fromLocal.utc)
        // The trailing Z is read as local wall time, not as UTC: formatting local gives the same
        // string back, and utc is local minus the offset.
        val parsed = MNMDate.fromLocalString("2026-11-11T14:00:00Z", Constants.DATETIME_PARSER)
        assertEquals("2026-11-11T14:00:00Z", Constants.DATETIME_PARSER.format(parsed.local))
        assertEquals(parsed.local.time - offset, parsed.utc.time)
    }

    @Test
    fun injectorKeepsServicesByTypeAndKey() {
        // A throwaway service. Its type string is the lookup key, and the optional second key
        // picks one registration among several of that type.
        class Probe(val name: String) : Service() {
            override val type = "probe"
        }
        Injector.instance.register({ Probe("default") })
        Injector.instance.register({ Probe("keyed") }, "k")
        assertEquals("default", Injector.instance.get<Probe>("probe").name)
        assertEquals("keyed", Injector.instance.get<Probe>("probe", "k").name)
        // Registering again without a key replaces the earlier default registration.
        Injector.instance.register({ Probe("again") })
        assertEquals("again", Injector.instance.get<Probe>("probe").name)
        // An unknown key or type makes get throw NullPointerException rather than return null.
        assertTrue(runCatching { Injector.instance.get<Probe>("probe", "other") }.exceptionOrNull() is NullPointerException)
        assertTrue(runCatching { Injector.instance.get<Probe>("unknown") }.exceptionOrNull() is NullPointerException)
        // A service registered later reaches the ones before it through the injector it is handed.
        Injector.instance.register({ injector -> Probe(injector.get<Probe>("probe", "k").name + "+") }, "derived")
        assertEquals("keyed+", Injector.instance.get<Probe>("probe", "derived").name)
    }

    class Holder(view: TextView) : RecyclerView.ViewHolder(view)

    /**
     * This is a minimal adapter that writes each string into a plain TextView. The adapter test
     * and PagedScreen both use it.
     */
    class Texts : BaseAdapter<String, Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context))
        override fun onBindViewHolder(holder: Holder, position: Int) {
            (holder.itemView as TextView).text = getItem(position)
        }
    }

    @Test
    fun baseAdapterKeepsItsListAndTellsEachChange() {
        val adapter = Texts()
        val events = mutableListOf<String>()
        // The observer turns every notification into a string, so the final assert checks both
        // which notifications were sent and in what order.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { events.add("changed") }
            override fun onItemRangeInserted(start: Int, count: Int) { events.add("inserted $start $count") }
            override fun onItemRangeRemoved(start: Int, count: Int) { events.add("removed $start $count") }
            override fun onItemRangeChanged(start: Int, count: Int, payload: Any?) { events.add("changed $start $count") }
        })
        // Trace: "b" gives inserted 0 1; "a" at 0 gives inserted 0 1; the empty range sends
        // nothing; "c","d" go after a,b as inserted 2 2; removing "b" gives removed 1 1 and leaves
        // a,c,d.
        adapter.addItem("b")
        adapter.addItem("a", 0)
        adapter.addRange(arrayOf())
        adapter.addRange(arrayOf("c", "d"))
        adapter.remove("b")
        // Removing an absent item sends no event, and refreshing "d", now at index 2, gives
        // changed 2 1.
        adapter.remove("zz")
        adapter.refreshWithItem("d")
        assertEquals(listOf("a", "c", "d"), (0 until adapter.itemCount).map { adapter.getItem(it) })
        assertEquals("c", adapter.first { it > "a" })
        // first returns null when nothing matches, and filter keeps list order.
        assertNull(adapter.first { it > "z" })
        assertEquals(listOf("c", "d"), adapter.filter { it > "a" })
        adapter.clear()
        // clear reports a whole-data change ("changed") rather than a ranged removal.
        assertEquals(0, adapter.itemCount)
        assertEquals(listOf("inserted 0 1", "inserted 0 1", "inserted 2 2", "removed 1 1", "changed 2 1", "changed"), events)
    }

    /**
     * A ListActivity built on the home layout, so that the base class finds R.id.recycler_view.
     * totalPages is 2, so paging stops after the second page.
     */
    class PagedScreen : ListActivity<String>() {
        val pages = mutableListOf<Int>()

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_home)
            totalPages = 2
            initReferences()
            createAdapter(Texts())
        }

        /**
         * Only records the request. No items arrive until deliver is called, which leaves the load
         * open.
         */
        override fun loadItems(page: Int) {
            pages.add(page)
        }

        /** The requested page's result arrives. */
        fun deliver() = addItems(Array(20) { "${pages.last()}.$it" })
    }

    @Test
    fun listActivityLoadsPageOneAtCreationAndTheNextAtTheEndUpToTotalPages() {
        // Creating the screen asks for page 1 at once.
        val screen = Robolectric.buildActivity(PagedScreen::class.java).setup().get()
        assertEquals(listOf(1), screen.pages)
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        // No other page is asked for while one is loading.
        TestApi.scrollToEnd(list)
        assertEquals(listOf(1), screen.pages)
        // Trace: delivering page 1 (20 items) ends that load, so scrolling to the end asks for
        // page 2. After page 2 is delivered, a further scroll asks for nothing, because totalPages
        // is 2, and the list holds 2 × 20 = 40 items.
        screen.deliver()
        TestApi.scrollToEnd(list)
        assertEquals(listOf(1, 2), screen.pages)
        screen.deliver()
        TestApi.scrollToEnd(list)
        assertEquals(listOf(1, 2), screen.pages)
        assertEquals(40, list.adapter!!.itemCount)
    }
}
