/*
 * Shows sub-categories as chips for the view-all screen, which holds the chosen index
 * (selectedPosition) and chip binding (packageChip). Binding styles the chip at selectedPosition
 * as selected. A tap unselects the screen's old chip, then restyles and stores the tapped one. It
 * then passes the category and its index to the screen.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galridex.learn.reader.R
import com.galridex.reader.entities.StoreCategoryEntity
import com.galridex.reader.home.anyfeed.AnyFeedCourseViewAllActivity
import databinding.PackageChipBinding

/** The sub-category chips of the "view all" screen; the first ("All") is the chosen category itself. */
class SubCategoryAdapter(
    private val activity: AnyFeedCourseViewAllActivity,
    private val categories: List<StoreCategoryEntity>
) : RecyclerView.Adapter<SubCategoryAdapter.ChipHolder>() {

    class ChipHolder(val chip: PackageChipBinding) : RecyclerView.ViewHolder(chip.root)

    override fun getItemCount() = categories.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ChipHolder(PackageChipBinding.inflate(LayoutInflater.from(activity), parent, false))

    override fun onBindViewHolder(holder: ChipHolder, position: Int) {
        val chip = holder.chip
        chip.chipText.text = categories[position].title
        if (position == activity.selectedPosition) select(chip) else {
            chip.chipText.setTextColor(ContextCompat.getColor(activity, R.color.colorNeutral30))
            chip.chipLayout.setBackgroundResource(R.drawable.bg_category_chip_unselected)
        }
        chip.root.setOnClickListener {
            val index = holder.adapterPosition
            // Unlike the category chips, a tap on the chip already chosen still goes through and
            // selects its category again; only an unplaced row is ignored.
            if (index == RecyclerView.NO_POSITION) return@setOnClickListener
            activity.unselectPackageChip()
            select(chip)
            activity.selectCategory(categories[index], index)
        }
    }

    private fun select(chip: PackageChipBinding) {
        chip.chipText.setTextColor(ContextCompat.getColor(activity, R.color.colorChipSelectedText))
        chip.chipLayout.setBackgroundResource(R.drawable.bg_category_chip_selected)
        activity.packageChip = chip
    }
}
