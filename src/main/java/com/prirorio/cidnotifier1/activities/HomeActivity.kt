/*
 * Shows a paged, filterable list of posts and keeps it in step with local broadcasts about new or
 * read posts. onCreate runs init, which gets the OAuth and notification services, builds the
 * adapter and starts the first load through updateFilter, then registers the broadcast receiver.
 * Pages of 8 are fetched whenever the list is scrolled to its bottom, using the current item count
 * as the offset. A filter change always clears the list and reloads, but waits for any page
 * already in flight before doing so. A failed page load shows a toast and closes the activity.
 */
package com.prirorio.cidnotifier1.activities

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prirorio.base.di.Injector
import com.prirorio.base.di.services.Notifications
import com.prirorio.base.di.services.oauth.OAuthManager
import com.prirorio.cidnotifier1.AppBroadcaster
import com.prirorio.cidnotifier1.R
import com.prirorio.cidnotifier1.abstraction.LoggedInActivity
import com.prirorio.cidnotifier1.adapters.PostsAdapter
import com.prirorio.cidnotifier1.dialogs.FilterDialog
import com.prirorio.cidnotifier1.models.Post

class HomeActivity : LoggedInActivity() {

    lateinit var recyclerView: RecyclerView
    lateinit var adapter: PostsAdapter
    private lateinit var broadcastReceiver: BroadcastReceiver
    private lateinit var oAuthManager: OAuthManager
    private lateinit var notifications: Notifications
    private lateinit var filter: FilterDialog.Filter
    /**
     * Set for as long as a page request is in flight, so bottom-of-list scroll events cannot start
     * a second overlapping request.
     */
    private var isLoading: Boolean = false
    /**
     * Set when the filter changes mid-request, so the pending callback throws its page away and
     * reloads with the new filter.
     */
    private var filterUpdatedDuringLoading: Boolean = false
    private var loadingDialog: AlertDialog? = null
    /**
     * Set once a page comes back empty; blocks further loads until reset clears it.
     */
    private var isAllLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        setTitle(R.string.show_circulars)

        // Must run after setContentView, because initReferences looks up the RecyclerView in the
        // inflated layout.
        init()
    }

    override fun onDestroy() {
        // Pairs with the registration in initBroadcastReceiver, so the receiver no longer touches
        // this activity's adapter once it is destroyed.
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(broadcastReceiver)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.home, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == R.id.search)
            // Opens the dialog pre-filled with the current filter; the filter the user confirms
            // goes to updateFilter.
            FilterDialog(this, filter) { filter ->
                updateFilter(filter)
            }.show()
        else if (item != null && item.itemId == R.id.reset_search)
            // An empty keyword with no date bounds, the same filter used for the first load.
            updateFilter(FilterDialog.Filter("", null, null))

        return super.onOptionsItemSelected(item)
    }

    private fun init() {
        // Must come before initReferences: createAdapter calls updateFilter, which uses
        // notifications.
        initServices()
        initReferences()
        fill()
        initBroadcastReceiver()
    }

    private fun initServices() {
        oAuthManager = Injector.instance.get<OAuthManager>("oauth")
        notifications = Injector.instance.get<Notifications>("notifications")
    }

    private fun initReferences() {
        recyclerView = findViewById(R.id.recycler_view)

        createAdapter()
    }

    private fun fill() {

    }

    private fun initBroadcastReceiver() {
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    AppBroadcaster.POST_RECEIVED -> {
                        val id = intent!!.getStringExtra("id")
                        // Fetches the new post by id; on success it is put at the top of the list
                        // and the list scrolls up to show it.
                        com.prirorio.cidnotifier1.apis.Post.get(id) { result ->
                            if (result.success == 1) {
                                val post = Post(result.extra!!)
                                adapter.addItem(post, 0)
                                recyclerView.scrollToPosition(0)
                            }
                        }
                    }

                    AppBroadcaster.POST_READ -> {
                        val id = intent!!.getStringExtra("id")
                        // Swaps in a read copy of the matching post, if it is in the list; unknown
                        // ids are ignored.
                        adapter.first { it.id == id }?.let {
                            val post = it.copyWith(isRead = true)
                            adapter.refreshWithItem(post)
                        }
                    }
                }
            }
        }

        // A local IntentFilter that shadows the filter field; it subscribes the receiver to both
        // post actions.
        val filter = IntentFilter(AppBroadcaster.POST_RECEIVED)
        filter.addAction(AppBroadcaster.POST_READ)

        LocalBroadcastManager.getInstance(this)
            .registerReceiver(broadcastReceiver, filter)
    }

    private fun createAdapter() {
        // Tapping a post opens ShowPostActivity with that post's id.
        adapter = PostsAdapter {
            val intent = Intent(this, ShowPostActivity::class.java)
            intent.putExtra(ShowPostActivity.POST_ID, it.id)
            startActivity(intent)
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Fires when the list can no longer scroll down, meaning the last item is in view.
                if (!recyclerView.canScrollVertically(1))
                    loadItems()
            }
        })

        // Starts the first load. At this point isLoading is false, so updateFilter goes straight
        // to reset.
        updateFilter(FilterDialog.Filter("", null, null))
    }

    private fun loadItems() {
        if (isLoading)
            return

        if (isAllLoaded)
            return

        isLoading = true

        // The filter's date bounds are sent as their utc values; missing bounds stay null.
        val keyword = filter.keyword
        val from = filter.from?.utc
        val to = filter.to?.utc
        // The offset is the number of posts already shown. For example, after two full pages the
        // offset is 16, so this request asks for posts 17 to 24.
        val offset = adapter.itemCount
        val limit = 8
        com.prirorio.cidnotifier1.apis.Post.list(keyword, from, to, offset, limit) { result ->

            try {
                // The filter changed while this page was loading; start over with the new filter.
                if (filterUpdatedDuringLoading) {
                    // reset sets isLoading to false again before reloading, so returning here
                    // without reaching the line that clears isLoading does not leave loading
                    // stuck.
                    reset()
                    return@list
                }

                // Closes the loading dialog left open by updateFilter once the first page for that
                // filter has arrived.
                if (loadingDialog != null) {
                    loadingDialog!!.dismiss()
                    loadingDialog = null
                }

                if (result.success != 1) {
                    throw  Exception(result.messages[0])
                }

                val list = result.extra!!
                    .let {
                        it["posts"] as List<Map<String, Any>>
                    }

                val posts = list.map {
                    Post(it)
                }.toTypedArray()

                // Only an empty page ends paging; a short page of 3 still lets the next scroll
                // make one more request, which then comes back empty.
                isAllLoaded = posts.isEmpty()

                adapter.addRange(posts)
            } catch (e: Exception) {
                // Any failure, including an error result or a failed cast of the response, shows
                // the message and closes the activity.
                Toast.makeText(this, e.message, Toast.LENGTH_LONG)
                    .show()
                finish()
            }

            isLoading = false
        }
    }

    /**
     * Shows a loading dialog, then reloads at once if idle; otherwise the in-flight callback
     * reloads when it sees the flag.
     */
    private fun updateFilter(filter: FilterDialog.Filter) {
        this.filter = filter
        loadingDialog = notifications.showLoadingDialog(this, R.string.loading)
        if (isLoading)
            filterUpdatedDuringLoading = true
        else
            reset()
    }

    /**
     * Clears the flags and the list, then loads from offset 0 with the current filter.
     */
    private fun reset() {
        isLoading = false
        isAllLoaded = false
        filterUpdatedDuringLoading = false
        adapter.clear()
        loadItems()
    }
}
