/*
 * Keeps a private item list for a RecyclerView adapter and pairs each change to it with the
 * matching notify call, so subclasses only bind views. Lookups by item use equality and act on the
 * first match.
 */
package com.prirorio.cidnotifier1.abstraction

import androidx.recyclerview.widget.RecyclerView

abstract class BaseAdapter<T, S: RecyclerView.ViewHolder>: RecyclerView.Adapter<S>() {
    private val items = mutableListOf<T>()

    override fun getItemCount(): Int {
        return items.size
    }

    fun addItem(item: T, index: Int? = null) {
        // Both branches give items.size when no index is passed, so the item is appended.
        val i = index ?: (if (items.isEmpty()) 0 else items.size)
        items.add(i, item)
        notifyItemInserted(i)
    }

    fun addRange(items: Array<T>, index: Int? = null) {
        if (items.isEmpty()) {
            return
        }
        val i = index ?: (if (this.items.isEmpty()) 0 else this.items.size)
        // Later items shift right; i must lie in 0..size or addAll throws.
        this.items.addAll(i, items.toList())
        notifyItemRangeInserted(i, items.size)
    }

    fun remove(item: T) {
        getIndex(item)?.let {
            removeAt(it)
        }
    }

    fun removeAt(index: Int) {
        items.removeAt(index)
        notifyItemRemoved(index)
    }

    fun refresh(item: T) {
        getIndex(item)?.let { refresh(it) }
    }

    /**
     * Swaps the stored entry at the first equal item's position for the given instance, so a new
     * object that compares equal replaces the old one before the row is rebound.
     */
    fun refreshWithItem(item: T) {
        getIndex(item)?.let {
            items.removeAt(it)
            items.add(it, item)
            notifyItemChanged(it)
        }
    }

    fun refresh(index: Int) {
        notifyItemChanged(index)
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    fun getItem(position: Int): T {
        return items[position]
    }

    fun first(predicate: (T) -> Boolean): T? {
        // The whole list is filtered before the first match is taken; no match gives null.
        return this.filter(predicate).let { if (it.isEmpty()) null else it[0] }
    }

    fun filter(predicate: (T) -> Boolean): List<T> {
        return items.filter(predicate)
    }

    // Position of the first item equal to the given one, or null
    private fun getIndex(item: T): Int? {
        // zip stops at the shorter side, so the extra index size in 0..size is never paired.
        return items.zip(0..items.size).firstOrNull { it.first == item }?.second
    }
}
