/*
 * Shows a single-column staggered grid of image entries read from a JSON list in the app's assets.
 * The list is shuffled once per activity creation and revealed twenty at a time. onCreate parses
 * the list and wires the RecyclerView to an Adapter. It then checks the active network and either
 * loads the first page, asks before loading on cellular, or blocks with an exit/retry dialog when
 * offline. Later pages come from the pull-up listener through loadMoreData, which keeps pageIndex,
 * isLoading and lastLoadTime across calls and appends slices to the adapter's cardInfo.
 */
package com.elvirex

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import java.io.BufferedReader

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class MainActivity : AppCompatActivity() {
    private val stateHolder = StateHolder()
    /**
     * Reassigned in onCreate to a shuffled ArrayList copy, so page slices follow that random
     * order.
     */
    private lateinit var imageData: List<String>
    private lateinit var recView: RecyclerView
    private val pageSize = 20
    /**
     * Count of pages already appended. loadMoreData increments it before slicing, so page n covers
     * indices (n-1)*20 until n*20.
     */
    private var pageIndex = INITIAL_PAGE
    private var totalCount = 0
    private var isLoading = false
    /**
     * Starts at 0, so the first load is never held back by the 15-second gap.
     */
    private var lastLoadTime = 0L
    private var toastCache: Toast? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // 初始化
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        // With edge-to-edge enabled, the root is padded by the system bar insets so content is not
        // drawn under the bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.main)) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        imageData = assets.open(getString(R.string.image_data)).bufferedReader().use(BufferedReader::readText)
            .let { Json.decodeFromString<List<String>>(it) }
        // Taken from the decoded list before shuffling; the shuffled copy has the same size.
        totalCount = imageData.size
        imageData = ArrayList(imageData).apply { shuffle() }
        recView = findViewById(R.id.rec_view)
        recView.layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
        recView.adapter = Adapter(this)
        // 检查网络状态
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: Network? = connectivityManager.activeNetwork
        // A network needs both INTERNET and VALIDATED to count as online; one that has not passed
        // validation gets state 0.
        val networkCapabilities: NetworkCapabilities? =
            activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) }
        // 0: 无网络, 1: 移动数据, 2: wifi
        val networkState = if (networkCapabilities != null
            && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        ) {
            // Cellular is tested first, so a network reporting both transports yields 1; other
            // transports such as ethernet fall to 0 and get the offline dialog.
            when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 2
                else -> 0
            }
        } else {
            0
        }
        when (networkState) {
            0 -> {
                Log.d("checkNetworkState", "checkNetworkState: 0, no network")
                // Not cancelable, so the user must choose: the positive button ends the process,
                // and the negative one recreates the activity to check again.
                MaterialAlertDialogBuilder(this)
                    .setTitle(getString(R.string.no_network_detected)).setMessage(getString(R.string.please_check_your_network_settings_and_connect_to_the_internet))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.continue_)) { _, _ -> System.exit(0) }
                    .setNegativeButton(getString(R.string.retry)) { _, _ -> recreate() }.show()
            }

            1 -> {
                Log.d("checkNetworkState", "checkNetworkState: 1, mobile data")
                // Nothing loads until the user confirms. The negative button recreates the
                // activity, which reshuffles the list and checks the network again.
                MaterialAlertDialogBuilder(this)
                    .setTitle(getString(R.string.warning))
                    .setMessage(getString(R.string.the_current_network_status_is_mobile_data_continue_to_load_data))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.continue_)) { _, _ -> loadMoreData() }
                    .setNegativeButton(getString(R.string.no_more_images)) { _, _ -> recreate() }.show()
            }

            2 -> {
                Log.d("checkNetworkState", "checkNetworkState: 2, wifi")
                loadMoreData()
            }
        }

        // 上拉加载
        val smartRefreshLayout =
            findViewById<SmartRefreshLayout>(R.id.smart_refresh_layout)
        // finishLoadMore runs right away, whether loadMoreData appended items or returned early.
        smartRefreshLayout.setOnLoadMoreListener {
            loadMoreData()
            smartRefreshLayout.finishLoadMore()
        }

        // 主菜单
        val mainMenu = findViewById<MaterialToolbar>(R.id.meun)
        // Menu items are added at runtime; returning true from each listener marks the click as
        // handled.
        mainMenu.menu.add(getString(R.string.about))
            ?.setOnMenuItemClickListener {
                MaterialAlertDialogBuilder(this).setTitle(getString(R.string.about))
                    .setMessage(
                        getString(R.string.this_is_an_australia_flag_adjacent_image_gallery_app_for_maine_only) + BuildConfig.VERSION_NAME
                                + "\n" +
                                getString(R.string.author)
                    )
                    .show()
                true
            }
        mainMenu.menu.add(getString(R.string.prophet)).also {
            it?.setOnMenuItemClickListener {
                MaterialAlertDialogBuilder(this).setTitle(getString(R.string.prophet))
                    .setMessage(getString(R.string.prophet_txt))
                    .setPositiveButton(getString(R.string.self_restrain)) { _, _ ->
                        showToast(getString(R.string.inappropriate_pervice_thought))
                    }
                    .show()
                true
            }
        }
        // The positive button finishes only this activity, while the negative one ends the whole
        // process.
        mainMenu.menu.add(getString(R.string.say_hi))?.setOnMenuItemClickListener {
            MaterialAlertDialogBuilder(this).setMessage(getString(R.string.fucking_guts_ain_it))
                .setPositiveButton(getString(R.string.shut_up)) { _, _ -> finish() }
                .setNegativeButton(getString(R.string.dont_shut)) { _, _ -> Runtime.getRuntime().exit(0) }
                .show()
            true
        }
    }

    fun loadMoreData() {
        // After the last page is appended, isLoading stays true, so every later call returns here
        // silently.
        if (isLoading) return
        Log.d("loadMoreData", (System.currentTimeMillis() - lastLoadTime).toString())
        // Throttle example: 6,500 ms since the last load gives 15 - 6 = 9 seconds in the toast,
        // since the division truncates.
        if (System.currentTimeMillis() - lastLoadTime < 15000) {
            showToast(getString(R.string.do_not_load_too_frequently_please_wait) +
                    (15 - (System.currentTimeMillis() - lastLoadTime) / 1000).toInt() + getString(R.string.sec))
            return
        }
        lastLoadTime = System.currentTimeMillis()
        isLoading = true
        // With 45 entries, the third call makes pageIndex 3 and endIndex 60, clamped to 45,
        // slicing indices 40 until 45 (5 items).
        var endIndex = (++pageIndex) * pageSize
        endIndex = if (endIndex > totalCount) totalCount else endIndex
        val newRange = imageData.subList((pageIndex - 1) * pageSize, endIndex)
        (recView.adapter as Adapter).let {
            // A new list is assigned, and the insertion starts at the old size, which equals
            // cardInfo.size - newRange.size.
            it.cardInfo = it.cardInfo + newRange
            it.notifyItemRangeInserted(
                it.cardInfo.size - newRange.size,
                newRange.size
            )
        }
        // This return comes before isLoading is reset, which is what stops further loads once
        // every entry is shown.
        if (endIndex == totalCount) {
            Log.d("loadMoreData", "loadMoreData: 全加载完了")
            showToast(getString(R.string.there_are_no_more_pictures))
            return
        }
        showToast(getString(R.string.added) + pageSize + getString(R.string.new_images))
        Log.d("loadMoreData", "loadMoreData: $pageIndex")
        isLoading = false
    }

    companion object {
        const val INITIAL_PAGE = 0
    }

    fun showToast(msg:String){
        // Cancelling the previous toast keeps rapid messages from queueing behind each other.
        toastCache?.cancel()
        toastCache = Toast.makeText(this,msg,Toast.LENGTH_SHORT)
        toastCache!!.show()
    }
}
