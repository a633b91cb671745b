/*
 * Lists language options in a ListAdapter whose rows are CheckedTextViews, each checked by its
 * option's isSelected(). A tap reports the option and its current position to the listener. It
 * does not do so when the option is the same object as the view model's selected language.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.galridex.learn.reader.R
import com.galridex.reader.models.LanguageOptionModel
import viewmodels.QuizViewModel

fun interface LanguageOptionClickListener {
    fun onLanguageClick(option: LanguageOptionModel, position: Int)
}

/** The quiz's languages, the picked one checked; a tap on another language tells the listener. */
class LanguageSelectionAdapter(
    private val listener: LanguageOptionClickListener,
    private val viewModel: QuizViewModel
) : ListAdapter<LanguageOptionModel, LanguageSelectionAdapter.LanguageHolder>(DIFF) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        LanguageHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_language_option, parent, false) as CheckedTextView)

    override fun onBindViewHolder(holder: LanguageHolder, position: Int) {
        val option = getItem(position)
        holder.row.text = option.name
        holder.row.isChecked = option.isSelected()
        holder.row.setOnClickListener {
            if (option !== viewModel.selectedLanguage.value) {
                // bindingAdapterPosition gives the row's place at tap time, which may differ from
                // the bound position after list changes.
                listener.onLanguageClick(option, holder.bindingAdapterPosition)
            }
        }
    }

    class LanguageHolder(val row: CheckedTextView) : RecyclerView.ViewHolder(row)

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<LanguageOptionModel>() {
            override fun areItemsTheSame(oldItem: LanguageOptionModel, newItem: LanguageOptionModel) = oldItem === newItem
            // Items match by identity and their contents never compare equal, so every submitted
            // list rebinds each kept row and refreshes its check mark.
            override fun areContentsTheSame(oldItem: LanguageOptionModel, newItem: LanguageOptionModel) = false
        }
    }
}
