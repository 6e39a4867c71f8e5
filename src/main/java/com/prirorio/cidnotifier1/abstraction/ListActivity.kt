/*
 * Pages items into a RecyclerView: createAdapter wires the adapter and a scroll listener, and
 * preloadItems asks the subclass for the next page whenever the list can't scroll further down.
 * initReferences must run before createAdapter, and each loaded page must come back through
 * addItems, which clears the loading flag.
 */
package com.prirorio.cidnotifier1.abstraction

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prirorio.cidnotifier1.R

abstract class ListActivity<T>: LoggedInActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: BaseAdapter<T, *>
    private var page = 0
    private var isLoading = false
    /**
     * Subclasses set this from loaded data; loading stops once page reaches it.
     */
    var totalPages = 1

    fun initReferences() {
        recyclerView = findViewById(R.id.recycler_view)
    }

    protected fun createAdapter(adapter: BaseAdapter<T, *>) {
        this.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (!recyclerView.canScrollVertically(1)) {
                    preloadItems()
                }
            }
        })
        // Requests the first page at once, since an empty list produces no scroll events.
        preloadItems()
    }

    protected fun addItems(items: Array<T>) {
        isLoading = false
        adapter.addRange(items)
    }

    abstract fun loadItems(page: Int)

    private fun preloadItems() {
        // isLoading blocks a second request while a page is pending; with totalPages 1, the first
        // call loads page 1 and every later call returns here.
        if (isLoading || page == totalPages) {
            return
        }
        page++
        isLoading = true
        loadItems(page)
    }
}
