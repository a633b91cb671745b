package com.galridex.reader.home.fragments

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galridex.learn.reader.R
import com.galridex.reader.adapters.NotificationAdapter
import com.galridex.reader.entities.NotificationEntity
import com.galridex.reader.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * The user's notifications (GET notifications, stand-in: stubs/server ProfileApi), newest
 * first; a tap opens what the notification's type names (NotificationAdapter).
 */
class NotificationsFragment : Fragment(R.layout.rss_item_list) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().setTitle(R.string.notifications)
        val list = view.findViewById<RecyclerView>(R.id.rss_item_list)
        val progress = view.findViewById<ProgressBar>(R.id.rss_progress_bar)
        val empty = view.findViewById<View>(R.id.ll_empty)
        list.layoutManager = LinearLayoutManager(requireContext())
        val adapter = NotificationAdapter(requireContext(), ArrayList())
        list.adapter = adapter
        progress.visibility = View.VISIBLE
        viewLifecycleOwner.lifecycleScope.launch {
            val notifications = withContext(Dispatchers.IO) {
                try {
                    val response = ApiClient.doGetRequest("notifications", HashMap(), true)
                    if (response?.statusCode != 200) null
                    else JSONArray(response.response).let { array ->
                        ArrayList((0 until array.length()).map { NotificationEntity.fromJson(array.getJSONObject(it)) })
                    }
                } catch (e: Exception) {
                    null
                }
            }
            progress.visibility = View.GONE
            adapter.updateData(notifications ?: ArrayList())
            if (notifications.isNullOrEmpty()) {
                view.findViewById<TextView>(R.id.txt_error_message)
                    .setText(if (notifications == null) R.string.somethingwentwrong else R.string.no_notifications)
                empty.visibility = View.VISIBLE
            }
        }
    }
}
