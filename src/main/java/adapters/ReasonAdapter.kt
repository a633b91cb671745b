/*
 * Shows report reasons as check boxes and keeps the ids of checked ones in a set that outlives row
 * recycling. Each check change updates the set and tells the fragment whether any reason is now
 * picked.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.community.fragments.ReportBlockBottomSheetFragment
import com.galridex.learn.reader.R
import model.ReportReason

/** The report reasons as check boxes; the sheet's submit button is on while any is picked. */
class ReasonAdapter(
    private val fragment: ReportBlockBottomSheetFragment,
    private val reasons: List<ReportReason>
) : RecyclerView.Adapter<ReasonAdapter.ReasonHolder>() {

    /**
     * Insertion order keeps the picks in the order they were made, and the set ignores a duplicate
     * id.
     */
    private val selected = LinkedHashSet<String>()

    /** The ids of the picked reasons, in the order they were picked. */
    fun getSelectedReasons(): List<String> = selected.toList()

    override fun getItemCount() = reasons.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ReasonHolder(LayoutInflater.from(parent.context).inflate(R.layout.report_reason_item, parent, false))

    override fun onBindViewHolder(holder: ReasonHolder, position: Int) {
        val reason = reasons[position]
        // Clears a recycled box's old listener first; otherwise setting isChecked below would add
        // or remove the previous row's reason.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.text = reason.title
        holder.checkBox.isChecked = reason.id in selected
        holder.checkBox.setOnCheckedChangeListener { _, checked ->
            if (checked) selected.add(reason.id) else selected.remove(reason.id)
            fragment.updateSubmitButton(selected.isNotEmpty())
        }
    }

    class ReasonHolder(view: View) : RecyclerView.ViewHolder(view) {
        val checkBox: CheckBox = view.findViewById(R.id.reason_checkbox)
    }
}
