/*
 * Exercises the API client's token refresh. Once a two-second token has expired, two list requests
 * made together cause exactly one refresh, and both succeed. After the server restarts with no
 * session, the refresh is refused with a 400, the waiting request reports failure and the open
 * HomeActivity goes back to LoginActivity.
 */
package com.prirorio.cidnotifier1

import com.prirorio.cidnotifier1.activities.HomeActivity
import com.prirorio.cidnotifier1.activities.LoginActivity
import com.prirorio.cidnotifier1.apis.Post
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    @Test
    fun anExpiredTokenIsRefreshedOnceForTheWaitingRequestsAndARefusedRefreshSignsOut() {
        TestApi.signIn(tokenLifetimeSeconds = 2)
        // 2100 ms outlasts the two-second token lifetime.
        Thread.sleep(2100)
        val refreshes = TestApi.requests("POST /connect/token 200")
        val pages = mutableListOf<Int>()
        Post.list("", null, null, 0, 2) { pages.add(it.success) }
        Post.list("", null, null, 2, 2) { pages.add(it.success) }
        TestApi.await { pages.size == 2 }
        // A success value of 1 marks a completed page; 0, below, marks a failed one.
        assertEquals(listOf(1, 1), pages)
        assertEquals(refreshes + 1, TestApi.requests("POST /connect/token 200"))

        // A restarted server knows no session: the refresh is refused, and the waiting requests
        // are told so.
        Thread.sleep(2100)
        // The restarted server has forgotten the old session and its refresh token.
        TestApi.start(tokenLifetimeSeconds = 3)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        Post.list("", null, null, 0, 2) { pages.add(it.success) }
        TestApi.await { home.isFinishing && pages.size == 3 }
        assertEquals(0, pages[2])
        assertEquals(1, TestApi.requests("POST /connect/token 400"))
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
