/*
 * Displays one post whose id arrives in the launching intent. onCreate closes the screen at once
 * if the id is missing; otherwise init resolves the services and view references that fill then
 * uses. fill shows a loading dialog and requests the post by id. On a success code of 1 it builds
 * a Post from the response extra, writes the title, body and formatted local sending time, and
 * sets up an image pager only when images exist. It then asks for the post to be marked read and
 * broadcasts the id if that also succeeds; any other load result closes the screen.
 */
package com.prirorio.cidnotifier1.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.prirorio.base.di.Injector
import com.prirorio.base.di.services.Notifications
import com.prirorio.cidnotifier1.AppBroadcaster
import com.prirorio.cidnotifier1.Constants
import com.prirorio.cidnotifier1.R
import com.prirorio.cidnotifier1.abstraction.LoggedInActivity
import com.prirorio.cidnotifier1.models.Post
import com.prirorio.cidnotifier1.models.PostImage

class ShowPostActivity : LoggedInActivity() {

    private lateinit var time: TextView
    private lateinit var title: TextView
    private lateinit var body: TextView
    private lateinit var viewPager: ViewPager

    private lateinit var postId: String
    private lateinit var post: Post

    private lateinit var notificationsService: Notifications
    private lateinit var broadcaster: AppBroadcaster

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_post)
        setTitle(R.string.show_circular)

        // A missing extra becomes an empty string, so both the absent and the empty id take the
        // finish path below.
        postId = intent.getStringExtra(POST_ID) ?: ""
        if (postId.isEmpty()) {
            finish()
            // Returning here keeps init from running on a screen that is already finishing.
            return
        }

        init()
    }

    /**
     * The Up button, enabled in fill, arrives as android.R.id.home and is treated as Back; every
     * other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        item?.let {
            if (it.itemId == android.R.id.home) {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The order is required: fill reads the services and views that the two earlier calls assign
     * to lateinit fields.
     */
    private fun init() {
        initServices()
        initReferences()
        fill()
    }

    private fun initServices() {
        notificationsService = Injector.instance.get<Notifications>("notifications")
        broadcaster = Injector.instance.get<AppBroadcaster>("broadcaster")
    }

    private fun initReferences() {
        viewPager = findViewById(R.id.viewPager)
        title = findViewById(R.id.title)
        body = findViewById(R.id.body)
        time = findViewById(R.id.time)
    }

    private fun fill() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        val loading = notificationsService.showLoadingDialog(this@ShowPostActivity, R.string.loading)
        com.prirorio.cidnotifier1.apis.Post.get(postId) {
            // The dialog is dismissed before the result is checked, so it closes on both success
            // and failure.
            loading.dismiss()
            if (it.success == 1) {
                post = Post(it.extra!!)
                title.text = post.title
                body.text = post.body
                time.text = Constants.DATETIME_FORMATTER.format(post.sendingTime.local)
                if (post.images.isNotEmpty()) {
                    setupViewPager(post.images)
                }
                // Marking read is requested only after the post has loaded; the inner it is the
                // mark-read response and shadows the outer one.
                com.prirorio.cidnotifier1.apis.Post.markRead(postId) {
                    if (it.success == 1) broadcaster.sendPostRead(postId)
                }
            }
            else {
                finish()
            }
        }

    }

    /**
     * Each page inflates an image layout and loads it through Glide from the API's image endpoint
     * by that image's id; for example, id 7 gives API_URL followed by /mobile/post/image/7.
     */
    fun setupViewPager(postImages: List<PostImage>)
    {
        viewPager.adapter = object : PagerAdapter() {
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val view = LayoutInflater.from(this@ShowPostActivity).inflate(R.layout.item_image, viewPager, false)
                val image = view.findViewById<ImageView>(R.id.image)
                val url = "${Constants.API_URL}/mobile/post/image/${postImages[position].id}"
                Glide.with(this@ShowPostActivity).load(url).into(image)

                container.addView(view)
                return view
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }

            // Pages are keyed by the inflated view itself, so the object from instantiateItem is
            // the view that is compared here and removed in destroyItem.
            override fun isViewFromObject(view: View, obj: Any): Boolean = (view == obj)
            override fun getCount(): Int = postImages.size
        }
        viewPager.visibility = View.VISIBLE
        // With the limit equal to the image count, every page is kept once created instead of
        // distant ones being destroyed.
        viewPager.offscreenPageLimit = postImages.size
    }

    companion object {
        /**
         * Intent extra key under which callers pass the post id that onCreate reads.
         */
        const val POST_ID = "post_id"
    }
}
