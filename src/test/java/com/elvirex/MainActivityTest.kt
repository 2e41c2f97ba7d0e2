package com.elvirex

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun network(transport: Int) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun launch(): MainActivity = Robolectric.buildActivity(
        MainActivity::class.java, context.packageManager.getLaunchIntentForPackage(context.packageName)
    ).setup().get()

    @Test
    fun startOnWifiShowsFirstPage() {
        network(NetworkCapabilities.TRANSPORT_WIFI)
        launch().let { activity ->
            val recView = activity.findViewById<RecyclerView>(R.id.rec_view)
            assertEquals(20, recView.adapter!!.itemCount)
            assertEquals("Added 20 new images", ShadowToast.getTextOfLatestToast())
            for (i in 0 until 50) { Thread.sleep(50); ShadowLooper.idleMainLooper() }
            recView.measure(0, 0); recView.layout(0, 0, 1080, 1920)
            val image = recView.findViewHolderForAdapterPosition(0)!!.itemView as ImageView
            for (i in 0 until 50) { Thread.sleep(50); ShadowLooper.idleMainLooper() }
            assertNotNull(image.drawable)
        }
    }
}
