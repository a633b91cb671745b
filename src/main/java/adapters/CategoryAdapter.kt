/*
 * Shows categories as selectable chips and drives the view-all screen's selection. The screen owns
 * the selected index (categoryPosition) and the selected chip binding (categoryChip). Binding
 * styles a chip as selected when its position matches. A tap asks the screen to unselect the old
 * chip, then restyles the tapped one and stores it. Position 0 resets the screen with no category;
 * any other position fetches its sub-categories, then either resets the screen or hands it the
 * sub-category list.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galridex.learn.reader.R
import com.galridex.reader.entities.StoreCategoryEntity
import com.galridex.reader.home.anyfeed.AnyFeedCourseViewAllActivity
import com.galridex.reader.retrofit.ApiError
import databinding.CategoryChipBinding
import utils.StoreRepository

/**
 * The category chips of the "view all" screen; the first is "All" (the screen's own list). A chip
 * lists its category and shows its sub-categories, fetched from the store, as a second chip row.
 */
class CategoryAdapter(
    private val activity: AnyFeedCourseViewAllActivity,
    private val categories: List<StoreCategoryEntity>
) : RecyclerView.Adapter<CategoryAdapter.ChipHolder>() {

    class ChipHolder(val chip: CategoryChipBinding) : RecyclerView.ViewHolder(chip.root)

    override fun getItemCount() = categories.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ChipHolder(CategoryChipBinding.inflate(LayoutInflater.from(activity), parent, false))

    override fun onBindViewHolder(holder: ChipHolder, position: Int) {
        val chip = holder.chip
        chip.chipText.text = categories[position].title
        if (position == activity.categoryPosition) select(chip) else {
            chip.chipText.setTextColor(ContextCompat.getColor(activity, R.color.colorNeutral30))
            chip.chipLayout.setBackgroundResource(R.drawable.bg_category_chip_unselected)
        }
        chip.root.setOnClickListener {
            // The listener reads the holder's current position, not the bound one, since rows may
            // have moved. A tap on an unplaced row or on the already chosen chip does nothing.
            val index = holder.adapterPosition
            if (index == RecyclerView.NO_POSITION || index == activity.categoryPosition) return@setOnClickListener
            activity.unselectCategoryChip()
            select(chip)
            if (index == 0) {
                activity.selectCategoryAndReset(null, 0)
                return@setOnClickListener
            }
            val category = categories[index]
            // The chip is restyled before this request returns, so the new selection shows at
            // once.
            StoreRepository.getCategories(object : StoreRepository.StoreCategoryCallback {
                override fun onSuccess(categoryDataResponse: List<StoreCategoryEntity>) {
                    // The screen retitles its selection "All" for the sub-category row: give it a copy.
                    if (categoryDataResponse.isEmpty()) activity.selectCategoryAndReset(category, index)
                    else activity.selectCategoryWithList(copy(category), index, categoryDataResponse)
                }

                override fun onError(error: ApiError) {
                    // A failed fetch treats the category as one without sub-categories.
                    activity.selectCategoryAndReset(category, index)
                }
            }, category)
        }
    }

    private fun select(chip: CategoryChipBinding) {
        chip.chipText.setTextColor(ContextCompat.getColor(activity, R.color.colorChipSelectedText))
        chip.chipLayout.setBackgroundResource(R.drawable.bg_category_chip_selected)
        activity.categoryChip = chip
    }

    private fun copy(category: StoreCategoryEntity) = StoreCategoryEntity().apply {
        title = category.title
        count = category.count
        level = category.level
        queryData = category.queryData
        // A new list, so changes to the copy's breadcrumb leave the chip's own category untouched.
        breadCrum = ArrayList(category.breadCrum)
    }
}
