/*
 * Drives MainActivity under Robolectric and checks what the user sees: the first page of images,
 * network dialogs, the load wait, pull-up paging, the menu dialogs and toasts. Each test starts
 * through launch, which fakes the active network before building the activity. Results are then
 * read through small helpers for the item count, the latest dialog and the latest toast, and click
 * idles the main looper so dialog handlers have run before the next assertion.
 */
package com.elvirex

import android.content.DialogInterface.*
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.*
import android.os.Looper
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuBuilder
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    // The faked network has the given transport plus INTERNET and VALIDATED; null skips this
    // setup, which noNetworkAsksToRetry expects to produce the no-network dialog.
    private fun launch(transport: Int? = TRANSPORT_WIFI): MainActivity {
        if (transport != null) {
            val cm = app.getSystemService(ConnectivityManager::class.java)
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).apply {
                addTransportType(transport)
                addCapability(NET_CAPABILITY_INTERNET)
                addCapability(NET_CAPABILITY_VALIDATED)
            }
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // The !! throws if the RecyclerView has no adapter set.
    private fun MainActivity.count() = findViewById<RecyclerView>(R.id.rec_view).adapter!!.itemCount

    /** Sets the last load [ms] back, as if that much time had passed. */
    private fun MainActivity.lastLoadAgo(ms: Long) = MainActivity::class.java.getDeclaredField("lastLoadTime")
        .apply { isAccessible = true }.setLong(this, System.currentTimeMillis() - ms)

    // Items are picked by position, so reordering the toolbar menu changes which action each test
    // triggers.
    private fun MainActivity.menu(index: Int) = findViewById<MaterialToolbar>(R.id.meun).menu
        .let { (it as MenuBuilder).performItemAction(it.getItem(index), 0) }

    // The cast fails if the latest dialog is not an AppCompat AlertDialog.
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun click(button: Int) = dialog().getButton(button).performClick().also { idle() }

    // Defaults to the dialog's message view; pass appcompat's alertTitle id to read the title
    // instead.
    private fun text(viewId: Int = android.R.id.message) = dialog().findViewById<TextView>(viewId)!!.text.toString()

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun startOnWifiShowsFirstPage() {
        val recView = launch().findViewById<RecyclerView>(R.id.rec_view)
        assertEquals(20, recView.adapter!!.itemCount)
        assertEquals("Added 20 new images", toast())
        idle()
        val image = recView.findViewHolderForAdapterPosition(0)!!.itemView as ImageView
        // Polls up to 500 times, 20 ms apart, for Glide to set a drawable, idling the main looper
        // each time so results posted to it are delivered.
        for (i in 0 until 500) if (image.drawable == null) Thread.sleep(20).also { idle() }
        assertNotNull(image.drawable)
    }

    @Test
    fun noNetworkAsksToRetry() {
        val first = launch(null).let { dialog() }
        assertEquals("No network detected", text(androidx.appcompat.R.id.alertTitle))
        assertFalse(shadowOf(first).isCancelable)
        click(BUTTON_NEGATIVE)
        // The negative button must lead to a fresh dialog rather than leaving the first one as the
        // latest.
        assertNotSame(first, dialog())
    }

    @Test
    fun mobileDataWarnsBeforeLoading() {
        val activity = launch(TRANSPORT_CELLULAR)
        assertEquals("Warning", text(androidx.appcompat.R.id.alertTitle))
        assertEquals(0, activity.count())
        click(BUTTON_POSITIVE)
        assertEquals(20, activity.count())
        val first = launch(TRANSPORT_CELLULAR).let { dialog() }
        click(BUTTON_NEGATIVE)
        assertNotSame(first, dialog())
    }

    @Test
    fun pagingWaitsThenAddsTheLastShortPageOnce() {
        val activity = launch()
        // A load 3500 ms after the last one must be refused with a 12 sec wait and leave the 20
        // items, while a load 15000 ms after goes through.
        activity.lastLoadAgo(3500)
        activity.loadMoreData()
        assertEquals("Do not load too frequently, please wait 12 sec", toast())
        assertEquals(20, activity.count())
        activity.lastLoadAgo(15000)
        activity.loadMoreData()
        assertEquals("There are no more pictures", toast())
        // Collects the quoted strings in images.json that start with "file", giving every listed
        // image source.
        val listed = app.assets.open("images.json").reader().readText().split('"').filter { it.startsWith("file") }
        val shown = (activity.findViewById<RecyclerView>(R.id.rec_view).adapter as Adapter).cardInfo
        assertEquals(listed.sorted(), shown.sorted())
        // Equal when sorted but not in file order, so the adapter holds every listed image,
        // reordered.
        assertNotEquals(listed, shown)
        activity.lastLoadAgo(15000)
        activity.loadMoreData()
        assertEquals(25, activity.count())
    }

    @Test
    fun pullUpLoadsMoreAndClosesFooter() {
        val activity = launch().apply { lastLoadAgo(15000) }
        val layout = activity.findViewById<SmartRefreshLayout>(R.id.smart_refresh_layout)
        // idleFor advances the main looper clock by 3 seconds so delayed load work runs, after
        // which the footer must be back in RefreshState.None.
        layout.autoLoadMore()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        assertEquals(25, activity.count())
        assertEquals(RefreshState.None, layout.state)
    }

    @Test
    fun aboutShowsDescriptionVersionAndAuthor() {
        launch().menu(0)
        // The expected text is the description resource, then "1.0", then the author line, with
        // nothing between description and version.
        assertEquals(app.getString(R.string.this_is_an_australia_flag_adjacent_image_gallery_app_for_maine_only) +
                "1.0\nAuthor: elvirex", text())
    }

    @Test
    fun prophetSelfRestrainToasts() {
        launch().menu(1)
        assertEquals(app.getString(R.string.prophet_txt), text())
        click(BUTTON_POSITIVE)
        assertEquals("Inappropriate pervy thought!", toast())
    }

    @Test
    fun sayHiShutUpFinishes() {
        val activity = launch().apply { menu(2) }
        click(BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun newToastCancelsThePrevious() {
        val activity = launch()
        val first = ShadowToast.getLatestToast()
        activity.showToast("next")
        // Showing a second toast must cancel the one shown at launch.
        assertTrue(shadowOf(first).isCancelled)
    }
}
